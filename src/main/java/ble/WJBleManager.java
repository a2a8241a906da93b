/*
 * Finds advertising devices by name, connects to one of them over BLE GATT, and exchanges short
 * byte commands with it to read its firmware and to read or set its mode. A scan passes each
 * result through onDeviceWasFound to the search listener. connect starts the GATT link, and
 * onConnectionStateChange and then onServicesDiscovered look up one service with three
 * characteristics before reporting onWjConnected. Commands and the notification setup are posted
 * to one main-looper handler and run in post order; mIsBleBusy is set before each write and
 * cleared in the GATT callbacks, and waitForBle polls it. Replies arrive as notifications and go
 * through parseCommandResponse to the read listeners. sendCommand does nothing until
 * onServicesDiscovered has stored the command characteristic, so a device must be connected first.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import velrodor.com.velrodor.model.WJDevice;

/**
 * Holds at most one GATT connection and one listener of each kind; each call that takes a listener
 * replaces the stored one.
 */
public class WJBleManager {
    /**
     * onServicesDiscovered looks these up, and a connection succeeds only when this service and
     * all three characteristics below are found.
     */
    static final UUID mServiceUuid = UUID.fromString("ea3c0100-3a17-4f27-82b3-bd1b4fdad89a");
    static final UUID mLegacyUuid = UUID.fromString("ea3c0101-3a17-4f27-82b3-bd1b4fdad89a");
    static final UUID mCommandUuid = UUID.fromString("ea3c0104-3a17-4f27-82b3-bd1b4fdad89a");
    static final UUID mCommandResponseUuid = UUID.fromString("ea3c0105-3a17-4f27-82b3-bd1b4fdad89a");
    /**
     * For each pair, the first byte is sent as the request and the second is what
     * parseCommandResponse expects at resp[0] of the reply.
     */
    public static final byte[] mFirmwareCommand = new byte[]{0x32, 0x41};
    public static final byte[] mModeCommand = new byte[]{0x33, 0x42};
    /**
     * Only the first byte is used: changeMode sends it, and onCharacteristicWrite uses it to
     * recognise a mode write.
     */
    public static final byte[] mWriteModeCommand = new byte[]{0x30, 0x42};
    /**
     * Tag of a plain acknowledgement; parseCommandResponse matches it but takes no action.
     */
    private static final byte CommandACK = 0x40;


    /**
     * UUID of the standard Client Characteristic Configuration descriptor, which
     * enableCharacteristicNotification writes to turn on notifications.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Upper bound for waitForBle; once it passes, the next operation goes ahead even if the busy
     * flag is still set.
     */
    public static final long TIME_OUT_MSEC = 500;

    public interface WJBleSearchListener{
        void onWjDeviceFound(WJBleManager manager, WJDevice device);
        void onWjDeviceSearchingStopped(WJBleManager manager);
        void onWjDeviceSearchingError(WJBleManager manager, WjBleError error);
    }
    /**
     * onWjConnectionFailed can be called more than once for a single connection attempt.
     */
    public interface WJBleConnectionListener{
        void onWjConnected(WJBleManager manager, WJDevice device);
        void onWjDisconnected(WJBleManager manager, WJDevice device);
        void onWjConnectionFailed (WJBleManager manager, WJDevice device, WjBleError error);
    }

