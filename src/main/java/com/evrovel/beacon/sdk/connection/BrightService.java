/*
 * Keeps a connected beacon's settings for the first GATT layout. processGattServices indexes the
 * characteristics of the settings service and the OAD services, update stores a copy of each value
 * read or written, and the getters decode those bytes. While nothing has been stored, the getters
 * fall back to the scanned Beacon's field or a fixed default. Writes go through
 * beforeCharacteristicWrite, which remembers a single WriteCallback, and then
 * onCharacteristicWrite, which stores the value and reports the outcome to that callback. The
 * protected constructor and hooks let a subclass supply other service and characteristic UUIDs.
 */
package com.evrovel.beacon.sdk.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.evrovel.beacon.sdk.Beacon;
import com.evrovel.beacon.sdk.Throwable;
import com.evrovel.beacon.sdk.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The beacon's settings in the first GATT layout (BrightUuid): one value per characteristic.
 * Values come from reads and from successful writes; until one arrives, the scanned Beacon's
 * values stand. It serves both BluetoothService interfaces, which ask the same of it.
 */
public class BrightService implements BluetoothService, com.evrovel.beacon.connection.BluetoothService {

    protected final Beacon beacon;
    private final UUID serviceUuid;
    private final UUID oadServiceUuid;
    private final UUID keyUuid;
    /**
     * Characteristics never offered for reading: the key, the given OAD notify and block, and the
     * first layout's own OAD notify and block, which stay listed even when a subclass passes other
     * OAD UUIDs.
     */
    private final List<UUID> writeOnly;
    /**
     * Keyed by UUID and refilled by each processGattServices call.
     */
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new ConcurrentHashMap<>();
    /**
     * What getAvailableCharacteristics hands out, in discovery order.
     */
    private final List<BluetoothGattCharacteristic> readable = new ArrayList<>();
    /**
     * Holds copies of the bytes, so a later change to a characteristic's value does not alter what
     * the getters see until update runs again.
     */
    private final Map<UUID, byte[]> values = new ConcurrentHashMap<>();
    /**
     * Only one write can be outstanding; a second beforeCharacteristicWrite replaces the first
     * write's callback.
     */
    private WriteCallback writeCallback;

    public BrightService(Beacon beacon) {
        this(beacon, BrightUuid.RBL_IBSERVICE_SERVICE__UUID, BrightUuid.BRT_OAD_SERVICE_UUID,
                BrightUuid.RBL_CHARACTERISTIC_KEY_UUID, BrightUuid.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID,
                BrightUuid.BRT_OAD_CHARACTERISTIC_BLOCK_UUID);
    }

    protected BrightService(Beacon beacon, UUID serviceUuid, UUID oadServiceUuid, UUID keyUuid,
                            UUID oadNotifyUuid, UUID oadBlockUuid) {
        this.beacon = beacon;
        this.serviceUuid = serviceUuid;
        this.oadServiceUuid = oadServiceUuid;
        this.keyUuid = keyUuid;
        this.writeOnly = Arrays.asList(keyUuid, oadNotifyUuid, oadBlockUuid,
                BrightUuid.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID, BrightUuid.BRT_OAD_CHARACTERISTIC_BLOCK_UUID);
    }

