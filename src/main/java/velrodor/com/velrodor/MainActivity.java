/*
 * Runs the app's main screen: it scans for Bluetooth LE devices, reconnects to the device whose
 * address was saved last time, and reads its firmware version and mode once connected. After the
 * firmware read it asks a web service for the latest firmware and flags the device as outdated
 * when the server's version is numerically higher. A DFU run goes download, then disconnect, then
 * after a short delay start Nordic's DFU service; the progress listener drives the shared progress
 * bar and a timed retry loop. Connection, DFU and drawer clicks share state through fields such as
 * mLastDevice, mIsDfu and mIsStartDfuOnDisconnect.
 */
package velrodor.com.velrodor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ble.WJBleManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONObject;

import velrodor.com.velrodor.dfu.DfuService;
import velrodor.com.velrodor.model.WJDevice;
import velrodor.com.velrodor.utils.Defines;

public class MainActivity extends AppCompatActivity {
    static final String TAG = "MainActivity";
    /**
     * Milliseconds between clears of the result list while a scan is running.
     */
    static final int REFRESH_UI_TIME = 10000;
    /**
     * Milliseconds between the disconnect that precedes DFU and the DFU start.
     */
    static final int DFU_DELAY_MSEC = 1000;
    /**
     * Milliseconds after a DFU error before the retry runnable fires; onDeviceConnected and
     * onDfuAborted cancel it.
     */
    static final int DFU_ERROR_TIMEOUT = 10000;
    /**
     * Retries allowed after DFU errors; the next timeout after this many gives up.
     */
    static final int DFU_MAX_REFRESH = 5;

    static final String SHARED_PREFS_NAME = "velrodor";

    /**
     * Set only by startDfu(true), so that the next disconnect callback starts DFU instead of a new
     * scan; it is cleared as soon as that callback reads it.
     */
    boolean mIsStartDfuOnDisconnect = false;
    /**
     * Saved address to reconnect to automatically; null means any found device waits for a tap.
     */
    String mDeviceMacAddr = null;
    WJBleManager mBleManager;
    /**
     * Device last connected or chosen for DFU; reconnects after DFU and the update check use it.
     */
    WJDevice mLastDevice;
    TextView mSearchingTitle;
    SearchingFragment mSearchingFragment = null;
    /**
     * True from DFU connect or start until disconnect, completion or abort; while set, forgetting
     * the device is refused.
     */
    boolean mIsDfu = false;
    int mDfuRetry = 0;
    DrawerLayout mDrawerLayout;
    /**
     * Counts quick taps on the About menu item; the 7th tap turns on developer mode.
     */
    int mAboutClick = 0;
    Handler mMainHandler;
    /**
     * Fires one second after an About tap unless another tap cancels it first, so the dialog opens
     * only after the taps stop.
     */
    Runnable mAboutTimeout = new Runnable() {
        @Override
        public void run() {
            showAbout();
        }
    };

