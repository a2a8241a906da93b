package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velrodor.com.velrodor.utils.Defines;

/**
 * The start: Robolectric hosts the app as Android would. It turns Bluetooth on, grants the
 * permissions the manifest asks for, runs two vest stand-ins and the firmware-server stand-in,
 * launches the manifest's launcher activity, runs the main looper and prints what the screen
 * shows once the first scan has found the vests. With -Dtap=N it then taps the N-th row, as a
 * user would, and prints the screen again once the update check has answered.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dtap=1]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** The host's part: Bluetooth on, the manifest's permissions granted, the firmware server running. */
    public static FirmwareServer host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Path stubs = Paths.get(System.getProperty("stubs.dir", "stubs"));
        FirmwareServer server = new FirmwareServer(stubs.resolve("firmware-server")).start();
        Defines.VELRODOR_FIRMWARE_VERSION_URL = server.url("ble_version.json");
        return server;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The visible texts of a screen, one line each, in the order they stand. */
    public static String screen(View view) {
        StringBuilder out = new StringBuilder();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(screen(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void start() throws Exception {
        FirmwareServer server = host();
        Application app = RuntimeEnvironment.getApplication();
        new VestStandIn(app, "Velrodor Vest", "C0:FF:EE:00:00:01", "VR2024000001", "1.0.3", (byte) 0).advertise();
        new VestStandIn(app, "VELRODOR-2", "C0:FF:EE:00:00:02", "VR2024000002", "1.0.5", (byte) 1).advertise();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ViewGroup list = activity.findViewById(velrodor.com.velrodor.R.id.searching_listview);
        runUntil(() -> list.getChildCount() >= 2);
        System.out.println("== Screen after the first scan ==\n" + screen(activity.getWindow().getDecorView()));
        String tap = System.getProperty("tap");
        if (tap != null) {
            list.getChildAt(Integer.parseInt(tap) - 1).performClick();
            runUntil(() -> screen(list).matches("(?s).*(up to date|Update now).*"));
            System.out.println("== Screen after tapping row " + tap + " ==\n" + screen(activity.getWindow().getDecorView()));
        }
        server.stop();
    }
}
