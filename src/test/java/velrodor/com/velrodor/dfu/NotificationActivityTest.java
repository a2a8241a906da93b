/*
 * Checks that the activity DfuService gives as its notification target, once launched, starts
 * MainActivity with the launcher category and finishes itself.
 */
package velrodor.com.velrodor.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velrodor.com.velrodor.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    @Test
    public void theDfuNotificationBringsTheAppForward() throws Exception {
        Class<? extends Activity> target = new DfuService().getNotificationTarget();
        // setup() drives the activity through create, start and resume, so a start request made in
        // any of these is recorded.
        Activity activity = Robolectric.buildActivity(target).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasCategory(Intent.CATEGORY_LAUNCHER));
        // True only if the target called finish().
        assertTrue(activity.isFinishing());
    }
}