    /**
     * Devices found in the current scan, keyed by MAC address, so repeated advertisements add each
     * device once.
     */
    Hashtable<String, WJDevice> wjDevicesHash;
    private static final String[] REQUIRED_PERMISSION_LIST = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
    };

    private static final int REQUEST_PERMISSION_CODE = 12345;
    private List<String> missingPermission = new ArrayList<>();
    private AtomicBoolean isRegistrationInProgress = new AtomicBoolean(false);
    WJDevice.ArcadeModes mArchMode;
    FileDownloader mFileDownloader;
    ProgressBar mProgressBar;
    RequestQueue mVolleyQueue;
    ProgressFragment mProgressFragment;
    String mNewFwVersion;
    String mNewFwUrl;

    /**
     * Clears the list every REFRESH_UI_TIME while scanning, so devices still advertising are added
     * again and ones that left drop out. It stops rescheduling itself once the scan has ended.
     */
    Runnable mRefreshDevicesRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBleManager == null) {
                return;
            }
            if (mBleManager.isScanning()) {
                clearSearchResults();
                mMainHandler.postDelayed(this, REFRESH_UI_TIME);
            }
        }
    };

    /**
     * Runs DFU_ERROR_TIMEOUT after a DFU error. With DFU_MAX_REFRESH at 5, timeouts 1 to 5 restart
     * DFU and the 6th resets the counter and aborts. After an abort, or when there is no fragment,
     * it clears mIsDfu and reconnects to the last device.
     */
    Runnable mDfuErrorTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            boolean refreshIsNeeded = true;
            if (mSearchingFragment != null) {
                mDfuRetry++;
                if (mDfuRetry <= DFU_MAX_REFRESH) {
                    refreshIsNeeded = false;
                    startDfu(false);
                    Log.w(TAG, ".mDfuErrorTimeoutRunnable: Retry " + mDfuRetry);
                    setState(getString(R.string.dfu_retry) + mDfuRetry);
                    showMessage(getString(R.string.def_please_wait));
                } else {
                    mSearchingFragment.enableDfuDisplay(false);
                    mSearchingFragment.setActiveDevice(null);
                    mDfuRetry = 0;
                    setState(getString(R.string.dfu_progress_aborted));
                }
            }
            if (refreshIsNeeded) {
                mIsDfu = false;
                connect(mLastDevice);
            }
        }
    };

    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            setState(getString(R.string.dfu_progress_connecting));
        }

        @Override
        public void onDeviceConnected(final String deviceAddress) {
            setState(getString(R.string.dfu_progress_connected));
            // Marks DFU as active as soon as the DFU service reaches the device, and cancels any
            // pending retry because this attempt got through.
            mIsDfu = true;
            mMainHandler.removeCallbacks(mDfuErrorTimeoutRunnable);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            setState(getString(R.string.dfu_progress_starting));
        }

        @Override
        public void onDfuProcessStarted(final String deviceAddress) {
            setState(getString(R.string.dfu_progress_started));
            if (mSearchingFragment != null) {
                mSearchingFragment.enableDfuDisplay(true);
            }
            mIsDfu = true;
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed,
                                      final float avgSpeed, final int currentPart, final int partsTotal) {
            // Maps DFU percent onto 40 to 100 of the shared bar, above the 0 to 25 used by the
            // download; with integer math, 50 percent gives 300 / 10 + 40 = 70.
            setUpdateProgress(((percent * 6 / 10) + 40));
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            setState(getString(R.string.dfu_progress_disconnecting));
        }

        @Override
        public void onDeviceDisconnected(final String deviceAddress) {
            setState(getString(R.string.dfu_progress_disconnected));
            mIsDfu = false;
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            // On success the DFU view is hidden and the app reconnects to the same device, so its
            // new firmware version is read and checked again.
            setState(getString(R.string.dfu_success));
            enableDfuDisplay(false);
            if (mSearchingFragment != null) {
                mSearchingFragment.setActiveDevice(null);
            }
            mIsDfu = false;
            connect(mLastDevice);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            setState(getString(R.string.dfu_progress_aborted));
            enableDfuDisplay(false);
            if (mSearchingFragment != null) {
                mSearchingFragment.setActiveDevice(null);
            }
            mIsDfu = false;
            connect(mLastDevice);
            mMainHandler.removeCallbacks(mDfuErrorTimeoutRunnable);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // No retry happens here; the timeout runnable retries later unless a later connect or
            // an abort cancels it.
            mMainHandler.postDelayed(mDfuErrorTimeoutRunnable, DFU_ERROR_TIMEOUT);
        }
    };

    FileDownloader.FileDownloaderListener mFileDownloaderListener = new FileDownloader.FileDownloaderListener() {
        @Override
        public void onFDStateChange(FileDownloader fileDownloader, FileDownloader.State state) {
            if (state == FileDownloader.State.done) {
                // Download finished: startDfu(true) disconnects first, and DFU begins from the
                // disconnect callback.
                startDfu(true);
            } else if (state == FileDownloader.State.error) {
                error(getString(R.string.error_download_error));
                if (mSearchingFragment != null) {
                    mSearchingFragment.enableDfuDisplay(false);
                }
            }
        }

        @Override
        public void onFDError(FileDownloader fileDownloader, int errorID, String errMsg) {
            error(getString(R.string.error_download_error) + " (" + errMsg + ")");
            if (mSearchingFragment != null) {
                mSearchingFragment.enableDfuDisplay(false);
            }
        }

        @Override
        public void onDFProgress(FileDownloader fileDownloader, int progress) {
            // Download progress fills only the first quarter of the bar; 100 percent shows as 25.
            setUpdateProgress(progress / 4);
        }
    };

    WJBleManager.WJBleSearchListener mSearchListener = new WJBleManager.WJBleSearchListener() {
        @Override
        public void onWjDeviceSearchingError(WJBleManager manager, WJBleManager.WjBleError e) {
            // The dialog has text only for the three errors checked below; any other error opens
            // it with empty text.
            WjDialog dialog = new WjDialog();
            Log.w(TAG, "onWjDeviceSearchingError: Error = " + e.name());
            if (e == WJBleManager.WjBleError.noBlePermission) {
                dialog.setText(getString(R.string.error_permission));
                setSearchTitle(R.string.error_permission);
            } else if (e == WJBleManager.WjBleError.bleDisabled) {
                dialog.setText(getString(R.string.error_ble_disabled));
                setSearchTitle(R.string.error_ble_disabled);
            } else if (e == WJBleManager.WjBleError.scanFailed) {
                dialog.setText(getString(R.string.error_ble_scan_error));
                setSearchTitle(R.string.error_ble_scan_error);
            }
            // The search can fail after the activity is gone, and showing a fragment then would
            // fail, so the dialog is skipped.
            if (!isDestroyed()) {
                dialog.show(getFragmentManager(), "error");
                enableProgressBar(false);
            }
        }

        @Override
        public void onWjDeviceFound(WJBleManager manager, final WJDevice device) {
            // The address check keeps repeat advertisements from adding the same device twice
            // until the next list clear.
            if (!wjDevicesHash.containsKey(device.getBluetoothDevice().getAddress())) {
                wjDevicesHash.put(device.getBluetoothDevice().getAddress(), device);
                Runnable addDeviceRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mSearchingFragment != null) {
                            // UI work is posted to the main thread; a device whose address matches
                            // the saved one is connected right away.
                            device.setIsUpToDate(WJDevice.WJIsUpdated.unknown);
                            mSearchingFragment.addDevice(device);
                        }
                        if (mDeviceMacAddr != null) {
                            String macAddr = device.getBluetoothDevice().getAddress();
                            if (macAddr.equals(mDeviceMacAddr)) {
                                connect(device);
                            }
                        }
                    }
                };
                MainActivity.this.runOnUiThread(addDeviceRunnable);
            }
        }

        @Override
        public void onWjDeviceSearchingStopped(WJBleManager manager) {
        }
    };

    WJBleManager.WJBleConnectionListener mConnectionListener = new WJBleManager.WJBleConnectionListener() {
        @Override
        public void onWjConnected(WJBleManager manager, final WJDevice device) {
            Runnable hideTitleRunnable = new Runnable() {
                @Override
                public void run() {
                    mSearchingTitle.setVisibility(View.INVISIBLE);
                }
            };
            MainActivity.this.runOnUiThread(hideTitleRunnable);
            mLastDevice = device;
            // Firmware and mode reads report through their listeners; the firmware listener then
            // triggers the update check.
            manager.readFirmware(mFirmwareListener);
            mBleManager.readMode(mReadModeListener);
            mSearchingFragment.setActiveDevice(device);
            // Saving the address makes later scans and launches reconnect to this device on their
            // own.
            saveDevice(mLastDevice);
            mSearchingFragment.refreshData();
            enableProgressBar(false);
        }

        @Override
        public void onWjConnectionFailed(WJBleManager manager, WJDevice device, WJBleManager.WjBleError e) {
            Log.w(TAG, ".onWjConnectionFailed: " + e.name());
            error(getString(R.string.error_connecting));
            setSearchTitle(R.string.error_connecting);
            enableProgressBar(false);
        }

        @Override
        public void onWjDisconnected(WJBleManager manager, WJDevice device) {
            // A disconnect caused by startDfu(true) starts DFU after DFU_DELAY_MSEC; any other
            // disconnect clears the list and scans again.
            if (mIsStartDfuOnDisconnect) {
                mIsStartDfuOnDisconnect = false;
                mSearchingFragment.setActiveDevice(device);
                Runnable startDfuRunnable = new Runnable() {
                    @Override
                    public void run() {
                        startDfu(false);
                    }
                };
                mMainHandler.postDelayed(startDfuRunnable, DFU_DELAY_MSEC);
            } else {
                clearSearchResults();
                searchDevices();
            }
        }
    };

    WJBleManager.WJBleReadModeListsner mReadModeListener = new WJBleManager.WJBleReadModeListsner() {
        @Override
        public void onWjReadMode(WJBleManager manager, WJDevice device, WJDevice.ArcadeModes arcadeModes) {
            // The mode read is kept both in the activity and on the device so the fragment shows
            // it on refresh.
            mArchMode = arcadeModes;
            device.setMode(arcadeModes);
            mSearchingFragment.refreshData();
        }
    };

    WJBleManager.WJBleReadFirmwareListsner mFirmwareListener = new WJBleManager.WJBleReadFirmwareListsner() {
        @Override
        public void onWjReadFirmware(WJBleManager manager, WJDevice device, String firmwareVersion) {
            mSearchingFragment.refreshData();
            // The update check runs only after the firmware read, because the request sends the
            // device's current version.
            checkForUpdates();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mProgressBar = findViewById(R.id.main_progress);
        mVolleyQueue = Volley.newRequestQueue(this);
        mSearchingTitle = findViewById(R.id.main_searching_title_tv);
        mMainHandler = new Handler();
        // The device table, BLE manager and fragment must exist before the permission check, since
        // that check can start a scan right away.
        wjDevicesHash = new Hashtable<>();
        mBleManager = new WJBleManager(this);
        mDeviceMacAddr = loadDeviceAddress();
        mSearchingFragment = new SearchingFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_layout, mSearchingFragment, "SearchingFragment").commit();
        // The mode starts as default until the connected device reports its real mode.
        mArchMode = WJDevice.ArcadeModes.WJDefault;
        checkAndRequestPermissions();
        // Registered here and removed in onDestroy, so DFU events reach this activity only while
        // it exists.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
        mNewFwVersion = null;
        mNewFwUrl = null;
   }

    @Override
    protected void onDestroy() {
        // The DFU listener is removed before teardown and the BLE manager is closed last.
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        super.onDestroy();
        mBleManager.close();
    }

    protected void enableDfuDisplay(boolean enable) {
        if (mSearchingFragment != null) {
            mSearchingFragment.enableDfuDisplay(enable);
        }
    }

    protected void setUpdateProgress(int progress) {
        if (mSearchingFragment != null) {
            mSearchingFragment.setProgress(progress);
        }
    }

    protected void showMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Logs and shows a status line; only the aborted string also becomes a toast, whether it comes
     * from the DFU service or from the retry limit.
     */
    protected void setState(String state) {
        Log.i(TAG, ".setState: state = " + state);
        if (mSearchingFragment != null) {
            mSearchingFragment.setState(state);
        }
        if (getString(R.string.dfu_progress_aborted).equals(state)) {
            showMessage(state);
        }
    }

    /**
     * Posted to the UI thread so BLE and download callbacks may call it from any thread.
     */
    protected void enableProgressBar(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Missing permissions are gathered in missingPermission, which onRequestPermissionsResult then
     * shrinks. On versions before runtime permissions the scan starts even with some missing,
     * since those are granted at install.
     */
    private void checkAndRequestPermissions() {
        for (String perm : REQUIRED_PERMISSION_LIST) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                missingPermission.add(perm);
            }
        }
        if (missingPermission.isEmpty()) {
            searchDevices();
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, missingPermission.toArray(new
                    String[missingPermission.size()]), REQUEST_PERMISSION_CODE);
        } else {
            searchDevices();
        }
    }

    protected void setSearchTitle(final int strId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSearchingTitle.setText(strId);
            }
        });
    }

    /**
     * Any DFU service still running is stopped first, so two runs never share one device.
     */
    protected void startDfu(boolean afterDownload) {
        if (DfuService.getInstance() != null) {
            DfuService.getInstance().stopSelf();
        }
        // A connected device must be released before DFU, so this path only disconnects and flags
        // the pending start; onWjDisconnected calls back here with false.
        if (afterDownload && mBleManager.getDevice() != null) {
            mLastDevice = mBleManager.getDevice();
            mIsStartDfuOnDisconnect = true;
            mBleManager.disconnect();
        } else if (mLastDevice != null) {
            // The service targets mLastDevice by address and loads the zip that mFileDownloader
            // saved.
            final DfuServiceInitiator starter = new DfuServiceInitiator(mLastDevice.getBluetoothDevice().getAddress()).setDeviceName(mLastDevice.getBluetoothDevice().getName()).setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
            try {
                starter.setZip(mFileDownloader.getTargetFile().getPath());
                starter.setForeground(false);
                starter.setKeepBond(false).setForceDfu(false).setPacketsReceiptNotificationsEnabled(false).setPacketsReceiptNotificationsValue(12).setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                starter.start(this, DfuService.class);
            } catch (Exception e) {
                // Any exception while building or starting the run is logged and not rethrown.
                Log.e(TAG, ".startDfu: Error while settings started.", e);
            }
        }
    }

    /**
     * Devices without a Bluetooth device are ignored; otherwise the address is kept in memory and
     * committed to preferences right away.
     */
    protected void saveDevice(WJDevice device) {
        if (device == null || device.getBluetoothDevice() == null) {
            return;
        }
        mDeviceMacAddr = device.getBluetoothDevice().getAddress();
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("macAddress", mDeviceMacAddr);
        editor.commit();
    }

    /**
     * Removes the saved address and forgets the current and last device, so later scans connect
     * nothing automatically.
     */
    protected void clearDevice() {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("macAddress");
        editor.commit();
        wjDevicesHash.clear();
        mLastDevice = null;
        mDeviceMacAddr = null;
    }

    protected void clearSearchResults() {
        Log.d(TAG, ".clearSearchResults");
        wjDevicesHash.clear();
        if (mSearchingFragment != null) {
            mSearchingFragment.clearResults();
        }
    }

    /**
     * Returns null when nothing was saved, which turns off automatic connection on found devices.
     */
    protected String loadDeviceAddress() {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        return settings.getString("macAddress", null);
    }

    /**
     * Skipped once the activity is destroyed, since it can be reached from BLE and permission
     * callbacks.
     */
    protected void searchDevices() {
        if (isDestroyed()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSearchTitle(R.string.main_searching_title);
                mSearchingTitle.setVisibility(View.VISIBLE);
                enableProgressBar(true);
                mBleManager.searchDevices(true, mSearchListener);
            }
        });
        // Queued after the scan start so the refresh loop finds the scan running and keeps itself
        // scheduled.
        runOnUiThread(mRefreshDevicesRunnable);
    }

    /**
     * A null device is ignored, so callers may pass mLastDevice without checking it.
     */
    protected void connect(WJDevice device) {
        if (device == null) {
            return;
        }
        setSearchTitle(R.string.main_connecting_title);
        setState(getString(R.string.state_connecting));
        enableProgressBar(true);
        mBleManager.connect(device, mConnectionListener);
    }

    protected void checkForUpdates() {
        if (mLastDevice == null) {
            Log.w(TAG, ".checkForUpdates: No Active Device. aborting");
            return;
        }
        String request = Defines.VELRODOR_FIRMWARE_VERSION_URL;
        // The time parameter makes each request URL different, so an earlier response is not
        // reused.
        request += "?fw=" + mLastDevice.getFirmwareVersion() + "&t=" + System.currentTimeMillis();
        JsonObjectRequest myReq = new JsonObjectRequest(Request.Method.GET, request, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    mNewFwUrl = response.optString("url");
                    mNewFwVersion = response.optString("version");
                    Log.i(TAG, ".checkForUpdates: version = " + mNewFwVersion + ", Url: " + mNewFwUrl);
                    if (mNewFwVersion != null) {
                        mSearchingFragment.setNewFwVersion(mNewFwVersion);
                        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
                        boolean isDeveloper = settings.getBoolean("isDeveloper", false);
                        mSearchingFragment.setDeveloper(isDeveloper);
                        // True means the server has a higher version, so the device is marked not
                        // up to date; otherwise it is marked up to date.
                        boolean isNewer = checkVersion(mLastDevice.getFirmwareVersion());
                        mLastDevice.setIsUpToDate(isNewer ? WJDevice.WJIsUpdated.no : WJDevice.WJIsUpdated.yes);
                        mSearchingFragment.refreshData();
                    } else if (mNewFwUrl == null || mNewFwVersion == null) {
                        Log.w(TAG, ".checkForUpdates: Invalid json.");
                    }
                } else {
                    Log.w(TAG, ".checkForUpdates: Invalid repose.");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError t) {
                Log.e(TAG, ".checkForUpdates: Error = " + t.toString());
            }
        });
        mVolleyQueue.add(myReq);
    }

    /**
     * Returns true only when the server version is higher than currentVersion. A missing or short
     * server version gives false, while a missing or short current version with a valid server
     * version gives true.
     */
    protected boolean checkVersion(String currentVersion) {
        boolean newerVersion = true;
        if (mNewFwVersion != null && mNewFwVersion.length() >= 3) {
            if (currentVersion != null && currentVersion.length() >= 3) {
                // Compared number by number, so 1.0.10 is newer than 1.0.9 and 2.0.0 than 1.9.9.
                String[] newVersion = mNewFwVersion.replaceAll("\\D+", " ").trim().split(" ");
                // Any run of non-digits becomes a separator, so "v1.2.10" gives the parts 1, 2 and
                // 10.
                String[] current = currentVersion.replaceAll("\\D+", " ").trim().split(" ");
                int compare = 0;
                // The loop stops at the first differing part; a missing or empty part counts as 0,
                // so 1.2 equals 1.2.0.
                for (int i = 0; compare == 0 && i < Math.max(newVersion.length, current.length); i++) {
                    compare = new BigInteger(i < newVersion.length && !newVersion[i].isEmpty() ? newVersion[i] : "0")
                            .compareTo(new BigInteger(i < current.length && !current[i].isEmpty() ? current[i] : "0"));
                }
                if (compare <= 0) {
                    newerVersion = false;
                }
            }
        } else {
            newerVersion = false;
        }
        return newerVersion;
    }

    /**
     * A new downloader is made for each run, and startDfu later reads the target file from that
     * same instance.
     */
    protected void downloadLatestVersion() {
        setUpdateProgress(0);
        mFileDownloader = new FileDownloader(this);
        setState(getString(R.string.state_download_start));
        mFileDownloader.startDownload(mNewFwUrl, mFileDownloaderListener);
    }

    protected void error(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Granted permissions are removed from the missing list; the scan starts only once
            // none are left.
            for (int index = grantResults.length - 1; index >= 0; --index) {
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    missingPermission.remove(permissions[index]);
                }
            }
        }
        if (missingPermission.isEmpty()) {
            searchDevices();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                      Click handlers
    /////////////////////////////////////////////////////////////////////////////////////////////////////

    public void onMenuConnectClick(View view) {
    }

    public void onDeviceFoundButtonClick(View view) {
        WJDevice device = (WJDevice) view.getTag();
        if (device != null) {
            connect(device);
        }
    }

    /**
     * Sends the chosen mode and then reads the mode back, so the screen shows what the device
     * reports; an unknown button only triggers the read.
     */
    public void onArchButtonClick(View view) {
        switch (view.getId()) {
            case R.id.archmode_arch10_button: {
                mBleManager.changeMode(WJDevice.ArcadeModes.WJArcade_10Ch);
                break;
            }

            case R.id.archmode_arch8_button: {
                mBleManager.changeMode(WJDevice.ArcadeModes.WJArcade_8ch);
                break;
            }

            case R.id.archmode_def_button: {
                mBleManager.changeMode(WJDevice.ArcadeModes.WJDefault);
                break;
            }
        }
        mBleManager.readMode(mReadModeListener);
    }

    /**
     * Resets the retry counter so each user start gets the full DFU_MAX_REFRESH retries.
     */
    public void onDfuStartClick(View view) {
        mDfuRetry = 0;
        enableDfuDisplay(true);
        downloadLatestVersion();
    }

    public void onDfuCancelClick(View view) {

    }

    /**
     * Refused while DFU is active. A connected device is disconnected, and since no DFU is pending
     * its callback clears the list and scans again; otherwise the scan starts here directly.
     */
    public void onForgetDeviceClicked(View view) {
        if (!mIsDfu) {
            if (mBleManager != null  && mBleManager.isConnected()) {
                mBleManager.disconnect();
            } else {
                searchDevices();
            }
            clearDevice();
            mLastDevice = null;
            mSearchingFragment.clearResults();
            mSearchingFragment.enableDfuDisplay(false);
            mSearchingFragment.setActiveDevice(null);
        } else {
            error(getString(R.string.error_dfu_in_progress));
        }
    }

    /**
     * Plain cancelable message dialog; setText must be called before it is shown.
     */
    public static class WjDialog extends DialogFragment {
        String mText = "";

        public void setText(String txt) {
            mText = txt;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(mText).setCancelable(true);
            return builder.create();
        }
    }

    /**
     * Resets the tap counter, shows the About dialog and wires its website button and back area.
     */
    protected void showAbout() {
        mAboutClick = 0;
        final AboutCustomDialog aboutDialog = new AboutCustomDialog(MainActivity.this);
        aboutDialog.show();
        Button btnOurWebsite = aboutDialog.findViewById(R.id.btn_ourwebsite);
        btnOurWebsite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent ourWebsiteIntent = new Intent(MainActivity.this, OurWebsiteActivity.class);
                startActivity(ourWebsiteIntent);
            }
        });
        LinearLayout linlayBack = aboutDialog.findViewById(R.id.linlay_back);
        linlayBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("BACK", "CLICKED");
                aboutDialog.cancel();
            }
        });
    }

    public void onMenuClick(View view) {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.START, true);
        }
    }

    public void onMenuExplorerClick(View view) {
        Intent ourWebsiteIntent = new Intent(this, ExplorerActivity.class);
        startActivity(ourWebsiteIntent);

    }

    public void onMenuBuyClick(View view) {
        Intent buyIntent = new Intent(this, BuyActivity.class);
        startActivity(buyIntent);
    }

    /**
     * Each tap cancels the pending dialog and counts. Three quick taps and a pause open About and
     * reset the count; the 7th quick tap instead saves the developer flag that checkForUpdates
     * passes to the fragment.
     */
    public void onMenuAboutClick(View view) {
        mMainHandler.removeCallbacks(mAboutTimeout);
        mAboutClick++;
        if (mAboutClick == 7) {
            Toast.makeText(MainActivity.this, R.string.you_are_developer, Toast.LENGTH_LONG).show();
            SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("isDeveloper", true);
            editor.commit();
        } else {
            mMainHandler.postDelayed(mAboutTimeout, 1000);
        }
    }

    public void onMenuJoinClick(View view) {
        Toast.makeText(MainActivity.this, "Not Supported", Toast.LENGTH_LONG).show();
    }

    protected boolean isValidEmaillId() {
        return true;
    }
}
