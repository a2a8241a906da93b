/*
 * Robolectric tests of MainActivity's screen flows against two advertised vests and a local
 * firmware server. They cover the scan and its error titles, connecting and reconnecting, the
 * update check, and the DFU hand-off with its retries. They also cover developer mode, the arcade
 * buttons, the About dialog, forgetting a vest and the drawer. Helpers find a vest's row by the
 * address of the WJDevice in its tag, click views by their exact text, advance the main looper's
 * clock for timers, and send DFU progress and error broadcasts by hand. Each test starts its own
 * activity through start(), which keeps the controller for destroy().
 */
package velrodor.com.velrodor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppStart;
import stubs.FirmwareServer;
import stubs.VestStandIn;
import velrodor.com.velrodor.dfu.DfuService;
import velrodor.com.velrodor.model.WJDevice;

/** The jobs of the main screen, through MainActivity with the vest and firmware-server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The old vest advertises firmware 1.0.3 and the current one 1.0.5. The server's package is
     * velrodor_fw_1.0.5.zip, so only the old vest is offered an update.
     */
    static final String OLD_VEST = "C0:FF:EE:00:00:01";
    static final String CURRENT_VEST = "C0:FF:EE:00:00:02";

    Application app;
    FirmwareServer server;
    VestStandIn oldVest;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = AppStart.host();
        app = RuntimeEnvironment.getApplication();
        // The old vest is kept to simulate its GATT connection and to read back the mode written
        // to it. Its name contains Velrodor and the other's is wjrble, so both pass the scan
        // filter.
        oldVest = new VestStandIn(app, "Velrodor A", OLD_VEST, "VR2024000001", "1.0.3", (byte) 0).advertise();
        new VestStandIn(app, "wjrble", CURRENT_VEST, "VR2024000002", "1.0.5", (byte) 0).advertise();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    BluetoothLeScanner scanner() {
        return adapter().getBluetoothLeScanner();
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due. This is how the
     * ten-second refill, the one-second About delay and the DFU retry waits are reached without
     * real waiting.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.searching_listview);
    }

    /** The row of the vest with this address, once the scan has listed it. */
    static View row(MainActivity activity, String address) throws InterruptedException {
        ListView list = list(activity);
        // A one-element array, because the lambda below can only capture effectively final locals.
        View[] found = new View[1];
        assertTrue(AppStart.runUntil(() -> {
            // Only laid-out children are scanned, so a row below the visible area is never found;
            // the tall-screen Config of the update test depends on this.
            for (int i = 0; i < list.getChildCount(); i++) {
                WJDevice device = (WJDevice) list.getChildAt(i).getTag();
                if (device.getBluetoothDevice().getAddress().equals(address)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    static String rowText(MainActivity activity, String address) throws InterruptedException {
        return AppStart.screen(row(activity, address));
    }

    /** Taps the vest's row and waits for the update check's answer in its connected row. */
    static void connect(MainActivity activity, String address) throws InterruptedException {
        row(activity, address).performClick();
        // (?s) lets . match line breaks, so either outcome of the update check may appear anywhere
        // in the list's text.
        assertTrue(AppStart.runUntil(() -> AppStart.screen(list(activity)).matches("(?s).*(up to date|Update now).*")));
    }

    static boolean clickText(View view, String text) {
        // Depth-first search that clicks the first view whose text equals the given text exactly.
        // Buttons match too, being TextViews. The result is performClick's return value, or false
        // when nothing matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static void dfuBroadcast(String action, int value) {
        // The address extra names the old vest, which is the one the DFU tests update.
        Intent intent = new Intent(action).putExtra(DfuBaseService.EXTRA_DATA, value)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, OLD_VEST);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        // LocalBroadcastManager delivers on the main looper, so a short idle lets the activity's
        // receivers run before the caller asserts.
        idle(10);
    }

    MainActivity start() {
        // setup() takes the activity through create, start, resume and visible, so scanning has
        // begun when this returns; the controller is kept so tests can destroy it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Update now: the package is downloaded, the vest let go, and DfuService gets both. */
    Intent updateToDfu(MainActivity activity) throws InterruptedException {
        connect(activity, OLD_VEST);
        activity.findViewById(R.id.update_now_button).performClick();
        // peek leaves the recorded start in place for the next line. getNextStartedService removes
        // it, which later lets the retry test see each restart separately.
        assertTrue(AppStart.runUntil(() -> shadowOf(app).peekNextStartedService() != null));
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void startOpensTheSearchingScreenAndScans() {
        MainActivity activity = start();
        assertTrue(activity.getTheme().obtainStyledAttributes(android.support.v7.appcompat.R.styleable.AppCompatTheme)
                .hasValue(android.support.v7.appcompat.R.styleable.AppCompatTheme_windowNoTitle));
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        TextView title = activity.findViewById(R.id.main_searching_title_tv);
        assertEquals(activity.getString(R.string.main_searching_title), title.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_progress).getVisibility());
        // Exactly one scan callback means the activity registers a single scan on start.
        assertEquals(1, shadowOf(scanner()).getScanCallbacks().size());

        // Closed before the scan period ends, the manager's scan timer goes too.
        controller.destroy();
        // Eleven minutes of looper time runs any pending scan timeout; scanning must have stopped
        // by then.
        idle(TimeUnit.MINUTES.toMillis(11));
        assertFalse(activity.mBleManager.isScanning());
    }

    @Test
    public void startAsksForMissingPermissionsAndScansOnceGranted() {
        // Without fine location the activity must not scan, and must ask for exactly that
        // permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = start();
        assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked);

        // Feeding back the same request code with a grant is what starts the scan.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(scanner()).getScanCallbacks().size());
    }

    @Test
    public void scanListsVestsOnlyAndRefillsTheListEveryTenSeconds() throws Exception {
        // A third device whose name matches neither vest, so the list still holds only two rows.
        new VestStandIn(app, "Headphones", "C0:FF:EE:00:00:03", "HP0000000003", "9.9.9", (byte) 0).advertise();
        MainActivity activity = start();
        Object first = row(activity, OLD_VEST).getTag();
        row(activity, CURRENT_VEST);
        assertEquals(2, list(activity).getAdapter().getCount());

        // After ten seconds the list is rebuilt from new WJDevice objects, so the old vest's tag
        // is no longer the same instance.
        idle(10000);
        assertNotSame(first, row(activity, OLD_VEST).getTag());
    }

    @Test
    public void bluetoothOffOrAFailedScanShowsAnErrorDialogAndTitle() {
        // With the adapter off, the activity shows the disabled title and an alert dialog;
        // idle(10) lets the posted UI updates run.
        shadowOf(adapter()).setEnabled(false);
        MainActivity activity = start();
        idle(10);
        TextView title = activity.findViewById(R.id.main_searching_title_tv);
        assertEquals(activity.getString(R.string.error_ble_disabled), title.getText().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        shadowOf(adapter()).setEnabled(true);
        activity.searchDevices();
        // Every registered scan is failed, so whichever callback the manager holds reports the
        // error.
        for (ScanCallback callback : shadowOf(scanner()).getScanCallbacks()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        idle(10);
        assertEquals(activity.getString(R.string.error_ble_scan_error), title.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_progress).getVisibility());

        // A device without Bluetooth support must show the same disabled title as one with
        // Bluetooth switched off.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity noBluetooth = start();
        idle(10);
        TextView noBluetoothTitle = noBluetooth.findViewById(R.id.main_searching_title_tv);
        assertEquals(activity.getString(R.string.error_ble_disabled), noBluetoothTitle.getText().toString());
    }

    @Test
    public void tappingAVestConnectsReadsItAndTheNextStartReconnectsIt() throws Exception {
        MainActivity activity = start();
        connect(activity, OLD_VEST);
        assertTrue(rowText(activity, OLD_VEST).contains(activity.getString(R.string.firmware_version_format, "1.0.3")));
        // The connected vest's address is stored under macAddress in the velrodor preferences, and
        // the next start reads it to reconnect without a tap.
        assertEquals(OLD_VEST, app.getSharedPreferences("velrodor", 0).getString("macAddress", null));
        controller.destroy();

        MainActivity next = start();
        assertTrue(AppStart.runUntil(() -> next.mBleManager.isConnected()));
        assertEquals(OLD_VEST, next.mBleManager.getDevice().getBluetoothDevice().getAddress());
    }

    @Test
    public void aFailedConnectionShowsAToastAndTitle() throws Exception {
        MainActivity activity = start();
        row(activity, OLD_VEST).performClick();
        // A connection change reported with a non-zero status must produce both the toast and the
        // title.
        shadowOf(oldVest.getDevice()).simulateGattConnectionChange(133, BluetoothProfile.STATE_CONNECTED);
        assertEquals(activity.getString(R.string.error_connecting), ShadowToast.getTextOfLatestToast());
        TextView title = activity.findViewById(R.id.main_searching_title_tv);
        assertEquals(activity.getString(R.string.error_connecting), title.getText().toString());
    }

    @Test
    public void updateCheckOffersOnlyANewerVersion() throws Exception {
        MainActivity activity = start();
        connect(activity, OLD_VEST);
        // The old vest's row offers the newer version and shows the Update now button.
        assertTrue(rowText(activity, OLD_VEST).contains(activity.getString(R.string.firmware_new_version_format, "0.5")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update_now_button).getVisibility());
        activity.finish();

        MainActivity current = start();
        connect(current, CURRENT_VEST);
        assertTrue(rowText(current, CURRENT_VEST).contains(current.getString(R.string.firmware_uptodate_format, "0.5")));
        // When nothing newer exists, the Update now button is absent from the view tree, not
        // merely hidden.
        assertNull(current.findViewById(R.id.update_now_button));
    }

    @Test
    public void checkVersionComparesLongEnoughVersionsNumberByNumber() {
        MainActivity activity = start();
        // checkVersion(installed) is true only when mNewFwVersion is newer, and equal versions
        // give false. 1.0.10 beats 1.0.9 because the parts compare as numbers, not as strings. A
        // short version behaves unevenly: installed "5" against new 1.0.5 offers the update, while
        // new "5" against installed 1.0.3 does not.
        activity.mNewFwVersion = "1.0.5";
        assertTrue(activity.checkVersion("1.0.3"));
        assertFalse(activity.checkVersion("2.0.5"));
        assertFalse(activity.checkVersion("1.0.5"));
        activity.mNewFwVersion = "2.0.0";
        assertTrue(activity.checkVersion("1.9.9"));
        activity.mNewFwVersion = "1.0.10";
        assertTrue(activity.checkVersion("1.0.9"));
        activity.mNewFwVersion = "1.0.5";
        assertTrue(activity.checkVersion("5"));
        activity.mNewFwVersion = "5";
        assertFalse(activity.checkVersion("1.0.3"));
    }

    @Test
    @Config(qualifiers = "h1000dp") // tall enough for the other vest's row below the connected one
    public void updateNowDownloadsHandsThePackageToDfuShowsItsStatesAndReconnects() throws Exception {
        MainActivity activity = start();
        Intent dfu = updateToDfu(activity);
        // The DFU start targets DfuService for the old vest, with a file path whose bytes equal
        // the server's package, and by then the manager has let go of the vest.
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(OLD_VEST, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/firmware-server/velrodor_fw_1.0.5.zip")),
                Files.readAllBytes(Paths.get(dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH))));
        assertFalse(activity.mBleManager.isConnected());

        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_STARTING);
        assertTrue(rowText(activity, OLD_VEST).contains(activity.getString(R.string.dfu_progress_starting)));
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, 50);
        // A DFU progress of 50 shows as 70 on the bar, so the bar does not show the raw DFU
        // percentage.
        assertEquals(70, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());

        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
        // Completion makes the manager reconnect to the vest.
        assertTrue(AppStart.runUntil(() -> activity.mBleManager.isConnected()));
    }

    @Test
    public void dfuErrorsAreRetriedFiveTimesThenTheUpdateIsAborted() throws Exception {
        MainActivity activity = start();
        updateToDfu(activity);
        // Each of five errors restarts the DFU service within the ten-second idle. Each start is
        // taken off the record, so the next check sees only a new one.
        for (int retry = 1; retry <= 5; retry++) {
            dfuBroadcast(DfuBaseService.BROADCAST_ERROR, 0x0100);
            idle(10000);
            assertNotNull(shadowOf(app).getNextStartedService());
        }
        // The sixth error starts nothing more, shows the aborted toast and reconnects the vest.
        dfuBroadcast(DfuBaseService.BROADCAST_ERROR, 0x0100);
        idle(10000);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(activity.getString(R.string.dfu_progress_aborted), ShadowToast.getTextOfLatestToast());
        assertTrue(AppStart.runUntil(() -> activity.mBleManager.isConnected()));
    }

    @Test
    public void sevenQuickAboutTapsMakeADeveloperWhoSeesTheArcadeButtons() throws Exception {
        MainActivity activity = start();
        // Seven taps on About with no idle between them switch on developer mode.
        for (int i = 0; i < 7; i++) {
            assertTrue(clickText(activity.getWindow().getDecorView(), activity.getString(R.string.about)));
        }
        assertEquals(activity.getString(R.string.you_are_developer), ShadowToast.getTextOfLatestToast());
        // A second later no About dialog has opened, so the taps that made a developer do not also
        // open the dialog.
        idle(1000);
        assertNull(ShadowDialog.getLatestDialog());

        connect(activity, CURRENT_VEST);
        // Developer mode shows the arcade buttons once a vest is connected.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.archbuttons_layout).getVisibility());
    }

    @Test
    public void anArcadeButtonWritesTheModeAndHighlightsIt() throws Exception {
        // commit() writes the preference synchronously, so the activity sees developer mode from
        // its first start.
        app.getSharedPreferences("velrodor", 0).edit().putBoolean("isDeveloper", true).commit();
        MainActivity activity = start();
        connect(activity, OLD_VEST);
        activity.findViewById(R.id.archmode_arch8_button).performClick();
        idle(100);
        // The tap writes the WJArcade_8ch value to the vest and gives its button the highlight
        // colour, while the default button keeps the idle colour.
        assertEquals(WJDevice.ArcadeModes.WJArcade_8ch.getValue(), oldVest.getMode());
        int highlight = activity.getResources().getColor(R.color.velrodor_highlight, null);
        int idleColour = activity.getResources().getColor(R.color.velrodor_def, null);
        assertEquals(highlight, ((ColorDrawable) activity.findViewById(R.id.archmode_arch8_button).getBackground()).getColor());
        assertEquals(idleColour, ((ColorDrawable) activity.findViewById(R.id.archmode_def_button).getBackground()).getColor());
    }

    @Test
    public void oneAboutTapOpensTheAboutDialogAfterASecond() {
        MainActivity activity = start();
        assertTrue(clickText(activity.getWindow().getDecorView(), activity.getString(R.string.about)));
        // The dialog opens only after a full second: nothing is shown at 900 ms, and it is showing
        // at 1000 ms.
        idle(900);
        assertNull(ShadowDialog.getLatestDialog());
        idle(100);
        AboutCustomDialog about = (AboutCustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());

        // The dialog's website button starts OurWebsiteActivity, and its back area dismisses the
        // dialog.
        about.findViewById(R.id.btn_ourwebsite).performClick();
        assertEquals(OurWebsiteActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        about.findViewById(R.id.linlay_back).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void forgetDisconnectsForgetsTheVestAndRescansButNotDuringDfu() throws Exception {
        MainActivity activity = start();
        connect(activity, OLD_VEST);
        // Forget is found inside the list, in the connected vest's row. Afterwards the vest is
        // disconnected, its stored address removed, the list emptied and a new scan running.
        assertTrue(clickText(list(activity), activity.getString(R.string.forget)));
        idle(10);
        assertFalse(activity.mBleManager.isConnected());
        assertNull(app.getSharedPreferences("velrodor", 0).getString("macAddress", null));
        assertEquals(0, list(activity).getAdapter().getCount());
        assertTrue(activity.mBleManager.isScanning());

        // A DFU progress broadcast marks an update as running, and forget is then refused with a
        // toast; onForgetDeviceClicked accepts a null view here.
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_STARTING);
        activity.onForgetDeviceClicked(null);
        assertEquals(activity.getString(R.string.error_dfu_in_progress), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensTheDrawerWhoseItemsOpenThePages() {
        MainActivity activity = start();
        View root = activity.getWindow().getDecorView();
        assertTrue(clickText(root, activity.getString(R.string.menu)));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Sixty steps of 16 ms give the drawer about a second of animation to reach fully open.
        for (int frame = 0; frame < 60; frame++) {
            // Robolectric draws no frames: each one moves the sliding drawer on.
            drawer.computeScroll();
            idle(16);
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        // Drawer items are found by their text: explorer and buy start their activities, while
        // join only shows the "Not Supported" toast.
        assertTrue(clickText(root, activity.getString(R.string.explorer)));
        assertEquals(ExplorerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(clickText(root, activity.getString(R.string.buy)));
        assertEquals(BuyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(clickText(root, activity.getString(R.string.join)));
        assertEquals("Not Supported", ShadowToast.getTextOfLatestToast());
    }
}