    /** Also the first layout's OAD service, which second-layout boards below Base2 (0x01xx) have. */
    @Override
    public void processGattServices(BluetoothGatt gatt) {
        // Starts from empty, so characteristics from a previous connection never remain.
        characteristics.clear();
        readable.clear();
        // The LinkedHashSet drops repeated UUIDs, and the default constructor produces one by
        // passing BRT_OAD_SERVICE_UUID as oadServiceUuid, so no characteristic is listed twice in
        // readable; services the beacon lacks are skipped.
        for (UUID uuid : new LinkedHashSet<>(Arrays.asList(serviceUuid, oadServiceUuid, BrightUuid.BRT_OAD_SERVICE_UUID))) {
            BluetoothGattService service = gatt.getService(uuid);
            if (service == null) {
                continue;
            }
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                characteristics.put(characteristic.getUuid(), characteristic);
                if (!writeOnly.contains(characteristic.getUuid())) {
                    readable.add(characteristic);
                }
            }
        }
    }

    @Override
    public BluetoothGattCharacteristic getBluetoothGattCharacteristic(UUID uuid) {
        return characteristics.get(uuid);
    }

    @Override
    public byte[] getValue(UUID uuid) {
        return values.get(uuid);
    }

    @Override
    public BluetoothGattCharacteristic beforeCharacteristicWrite(UUID uuid, WriteCallback writeCallback) {
        this.writeCallback = writeCallback;
        // Null when discovery did not find the characteristic.
        return characteristics.get(uuid);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        WriteCallback callback = writeCallback;
        // Cleared before the callback runs, so the callback may start the next write without
        // having its own callback wiped.
        writeCallback = null;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // A successful write stores the value held by the characteristic, so the getters
            // reflect the written setting without a new read.
            update(characteristic);
            if (callback != null) {
                callback.onSuccess();
            }
        } else if (callback != null) {
            // The error names the characteristic by its label in BrightUuid.AllUUID when there is
            // one, otherwise by its UUID string, with the GATT status alongside.
            String label = BrightUuid.AllUUID.get(characteristic.getUuid());
            callback.onError(new Throwable(label != null ? label : characteristic.getUuid().toString(), status));
        }
    }

    @Override
    public boolean isAuthSeedCharacteristic(BluetoothGattCharacteristic characteristic) {
        return keyUuid.equals(characteristic.getUuid());
    }

    @Override
    public void update(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // A null value is ignored and the previously stored value remains.
        if (value != null) {
            values.put(characteristic.getUuid(), value.clone());
        }
    }

    @Override
    public Collection<BluetoothGattCharacteristic> getAvailableCharacteristics() {
        // Returns a copy, so callers cannot change the list.
        return new ArrayList<>(readable);
    }

    @Override
    public boolean hasCharacteristic(UUID uuid) {
        return characteristics.containsKey(uuid);
    }

    /** Reads the characteristic again; the answer arrives through update. */
    protected void readAgain(BluetoothGatt gatt, UUID uuid) {
        BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        if (characteristic != null) {
            // Only starts the read; nothing is stored here, and nothing happens when the
            // characteristic is unknown.
            gatt.readCharacteristic(characteristic);
        }
    }

    /** The value's bytes from offset as one big-endian unsigned number, or fallback without it. */
    protected int unsigned(UUID uuid, int offset, int length, int fallback) {
        byte[] value = values.get(uuid);
        // A value too short for the requested bytes counts as absent.
        if (value == null || value.length < offset + length) {
            return fallback;
        }
        int number = 0;
        for (int i = offset; i < offset + length; i++) {
            // Big-endian: bytes 0x01 0x2C give 256 + 44 = 300; with length 4, a first byte of 0x80
            // or more yields a negative int.
            number = number << 8 | value[i] & 0xFF;
        }
        return number;
    }

    /** One signed byte of the value, or fallback without it. */
    protected Integer signed(UUID uuid, int offset, Integer fallback) {
        byte[] value = values.get(uuid);
        // The byte keeps its sign: 0xF4 gives -12.
        return value == null || value.length <= offset ? fallback : Integer.valueOf(value[offset]);
    }

    protected byte[] bytes(UUID uuid, int offset, int length, byte[] fallback) {
        byte[] value = values.get(uuid);
        // Returns a new array, not the stored one.
        return value == null || value.length < offset + length ? fallback : Arrays.copyOfRange(value, offset, offset + length);
    }

    @Override
    public int getTemperature() {
        // Unboxed to int; the fallback comes from the scan, so this never returns null.
        return signed(BrightUuid.BRT_CHARACTERISTIC_TEMPERATURE_UUID, 0, beacon.getTemperature());
    }

    @Override
    public int getBatteryIntervalMillis() {
        // A four-byte interval, or 0 when it was never read.
        return unsigned(BrightUuid.BRT_CHARACTERISTIC_BATTERYINTERVAL_UUID, 0, 4, 0);
    }

    @Override
    public int getTemperatureIntervalMillis() {
        return unsigned(BrightUuid.BRT_CHARACTERISTIC_TEMPERATUREINTERVAL_UUID, 0, 4, 0);
    }

    @Override
    public int getLightIntervalMillis() {
        return unsigned(BrightUuid.BRT_CHARACTERISTIC_LIGHTINTERVAL_UUID, 0, 4, 0);
    }

    @Override
    public int getBattery() {
        return unsigned(BrightUuid.RBL_CHARACTERISTIC_BATTERY_UUID, 0, 1, beacon.getBattery());
    }

    @Override
    public Integer getTXPower() {
        // Null when the characteristic has not been read, since there is no scanned value to fall
        // back on.
        return signed(BrightUuid.RBL_CHARACTERISTIC_TXPOWER_UUID, 0, null);
    }

    @Override
    public Integer getPMode() {
        return unsigned(BrightUuid.BRT_CHARACTERISTIC_DEVOPUB_UUID, 0, 1, 0);
    }

    @Override
    public Integer getLED() {
        return unsigned(BrightUuid.RBL_CHARACTERISTIC_LIGHT_UUID, 0, 1, beacon.getLed());
    }

    @Override
    public Integer getMajor() {
        return unsigned(BrightUuid.RBL_CHARACTERISTIC_MAJOR_UUID, 0, 2, beacon.getMajor());
    }

    @Override
    public Integer getMinor() {
        return unsigned(BrightUuid.RBL_CHARACTERISTIC_MINOR_UUID, 0, 2, beacon.getMinor());
    }

    @Override
    public Integer getMeasuredPower() {
        return signed(BrightUuid.RBL_CHARACTERISTIC_MEASUREDPOWER_UUID, 0, beacon.getMeasuredPower());
    }

    @Override
    public int getAdvertisingIntervalMillis() {
        return unsigned(BrightUuid.RBL_CHARACTERISTIC_TXINTERVAL_UUID, 0, 2, 0);
    }

    @Override
    public int getAutoSleepEnable() {
        return unsigned(BrightUuid.BRT_CHARACTERISTIC_AUTO_SLEEP_UUID, 0, 1, 0);
    }

    @Override
    public void getTemperatureNow(BluetoothGatt gatt) {
        readAgain(gatt, BrightUuid.BRT_CHARACTERISTIC_TEMPERATURE_UUID);
    }

    @Override
    public void getBatteryNow(BluetoothGatt gatt) {
        readAgain(gatt, BrightUuid.RBL_CHARACTERISTIC_BATTERY_UUID);
    }

    /** From the OAD version characteristic, else the scanned Beacon's. */
    @Override
    public int getHardwareType() {
        // Version bytes 01 02 00 05 give hardware type 258 here and firmware number 5 in
        // getFirmwareNum, so getVersion returns "258.5".
        return unsigned(BrightUuid.BRT_OAD_CHARACTERISTIC_VERSION_UUID, 0, 2, beacon.getHardwareType());
    }

    @Override
    public int getFirmwareNum() {
        return unsigned(BrightUuid.BRT_OAD_CHARACTERISTIC_VERSION_UUID, 2, 2, beacon.getFirmwareNum());
    }

    /** The name, without the NULs that pad it to 16 bytes. */
    @Override
    public String getName() {
        byte[] value = values.get(nameUuid());
        if (value == null) {
            return beacon.getName();
        }
        int end = 0;
        // Stops at the first NUL, or takes the whole value when there is none: "lobby" followed by
        // eleven zero bytes gives "lobby".
        while (end < value.length && value[end] != 0) {
            end++;
        }
        return new String(value, 0, end, StandardCharsets.UTF_8);
    }

    /**
     * The characteristic that getName decodes; a subclass with another layout overrides it.
     */
    protected UUID nameUuid() {
        return BrightUuid.RBL_CHARACTERISTIC_NAME_UUID;
    }

    /** 32 lower-case hex digits, no dashes. */
    @Override
    public String getUUID() {
        byte[] value = getUuidAsBytes();
        if (value == null) {
            // The scanned UUID in the same form, with dashes removed.
            return beacon.getUuid() == null ? null : beacon.getUuid().replaceAll("-", "").toLowerCase();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : value) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    @Override
    public String getMacAddress() {
        return beacon.getMacAddress();
    }

    @Override
    public String getVersion() {
        return getHardwareType() + "." + getFirmwareNum();
    }

    @Override
    public byte[] getUuidAsBytes() {
        return bytes(BrightUuid.RBL_CHARACTERISTIC_UUID_UUID, 0, 16, null);
    }

    @Override
    public byte[] getTXPowerAsBytes() {
        Integer txPower = getTXPower();
        // An unread TX power is written as 0.
        return new byte[]{(byte) (txPower == null ? 0 : txPower)};
    }

    @Override
    public byte[] getMeasuredPowerAsBytes() {
        return new byte[]{(byte) (int) getMeasuredPower()};
    }

    @Override
    public byte[] getAdvertisingIntervalMillisAsBytes() {
        // Utils.inttobyte keeps only the low 16 bits, so this and the interval helpers below emit
        // two bytes even for the four-byte intervals: 70000 (0x11170) becomes 0x11 0x70.
        return Utils.inttobyte(getAdvertisingIntervalMillis());
    }

    @Override
    public byte[] getBatteryIntervalMillisAsBytes() {
        return Utils.inttobyte(getBatteryIntervalMillis());
    }

    @Override
    public byte[] getTemperatureIntervalMillisAsBytes() {
        return Utils.inttobyte(getTemperatureIntervalMillis());
    }

    @Override
    public byte[] getLightIntervalMillisAsBytes() {
        return Utils.inttobyte(getLightIntervalMillis());
    }

    @Override
    public byte[] getMajorAsBytes() {
        return Utils.inttobyte(getMajor());
    }

    @Override
    public byte[] getMinorAsBytes() {
        return Utils.inttobyte(getMinor());
    }

    /** hardwareType(2 BE) firmwareNum(2 BE). */
    @Override
    public byte[] getVer() {
        byte[] ver = new byte[4];
        System.arraycopy(Utils.inttobyte(getHardwareType()), 0, ver, 0, 2);
        System.arraycopy(Utils.inttobyte(getFirmwareNum()), 0, ver, 2, 2);
        return ver;
    }

    /** Bit 0 the devol mode, bit 1 auto sleep. */
    @Override
    public byte getModeByte() {
        // pMode 1 with auto sleep 1 gives 0x03.
        return (byte) (getPMode() | getAutoSleepEnable() << 1);
    }

    @Override
    public byte getModeHigh() {
        // Fixed results in this class: no high mode byte, a null UID or URL, and advertising mode
        // 0; a subclass may override them.
        return 0;
    }

    @Override
    public String getUidorUrl() {
        return null;
    }

    @Override
    public int getAdvMode() {
        return 0;
    }
}
