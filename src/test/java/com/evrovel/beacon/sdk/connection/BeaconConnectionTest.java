/*
 * Drives BeaconConnection against BeaconDevice objects installed on Robolectric's shadow Bluetooth
 * adapter, and against a VendorServer that serves firmware images from a temporary folder. Every
 * callback the connection makes through ConnectionCallback, WriteCallback or
 * UpdateProgressCallback goes onto one blocking queue. next() pumps the main looper until the
 * following event appears, so each test reads its results in the order they were reported. The app
 * key is written into the package's meta-data before a connection is made. The tests check both
 * the reported BeaconCharacteristics and the bytes the device ends up holding.
 */
package com.evrovel.beacon.sdk.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.evrovel.beacon.net.BRTProtocol;
import com.evrovel.beacon.sdk.Beacon;
import com.evrovel.beacon.sdk.BeaconConfig;
import com.evrovel.beacon.sdk.BeaconPower;
import com.evrovel.beacon.sdk.Hardware;
import com.evrovel.beacon.sdk.Throwable;
import com.evrovel.beacon.sdk.Utils;
import com.evrovel.beacon.stubs.BeaconDevice;
import com.evrovel.beacon.stubs.VendorServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * BeaconConnection with the beacon and vendor server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconConnectionTest {

    /**
     * The same value is given to every BeaconDevice here and to setAppKey, so the default setup
     * authenticates.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef";
    /**
     * Written with dashes, while BeaconCharacteristics reports the UUID without them, hence the
     * replace calls in the assertions.
     */
    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    /**
     * Forty bytes make two full 16-byte OAD blocks and one of 8 bytes, which assertBlocks relies
     * on.
     */
    private static final byte[] IMAGE = new byte[40];

    static {
        for (int i = 0; i < IMAGE.length; i++) {
            // Values 1 to 40 make every byte distinct, so a block taken from the wrong offset
            // fails the comparison in assertBlocks.
            IMAGE[i] = (byte) (i + 1);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private BluetoothAdapter adapter;
    private VendorServer server;
    private final BeaconDevice v1 = new BeaconDevice("C0:00:00:00:00:01", 3, 5, KEY, UUID, 10, 20, "first");
    private final BeaconDevice v2 = new BeaconDevice("C0:00:00:00:00:02", 0x0201, 3, KEY, UUID, 30, 40, "second");
    /**
     * Shared by every callback in a test; a blocking queue lets next() wait with a timeout for
     * events added on any thread.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Firmware images the server offers: the A image holds IMAGE, which the update test
        // expects to reach v1, and the B image is 40 zero bytes.
        Files.write(new File(folder.getRoot(), "3-6-A.bin").toPath(), IMAGE);
        Files.write(new File(folder.getRoot(), "3-6-B.bin").toPath(), new byte[40]);
        // Listens on the port of BRTProtocol.Host, so the SDK's requests reach this server;
        // tearDown stops it so the next test can bind the port again.
        server = VendorServer.start(URI.create(BRTProtocol.Host).getPort(), folder.getRoot());
        setAppKey(KEY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The app key an app gives in its manifest's meta-data. */
    private void setAppKey(String key) {
        // A null key leaves the application with no meta-data at all, the case
        // aWrongKeyOrNoKeyIsRefused expects to fail with its own message.
        Bundle metaData = null;
        if (key != null) {
            metaData = new Bundle();
            metaData.putString("BRTBEACON_APPKEY", key);
        }
        // Edits the package info Robolectric hands out, so later reads of the application's
        // meta-data see this bundle.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    private Object next() throws InterruptedException {
        // Up to 3000 rounds of idling the main looper and polling for 10 ms, about 30 s of wall
        // time; the idle runs callbacks posted to the main thread, and the poll catches ones added
        // from other threads.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object event = events.poll(10, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        throw new AssertionError("no event");
    }

    private BeaconConnection connection(BeaconDevice device) {
        device.install(adapter);
        // The Beacon is parsed from the device's own advertisement with an RSSI of -60, as a scan
        // would produce it.
        Beacon beacon = Utils.beaconFromLeScan(adapter.getRemoteDevice(device.macAddress), -60, device.advert(true));
        // Each callback becomes one queue event: the characteristics object, the error Throwable,
        // or the string disconnected.
        return new BeaconConnection(app, beacon, new ConnectionCallback() {
            @Override
            public void onAuthenticated(BeaconCharacteristics characteristics) {
                events.add(characteristics);
            }

            @Override
            public void onAuthenticationError(Throwable throwable) {
                events.add(throwable);
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }
        });
    }

    private BeaconConnection connect(BeaconDevice device) throws InterruptedException {
        BeaconConnection connection = connection(device);
        connection.connect();
        // One second of looper time lets the connection run its posted steps; the authentication
        // result is still read through next().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return connection;
    }

    private WriteCallback writeCallback() {
        // Success is queued as the string written and errors as their Throwable; in these tests
        // the success event comes before the characteristics re-read after the write.
        return new WriteCallback() {
            @Override
            public void onSuccess() {
                events.add("written");
            }

            @Override
            public void onError(Throwable throwable) {
                events.add(throwable);
            }
        };
    }

    @Test
    public void authenticatesBothLayoutsAndReadsTheBeaconsSettings() throws Exception {
        // v1 is built with hardware type 3 and firmware 5, which the last two assertions read
        // back.
        connect(v1);
        BeaconCharacteristics first = (BeaconCharacteristics) next();
        assertEquals("first", first.getName());
        assertEquals(UUID.replace("-", ""), first.getUuid());
        assertEquals(10, first.getMajor());
        assertEquals(20, first.getMinor());
        // Measured power, tx power and both intervals are not among the constructor's arguments,
        // so they come from the device's own initial values.
        assertEquals(-59, first.getMeasuredPower());
        assertEquals(BeaconPower.BRTBeaconPowerLevelDefault, first.getTxPower());
        assertEquals(800, first.getAdvertisingIntervalMillis());
        assertEquals(60000, first.getBatteryIntervalMillis());
        assertEquals(90, first.getBattery());
        assertEquals(25, first.getTemperature());
        assertEquals(3, first.getHardwareType());
        assertEquals(5, first.getFirmwareNum());

        // v2, with hardware type 0x0201, also reports light and a UID or URL value.
        connect(v2);
        BeaconCharacteristics second = (BeaconCharacteristics) next();
        assertEquals("second", second.getName());
        assertEquals(UUID.replace("-", ""), second.getUuid());
        assertEquals(30, second.getMajor());
        assertEquals(40, second.getMinor());
        assertEquals(-59, second.getMeasuredPower());
        assertEquals(BeaconPower.BRTBeaconPowerLevelDefault, second.getTxPower());
        assertEquals(800, second.getAdvertisingIntervalMillis());
        assertEquals(90, second.getBattery());
        assertEquals(1, second.getLight());
        assertEquals("http://ab.com", second.getUidorUrl());
        assertEquals(0x0201, second.getHardwareType());

        // Device info reaches the server asynchronously: up to 500 waits of 10 ms, about 5 s, for
        // both uploads; the first record carries the app key as a JSON field.
        for (int i = 0; i < 500 && server.deviceInfo().size() < 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(2, server.deviceInfo().size());
        assertTrue(server.deviceInfo().get(0).contains("\"appkey\":\"" + KEY + "\""));
    }

    @Test
    public void aWrongKeyOrNoKeyIsRefused() throws Exception {
        // An app key different from the one the beacon was built with.
        setAppKey("ffffffffffffffffffffffffffffffff");
        connect(v1);
        assertEquals(Throwable.CODE_AUTHENTICATIONERROR, ((Throwable) next()).getCode());

        setAppKey(null);
        connect(v2);
        Throwable error = (Throwable) next();
        assertEquals(Throwable.CODE_AUTHENTICATIONERROR, error.getCode());
        assertEquals("AppKey is null", error.getError());
    }

    /** A beacon out of reach: each attempt times out, is reported and releases its GATT client. */
    @Test
    public void eachAttemptThatTimesOutIsReportedAndReleased() throws Exception {
        BeaconConnection connection = connection(v1);
        BluetoothDevice device = adapter.getRemoteDevice(v1.macAddress);
        // An interceptor that does nothing keeps the GATT connection from ever completing, so only
        // the timeout can end each attempt.
        shadowOf(device).setGattConnectionInterceptor(gatt -> { });
        for (int attempt = 0; attempt < 2; attempt++) {
            connection.connect();
            // 31 seconds of looper time lets the connection's timeout fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertEquals(Throwable.CODE_TIMEOUT, ((Throwable) next()).getCode());
        }
        // Each attempt opened its own GATT client, and the loop below checks that both were
        // closed.
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            assertTrue(shadowOf(gatt).isClosed());
        }
    }

    @Test
    public void writesOnlyTheSettingsAConfigSetsOnAV1Beacon() throws Exception {
        BeaconConnection connection = connect(v1);
        next();
        BeaconConfig config = new BeaconConfig();
        config.setName("renamed");
        config.setTxPower(BeaconPower.BRTBeaconPowerLevelMinus12);
        // Only name and tx power are set on this config.
        connection.setBeaconCharacteristic(config, writeCallback());
        assertEquals("written", next());
        BeaconCharacteristics after = (BeaconCharacteristics) next();
        assertEquals("renamed", after.getName());
        assertEquals(BeaconPower.BRTBeaconPowerLevelMinus12, after.getTxPower());
        // Major was not in the config, so it keeps 10, both as reported and as the two stored
        // big-endian bytes {0, 10}.
        assertEquals(10, after.getMajor());
        assertArrayEquals(new byte[]{0, 10}, v1.get(BrightUuid.RBL_CHARACTERISTIC_MAJOR_UUID));
        // The name is stored zero-padded to 16 bytes.
        assertArrayEquals(Arrays.copyOf("renamed".getBytes(), 16), v1.get(BrightUuid.RBL_CHARACTERISTIC_NAME_UUID));
        assertArrayEquals(new byte[]{-12}, v1.get(BrightUuid.RBL_CHARACTERISTIC_TXPOWER_UUID));

        config = new BeaconConfig();
        // 70000 does not fit the two bytes a major is stored in (at most 65535), so that write
        // fails while minor is still written and reported.
        config.setMajor(70000);
        config.setMinor(21);
        connection.setBeaconCharacteristic(config, writeCallback());
        Throwable error = (Throwable) next();
        assertEquals(Throwable.CODE_WRITE_ERROR, error.getCode());
        // The error text names the setting that failed, followed by a newline.
        assertEquals("Major\n", error.getError());
        assertEquals(21, ((BeaconCharacteristics) next()).getMinor());

        connection.setBeaconCharacteristic(null, writeCallback());
        assertEquals(Throwable.CODE_NULL, ((Throwable) next()).getCode());
        // A new connection that never called connect() refuses writes as disconnected.
        connection(v1).setBeaconCharacteristic(config, writeCallback());
        assertEquals(Throwable.CODE_DISCONNECTED, ((Throwable) next()).getCode());
    }

    @Test
    public void setDefaultRestoresTheFactorySettingsAndKey() throws Exception {
        BeaconConnection connection = connect(v1);
        next();
        // Expected result: default name, major 0 and measured power -65, while the UUID stays the
        // one the beacon already had.
        connection.setDefault(writeCallback());
        assertEquals("written", next());
        BeaconCharacteristics after = (BeaconCharacteristics) next();
        assertEquals("DefaultTag", after.getName());
        assertEquals(0, after.getMajor());
        assertEquals(-65, after.getMeasuredPower());
        assertEquals(UUID.replace("-", ""), after.getUuid());
        assertArrayEquals(new byte[16], v1.key());
    }

    @Test
    public void writesAV2BeaconsCombinedSettingsAndUrl() throws Exception {
        BeaconConnection connection = connect(v2);
        next();
        // Captured before the write, to show that a config without mode, power or interval leaves
        // this characteristic untouched.
        byte[] modePowerInterval = v2.get(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID);
        BeaconConfig config = new BeaconConfig();
        config.setMajor(7);
        config.setName("renamed");
        connection.setBeaconCharacteristic(config, writeCallback());
        assertEquals("written", next());
        BeaconCharacteristics after = (BeaconCharacteristics) next();
        assertEquals(7, after.getMajor());
        assertEquals(40, after.getMinor());
        assertEquals("renamed", after.getName());
        // The UUID, major and minor share one characteristic here: 16 UUID bytes, then major and
        // minor as two big-endian bytes each, here 7 and the unchanged 40.
        byte[] uuidMajorMinor = v2.get(BrightUuidV2.RBL_CHARACTERISTIC_UUID_UUID);
        assertArrayEquals(Utils.fromString(UUID.replace("-", "")), Arrays.copyOf(uuidMajorMinor, 16));
        assertArrayEquals(new byte[]{0, 7, 0, 40}, Arrays.copyOfRange(uuidMajorMinor, 16, 20));
        assertArrayEquals(modePowerInterval, v2.get(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID));

        // The same config is reused, so major and name are written again along with the new
        // settings.
        config.setdevolMode(1);
        config.setAdvMode(2);
        config.setUidOrurl("https://www.example.org/");
        config.setAdIntervalMillis(1000);
        connection.setBeaconCharacteristic(config, writeCallback());
        assertEquals("written", next());
        after = (BeaconCharacteristics) next();
        assertEquals(1, after.getDevolMode());
        assertEquals(2, after.getAdvMode());
        assertEquals(1000, after.getAdvertisingIntervalMillis());
        assertArrayEquals(new byte[]{1, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 1},
                v2.get(BrightUuidV2.RBL_CHARACTERISTIC_DEFAULT_UUID));

        // A URL with the ftp scheme is refused and reported with CODE_NULL.
        connection.writeUidorUrl("ftp://example.org", writeCallback());
        assertEquals(Throwable.CODE_NULL, ((Throwable) next()).getCode());
    }

    @Test
    public void readsTemperatureAndBatteryAgainOnRequest() throws Exception {
        BeaconConnection connection = connect(v1);
        next();
        // Changing the device's stored value before asking again shows the value is read afresh;
        // each request yields a new characteristics event.
        v1.set(BrightUuid.BRT_CHARACTERISTIC_TEMPERATURE_UUID, new byte[]{-3});
        connection.getTemperature();
        assertEquals(-3, ((BeaconCharacteristics) next()).getTemperature());
        v1.set(BrightUuid.RBL_CHARACTERISTIC_BATTERY_UUID, new byte[]{42});
        connection.getBattery();
        assertEquals(42, ((BeaconCharacteristics) next()).getBattery());

        // A connection that never connected reports nothing for these requests, so the queue stays
        // empty for 100 ms after idling.
        BeaconConnection notConnected = connection(v1);
        notConnected.getTemperature();
        notConnected.getBattery();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(events.poll(100, TimeUnit.MILLISECONDS));
    }

    private UpdateProgressCallback progress(List<Integer> blocks) {
        // Progress records only the count into the given list; success, errors and isNew go to the
        // shared queue.
        return new UpdateProgressCallback() {
            @Override
            public void onSuccess() {
                events.add("updated");
            }

            @Override
            public void onError(Throwable throwable) {
                events.add(throwable);
            }

            @Override
            public void isNew() {
                events.add("new");
            }

            @Override
            public void progress(int total, int count) {
                blocks.add(count);
            }
        };
    }

    /** The OAD blocks the beacon received: each one's index and its image bytes. */
    private static void assertBlocks(List<byte[]> writes, int prefix, int firstIndex) {
        // One header write followed by three block writes.
        assertEquals(4, writes.size());
        for (int block = 0; block < 3; block++) {
            // Write 0 is the header, so block n is write n + 1.
            byte[] write = writes.get(1 + block);
            // The block index sits in the second byte; firstIndex is 0 in the first layout's
            // format and 1 in the second's.
            assertEquals(firstIndex + block, write[1]);
            // The last block is short: for block 2, min(16, 40 - 32) = 8 bytes.
            int length = Math.min(16, IMAGE.length - 16 * block);
            // prefix is where the image bytes start within a write: 2 for the first layout and 4
            // for the second.
            assertArrayEquals(Arrays.copyOfRange(IMAGE, 16 * block, 16 * block + length),
                    Arrays.copyOfRange(write, prefix, prefix + length));
        }
    }

    @Test
    public void updatesTheFirmwareTheServerOffers() throws Exception {
        BeaconConnection connection = connect(v1);
        next();
        // checkHardware reports the server's offer for this beacon: network present, firmware 6,
        // and isHardwareNew false while the beacon is at firmware 5.
        Hardware hardware = connection.checkHardware();
        assertTrue(hardware.isHasNetWork());
        assertFalse(hardware.isHardwareNew());
        assertEquals(6, hardware.getFirmwareNum());
        // A concurrent list, because progress may be added from a thread other than the one that
        // reads it.
        List<Integer> blocks = new java.util.concurrent.CopyOnWriteArrayList<>();
        connection.updateHardware(progress(blocks));
        assertEquals("updated", next());
        assertArrayEquals(new byte[]{0, 6, 0, 40, 9, 10, 11, 12}, v1.oadWrites().get(0));
        assertBlocks(v1.oadWrites(), 2, 0);
        // One progress count per block, 1 to 3 for the three blocks of IMAGE.
        assertEquals(Arrays.asList(1, 2, 3), blocks);
        // the image stays, for the next update
        assertTrue(new File(app.getFilesDir(), "3-6-A.bin").exists());
    }

    @Test
    public void updatesAV2BeaconFromAnAssetAndAV1FromAFile() throws Exception {
        BeaconConnection connection = connect(v2);
        next();
        // Updates from an asset, with hardware type 0x0201 and firmware 4 given by the caller
        // instead of the server.
        connection.updateHardwareDebugByAssest("firmware.bin", 0x0201, 4, progress(new java.util.ArrayList<>()));
        assertEquals("updated", next());
        byte[] header = v2.oadWrites().get(0);
        // Only the first 10 bytes of the header are checked.
        assertArrayEquals(new byte[]{0, 0, 2, 1, 0, 4, 0, 0, 0, 40}, Arrays.copyOf(header, 10));
        assertBlocks(v2.oadWrites(), 4, 1);

        File image = folder.newFile("image.bin");
        Files.write(image.toPath(), IMAGE);
        connection = connect(v1);
        next();
        // Updates from a file path, with hardware type 3 and firmware 7.
        connection.updateHardwareDebug(image.getPath(), 3, 7, progress(new java.util.ArrayList<>()));
        assertEquals("updated", next());
        assertBlocks(v1.oadWrites(), 2, 0);
    }

    /** A Base1 board (0x01xx) has the second layout but the first layout's OAD service. */
    @Test
    public void updatesABase1BoardThroughTheFirstLayoutsOadService() throws Exception {
        // Hardware type 0x0105, firmware 2.
        BeaconDevice base1 = new BeaconDevice("C0:00:00:00:00:03", 0x0105, 2, KEY, UUID, 50, 60, "base1");
        BeaconConnection connection = connect(base1);
        next();
        File image = folder.newFile("image.bin");
        Files.write(image.toPath(), IMAGE);
        connection.updateHardwareDebug(image.getPath(), 0x0105, 5, progress(new java.util.ArrayList<>()));
        assertEquals("updated", next());
        assertArrayEquals(new byte[]{5, 6, 7, 8, 9, 10, 11, 12, 12, 0, 15, 0}, base1.oadWrites().get(0));
        // The blocks use the first layout's format: image bytes from offset 2 and indexes from 0.
        assertBlocks(base1.oadWrites(), 2, 0);
    }

    @Test
    public void withoutNetworkTheUpdateFailsWith1001() throws Exception {
        BeaconConnection connection = connect(v1);
        next();
        // Clearing the active network makes both checkHardware and updateHardware see no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(connection.checkHardware().isHasNetWork());
        connection.updateHardware(progress(new java.util.ArrayList<>()));
        assertEquals(Throwable.CODE_NETWORK_ERROR, ((Throwable) next()).getCode());
    }

    /** The TX power table follows the hardware type, in both snapshot classes. */
    @Test
    public void decodesTxPowerWithTheTableOfTheBoard() {
        // Pairs of hardware type and raw tx power byte: the same raw 0 decodes to Minus23 for
        // types 2 and 0x0105 and to Default for type 3.
        int[][] typeAndPower = {{2, 0}, {3, 0}, {0x0105, 0}};
        BeaconPower[] expected = {BeaconPower.BRTBeaconPowerLevelMinus23, BeaconPower.BRTBeaconPowerLevelDefault,
                BeaconPower.BRTBeaconPowerLevelMinus23};
        for (int i = 0; i < expected.length; i++) {
            // Each case starts from a fresh service fed only the version and tx power
            // characteristics.
            BrightService service = new BrightService(new Beacon());
            BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(BrightUuid.BRT_OAD_CHARACTERISTIC_VERSION_UUID, 0, 0);
            // The version value starts with the hardware type as two big-endian bytes: 0x0105
            // gives {1, 5, 0, 1}.
            version.setValue(new byte[]{(byte) (typeAndPower[i][0] >> 8), (byte) typeAndPower[i][0], 0, 1});
            service.update(version);
            BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BrightUuid.RBL_CHARACTERISTIC_TXPOWER_UUID, 0, 0);
            tx.setValue(new byte[]{(byte) typeAndPower[i][1]});
            service.update(tx);
            assertEquals(expected[i], new BeaconCharacteristics(service).getTxPower());
            // The older package's BeaconCharacteristics must decode the same service to the same
            // level.
            assertEquals(expected[i], new com.evrovel.beacon.connection.BeaconCharacteristics(service).getTxPower());
        }
    }
}
