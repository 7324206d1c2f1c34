/*
 * Reads a beacon's settings out of the values of the second-layout characteristics, each getter
 * picking a byte range by offset and length and passing the scanned Beacon's own value, 0 or null
 * as the last argument. The constructor hands the base class this layout's service, key and
 * firmware-update UUIDs. The mode, power and interval getters all slice the one
 * MODE_POWER_INTERVAL value, and battery, temperature and light share SENSOR, so refreshing either
 * temperature or battery re-reads the same characteristic.
 */
package com.evrovel.beacon.sdk.connection;

import android.bluetooth.BluetoothGatt;

import com.evrovel.beacon.sdk.Beacon;
import com.evrovel.beacon.sdk.Utils;

import java.util.UUID;

/**
 * The beacon's settings in the second GATT layout (BrightUuidV2), where characteristics carry
 * several settings each: UUID = uuid(16) major(2) minor(2); SENSOR = battery, temperature,
 * light; POWERANDINTERVAL = the 20 bytes writeModeAndPowerAndInterval writes; DEFAULT = the
 * Eddystone URL. Hardware type and firmware number are the scanned Beacon's.
 */
public class BrightServiceV2 extends BrightService {

    private static final UUID UUID_MAJOR_MINOR = BrightUuidV2.RBL_CHARACTERISTIC_UUID_UUID;
    private static final UUID SENSOR = BrightUuidV2.RBL_CHARACTERISTIC_SENSOR_UUID;
    private static final UUID MODE_POWER_INTERVAL = BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID;

    public BrightServiceV2(Beacon beacon) {
        super(beacon, BrightUuidV2.RBL_IBSERVICE_SERVICE__UUID, BrightUuidV2.BRT_OAD_SERVICE_UUID,
                BrightUuidV2.RBL_CHARACTERISTIC_KEY_UUID, BrightUuidV2.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID,
                BrightUuidV2.BRT_OAD_CHARACTERISTIC_BLOCK_UUID);
    }

    @Override
    protected UUID nameUuid() {
        return BrightUuidV2.RBL_CHARACTERISTIC_NAME_UUID;
    }

    @Override
    public byte[] getUuidAsBytes() {
        return bytes(UUID_MAJOR_MINOR, 0, 16, null);
    }

    @Override
    public Integer getMajor() {
        // Major follows the 16 UUID bytes, so it starts at offset 16 and minor at 18; the
        // advertised major and minor are passed as the last argument.
        return unsigned(UUID_MAJOR_MINOR, 16, 2, beacon.getMajor());
    }

    @Override
    public Integer getMinor() {
        return unsigned(UUID_MAJOR_MINOR, 18, 2, beacon.getMinor());
    }

    @Override
    public int getBattery() {
        return unsigned(SENSOR, 0, 1, beacon.getBattery());
    }

    @Override
    public int getTemperature() {
        // Temperature is read with signed(), unlike battery and light, so values below zero keep
        // their sign.
        return signed(SENSOR, 1, beacon.getTemperature());
    }

    @Override
    public Integer getLED() {
        return unsigned(SENSOR, 2, 1, beacon.getLight());
    }

    @Override
    public void getTemperatureNow(BluetoothGatt gatt) {
        readAgain(gatt, SENSOR);
    }

    @Override
    public void getBatteryNow(BluetoothGatt gatt) {
        readAgain(gatt, SENSOR);
    }

    @Override
    public byte getModeHigh() {
        return (byte) unsigned(MODE_POWER_INTERVAL, 0, 1, 0);
    }

    @Override
    public byte getModeByte() {
        // Offset 1 of MODE_POWER_INTERVAL; the PMode, auto-sleep and advertising-mode getters each
        // take their bits from this byte.
        return (byte) unsigned(MODE_POWER_INTERVAL, 1, 1, 0);
    }

    @Override
    public Integer getPMode() {
        return getModeByte() & 1;
    }

    @Override
    public int getAutoSleepEnable() {
        // Shift binds tighter than &, so this is bit 1: a mode byte of 0x06 gives 1.
        return getModeByte() >> 1 & 1;
    }

    /**
     * Bits 2 and 3 of the mode byte, and bit 4 where they leave two modes apart.
     */
    @Override
    public int getAdvMode() {
        // The byte is sign-extended to int, which leaves bits 2 to 4 unchanged.
        int mode = getModeByte();
        boolean bit4 = (mode & 0x10) != 0;
        // For example 0x14 has bits 2 to 3 equal to 1 and bit 4 set, giving 2; 0x0C has them equal
        // to 3 and gives 5 whatever bit 4 is; 0 and 0x10 both give 0.
        switch (mode >> 2 & 3) {
            case 1:
                return bit4 ? 2 : 1;
            case 2:
                return bit4 ? 4 : 3;
            case 3:
                return 5;
            default:
                return 0;
        }
    }

    @Override
    public Integer getTXPower() {
        // TX power is the signed byte at offset 2, and null is passed where the other getters pass
        // the scanned value.
        return signed(MODE_POWER_INTERVAL, 2, null);
    }

    @Override
    public Integer getMeasuredPower() {
        return signed(MODE_POWER_INTERVAL, 3, beacon.getMeasuredPower());
    }

    @Override
    public int getAdvertisingIntervalMillis() {
        // Four unsigned 16-bit intervals follow at offsets 4, 6, 8 and 10, each passed 0 as the
        // last argument.
        return unsigned(MODE_POWER_INTERVAL, 4, 2, 0);
    }

    @Override
    public int getBatteryIntervalMillis() {
        return unsigned(MODE_POWER_INTERVAL, 6, 2, 0);
    }

    @Override
    public int getTemperatureIntervalMillis() {
        return unsigned(MODE_POWER_INTERVAL, 8, 2, 0);
    }

    @Override
    public int getLightIntervalMillis() {
        return unsigned(MODE_POWER_INTERVAL, 10, 2, 0);
    }

    @Override
    public int getHardwareType() {
        return beacon.getHardwareType();
    }

    @Override
    public int getFirmwareNum() {
        return beacon.getFirmwareNum();
    }

    /** Decodes the Eddystone-URL bytes of the DEFAULT characteristic. */
    @Override
    public String getUidorUrl() {
        byte[] value = getValue(BrightUuidV2.RBL_CHARACTERISTIC_DEFAULT_UUID);
        // Null, empty, or a scheme code outside URL_SCHEMES, including first bytes of 0x80 and
        // above, which are negative as Java bytes, gives null.
        if (value == null || value.length == 0 || value[0] < 0 || value[0] >= Utils.URL_SCHEMES.length) {
            return null;
        }
        StringBuilder url = new StringBuilder(Utils.URL_SCHEMES[value[0]]);
        // A later byte b adds URL_EXPANSIONS[b] when 0 <= b < that table's length and the
        // character b otherwise, so the URL is scheme text followed by expansions and literal
        // characters in byte order.
        for (int i = 1; i < value.length; i++) {
            if (value[i] >= 0 && value[i] < Utils.URL_EXPANSIONS.length) {
                url.append(Utils.URL_EXPANSIONS[value[i]]);
            } else {
                url.append((char) value[i]);
            }
        }
        return url.toString();
    }
}
