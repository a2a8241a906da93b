/*
 * Robolectric tests that drive WJBleManager directly, without a real scan. found() registers a
 * search listener and feeds one advertisement straight into onDeviceWasFound. The answer test
 * feeds raw response bytes into parseCommandResponse while firmware and mode listeners record what
 * they hear in heard. JUnit makes a new instance per test, so heard and manager start fresh each
 * time.
 */
package ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velrodor.com.velrodor.model.WJDevice;

/** The scan filter, the advertised serial number and the vest's answers, as WJBleManager reads them. */
@RunWith(RobolectricTestRunner.class)
public class WJBleManagerTest {
    WJBleManager manager;
    final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        manager = new WJBleManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Every call returns the device at the same fixed address and only its shadowed name differs,
     * so the filter under test can tell devices apart only by name and record.
     */
    BluetoothDevice device(String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:09");
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Each call registers a fresh listener with its own list, so results from earlier calls in the
     * same test never leak into later assertions.
     */
    List<WJDevice> found(String name, byte[] record) {
        List<WJDevice> found = new ArrayList<>();
        manager.searchDevices(false, new WJBleManager.WJBleSearchListener() {
            public void onWjDeviceFound(WJBleManager m, WJDevice device) { found.add(device); }
            public void onWjDeviceSearchingStopped(WJBleManager m) { }
            public void onWjDeviceSearchingError(WJBleManager m, WJBleManager.WjBleError error) { }
        });
        manager.onDeviceWasFound(device(name), record);
        return found;
    }

    @Test
    public void theScanKeepsVestNamesAndTakesTheSerialFromBytes28To39() {
        // A 45-byte record with the serial at bytes 28 to 39 and an extra 'X' at byte 40. The
        // first assertion shows that byte 40 is outside the serial. The 30-byte copy shows that a
        // short record yields only the bytes present, here "VR".
        byte[] record = new byte[45];
        System.arraycopy("VR2024000001".getBytes(StandardCharsets.US_ASCII), 0, record, 28, 12);
        record[40] = 'X';
        assertEquals("VR2024000001", found("My VELRODOR vest", record).get(0).getSerialNumber());
        assertEquals("VR", found("WJRBLE", Arrays.copyOf(record, 30)).get(0).getSerialNumber());
        // The name filter keeps "My VELRODOR vest" and "WJRBLE" but drops "wjrble-2" and a device
        // with no name.
        assertEquals(0, found("wjrble-2", record).size());
        assertEquals(0, found(null, record).size());
    }

    @Test
    public void answersAreReadWithinTheirBytesAndUnknownOrEmptyOnesAreDropped() {
        manager.readFirmware((m, device, firmware) -> heard.add(firmware));
        manager.readMode((m, device, mode) -> heard.add(mode.name()));
        // While mWjdevice is unset, even a well-formed firmware answer is dropped and no listener
        // fires.
        manager.parseCommandResponse(new byte[]{0x41, 9, '1', '.', '2'});
        assertEquals(0, heard.size());

        manager.mWjdevice = new WJDevice("Velrodor", "N.A", "", device("Velrodor"));
        // Of these five answers only the firmware one and the last mode one are heard. Mode 7 has
        // no ArcadeModes value, the two-byte answer lacks its mode byte, and the empty one is
        // ignored; mode 2 maps to WJArcade_10Ch, and the firmware is also stored on the device.
        manager.parseCommandResponse(new byte[]{0x41, 9, '1', '.', '2'});
        manager.parseCommandResponse(new byte[]{0x42, 1, 7});
        manager.parseCommandResponse(new byte[]{0x42, 1});
        manager.parseCommandResponse(new byte[0]);
        manager.parseCommandResponse(new byte[]{0x42, 1, 2});
        assertEquals(List.of("1.2", "WJArcade_10Ch"), heard);
        assertEquals("1.2", manager.getDevice().getFirmwareVersion());
        assertNull(WJDevice.ArcadeModes.fromValue((byte) 7));
    }
}
