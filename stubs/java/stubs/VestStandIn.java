package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a vest (a device is not rebuilt): one vest played on Robolectric's shadow
 * Bluetooth. While no central is connected it advertises every second to the running scans, with
 * its 12-character serial number at advertisement bytes 28 to 39. It accepts a GATT connection,
 * offers the vest service and answers each command written to the command characteristic by a
 * notification on the response characteristic, from its own firmware and mode.
 */
public class VestStandIn {
    static final UUID SERVICE = UUID.fromString("ea3c0100-3a17-4f27-82b3-bd1b4fdad89a");
    static final UUID LEGACY = UUID.fromString("ea3c0101-3a17-4f27-82b3-bd1b4fdad89a");
    static final UUID COMMAND = UUID.fromString("ea3c0104-3a17-4f27-82b3-bd1b4fdad89a");
    static final UUID RESPONSE = UUID.fromString("ea3c0105-3a17-4f27-82b3-bd1b4fdad89a");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final long ADVERTISING_INTERVAL_MS = 1000;

    final BluetoothDevice device;
    final String firmware;
    byte mode;
    final BluetoothLeScanner scanner;
    final ScanResult advertisement;
    final Handler handler = new Handler(Looper.getMainLooper());
    BluetoothGatt connection;

    public VestStandIn(Context context, String name, String address, String serial, String firmware, byte mode) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.device = adapter.getRemoteDevice(address);
        this.firmware = firmware;
        this.mode = mode;
        this.scanner = adapter.getBluetoothLeScanner();
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData(serial)), -50,
                SystemClock.elapsedRealtimeNanos());
    }

    /**
     * Flags (bytes 0-2), the complete list of 128-bit service UUIDs (3-20), and manufacturer data
     * (21-39) for the test company id 0xFFFF: "SN:" then the serial number at bytes 28 to 39.
     */
    static byte[] advertisingData(String serial) {
        byte[] data = new byte[40];
        data[0] = 2; data[1] = 0x01; data[2] = 0x06;
        data[3] = 17; data[4] = 0x07;
        for (int i = 0; i < 16; i++) {
            long half = i < 8 ? SERVICE.getLeastSignificantBits() : SERVICE.getMostSignificantBits();
            data[5 + i] = (byte) (half >>> (8 * (i % 8)));
        }
        data[21] = 18; data[22] = (byte) 0xFF; data[23] = (byte) 0xFF; data[24] = (byte) 0xFF;
        byte[] text = ("SN:" + serial).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, data, 25, 15);
        return data;
    }

    /** Starts advertising: each running scan hears the vest now and every second after. */
    public VestStandIn advertise() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A central that closes its GATT client lets the link go.
                if (connection != null && shadowOf(connection).isClosed()) {
                    connection = null;
                }
                if (connection == null) {
                    for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                    }
                }
                handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
            }
        });
        return this;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public byte getMode() {
        return mode;
    }

    void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(LEGACY,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic response = new BluetoothGattCharacteristic(RESPONSE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor clientConfig = new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        response.addDescriptor(clientConfig);
        service.addCharacteristic(response);
        shadowGatt.addDiscoverableService(service);

        BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                connection = newState == BluetoothGatt.STATE_CONNECTED ? g : null;
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicRead(g, characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                byte[] answer = characteristic.getUuid().equals(COMMAND) ? answer(characteristic.getValue()) : null;
                if (answer != null && Arrays.equals(clientConfig.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    response.setValue(answer);
                    app.onCharacteristicChanged(g, response);
                }
            }
        });
        // The link comes up a moment after the central asks for it.
        handler.post(gatt::connect);
    }

    /** The vest's answer to one command frame {code, length, value...}, or null for none. */
    byte[] answer(byte[] command) {
        switch (command[0]) {
            case 0x32: {
                byte[] version = firmware.getBytes(StandardCharsets.US_ASCII);
                byte[] frame = new byte[2 + version.length];
                frame[0] = 0x41;
                frame[1] = (byte) version.length;
                System.arraycopy(version, 0, frame, 2, version.length);
                return frame;
            }
            case 0x30:
                mode = command[2];
                // A mode written is reported back as a mode read is.
            case 0x33:
                return new byte[]{0x42, 1, mode};
            default:
                return null;
        }
    }
}
