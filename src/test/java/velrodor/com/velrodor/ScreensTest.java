/*
 * Robolectric tests of the screens outside the main flow. The Explorer, Buy and Our Website pages
 * load a URL from Defines into a WebView and finish from their back area. When offline,
 * AppData.isOnline returns false and the pages load nothing. The Device and Progress fragments are
 * shown in a bare FragmentActivity, and Const's preference setters, getters and toast helper are
 * checked in turn.
 */
package velrodor.com.velrodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import velrodor.com.velrodor.utils.Const;
import velrodor.com.velrodor.utils.Defines;

/** The web pages, the two fragments nothing hosts yet, and the preferences of Const. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The shadow records the last URL passed to the WebView, or null when nothing was loaded.
     */
    static String loaded(Activity activity, int webView) {
        return shadowOf((WebView) activity.findViewById(webView)).getLastLoadedUrl();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void explorerAndBuyOpenTheirPagesAndBackClosesThem() {
        Activity explorer = Robolectric.buildActivity(ExplorerActivity.class).setup().get();
        assertEquals(Defines.VELRODOR_WEBSITE_HOMEPAGE_URL, loaded(explorer, R.id.wv_explorer));
        // Tapping the back area must finish the activity; isFinishing shows that finish() was
        // called.
        explorer.findViewById(R.id.linlay_back).performClick();
        assertTrue(explorer.isFinishing());

        Activity buy = Robolectric.buildActivity(BuyActivity.class).setup().get();
        assertEquals(Defines.VELRODOR_WEBSITE_STORE_URL, loaded(buy, R.id.wv_buy));
        buy.findViewById(R.id.linlay_back).performClick();
        assertTrue(buy.isFinishing());
    }

    @Test
    public void offlineThePagesSayNoInternetConnection() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, AppData.isOnline returns false, so each page shows the toast and
        // leaves its WebView unloaded.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity explorer = Robolectric.buildActivity(ExplorerActivity.class).setup().get();
        assertNull(loaded(explorer, R.id.wv_explorer));
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        // The reset keeps the buy check from passing on the toast the explorer showed.
        ShadowToast.reset();
        Activity buy = Robolectric.buildActivity(BuyActivity.class).setup().get();
        assertNull(loaded(buy, R.id.wv_buy));
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ourWebsiteShowsItsHeaderAndTheHomePage() {
        Activity ourWebsite = Robolectric.buildActivity(OurWebsiteActivity.class).setup().get();
        assertEquals("Our Website", text(ourWebsite, R.id.tv_music_header));
        // Our Website reuses the wv_explorer WebView id and shows the homepage.
        assertEquals(Defines.VELRODOR_WEBSITE_HOMEPAGE_URL, loaded(ourWebsite, R.id.wv_explorer));
        ourWebsite.findViewById(R.id.linlay_back).performClick();
        assertTrue(ourWebsite.isFinishing());
    }

    @Test
    public void deviceFragmentShowsValuesSetBeforeAndAfterItsView() {
        // Only create() runs here, so the fragment can be added before the host starts and its
        // setters tested on both sides of view creation.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).create();
        FragmentActivity host = controller.get();
        DeviceFragment fragment = new DeviceFragment();
        // The name is set before the fragment is even attached, yet it must still reach
        // device_textView once the view exists.
        fragment.setDeviceName("Velrodor A");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.setModeText("8ch"); // attached, but its view is made only once the host starts
        controller.start().resume().visible();
        // Firmware and serial are set after the view exists and must show at once.
        fragment.setFirmware("1.0.3");
        fragment.setSerialNumber("VR2024000001");
        assertEquals("Velrodor A", text(host, R.id.device_textView));
        assertEquals("8ch", text(host, R.id.mode_value_textview));
        assertEquals("1.0.3", text(host, R.id.firmware_ver_textview));
        assertEquals("VR2024000001", text(host, R.id.serial_number_textView));
    }

    @Test
    public void progressFragmentShowsABarAPercentAndAStatus() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ProgressFragment fragment = new ProgressFragment();
        // Progress set before show() must appear once the view is made.
        fragment.setProgress(30);
        fragment.show(host.getSupportFragmentManager(), "progress");
        // Executing the pending transactions and idling the main looper make sure the dialog's
        // view exists before it is read.
        host.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        ProgressBar bar = fragment.getView().findViewById(R.id.progressBar);
        TextView status = fragment.getView().findViewById(R.id.status_textview);
        assertEquals(30, bar.getProgress());
        // The status shows the progress as a percent until setState replaces it.
        assertEquals("30%", status.getText().toString());
        fragment.setState("Validating");
        assertEquals("Validating", status.getText().toString());
    }

    @Test
    public void constStoresAndReadsEachPreferenceAndShowsAToast() {
        Context c = RuntimeEnvironment.getApplication();
        // Each setter must return true. Because && stops at the first false, a failing setter
        // skips the ones after it and fails the assertion.
        assertTrue(Const.setHeadType(c, "head") && Const.setPreset(c, "preset") && Const.setRepeatMode(c, "one")
                && Const.setPlayList(c, "list") && Const.setSongCount(c, 12) && Const.setShuffle(c, "on")
                && Const.setPlayListMode(c, "mode") && Const.setVelrodorLevel(c, 3) && Const.setInit_code(c, 4)
                && Const.setLibrary(c, "library") && Const.setPlaylistPos(c, 5) && Const.setPlaylistCount(c, 6)
                && Const.setSongPosition(c, "7") && Const.setSongState(c, "playing") && Const.setSongname(c, "song")
                && Const.setArtistname(c, "artist"));
        // Every getter must return what was set. Numbers become strings through "" +, so all
        // sixteen values join into one space-separated line.
        assertEquals("head preset one list 12 on mode 3 4 library 5 6 7 playing song artist", String.join(" ",
                Const.getHeadType(c), Const.getPreset(c), Const.getRepeatMode(c), Const.getPlayList(c),
                "" + Const.getSongCount(c), Const.getShuffle(c), Const.getPlayListMode(c), "" + Const.getVelrodorLevel(c),
                "" + Const.getInit_code(c), Const.getLibrary(c), "" + Const.getPlaylistPos(c),
                "" + Const.getPlaylistCount(c), Const.getSongPosition(c), Const.getSongState(c),
                Const.getSongname(c), Const.getArtistname(c)));
        Const.myToast(c, "Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
