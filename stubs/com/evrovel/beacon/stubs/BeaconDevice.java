/*
 * Stand-in for a beacon device, written for this project's tests and example; it is not the
 * vendor's firmware. Under Robolectric it plays the radio's part: it advertises scan records to
 * the LeScanCallbacks that the Bluetooth adapter holds, and answers a GATT connection with the
 * first (BrightUuid, hardware type below 0x0100) or second (BrightUuidV2) layout, filled from its
 * settings. A second-layout board below Base2 (0x01xx) offers the first layout's OAD service
 * (notify, block); Base2 boards (0x02xx) offer BrightUuidV2's. The connection is announced
 * after connectGatt returns, as a real link would be. The first KEY write of a connection must
 * carry the device's key, else it answers status 19; once authenticated, a KEY write sets the
 * key. Writes change the settings; OAD writes are kept in order.
 */
package com.evrovel.beacon.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.evrovel.beacon.sdk.connection.BrightUuid;
import com.evrovel.beacon.sdk.connection.BrightUuidV2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class BeaconDevice {

    public final String macAddress;
    public final int hardwareType;
    public final int firmwareNum;
    private final boolean v2;
    private byte[] key;
    private boolean authenticated;
    /** Settings by characteristic, in the order the services list them. */
    private final Map<UUID, byte[]> settings = new LinkedHashMap<>();
    private final Map<UUID, BluetoothGattCharacteristic> live = new LinkedHashMap<>();
    private final List<byte[]> oadWrites = new CopyOnWriteArrayList<>();

    /**
     * @param key the app key, 32 hex digits
     */
    public BeaconDevice(String macAddress, int hardwareType, int firmwareNum, String key,
                        String uuid, int major, int minor, String name) {
        this.macAddress = macAddress;
        this.hardwareType = hardwareType;
        this.firmwareNum = firmwareNum;
        this.v2 = hardwareType >= 0x0100;
        this.key = hex(key);
        byte[] uuidBytes = hex(uuid.replace("-", ""));
        byte[] nameBytes = Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 16);
        if (v2) {
            settings.put(BrightUuidV2.RBL_CHARACTERISTIC_UUID_UUID,
                    ByteBuffer.allocate(20).put(uuidBytes).putShort((short) major).putShort((short) minor).array());
            settings.put(BrightUuidV2.RBL_CHARACTERISTIC_NAME_UUID, nameBytes);
            settings.put(BrightUuidV2.RBL_CHARACTERISTIC_KEY_UUID, null);
            settings.put(BrightUuidV2.RBL_CHARACTERISTIC_SENSOR_UUID, new byte[]{90, 25, 1});
            // modeHigh, modeLow, tx 0 dBm, measured -59, intervals 800, 60000, 60000, 0
            settings.put(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID, ByteBuffer.allocate(20)
                    .put((byte) 0).put((byte) 0).put((byte) 0).put((byte) -59)
                    .putShort((short) 800).putShort((short) 60000).putShort((short) 60000).array());
            // http://ab.com
            settings.put(BrightUuidV2.RBL_CHARACTERISTIC_DEFAULT_UUID, new byte[]{2, 'a', 'b', 7});
            settings.put(base2() ? BrightUuidV2.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID : BrightUuid.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID, null);
            settings.put(base2() ? BrightUuidV2.BRT_OAD_CHARACTERISTIC_BLOCK_UUID : BrightUuid.BRT_OAD_CHARACTERISTIC_BLOCK_UUID, null);
        } else {
            settings.put(BrightUuid.RBL_CHARACTERISTIC_UUID_UUID, uuidBytes);
            settings.put(BrightUuid.RBL_CHARACTERISTIC_MAJOR_UUID, ByteBuffer.allocate(2).putShort((short) major).array());
            settings.put(BrightUuid.RBL_CHARACTERISTIC_MINOR_UUID, ByteBuffer.allocate(2).putShort((short) minor).array());
            settings.put(BrightUuid.RBL_CHARACTERISTIC_MEASUREDPOWER_UUID, new byte[]{-59});
            settings.put(BrightUuid.RBL_CHARACTERISTIC_LIGHT_UUID, new byte[]{1});
            settings.put(BrightUuid.RBL_CHARACTERISTIC_TXINTERVAL_UUID, ByteBuffer.allocate(2).putShort((short) 800).array());
            // the old table's code 2 and the V3 table's 0 dBm are both the default power
            settings.put(BrightUuid.RBL_CHARACTERISTIC_TXPOWER_UUID, new byte[]{(byte) (hardwareType < 3 ? 2 : 0)});
            settings.put(BrightUuid.RBL_CHARACTERISTIC_KEY_UUID, null);
            settings.put(BrightUuid.RBL_CHARACTERISTIC_NAME_UUID, nameBytes);
            settings.put(BrightUuid.RBL_CHARACTERISTIC_BATTERY_UUID, new byte[]{90});
            settings.put(BrightUuid.BRT_CHARACTERISTIC_TEMPERATURE_UUID, new byte[]{25});
            settings.put(BrightUuid.BRT_CHARACTERISTIC_DEVOPUB_UUID, new byte[]{0});
            settings.put(BrightUuid.BRT_CHARACTERISTIC_BATTERYINTERVAL_UUID, ByteBuffer.allocate(4).putInt(60000).array());
            settings.put(BrightUuid.BRT_CHARACTERISTIC_TEMPERATUREINTERVAL_UUID, ByteBuffer.allocate(4).putInt(60000).array());
            settings.put(BrightUuid.BRT_CHARACTERISTIC_LIGHTINTERVAL_UUID, ByteBuffer.allocate(4).putInt(0).array());
            settings.put(BrightUuid.BRT_CHARACTERISTIC_AUTO_SLEEP_UUID, new byte[]{0});
            settings.put(BrightUuid.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID, null);
            settings.put(BrightUuid.BRT_OAD_CHARACTERISTIC_BLOCK_UUID, null);
            settings.put(BrightUuid.BRT_OAD_CHARACTERISTIC_VERSION_UUID,
                    ByteBuffer.allocate(4).putShort((short) hardwareType).putShort((short) firmwareNum).array());
        }
    }

    /**
     * The iBeacon frame and the name; flagged, also the service data that marks the beacon with
     * its hardware type and firmware number.
     */
    public byte[] advert(boolean flagged) {
        UUID service = v2 ? BrightUuidV2.RBL_IBSERVICE_SERVICE__UUID : BrightUuid.RBL_IBSERVICE_SERVICE__UUID;
        byte[] frame = ByteBuffer.allocate(25).put(new byte[]{0x4C, 0x00, 0x02, 0x15})
                .put(uuidBytes()).put(Arrays.copyOfRange(major(), 0, 4)).put((byte) -59).array();
        byte[] serviceData = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits())
                .order(ByteOrder.BIG_ENDIAN).putShort((short) hardwareType).putShort((short) firmwareNum).array();
        return flagged ? record(ad(0xFF, frame), nameAd(), ad(0x21, serviceData)) : record(ad(0xFF, frame), nameAd());
    }

    /** An advert with the name only. */
    public byte[] nameAdvert() {
        return record(nameAd());
    }

    public void advertise(BluetoothAdapter adapter, int rssi, byte[] scanRecord) {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(adapter.getRemoteDevice(macAddress), rssi, scanRecord);
        }
    }

    /** Makes the device answer GATT connections made through this adapter. */
    public void install(BluetoothAdapter adapter) {
        shadowOf(adapter.getRemoteDevice(macAddress)).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public synchronized byte[] get(UUID characteristic) {
        return settings.get(characteristic);
    }

    /** Changes a setting, as a sensor's new reading would. */
    public synchronized void set(UUID characteristic, byte[] value) {
        settings.put(characteristic, value);
        if (live.containsKey(characteristic)) {
            live.get(characteristic).setValue(value);
        }
    }

    public synchronized byte[] key() {
        return key.clone();
    }

    /** The OAD notify and block writes, in order. */
    public List<byte[]> oadWrites() {
        return oadWrites;
    }

    private synchronized void onNewGattConnection(BluetoothGatt gatt) {
        authenticated = false;
        live.clear();
        BluetoothGattService service = new BluetoothGattService(v2 ? BrightUuidV2.RBL_IBSERVICE_SERVICE__UUID
                : BrightUuid.RBL_IBSERVICE_SERVICE__UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattService oad = new BluetoothGattService(base2() ? BrightUuidV2.BRT_OAD_SERVICE_UUID
                : BrightUuid.BRT_OAD_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (Map.Entry<UUID, byte[]> setting : settings.entrySet()) {
            boolean writeOnly = setting.getValue() == null;
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(setting.getKey(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | (writeOnly ? 0 : BluetoothGattCharacteristic.PROPERTY_READ),
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(setting.getValue());
            (isOad(setting.getKey()) ? oad : service).addCharacteristic(characteristic);
            live.put(setting.getKey(), characteristic);
        }
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.addDiscoverableService(oad);
        // The app's callback is wrapped in Peer, which overrides only connection changes, service
        // discovery, reads and writes. Any other event, such as a descriptor write, an MTU change
        // or a characteristic notification, lands in BluetoothGattCallback's inherited empty
        // methods and never reaches the app, unlike a real Android link, where the registered
        // callback receives them.
        shadowGatt.setGattCallback(new Peer(shadowGatt.getGattCallback()));
        new Handler(Looper.getMainLooper()).post(gatt::connect);
    }

    private synchronized int onWrite(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue().clone();
        if (uuid.equals(BrightUuid.RBL_CHARACTERISTIC_KEY_UUID) || uuid.equals(BrightUuidV2.RBL_CHARACTERISTIC_KEY_UUID)) {
            if (!authenticated) {
                authenticated = Arrays.equals(Arrays.copyOf(value, 16), key);
                return authenticated ? BluetoothGatt.GATT_SUCCESS : 19;
            }
            key = Arrays.copyOf(value, 16);
        } else if (isOad(uuid)) {
            oadWrites.add(value);
        } else {
            settings.put(uuid, value);
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    private boolean base2() {
        return hardwareType >> 8 == 2;
    }

    private static boolean isOad(UUID uuid) {
        return uuid.equals(BrightUuid.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID) || uuid.equals(BrightUuid.BRT_OAD_CHARACTERISTIC_BLOCK_UUID)
                || uuid.equals(BrightUuid.BRT_OAD_CHARACTERISTIC_VERSION_UUID)
                || uuid.equals(BrightUuidV2.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID) || uuid.equals(BrightUuidV2.BRT_OAD_CHARACTERISTIC_BLOCK_UUID);
    }

    private byte[] uuidBytes() {
        return Arrays.copyOf(settings.get(v2 ? BrightUuidV2.RBL_CHARACTERISTIC_UUID_UUID : BrightUuid.RBL_CHARACTERISTIC_UUID_UUID), 16);
    }

    /** major(2) minor(2). */
    private byte[] major() {
        if (v2) {
            return Arrays.copyOfRange(settings.get(BrightUuidV2.RBL_CHARACTERISTIC_UUID_UUID), 16, 20);
        }
        return ByteBuffer.allocate(4).put(settings.get(BrightUuid.RBL_CHARACTERISTIC_MAJOR_UUID))
                .put(settings.get(BrightUuid.RBL_CHARACTERISTIC_MINOR_UUID)).array();
    }

    private byte[] nameAd() {
        byte[] name = settings.get(v2 ? BrightUuidV2.RBL_CHARACTERISTIC_NAME_UUID : BrightUuid.RBL_CHARACTERISTIC_NAME_UUID);
        int end = 0;
        while (end < name.length && name[end] != 0) {
            end++;
        }
        return ad(0x09, Arrays.copyOf(name, end));
    }

    private static byte[] ad(int type, byte[] data) {
        byte[] ad = new byte[data.length + 2];
        ad[0] = (byte) (data.length + 1);
        ad[1] = (byte) type;
        System.arraycopy(data, 0, ad, 2, data.length);
        return ad;
    }

    private static byte[] record(byte[]... ads) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        for (byte[] ad : ads) {
            out.write(ad, 0, ad.length);
        }
        return out.toByteArray();
    }

    private static byte[] hex(String digits) {
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Passes the link's events to the app's callback, answering writes as the device. */
    private class Peer extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Peer(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, onWrite(characteristic));
        }
    }
}