    public interface WjBleChangeModeListener{
        void onWjModeChanged(WJBleManager manager, WJDevice device);
    }
    public interface WJBleReadFirmwareListsner{
        void onWjReadFirmware(WJBleManager manager, WJDevice device, String firmware);
    }
    public interface WJBleReadModeListsner{
        void onWjReadMode(WJBleManager manager, WJDevice device, WJDevice.ArcadeModes mode);
    }
    /**
     * This class raises connectionFailure, bleDisabled, serviceDiscoveringFailure,
     * characteristicNotFound, serviceNotFound and scanFailed; it never raises the other values.
     */
    public enum WjBleError{
        none,
        generalFail,
        connectionFailure,
        noBlePermission,
        bleDisabled,
        serviceDiscoveringFailure,
        characteristicNotFound,
        serviceNotFound,
        scanFailed
    }
    private static final String TAG = "WJBleManager";
    //BT variables
    Context mAppContext;
    /**
     * Fetched again in scanLeDevice if it was null at construction or was cleared by close().
     */
    BluetoothLeScanner mBleScanner;
    /**
     * Points to the same main-looper handler as mHandler, so GATT work and the scan timer share
     * one queue.
     */
    private Handler mBleHandler;
    private Handler mHandler;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True between startScan and a stop; isScanning returns it.
     */
    private boolean mScanning;
    /**
     * 600000 ms, so a scan stops on its own after ten minutes.
     */
    private static final long SCAN_PERIOD = 600000;
    /**
     * Set by connect and set again in onServicesDiscovered; closeGatt sets it to null, and
     * sendCommand skips its write while it is null.
     */
    BluetoothGatt mBtGatt;
    BluetoothGattCharacteristic mLegacyCharacteristic;
    BluetoothGattCharacteristic mCommandCharacteristic;
    BluetoothGattCharacteristic mCommandResponseCharacteristic;

    /**
     * Becomes true as soon as the link is up, before discovery, so true does not mean the
     * characteristics were found.
     */
    boolean mIsConnected = false;

    /**
     * Passed to each listener call for the current connection; the disconnect callback sets it to
     * null.
     */
    WJDevice mWjdevice = null;

    //Listeners
    WJBleSearchListener mSearchListener;
    WJBleConnectionListener mConnectionListener;
    WJBleReadFirmwareListsner mFirmwareListener;
    WJBleReadModeListsner mModeListener;
    WjBleChangeModeListener mModeChangeListener;

    /**
     * Set just before a descriptor write, a characteristic write or a disconnect; cleared by the
     * read, write and descriptor callbacks and on disconnect.
     */
    boolean mIsBleBusy = false;

