/*
 * Holds what is known about one found device: its name, firmware version, serial number, the
 * Bluetooth device it came from, its arcade mode and whether its firmware is current. A new device
 * starts in mode WJDefault with update status unknown until the setters change them.
 */
package velrodor.com.velrodor.model;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

public class WJDevice {

    protected BluetoothDevice mBtDevice;

    String deviceName;
    String firmwareVersion;
    String serialNumber;

    ArcadeModes mMode;
    WJIsUpdated mIsUpToDate;

    static final String TAG = "WJDevice";

    /**
     * A three-way answer, so callers must treat unknown separately from yes.
     */
    public enum WJIsUpdated {
        unknown,
        yes,
        no
    }

    /**
     * Each mode carries a byte code, and fromValue maps a byte back to its mode.
     */
    public enum ArcadeModes {

        WJDefault((byte)0x00),
        WJArcade_8ch((byte)0x01),
        WJArcade_10Ch((byte)0x02);

        byte value;

        ArcadeModes(byte val) {
            value = val;
        }

        public byte getValue() {
            return value;
        }

        /**
         * For example, fromValue((byte)0x02) returns WJArcade_10Ch, while any byte other than
         * 0x00, 0x01 or 0x02 logs a warning and returns null, which callers have to handle.
         */
        public static ArcadeModes fromValue(byte val) {
            for (ArcadeModes md : new ArcadeModes[] {WJDefault, WJArcade_8ch, WJArcade_10Ch}) {
                if (md.getValue() == val) {
                    return md;
                }
            }
            Log.w(TAG, ".fromValue: Mode value unknown = " + val);
            return null;
        }

    }

    public WJDevice(String deviceName, String firmwareVersion, String serialNumber, BluetoothDevice btDevice) {
        this.deviceName = deviceName;
        this.firmwareVersion = firmwareVersion;
        this.serialNumber = serialNumber;
        this.mBtDevice = btDevice;
        this.mMode = ArcadeModes.WJDefault;
        this.mIsUpToDate = WJIsUpdated.unknown;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBtDevice;
    }

    public void setMode(ArcadeModes mode) {
        mMode = mode;
    }

    public ArcadeModes getMode() {
        return mMode;
    }

    public WJIsUpdated isUpToDate() {
        return mIsUpToDate;
    }

    public void setIsUpToDate(WJIsUpdated utd) {
        mIsUpToDate = utd;
    }

    /**
     * Changes only the stored version string and leaves the update status as it was.
     */
    public void setFirmware(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
}
