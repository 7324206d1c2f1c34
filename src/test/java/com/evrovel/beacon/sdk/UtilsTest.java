/*
 * Tests Region normalisation and parcelling, region matching, and Utils.beaconFromLeScan on
 * adverts built by BeaconDevice for one fixed device. Each test parses a record through parse,
 * which pairs the device's MAC with an RSSI of -61, so every beacon read carries that address and
 * signal.
 */
package com.evrovel.beacon.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Parcel;

import com.evrovel.beacon.stubs.BeaconDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Regions (parcel, normalisation, matching) and the advert parsing that scanning rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    private final BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    /**
     * Hardware type 0x0201, firmware 3, major 258, minor 7 and the name "tag" are the values the
     * parsing test reads back.
     */
    private final BeaconDevice device = new BeaconDevice("C0:00:00:00:00:0A", 0x0201, 3,
            "0123456789abcdef0123456789abcdef", UUID, 258, 7, "tag");

    private Beacon parse(byte[] record) {
        BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(device.macAddress);
        return Utils.beaconFromLeScan(bluetoothDevice, -61, record);
    }

    @Test
    public void regionNormalisesItsFiltersAndSurvivesAParcel() {
        // The UUID is given uppercase without dashes and the MAC uppercase with colons; the
        // getters below return a lowercase dashed UUID and a bare lowercase MAC.
        Region region = new Region("id", "E2C56DB5DFFB48D2B060D0F5A71096E0", "C0:00:00:00:00:0A", 258, null);
        assertEquals(UUID, region.getUuid());
        assertEquals("c0000000000a", region.getMacAddress());
        Parcel parcel = Parcel.obtain();
        region.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Region copy = Region.CREATOR.createFromParcel(parcel);
        assertEquals(region, copy);
        // A null minor survives the parcel as null, not 0.
        assertNull(copy.getMinor());
    }

    @Test
    public void aBeaconIsInARegionWhenEveryFieldTheRegionSetsMatches() {
        Beacon beacon = parse(device.advert(true));
        // A region with every filter null matches any beacon.
        assertTrue(Utils.isBeaconInRegion(beacon, new Region("all", null, null, null, null)));
        // Matching ignores case, since the uppercase UUID and lowercase MAC still match; each
        // false case below changes a single field, so any one mismatch excludes the beacon.
        assertTrue(Utils.isBeaconInRegion(beacon, new Region("mac", UUID.toUpperCase(), "c0:00:00:00:00:0a", 258, 7)));
        assertFalse(Utils.isBeaconInRegion(beacon, new Region("uuid", "fda50693-a4e2-4fb1-afcf-c6eb07647825", null, null, null)));
        assertFalse(Utils.isBeaconInRegion(beacon, new Region("mac", null, "c0:00:00:00:00:0b", null, null)));
        assertFalse(Utils.isBeaconInRegion(beacon, new Region("major", null, null, 259, null)));
        assertFalse(Utils.isBeaconInRegion(beacon, new Region("minor", null, null, null, 8)));
    }

    @Test
    public void readsTheIBeaconFrameNameAndFlag() {
        Beacon beacon = parse(device.advert(true));
        assertEquals(UUID, beacon.getUuid());
        assertEquals(258, beacon.getMajor());
        assertEquals(7, beacon.getMinor());
        // Measured power comes from the advert itself, apart from the -61 RSSI passed to the scan.
        assertEquals(-59, beacon.getMeasuredPower());
        assertEquals("tag", beacon.getName());
        assertEquals(-61, beacon.getRssi());
        assertTrue(beacon.isBrightBeacon());
        assertEquals(0x0201, beacon.getHardwareType());
        assertEquals(3, beacon.getFirmwareNum());

        // The boolean passed to advert decides whether the parsed beacon counts as a BrightBeacon.
        assertFalse(parse(device.advert(false)).isBrightBeacon());
        // A name-only advert still yields a Beacon carrying the device's MAC address.
        assertEquals(device.macAddress, parse(device.nameAdvert()).getMacAddress());
        // A record with only a flags structure and manufacturer data that is neither an iBeacon
        // frame nor a name parses to null.
        assertNull(parse(new byte[]{2, 0x01, 0x06, 3, (byte) 0xFF, 0x59, 0x00}));
    }
}