    /**
     * Keeps the application context rather than the given one. If the adapter is null, the scanner
     * stays null and searchDevices reports bleDisabled.
     */
    public WJBleManager(Context context){
        mAppContext = context.getApplicationContext();
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mWjdevice = null;
        mLegacyCharacteristic = null;
        mHandler = new Handler(Looper.getMainLooper());
        mBleHandler = mHandler;
        if (mBluetoothAdapter != null){
            mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
    }
    /**
     * Each single result hands its raw advertisement bytes to onDeviceWasFound, which applies the
     * name filter.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice btDevice = result.getDevice();
            ScanRecord scanRecord = result.getScanRecord();
            onDeviceWasFound(btDevice, scanRecord.getBytes());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {

            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The Android error code is only logged; the listener gets scanFailed.
            Log.w(TAG, ".onScanFailed: error code = " + errorCode);
            if (mSearchListener != null){
                mSearchListener.onWjDeviceSearchingError(WJBleManager.this, WjBleError.scanFailed);
            }
        }
    };
    /**
     * true starts a scan and its ten-minute stop timer; false stops the scan and reports
     * onWjDeviceSearchingStopped. closeGatt and disconnect also call it with false, so any search
     * listener hears of a stop whenever a scanner is available and the adapter is on, even if no
     * scan was running.
     */
    private void scanLeDevice(final boolean enable) {
        Log.i(TAG, ".scanLeDevice: " + enable);
        // Any earlier scan timer (posted with mScanCallback as its token) goes, so that it can
        // neither outlive close() nor cut a later scan short.
        mHandler.removeCallbacksAndMessages(mScanCallback);
        if (mBleScanner == null && mBluetoothAdapter != null){
            mBleScanner =  mBluetoothAdapter.getBluetoothLeScanner();
        }
        // In this case nothing is stopped or reported, and mScanning keeps its old value.
        if (mBleScanner == null || !mBluetoothAdapter.isEnabled()){
            Log.w(TAG, ".scanLeDevice: No Scanner available");
            return;
        }
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBleScanner.stopScan(mScanCallback);
                    scanLeDevice(false);
                }
            }, mScanCallback, SystemClock.uptimeMillis() + SCAN_PERIOD);
            mScanning = true;
            mBleScanner.startScan(mScanCallback);
        } else {
            mScanning = false;
            mBleScanner.stopScan(mScanCallback);
            if (mSearchListener != null){
                mSearchListener.onWjDeviceSearchingStopped(this);
            }
        }
    }

    /**
     * Queued on the handler, so it runs after any work posted earlier.
     * setCharacteristicNotification turns on local delivery, and the descriptor write asks the
     * device to send notifications. onDescriptorWrite clears the busy flag that is set here.
     */
    protected void enableCharacteristicNotification (final BluetoothGatt gatt,
                                                         final BluetoothGattCharacteristic characteristic,
                                                         final  boolean enable){
        Runnable r = new Runnable() {
            public void run() {
                Log.d(TAG, ".enableCharacteristicNotification: " + characteristic.getUuid().toString());
                waitForBle();
                gatt.setCharacteristicNotification(characteristic, enable);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                setBleBusy(true);
                gatt.writeDescriptor(descriptor);
            }
        };
        mBleHandler.post(r);
    }

    protected void setBleBusy (final boolean value){
        Log.d(TAG, ".setBleBusy:"  + value);
        mIsBleBusy = value;
    }

    /**
     * resp[0] picks the reply type. A firmware reply is [tag, length, text...]; the length byte is
     * masked to 0..255 and capped at the bytes present, so a 6-byte reply that claims 10 yields 4
     * characters. A mode reply carries the mode at resp[2]; values that fromValue does not map are
     * dropped. Replies that arrive while no device is set are ignored.
     */
    protected void parseCommandResponse (byte[] resp){
        if (mWjdevice != null && resp != null && resp.length > 0){
            if (resp[0] == mFirmwareCommand[1] && resp.length >= 2){
                int length = Math.min(resp[1] & 0xFF, resp.length - 2);
                // Decoded with the platform default charset.
                String firmware = new String (resp, 2, length);
                mWjdevice.setFirmware(firmware);
                Log.d (TAG, ".parseCommandResponse. Firmware version = " + firmware);
                if (mFirmwareListener != null){
                   mFirmwareListener.onWjReadFirmware(this, mWjdevice, firmware);
                }
            }else if (resp[0] == mModeCommand[1] && resp.length >= 3){
                WJDevice.ArcadeModes mode = WJDevice.ArcadeModes.fromValue(resp[2]);
                if (mode != null){
                    Log.d(TAG, ".parseCommandResponse. Mode  = " + mode.name());
                    if (mModeListener != null){
                        mModeListener.onWjReadMode(this, mWjdevice, mode);
                    }
                }

            }else if (resp[0] == CommandACK){
            }
        }
    }
    /**
     * Returns at once when not busy; otherwise it checks every 100 ms for up to 500 ms. An
     * interrupt is printed and the loop goes on.
     */
    protected void waitForBle (){
        long start = System.currentTimeMillis();
        while (((System.currentTimeMillis() -start) < TIME_OUT_MSEC) && mIsBleBusy){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // A successful connection continues in onServicesDiscovered. A failed one is reported
            // and closed without discovery.
            if (newState == BluetoothProfile.STATE_CONNECTED){
                if (status == BluetoothGatt.GATT_SUCCESS){
                    Log.d (TAG, ".onConnectionStateChange: connected");
                    mIsConnected  = true;
                    //connected
                    gatt.discoverServices();
                } else {
                    //Failed
                    Log.w (TAG, "onConnectionStateChange: Failed. status = " + status);
                    if (mConnectionListener != null){
                        mConnectionListener.onWjConnectionFailed(WJBleManager.this, mWjdevice, WjBleError.connectionFailure);
                    }
                    closeGatt();
                }
            }else if (newState == BluetoothProfile.STATE_DISCONNECTED){
                Log.d (TAG, ".onConnectionStateChange: disconnected");
                mIsConnected = false;
                // The device is kept in a local so the listener still receives it, while getDevice
                // already returns null.
                WJDevice wj = mWjdevice;
                mWjdevice = null;
                closeGatt();
                // Clearing the flag stops queued commands from waiting out the timeout for a
                // callback that will not come.
                setBleBusy(false);
                if (mConnectionListener != null){
                    mConnectionListener.onWjDisconnected(WJBleManager.this, wj);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, ".onServicesDiscovered");
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS){
                // Takes the callback's gatt handle as the one later commands use.
                mBtGatt = gatt;
                BluetoothGattService service = gatt.getService(mServiceUuid);
                if (service != null){
                    mLegacyCharacteristic = service.getCharacteristic(mLegacyUuid);
                    mCommandCharacteristic = service.getCharacteristic(mCommandUuid);
                    mCommandResponseCharacteristic = service.getCharacteristic(mCommandResponseUuid);
                    if (mLegacyCharacteristic != null &&
                            mCommandCharacteristic != null &&
                                        mCommandResponseCharacteristic != null) {
                        //All is well
                        Log.i (TAG, ".onServicesDiscovered: Success");
                        // The descriptor write is only queued here, so onWjConnected can arrive
                        // before it is done; a command sent from that listener is posted to the
                        // same handler and runs after it.
                        enableCharacteristicNotification(gatt, mCommandResponseCharacteristic, true);
                        if (mConnectionListener != null){
                            mConnectionListener.onWjConnected(WJBleManager.this, mWjdevice);
                        }
                    }else{
                        // Each missing characteristic reports its own failure, so the listener
                        // may get up to three onWjConnectionFailed calls for one discovery.
                        // The GATT is closed after them.
                        if (mLegacyCharacteristic == null) {
                            Log.w(TAG, ".onServicesDiscovered: Failed to find Legacy characteristic (UUID: "
                                    + mLegacyUuid.toString() + " , Service UUID: " + mServiceUuid.toString() + " )");
                            if (mConnectionListener != null){
                                mConnectionListener.onWjConnectionFailed(WJBleManager.this, mWjdevice, WjBleError.characteristicNotFound);
                            }
                        }
                        if (mCommandCharacteristic == null) {
                            Log.w(TAG, ".onServicesDiscovered: Failed to find Command characteristic (UUID: "
                                    + mCommandUuid.toString() + " , Service UUID: " + mServiceUuid.toString() + " )");
                            if (mConnectionListener != null){
                                mConnectionListener.onWjConnectionFailed(WJBleManager.this, mWjdevice, WjBleError.characteristicNotFound);
                            }
                        }
                        if (mCommandResponseCharacteristic == null) {
                            Log.w(TAG, ".onServicesDiscovered: Failed to find Command Response characteristic (UUID: "
                                    + mCommandResponseUuid.toString() + " , Service UUID: " + mServiceUuid.toString() + " )");
                            if (mConnectionListener != null){
                                mConnectionListener.onWjConnectionFailed(WJBleManager.this, mWjdevice, WjBleError.characteristicNotFound);
                            }
                        }
                        closeGatt();
                    }
                }else{ //service == null
                    Log.w (TAG, ".onServicesDiscovered: Failed to find Service UUID: " + mServiceUuid.toString());
                    if (mConnectionListener != null){
                        mConnectionListener.onWjConnectionFailed(WJBleManager.this, mWjdevice, WjBleError.serviceNotFound);
                    }
                    closeGatt();
                }
            }else{
                // Discovery itself failed, so no service was looked up.
                Log.w (TAG, ".onServicesDiscovered Failed discovering services. status = " + status);
                if (mConnectionListener != null){
                    mConnectionListener.onWjConnectionFailed(WJBleManager.this, mWjdevice, WjBleError.serviceDiscoveringFailure);
                }
                closeGatt();
            }
        }

        // Clears the busy flag, then parses the value only for the command response
        // characteristic, read from the stored reference.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.d (TAG, ".onCharacteristicRead: characteristic uuid = " + characteristic.getUuid().toString() + ", status = " + status);
            setBleBusy(false);
            if (!characteristic.getUuid().equals(mLegacyUuid)
                    && characteristic.getUuid().equals(mCommandResponseUuid)){
                byte[] val = mCommandResponseCharacteristic.getValue();
                parseCommandResponse(val);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, ".onCharacteristicWrite: uuid = " + characteristic.getUuid().toString() + ", status = " + status);
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Cleared whatever the status, so the next queued command does not wait.
            setBleBusy(false);
            if (status == BluetoothGatt.GATT_SUCCESS){
                // Mode writes update the stored mode: a legacy write from its first byte, a command
                // write {0x30, 1, mode} from its third. Values that match neither arcade mode fall
                // back to WJDefault. This path expects mWjdevice to be set.
                byte[] val = characteristic.getValue();
                // Legacy writes read index 0, and a command write of at least three bytes whose
                // first byte matches reads index 2. Other writes give -1: the two-byte request
                // {mModeCommand[0], 0} from readMode is too short, so it changes nothing.
                int at = characteristic.getUuid().equals(mLegacyUuid) ? 0
                        : (val != null && val.length >= 3 && val[0] == mWriteModeCommand[0] ? 2 : -1);
                if (at >= 0){
                    WJDevice.ArcadeModes m = WJDevice.ArcadeModes.WJDefault;
                    if (val[at] == WJDevice.ArcadeModes.WJArcade_8ch.getValue()){
                        m = WJDevice.ArcadeModes.WJArcade_8ch;
                    }else if (val[at] == WJDevice.ArcadeModes.WJArcade_10Ch.getValue()){
                        m = WJDevice.ArcadeModes.WJArcade_10Ch;
                    }
                    mWjdevice.setMode(m);
                    // Only a mode write reports a mode change, not a firmware or mode read request.
                    if (mModeChangeListener != null){
                        mModeChangeListener.onWjModeChanged(WJBleManager.this, mWjdevice);
                    }
                }
            }
        }

        // Clears the busy flag set before the notification descriptor write; the status is only
        // logged.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d(TAG, ".onDescriptorWrite: uuid = " + descriptor.getUuid().toString() + ", status = " + status);
            setBleBusy(false);
        }

        // Notifications from the response characteristic carry the command replies; other
        // characteristics are only logged.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d (TAG, ".onCharacteristicChanged: characteristic" + characteristic.getUuid().toString());
            if (characteristic.equals(mCommandResponseCharacteristic)){
                byte[] val = characteristic.getValue();
                parseCommandResponse(val);
            }
        }
    };
    /**
     * Only runs while a search listener is set. The whole record is logged as hex, and bytes 28 to
     * 39 are read as characters into the firmware text: a 62-byte record gives 12 characters, and
     * one shorter than 29 bytes gives an empty string.
     */
    protected void onDeviceWasFound(BluetoothDevice btDevice, byte[] sr){
        if (mSearchListener != null) {
            final String deviceName = btDevice.getName();
            // Device names match if they contain "velrodor" in any case or equal "wjrble" ignoring
            // case. Unnamed devices are skipped.
            if (deviceName!= null && (deviceName.toLowerCase().indexOf("velrodor") > -1 ||
                    deviceName.equalsIgnoreCase("wjrble"))) { //else its not a velrodor
                StringBuffer sb = new StringBuffer();
                StringBuffer fw = new StringBuffer();
                int ind = 0;
                for (byte b : sr) {
                    int c = b;
                    // Turns the signed byte into 0..255, so -1 becomes 255 and prints as "FF".
                    if (c < 0) c = 256 + c;
                    sb.append(String.format("%02X ", c));
                    if (ind >= 28 && ind < 40) {
                        fw.append(String.format("%c", c));
                    }
                    ind++;
                }
                Log.d(TAG, ".onDeviceWasFound. scan code:  " + sb.toString());
                WJDevice wj = new WJDevice(btDevice.getName(), "N.A", fw.toString(), btDevice);
                mSearchListener.onWjDeviceFound(this, wj);
            }
        }
    }
    /**
     * The listener is replaced even when stopping, so a stop is reported to the new listener. A
     * missing or disabled adapter is reported as bleDisabled and no scan starts.
     */
    public void searchDevices (boolean state, WJBleSearchListener listener){
        mSearchListener = listener;
        if (state){
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()){
                if (mSearchListener != null){
                    mSearchListener.onWjDeviceSearchingError(this, WjBleError.bleDisabled);
                }
            }else {
                scanLeDevice(true);
            }
        }else{
            scanLeDevice(false);
        }
    }

    /**
     * Stops any scan and closes any earlier GATT client before connecting. autoConnect is false,
     * so the link is attempted once, directly. The listener and device replace any earlier ones.
     */
    public void connect (WJDevice wjdevice, WJBleConnectionListener connectListener){
        mConnectionListener = connectListener;
        mWjdevice = wjdevice;
        // Besides closing the old client, this stops any scan and clears mIsConnected.
        closeGatt();
        // The handle is stored at once so disconnect and closeGatt can act on it before discovery
        // sets it again.
        mBtGatt = wjdevice.getBluetoothDevice().connectGatt(mAppContext, false, mGattCallback);
    }

    /**
     * The GATT handle is not closed here; the disconnected callback closes it. The busy flag set
     * here makes queued commands wait up to 500 ms each until that callback clears it.
     */
    public void disconnect (){
        scanLeDevice(false);
        if (mBtGatt != null){
            setBleBusy(true);
            mBtGatt.disconnect();
            Log.d (TAG, ".disconnect: Disconnected.");
        }else{
            Log.d (TAG, ".disconnect: No Connection.");
        }
    }
    /**
     * Neither the device nor the busy flag is reset here; the disconnected callback resets them.
     */
    protected void closeGatt (){
        Log.d(TAG, ".closeGatt");
        scanLeDevice(false);
        mIsConnected = false;
        if (mBtGatt != null)
        {
            mBtGatt.close();
            mBtGatt = null;
        }
    }
    /**
     * The scanner is re-fetched on the next scan. The firmware, mode and mode-change listeners are
     * kept.
     */
    public void close (){
        closeGatt();
        mBtGatt = null;
        mBleScanner = null;
        mSearchListener = null;
        mConnectionListener = null;
    }




    /**
     * Any mode other than the two arcade modes sends 0, so WJDefault gives {mWriteModeCommand[0],
     * 1, 0}. onCharacteristicWrite reads the stored mode back from the third byte.
     */
    public void changeMode (WJDevice.ArcadeModes mode){
        byte val = 0;
        if (mode == WJDevice.ArcadeModes.WJArcade_8ch){
            val = WJDevice.ArcadeModes.WJArcade_8ch.getValue();
        }else if (mode == WJDevice.ArcadeModes.WJArcade_10Ch){
            val = WJDevice.ArcadeModes.WJArcade_10Ch.getValue();
        }
        byte[] buf = new byte[]  {mWriteModeCommand[0], 1, val};
        sendCommand(buf);

    }

    /**
     * The array is captured and written later on the handler. If there is no connection at that
     * point, or writeCharacteristic returns false, the command is dropped with no listener call;
     * in the failure case the busy flag is cleared.
     */
    public void sendCommand (final byte[]data){
        Runnable r = new Runnable() {
            public void run() {
                if (mCommandCharacteristic != null && mBtGatt != null) {
                    Log.d(TAG, ".sendCommand");
                    mCommandCharacteristic.setValue(data);
                    waitForBle();
                    setBleBusy(true);
                    if (!mBtGatt.writeCharacteristic(mCommandCharacteristic)) {
                        Log.w(TAG, ".sendCommand: Error writing data to characteristic: " + mCommandCharacteristic.getUuid().toString());
                        setBleBusy(false);
                    }
                }
            }
        };
        mBleHandler.post(r);
    }

    /**
     * Reports the link state only, not whether discovery found the characteristics.
     */
    public boolean isConnected (){
        return mIsConnected;
    }

    /**
     * The reply arrives as a notification and reaches the listener through parseCommandResponse;
     * the listener also stays in place for later replies.
     */
    public void readFirmware(WJBleReadFirmwareListsner listener){
        Log.d(TAG, ".readFirmware");
        mFirmwareListener = listener;
        byte[] buf = new byte[]  {mFirmwareCommand[0], 0};
        sendCommand(buf);
    }
    /**
     * Like readFirmware; the listener gets only mode values that fromValue maps.
     */
    public void readMode(WJBleReadModeListsner listener){
        Log.d(TAG, ".readMode");
        mModeListener = listener;
        byte[] buf = new byte[]  {mModeCommand[0], 0};
        sendCommand(buf);
    }

    /**
     * Null before connect and after a disconnect.
     */
    public WJDevice getDevice(){
        return mWjdevice;
    }

    public boolean isScanning(){
        return mScanning;
    }

}
