/*
 * Drives one GATT session with a beacon, from connection through configuration to firmware upload.
 * connect() opens GATT after 500 ms and arms a 30-second timeout. The GATT callback then discovers
 * services, writes the app key and reads the queued characteristics one at a time. onAuthenticated
 * hands a BeaconCharacteristics snapshot to the ConnectionCallback and, when a network is
 * available, posts the values to a server. Configuration changes run on a single worker thread
 * that issues one characteristic write at a time and blocks on a CountDownLatch until its
 * WriteCallback fires. Firmware uploads write a start request, then chain 16-byte blocks through
 * write callbacks, sharing nBlocks, iBlocks, iBytes and the image held in hardwareBytes.
 */
package com.evrovel.beacon.sdk.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.evrovel.beacon.sdk.Beacon;
import com.evrovel.beacon.sdk.BeaconConfig;
import com.evrovel.beacon.sdk.BeaconPower;
import com.evrovel.beacon.sdk.Hardware;
import com.evrovel.beacon.sdk.Throwable;
import com.evrovel.beacon.sdk.Utils;
import com.evrovel.beacon.net.BRTHttpRequest;
import com.evrovel.beacon.net.BRTProtocol;
import com.evrovel.beacon.sdk.utils.Beacons;
import com.evrovel.beacon.sdk.utils.L;
import com.evrovel.beacon.sdk.utils.StorageUtils;
import com.evrovel.beacon.sdk.utils.Util;
import com.evrovel.beacon.sdk.utils.UtilFile;
import com.evrovel.beacon.sdk.utils.UtilNet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconConnection {

    /**
     * Supplies the Bluetooth system service, the GATT connection, the assets, the shared
     * preferences and the HTTP requests made in onAuthenticated and checkHardware.
     */
    private final Context context;
    /**
     * Name of the manifest application meta-data entry that getAppKey reads the default app key
     * from.
     */
    private static final String KEY_APP_KEY = "BRTBEACON_APPKEY";
    private final BluetoothDevice device;
    /**
     * Replaced by every connect() and set to null by close() and by the timeout. The configuration
     * write helpers check it for null before writing and report CODE_NULL when it is gone.
     */
    private BluetoothGatt bluetoothGatt;
    private final ConnectionCallback connectionCallback;
    /**
     * Created with the constructing thread's Looper, so the timeout runnable runs on that thread
     * and the constructor must be called from a thread that has a Looper.
     */
    private final Handler handler;
    private String appKey = null;
    /**
     * The single object that holds the values read from the beacon and returns the characteristics
     * to write. The configuration methods compare requested values against its cached values to
     * decide what to send.
     */
    private final BluetoothService brightService;
    private BluetoothGattCallback bluetoothGattCallback;
    /**
     * Filled with four service UUIDs, the main and OAD service of each UUID family, all mapped to
     * the same brightService.
     */
    private final Map<UUID, BluetoothService> uuidToService;
    /**
     * Set when service discovery succeeds. Together with didReadCharacteristics it lets
     * onConnectionStateChange tell a failed setup apart from a normal disconnect.
     */
    private boolean didServicesDiscovered;
    /**
     * Set once the toFetch read chain empties. After that, onCharacteristicWrite skips its
     * authentication handling and a disconnect is reported as a plain disconnect.
     */
    private boolean didReadCharacteristics;
    private ExecutorService executorService;
    private final Runnable timeoutHandler;
    /**
     * Written only in onConnectionStateChange. The write, update and read operations check it
     * first and fail fast with CODE_DISCONNECTED, or simply return for the read helpers.
     */
    private boolean isConnected;
    /**
     * Characteristics still to be read during setup. readCharacteristics polls one per call, so
     * only one GATT read is outstanding at a time.
     */
    private LinkedList<BluetoothGattCharacteristic> toFetch;
    private Beacon brtBeacon;
    private int HAL_FLASH_WORD_SIZE = 4; // Word size of the flash.
    /**
     * Payload bytes per firmware block. The block header adds 2 bytes in the V1 upload and 4 bytes
     * in the V2 upload.
     */
    private int OAD_BLOCK_SIZE = 16;
    /**
     * Holds the image length in bytes on the type 3+ and V2 paths, but the length field read from
     * the image header on the older writeHardware path. The last-block remainder is computed from
     * this value modulo OAD_BLOCK_SIZE.
     */
    private int imageHeaderLen = 0;
    private int nBlocks = 0; // Total number of 16 byte blocks in new code.
    private int iBlocks = 0; // Number of blocks downloaded so far.
    private int iBytes = 0; // Number of bytes downloaded so far.
    /**
     * Failure count and concatenated messages for one configuration run. They are reset when a run
     * is queued and reported as a single error at the end of the run.
     */
    private int cfgfailedCount = 0;
    private String cfgfailedInfo = "";
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Both start at 1 and are refreshed from brightService by checkHardware. The parity of
     * _firmwareNum later decides whether image A or image B is fetched, and _hardwareType sets the
     * block pacing in writeProgress.
     */
    private int _hardwareType = 1;
    private int _firmwareNum = 1;
    /**
     * The firmware image being uploaded. writeProgress and writeProgressV2 copy every block after
     * the first from this field, so callers set it to the same array they pass to writeHardware or
     * writeHardwareV2.
     */
    private byte[] hardwareBytes = null;
    /**
     * The most recently built block, including its index header; it is rebuilt before each block
     * write.
     */
    private byte[] requestData;
    /**
     * Replaced before each write inside a configuration task. The worker waits on the latch until
     * the wrapping callback is called.
     */
    private CountDownLatch countDownLatch = null;
    private CountDownWriteCallback writeCallback = null;
    /**
     * Preference stores read for the address and the coordinates posted in onAuthenticated.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences deviceInfoPreferences;
    /**
     * One-shot guard, so a connection attempt reports at most one authentication error even when
     * the timeout, a failed discovery and a disconnect all fire. connect() clears it.
     */
    private boolean isNotifyAuthenticationError = false;
    /**
     * Decided once from the beacon at construction. It selects the service class, the
     * configuration path, and the key and name characteristic UUIDs.
     */
    private boolean isBrightBeaconBase3 = false;
    /**
     * The last result built by checkHardware.
     */
    private Hardware hardware;

    public BeaconConnection(Context context, Beacon brtBeacon, ConnectionCallback connectionCallback) {
        this.context = context;
        // The key from the manifest may be null or of the wrong length. setAppKey can replace it
        // later, and authenticatedKey refuses a null key.
        this.appKey = getAppKey(context);
        this.brtBeacon = brtBeacon;
        // Resolves the Bluetooth device from the beacon's MAC address. A null beacon leaves device
        // null, which connect() reports as CODE_NULL.
        this.device = deviceFromBeacon(brtBeacon);
        toFetch = new LinkedList<BluetoothGattCharacteristic>();
        handler = new Handler();
        this.connectionCallback = connectionCallback;
        // The GATT callback and the timeout runnable are created once and reused by every
        // connect() on this object.
        this.bluetoothGattCallback = createBluetoothGattCallback();
        this.timeoutHandler = createTimeoutHandler();
        // Picks the service implementation from the firmware version. Every later read and write
        // goes through the chosen brightService.
        isBrightBeaconBase3 = Beacons.isBrightBeaconFirmwareV2(brtBeacon);
        if (isBrightBeaconBase3) {
            this.brightService = new BrightServiceV2(brtBeacon);
        } else {
            this.brightService = new BrightService(brtBeacon);
        }
        // The main and OAD services of both UUID families map to the single brightService, so
        // either family resolves to the same cached state.
        this.uuidToService = new HashMap<>();
        this.uuidToService.put(BrightUuid.RBL_IBSERVICE_SERVICE__UUID, brightService);
        this.uuidToService.put(BrightUuid.BRT_OAD_SERVICE_UUID, brightService);
        this.uuidToService.put(BrightUuidV2.RBL_IBSERVICE_SERVICE__UUID, brightService);
        this.uuidToService.put(BrightUuidV2.BRT_OAD_SERVICE_UUID, brightService);
        // one worker thread, which ends after a minute idle, so a connection left alone holds none
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        // Because there is one worker, tasks run strictly in submission order. A configuration
        // run, the device-info post its onAuthenticated call queues, and a firmware upload wait
        // for each other rather than overlapping.
        executorService = executor;
        sharedPreferences = context.getSharedPreferences(
                "BRTBEACONMANAGER", Context.MODE_PRIVATE);
        deviceInfoPreferences = context.getSharedPreferences("DEVINFO",
                Context.MODE_PRIVATE);

    }

    /**
     * Returns null for a null beacon. Otherwise it stores the default adapter in bluetoothAdapter
     * as a side effect, before resolving the device.
     */
    private BluetoothDevice deviceFromBeacon(Beacon beacon) {
        if (beacon == null) {
            return null;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        bluetoothAdapter = bluetoothManager.getAdapter();

        // getRemoteDevice accepts only upper-case, colon-separated addresses, hence the
        // toUpperCase.
        return bluetoothAdapter.getRemoteDevice(beacon.getMacAddress().toUpperCase());

    }

    /**
     * Starts a fresh attempt. The three flags are cleared so that this attempt can classify its
     * own disconnect and report its own error once.
     */
    public void connect() {
        L.d("Trying to connect to GATT");
        didServicesDiscovered = false;
        didReadCharacteristics = false;
        isNotifyAuthenticationError = false;
        if (device == null) {
            notifyAuthenticationError(new Throwable("The device is null", Throwable.CODE_NULL));
            return;
        }
        // After 500 ms, any previous GATT client is closed before a new one is opened, so
        // reconnecting does not leave the earlier client open. autoConnect false makes this a
        // direct connection attempt.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (bluetoothGatt != null) bluetoothGatt.close();
                bluetoothGatt = device.connectGatt(context, false, bluetoothGattCallback);
                // The 30-second timeout covers connecting, discovery, the key write and the whole
                // read chain. It is cancelled by onAuthenticated, notifyAuthenticationError,
                // notifyDisconnected or close.
                handler.postDelayed(timeoutHandler, TimeUnit.SECONDS.toMillis(30));
            }
        }, 500);
    }

    /**
     * Releases the GATT client and cancels a pending timeout. isConnected is not changed here.
     */
    public void close() {
        if (bluetoothGatt != null) {
            try {
                if (this.bluetoothGatt != null) this.bluetoothGatt.close();
                bluetoothGatt = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        handler.removeCallbacks(timeoutHandler);
    }

    public boolean isConnected() {
        return this.isConnected;
    }

    /**
     * Accepts only a non-empty key whose trimmed length is exactly 32; otherwise the current key
     * stays. The value is stored as passed, not trimmed.
     */
    public void setAppKey(String appKey) {
        if (appKey == null || "".equals(appKey)) {
            L.w("The appkey can not be null");
            return;
        } else if (appKey.trim().length() != 32) {
            L.w("The appkey length can not be less than 32");
            return;
        }
        this.appKey = appKey;
    }

    /**
     * Adapts a WriteCallback to a latch. Success and failure both count down, so a failed write
     * never stalls the sequence. Failures are collected into cfgfailedCount and cfgfailedInfo
     * instead of ending the run.
     */
    private class CountDownWriteCallback implements WriteCallback {
        private CountDownLatch latch;

        public CountDownWriteCallback(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void onSuccess() {
            this.latch.countDown();
        }

        @Override
        public void onError(Throwable error) {
            cfgfailedCount++;
            cfgfailedInfo += error.getError() + "\n";
            this.latch.countDown();
        }
    }

    /**
     * Chooses between the V2 protocol, which batches settings into combined records, and the V1
     * protocol, which uses one characteristic per field, according to isBrightBeaconBase3.
     */
    public void setBeaconCharacteristic(final BeaconConfig config, final WriteCallback Callback) {
        if (isBrightBeaconBase3) {
            setBeaconCharacteristicV2(config, Callback);
        } else {
            setBeaconCharacteristicV1(config, Callback);
        }
    }

    /**
     * Writes each requested field to its own characteristic, one at a time on the worker thread.
     * Most fields are written only when set (not DEFAULTVALUE, null or empty) and different from
     * brightService's cached value. For example, major 100 on a beacon already at 100 causes no
     * write.
     */
    public void setBeaconCharacteristicV1(final BeaconConfig config, final WriteCallback Callback) {
        // Precondition failures are reported synchronously on the caller's thread, before anything
        // is queued.
        if (!isConnected()) {
            L.w("Not connected to beacon");
            if (Callback != null) {
                Callback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        }
        if (config == null) {
            L.w("BRTBeaconConfig can not be null");
            if (Callback != null) {
                Callback.onError(new Throwable("BRTBeaconConfig can not be null", Throwable.CODE_NULL));
            }
            return;
        }

        // Reset before the task is queued; the CountDownWriteCallbacks of this run add to them.
        cfgfailedCount = 0;
        cfgfailedInfo = "";
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (config.getMajor() != BeaconConfig.DEFAULTVALUE) {
                        if (config.getMajor() != brightService.getMajor()) {
                            // Each step follows the same pattern: a fresh one-count latch, a
                            // CountDownWriteCallback around it, the write, then await(). await()
                            // has no time limit, so the worker stays here until that callback
                            // runs.
                            countDownLatch = new CountDownLatch(1);
                            writeCallback = new CountDownWriteCallback(countDownLatch);
                            writeMajor(config.getMajor(), writeCallback);
                            countDownLatch.await();
                        }
                    }

                    if (config.getMinor() != BeaconConfig.DEFAULTVALUE) {
                        if (config.getMinor() != brightService.getMinor()) {
                            countDownLatch = new CountDownLatch(1);
                            writeCallback = new CountDownWriteCallback(countDownLatch);
                            writeMinor(config.getMinor(), writeCallback);
                            countDownLatch.await();
                        }
                    }

                    if (config.getTxPower() != null) {

                        // The cached TX power is numeric, so the requested level is first mapped
                        // with the table for the hardware type (below 3, or 3 and above) before
                        // comparing.
                        Integer tx_value = 0;
                        if (brightService.getHardwareType() < 3) {
                            tx_value = Util.matchTXValue(config.getTxPower());
                        } else {
                            tx_value = Util.matchTXValueV3(config.getTxPower());
                        }
                        if (tx_value != brightService.getTXPower()) {
                            countDownLatch = new CountDownLatch(1);
                            writeCallback = new CountDownWriteCallback(countDownLatch);
                            writeTXPower(config.getTxPower(), writeCallback);
                            countDownLatch.await();
                        }
                    }

                    if (config.getMeasuredPower() != BeaconConfig.DEFAULTVALUE) {
                        if (config.getMeasuredPower() != brightService.getMeasuredPower()) {
                            countDownLatch = new CountDownLatch(1);
                            writeCallback = new CountDownWriteCallback(countDownLatch);
                            writeMeasuredPower(config.getMeasuredPower(), writeCallback);
                            countDownLatch.await();
                        }
                    }

                    if (config.getAdIntervalMillis() != BeaconConfig.DEFAULTVALUE) {
                        if (config.getAdIntervalMillis() != brightService.getAdvertisingIntervalMillis()) {
                            countDownLatch = new CountDownLatch(1);
                            writeCallback = new CountDownWriteCallback(countDownLatch);
                            writeAdvertisingIntervalMillis(config.getAdIntervalMillis(), writeCallback);
                            countDownLatch.await();
                        }
                    }

                    if (!TextUtils.isEmpty(config.getUuid())) {
                        // Dashes are removed and letters lowered first, so the comparison uses the
                        // 32-character lower-case form of the requested UUID.
                        if (!config.getUuid().replaceAll("-", "").toLowerCase()
                                .equals(brightService.getUUID())) {
                            countDownLatch = new CountDownLatch(1);
                            writeCallback = new CountDownWriteCallback(countDownLatch);
                            writeUUID(config.getUuid(), writeCallback);
                            countDownLatch.await();
                        }

                    }

                    if (!TextUtils.isEmpty(config.getName())) {
                        if (!config.getName().equals(brightService.getName())) {
                            countDownLatch = new CountDownLatch(1);
                            writeCallback = new CountDownWriteCallback(countDownLatch);
                            writeName(config.getName(), writeCallback);
                            countDownLatch.await();
                        }
                    }

                    // A non-empty app key is handled unconditionally: resetKey first, then
                    // writeDevolMode(0), each awaited before the next.
                    if (!TextUtils.isEmpty(config.getAppKey())) {
                        countDownLatch = new CountDownLatch(1);
                        writeCallback = new CountDownWriteCallback(countDownLatch);
                        resetKey(config.getAppKey(), writeCallback);
                        countDownLatch.await();
                        countDownLatch = new CountDownLatch(1);
                        writeCallback = new CountDownWriteCallback(countDownLatch);
                        writeDevolMode(0, writeCallback);
                        countDownLatch.await();
                    }

                    // Compared against getPMode without a DEFAULTVALUE guard. writeDevolMode
                    // accepts only 0 or 1 and reports any other value as invalid, which counts as
                    // a failure of this run. Switching to mode 0 is followed by another resetKey.
                    if (config.getdevolMode() != brightService.getPMode()) {
                        countDownLatch = new CountDownLatch(1);
                        writeCallback = new CountDownWriteCallback(countDownLatch);
                        writeDevolMode(config.getdevolMode(), writeCallback);
                        countDownLatch.await();

                        if (config.getdevolMode() == 0) {
                            countDownLatch = new CountDownLatch(1);
                            writeCallback = new CountDownWriteCallback(countDownLatch);
                            resetKey(config.getAppKey(), writeCallback);
                            countDownLatch.await();
                        }
                    }

                    if (config.getBatteryIntervalMillis() != BeaconConfig.DEFAULTVALUE) {
                        if (config.getBatteryIntervalMillis() != brightService.getBatteryIntervalMillis()) {
                            countDownLatch = new CountDownLatch(1);
                            writeCallback = new CountDownWriteCallback(countDownLatch);
                            writeBatteryIntervalMillis(config.getBatteryIntervalMillis(), writeCallback);
                            countDownLatch.await();
                        }
                    }

                    if (config.getTemperatureIntervalMillis() != BeaconConfig.DEFAULTVALUE) {
                        if (config.getTemperatureIntervalMillis() != brightService.getTemperatureIntervalMillis()) {
                            countDownLatch = new CountDownLatch(1);
                            writeCallback = new CountDownWriteCallback(countDownLatch);
                            writeTemperatureIntervalMillis(config.getTemperatureIntervalMillis(), writeCallback);
                            countDownLatch.await();
                        }
                    }

                    // The light interval is considered only on hardware type 3 and above.
                    if(brightService.getHardwareType() >= 3) {
                        if (config.getLightIntervalMillis() != BeaconConfig.DEFAULTVALUE) {
                            if (config.getLightIntervalMillis() != brightService.getLightIntervalMillis()) {
                                countDownLatch = new CountDownLatch(1);
                                writeCallback = new CountDownWriteCallback(countDownLatch);
                                writeLightIntervalMillis(config.getLightIntervalMillis(), writeCallback);
                                countDownLatch.await();
                            }
                        }
                    }

                    // Auto-sleep is compared as an int flag; writeAutoSleepEnable turns any
                    // non-zero value into 1 when sending.
                    if (config.isAutoSleepEnable() != BeaconConfig.DEFAULTVALUE) {
                        if (config.isAutoSleepEnable() != brightService.getAutoSleepEnable()) {
                            countDownLatch = new CountDownLatch(1);
                            writeCallback = new CountDownWriteCallback(countDownLatch);
                            writeAutoSleepEnable(config.isAutoSleepEnable(), writeCallback);
                            countDownLatch.await();
                        }
                    }


                    // One result per run: a single error carrying every collected message when any
                    // write failed, otherwise onSuccess.
                    if (Callback != null) {
                        if (cfgfailedCount > 0) {
                            Callback.onError(new Throwable(cfgfailedInfo, Throwable.CODE_WRITE_ERROR));
                        } else {
                            Callback.onSuccess();
                        }
                    }
                    // Runs onAuthenticated again, which reports a new BeaconCharacteristics built
                    // from brightService and queues another device-info post.
                    onAuthenticated();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    if (Callback != null) {
                        Callback.onError(new Throwable("setBeaconCharacteristic Error:\n" + e.getMessage(), Throwable.CODE_WRITE_ERROR));
                    }
                }
            }
        });
    }

    /**
     * Sends settings in a few writes: the UID or URL, the key and the name as separate writes,
     * then one 20-byte UUID/major/minor record and one 20-byte mode/power/interval record. Each
     * write is awaited with its own latch.
     */
    public void setBeaconCharacteristicV2(final BeaconConfig config, final WriteCallback Callback) {
        if (!isConnected()) {
            L.w("Not connected to beacon");
            if (Callback != null) {
                Callback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        }
        if (config == null) {
            L.w("BRTBeaconConfig can not be null");
            if (Callback != null) {
                Callback.onError(new Throwable("BRTBeaconConfig can not be null", Throwable.CODE_NULL));
            }
            return;
        }

        cfgfailedCount = 0;
        cfgfailedInfo = "";
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only advertising modes 2, 4 and 5 write the UID or URL value, and only when
                    // it is non-null. It goes first, before the key and name.
                    if ((config.getAdvMode() == 2 || config.getAdvMode() == 4 || config.getAdvMode() == 5) && (config.getUidOrurl() != null)) {
                        countDownLatch = new CountDownLatch(1);
                        writeCallback = new CountDownWriteCallback(countDownLatch);
                        writeUidorUrl(config.getUidOrurl(), writeCallback);
                        countDownLatch.await();
                    }

                    // The app key is reset here without the follow-up mode write of the V1 path;
                    // the mode travels in the combined record below.
                    if (!TextUtils.isEmpty(config.getAppKey())) {
                        countDownLatch = new CountDownLatch(1);
                        writeCallback = new CountDownWriteCallback(countDownLatch);
                        resetKey(config.getAppKey(), writeCallback);
                        countDownLatch.await();
                    }

                    if (!TextUtils.isEmpty(config.getName())) {
                        if (!config.getName().equals(brightService.getName())) {
                            countDownLatch = new CountDownLatch(1);
                            writeCallback = new CountDownWriteCallback(countDownLatch);
                            writeName(config.getName(), writeCallback);
                            countDownLatch.await();
                        }
                    }

                    // null / -1 keep the values currently on the beacon
                    String setUuid = null;
                    int setMajor = -1;
                    int setMinor = -1;

                    if (!TextUtils.isEmpty(config.getUuid())) {
                        if (!config.getUuid().equals(brightService.getUUID())) {
                            setUuid = config.getUuid();
                        }
                    }

                    if (config.getMajor() != BeaconConfig.DEFAULTVALUE) {
                        if (config.getMajor() != brightService.getMajor()) {
                            setMajor = config.getMajor();
                        }
                    }

                    if (config.getMinor() != BeaconConfig.DEFAULTVALUE) {
                        if (config.getMinor() != brightService.getMinor()) {
                            setMinor = config.getMinor();
                        }
                    }


                    // Sent even when nothing changed. writeUuidMajorMinor then fills the null UUID
                    // and the -1 values from brightService and rewrites the current values.
                    countDownLatch = new CountDownLatch(1);
                    writeCallback = new CountDownWriteCallback(countDownLatch);
                    writeUuidMajorMinor(setUuid, setMajor, setMinor, writeCallback);
                    countDownLatch.await();

                    // DEFAULTVALUE marks "keep the beacon's current value" for
                    // writeModeAndPowerAndInterval. setPatternTimeIntervalMillis keeps that marker
                    // throughout this method.
                    int setDevolMode = BeaconConfig.DEFAULTVALUE;
                    int setAutoSleep = BeaconConfig.DEFAULTVALUE;
                    int setTXPower = BeaconConfig.DEFAULTVALUE;
                    int setMeasuredPower = BeaconConfig.DEFAULTVALUE;
                    int setAdvertisingIntervalMillis = BeaconConfig.DEFAULTVALUE;
                    int setBatteryIntervalMillis = BeaconConfig.DEFAULTVALUE;
                    int setTemperatureIntervalMillis = BeaconConfig.DEFAULTVALUE;
                    int setPatternTimeIntervalMillis = BeaconConfig.DEFAULTVALUE;
                    int setLightIntervalMillis = BeaconConfig.DEFAULTVALUE;

                    if (config.getdevolMode() != BeaconConfig.DEFAULTVALUE) {
                        setDevolMode = config.getdevolMode();
                    }

                    if (config.isAutoSleepEnable() != BeaconConfig.DEFAULTVALUE) {
                        setAutoSleep = config.isAutoSleepEnable();
                    }

                    // Hardware type 3 and above, except the Base1 types, use the V3 TX table; the
                    // rest use the older table. The mapped value replaces the marker only when it
                    // differs from the cached TX power.
                    if(brtBeacon.getHardwareType() >= 3 && !Beacons.isBrightBeaconBase1(brtBeacon.getHardwareType())) {
                        if (Util.matchTXValueV3(config.getTxPower()) != brightService.getTXPower()) {
                            setTXPower = Util.matchTXValueV3(config.getTxPower());
                        }
                    }else{
                        if (Util.matchTXValue(config.getTxPower()) != brightService.getTXPower()) {
                            setTXPower = Util.matchTXValue(config.getTxPower());
                        }
                    }

                    if (config.getMeasuredPower() != BeaconConfig.DEFAULTVALUE) {
                        if (config.getMeasuredPower() != brightService.getMeasuredPower()) {
                            setMeasuredPower = config.getMeasuredPower();
                        }
                    }

                    if (config.getAdIntervalMillis() != BeaconConfig.DEFAULTVALUE) {
                        if (config.getAdIntervalMillis() != brightService.getAdvertisingIntervalMillis()) {
                            setAdvertisingIntervalMillis = config.getAdIntervalMillis();
                        }
                    }

                    if (config.getBatteryIntervalMillis() != BeaconConfig.DEFAULTVALUE) {
                        if (config.getBatteryIntervalMillis() != brightService.getBatteryIntervalMillis()) {
                            setBatteryIntervalMillis = config.getBatteryIntervalMillis();
                        }
                    }

                    if (config.getTemperatureIntervalMillis() != BeaconConfig.DEFAULTVALUE) {
                        if (config.getTemperatureIntervalMillis() != brightService.getTemperatureIntervalMillis()) {
                            setTemperatureIntervalMillis = config.getTemperatureIntervalMillis();
                        }
                    }

                    // Unlike the V1 path, the light interval is taken here without a hardware-type
                    // check.
                    if (config.getLightIntervalMillis() != BeaconConfig.DEFAULTVALUE) {
                        if (config.getLightIntervalMillis() != brightService.getLightIntervalMillis()) {
                            setLightIntervalMillis = config.getLightIntervalMillis();
                        }
                    }

                    // advMode is passed as configured. Values outside 0 to 5 leave the advertising
                    // bits as read from the beacon.
                    countDownLatch = new CountDownLatch(1);
                    writeCallback = new CountDownWriteCallback(countDownLatch);
                    writeModeAndPowerAndInterval(setDevolMode, setAutoSleep, config.getAdvMode(), setTXPower, setMeasuredPower, setAdvertisingIntervalMillis, setBatteryIntervalMillis,
                            setTemperatureIntervalMillis, setPatternTimeIntervalMillis, setLightIntervalMillis, writeCallback);
                    countDownLatch.await();

                    if (Callback != null) {
                        if (cfgfailedCount > 0) {
                            Callback.onError(new Throwable(cfgfailedInfo, Throwable.CODE_WRITE_ERROR));
                        } else {
                            Callback.onSuccess();
                        }
                    }
                    onAuthenticated();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    if (Callback != null) {
                        Callback.onError(new Throwable("setBeaconCharacteristic Error:\n" + e.getMessage(), Throwable.CODE_WRITE_ERROR));
                    }
                }
            }
        });
    }


    /**
     * Writes a UID or URL to the V2 default characteristic.
     */
    public void writeUidorUrl(String uidOrUrl, WriteCallback writeCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        } else if (TextUtils.isEmpty(uidOrUrl) || uidOrUrl.length() < 3) {
            L.w("Invalid Uuid value.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("EddyStone URL", Throwable.CODE_INVALID_VALUE));
            }
            return;
        }

        // If Utils.urlToBytes throws, the bytes stay null and the callback gets CODE_NULL below
        // rather than an exception.
        byte[] urlAsBytes = null;
        try {
            urlAsBytes = Utils.urlToBytes(uidOrUrl);
        }catch (Exception e){

        }
        BluetoothGattCharacteristic urlChar = brightService.beforeCharacteristicWrite(BrightUuidV2.RBL_CHARACTERISTIC_DEFAULT_UUID, writeCallback);
        if ((urlChar == null) || (urlAsBytes == null) || (bluetoothGatt == null)) {
            writeCallback.onError(new Throwable("EddyStone URL", Throwable.CODE_NULL));
            return;
        }
        urlChar.setValue(urlAsBytes);
        bluetoothGatt.writeCharacteristic(urlChar);
    }

    /**
     * Builds the V2 UUID/major/minor record. A null uuid or a -1 major or minor keeps the beacon's
     * cached value, so one call can change any subset of the three.
     */
    private void writeUuidMajorMinor(String uuid, int major, int minor, WriteCallback writeCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing UUID.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        }

        // Record layout: bytes 0 to 15 hold the UUID, 16 and 17 the major, 18 and 19 the minor.
        byte[] uuidMajorMinorBytes = new byte[20];
        byte[] uuidAsBytes = new byte[16];
        byte[] majorAsBytes = new byte[2];
        byte[] minorAsBytes = new byte[2];

        // A UUID that fails to parse falls back to the UUID bytes cached in brightService rather
        // than failing the write.
        if (uuid != null) {
            try {
                uuidAsBytes = Utils.fromString(uuid.replaceAll("-", "").toLowerCase());
            } catch (Exception e) {
                uuidAsBytes = brightService.getUuidAsBytes();
            }

        } else {
            uuidAsBytes = brightService.getUuidAsBytes();
        }

        // For example, uuid null, major 5 and minor -1 send the cached UUID, the Utils.inttobyte
        // bytes of 5 and the cached minor bytes.
        if (major != -1) {
            majorAsBytes = Utils.inttobyte(major);
        } else {
            majorAsBytes = brightService.getMajorAsBytes();
        }

        if (minor != -1) {
            minorAsBytes = Utils.inttobyte(minor);
        } else {
            minorAsBytes = brightService.getMinorAsBytes();
        }

        // Each copy takes a fixed byte count, so a source array shorter than 16 or 2 bytes would
        // make System.arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(uuidAsBytes, 0, uuidMajorMinorBytes, 0, 16);
        System.arraycopy(majorAsBytes, 0, uuidMajorMinorBytes, 16, 2);
        System.arraycopy(minorAsBytes, 0, uuidMajorMinorBytes, 18, 2);
        // Goes to the V2 UUID characteristic regardless of isBrightBeaconBase3, since only the V2
        // configuration path calls this.
        BluetoothGattCharacteristic uuidChar = brightService.beforeCharacteristicWrite(BrightUuidV2.RBL_CHARACTERISTIC_UUID_UUID, writeCallback);
        if ((uuidChar == null) || (uuidMajorMinorBytes == null) || (bluetoothGatt == null)) {
            writeCallback.onError(new Throwable("Uuid\nMajor\nMinor", Throwable.CODE_NULL));
            return;
        }

        uuidChar.setValue(uuidMajorMinorBytes);
        bluetoothGatt.writeCharacteristic(uuidChar);
    }

    /**
     * Builds the 20-byte V2 mode/power/interval record. It starts from the cached mode bytes and
     * values, overrides only the arguments that are not DEFAULTVALUE, and writes the result to the
     * power-and-interval characteristic.
     */
    private void writeModeAndPowerAndInterval(int Devomode, int autoSleep, int advMode, int TxPower, int HxPower,
                                              int AIntervalMillis, int BIntervalMillis, int TIntervalMillis, int PIntervalMillis, int LIntervalMillis, WriteCallback writeCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing devopub.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        }

        byte[] bytes = new byte[20];

        byte[] statebytes = new byte[1];
        byte[] autobytes = new byte[1];
        byte[] txPowerbytes = new byte[1];
        byte[] hxPowerbytes = new byte[1];
        byte[] advertisingIntervalMillis = new byte[2];
        byte[] batteryIntervalMillis = new byte[2];
        byte[] temperatureIntervalMillis = new byte[2];
        byte[] lightIntervalMillis = new byte[2];


        // modeL and modeH start as the beacon's current bytes, so bits not touched below keep
        // their values. modeH goes out unchanged.
        byte modeL = brightService.getModeByte();
        byte modeH = brightService.getModeHigh();

        // Bit 0 of modeL follows Devomode and bit 1 follows autoSleep; any other argument value
        // leaves the bit as read. Compound assignment narrows the int result back to byte without
        // a cast.
        if (1 == Devomode) {
            modeL |= 1;
        } else if (Devomode == 0) {
            modeL &= ~1;
        }

        if (1 == autoSleep) {
            modeL |= 2;
        } else if (autoSleep == 0) {
            modeL &= ~2;
        }

        // Advertising mode drives bits 2, 3 and 4: mode 0 clears 2 and 3; mode 1 sets 2 and clears
        // 3 and 4; mode 2 sets 2 and 4 and clears 3; mode 3 sets 3 and clears 2 and 4; mode 4 sets
        // 3 and 4 and clears 2; mode 5 sets 2 and 3. Modes 0 and 5 keep bit 4 as read, and other
        // values change nothing. Example: modeL 0x00, Devomode 1, autoSleep 0 and advMode 2 give
        // 0x15.
        switch (advMode) {
            case 0:
                modeL &= ~4;
                modeL &= ~8;
                break;
            case 1:
                modeL |= 4;
                modeL &= ~8;
                modeL &= ~(1 << 4);
                break;

            case 2:
                modeL |= 4;
                modeL &= ~8;
                modeL |= (1 << 4);
                break;
            case 3:
                modeL &= ~4;
                modeL |= 8;
                modeL &= ~(1 << 4);
                break;

            case 4:
                modeL &= ~4;
                modeL |= 8;
                modeL |= (1 << 4);
                break;
            case 5:
                modeL |= 4;
                modeL |= 8;
                break;
        }

        L.d("mode1:" + String.format("%02X", modeL));

        // Byte 0 carries the unchanged high mode byte and byte 1 the edited low byte.
        statebytes[0] = modeH;
        autobytes[0] = modeL;

        // BeaconConfig.DEFAULTVALUE keeps the value currently on the beacon
        if (BeaconConfig.DEFAULTVALUE != TxPower) {
            // The cast keeps the low 8 bits, so a power of -65 is sent as 0xBF. The measured-power
            // byte below is cast the same way.
            txPowerbytes[0] = (byte) (TxPower);
        } else {
            txPowerbytes = brightService.getTXPowerAsBytes();
        }

        if (BeaconConfig.DEFAULTVALUE != HxPower) {
            hxPowerbytes[0] = (byte) (HxPower);
        } else {
            hxPowerbytes = brightService.getMeasuredPowerAsBytes();
        }

        // Interval values are converted with Utils.inttobyte, and two bytes of each are copied
        // below.
        if (BeaconConfig.DEFAULTVALUE != AIntervalMillis) {
            advertisingIntervalMillis = Utils.inttobyte(AIntervalMillis);
        } else {
            advertisingIntervalMillis = brightService.getAdvertisingIntervalMillisAsBytes();
        }

        if (BeaconConfig.DEFAULTVALUE != BIntervalMillis) {
            batteryIntervalMillis = Utils.inttobyte(BIntervalMillis);
        } else {
            batteryIntervalMillis = brightService.getBatteryIntervalMillisAsBytes();
        }

        if (BeaconConfig.DEFAULTVALUE != TIntervalMillis) {
            temperatureIntervalMillis = Utils.inttobyte(TIntervalMillis);
        } else {
            temperatureIntervalMillis = brightService.getTemperatureIntervalMillisAsBytes();
        }

        if (BeaconConfig.DEFAULTVALUE != LIntervalMillis) {
            lightIntervalMillis = Utils.inttobyte(LIntervalMillis);
        } else {
            lightIntervalMillis = brightService.getLightIntervalMillisAsBytes();
        }

        // Record layout: byte 0 mode high, 1 mode low, 2 TX power, 3 measured power, 4 to 5
        // advertising interval, 6 to 7 battery interval, 8 to 9 temperature interval, 10 to 11
        // light interval.
        System.arraycopy(statebytes, 0, bytes, 0, 1);
        System.arraycopy(autobytes, 0, bytes, 1, 1);
        System.arraycopy(txPowerbytes, 0, bytes, 2, 1);
        System.arraycopy(hxPowerbytes, 0, bytes, 3, 1);
        System.arraycopy(advertisingIntervalMillis, 0, bytes, 4, 2);
        System.arraycopy(batteryIntervalMillis, 0, bytes, 6, 2);
        System.arraycopy(temperatureIntervalMillis, 0, bytes, 8, 2);
        System.arraycopy(lightIntervalMillis, 0, bytes, 10, 2);

        // Bytes 12 to 19 are sent as zero.
        bytes[12] = (byte) 0x0000;
        bytes[13] = (byte) 0x0000;
        bytes[14] = (byte) 0x0000;
        bytes[15] = (byte) 0x0000;
        bytes[16] = (byte) 0x0000;
        bytes[17] = (byte) 0x0000;
        bytes[18] = (byte) 0x0000;
        bytes[19] = (byte) 0x0000;

        // A missing characteristic or GATT client ends with CODE_NULL and no write.
        BluetoothGattCharacteristic modeChar = brightService.beforeCharacteristicWrite(BrightUuidV2.RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID, writeCallback);
        if ((modeChar == null) || (bytes == null) || (bluetoothGatt == null)) {
            writeCallback.onError(new Throwable("ModeAndPowerAndInterval", Throwable.CODE_NULL));
            return;
        }
        modeChar.setValue(bytes);
        bluetoothGatt.writeCharacteristic(modeChar);
    }

    /**
     * Sends the app key once services are known. The result is handled in onCharacteristicWrite,
     * which starts the read chain on success.
     */
    private void authenticatedKey() {
        if (appKey == null) {
            L.w("AppKey is null");
            connectionCallback.onAuthenticationError(new Throwable("AppKey is null", Throwable.CODE_AUTHENTICATIONERROR));
            return;
        }
        String _key = appKey;
        L.i("key=============****");
        try {
            // Hardware types below 3 get "01" appended to the key string, and so does any
            // exception while reading the type.
            if (brtBeacon.getHardwareType() < 3) {
                _key = appKey + "01";
            }
        } catch (Exception e) {
            _key = appKey + "01";
            e.printStackTrace();
        }
        // A key shorter than 32 characters fails the attempt through the connection callback.
        if (_key == null || _key.length() < 32) {
            L.w("Invalid key value.");
            connectionCallback.onAuthenticationError(new Throwable("write AppKey Error", Throwable.CODE_AUTHENTICATIONERROR));
            return;
        }
        // Passed a null callback, so the outcome reaches this class only through
        // onCharacteristicWrite.
        writeKey(_key, null);
    }

    /**
     * Fires 30 seconds after a connection attempt starts unless cancelled. It disconnects and
     * closes the GATT client, then reports CODE_TIMEOUT through the one-shot
     * notifyAuthenticationError.
     */
    private Runnable createTimeoutHandler() {
        return new Runnable() {
            public void run() {
                L.i("Timeout while authenticating");
                if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                    bluetoothGatt.close();
                    bluetoothGatt = null;
                }
                notifyAuthenticationError(new Throwable("TimeOut", Throwable.CODE_TIMEOUT));
            }
        };
    }

    /**
     * Time of the last STATE_CONNECTED event, used only to compute the elapsed times in the
     * authentication messages.
     */
    long connectedTimeMillis = 0;

    /**
     * GATT events arrive here on a binder thread, not on the handler's thread. Each setup step is
     * started from the callback of the step before it: connect, discover, key write, then one read
     * after another.
     */
    private BluetoothGattCallback createBluetoothGattCallback() {
        return new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                L.i("onConnectionStateChange:" + newState);
                // On connect, service discovery starts; the rest of setup follows from
                // onServicesDiscovered.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connectedTimeMillis = System.currentTimeMillis();
                    isConnected = true;
                    L.i("Connected to GATT server, discovering services: " + gatt.discoverServices());
                } else {
                    // Any other state counts as disconnected and is classified by how far setup
                    // got. Before discovery it is a discovery error; between discovery and the end
                    // of the read chain it is an authentication or read error; afterwards it is a
                    // plain disconnect.
                    isConnected = false;
                    if (!didServicesDiscovered) {
                        L.w("Disconnected from GATT server and didServicesDiscovered is false,status:" + status);
                        notifyAuthenticationError(new Throwable("discoverServices Error", Throwable.CODE_DISCOVERSERVICES_133));
                    } else if (!didReadCharacteristics) {
                        L.w("Disconnected from GATT server and didReadCharacteristics is false,status:" + status);
                        // The GATT status is compared with the authentication error code to choose
                        // between the authentication error and the read error.
                        if (Throwable.CODE_AUTHENTICATIONERROR == status) {
                            notifyAuthenticationError(new Throwable("AppKey AuthenticationError", Throwable.CODE_AUTHENTICATIONERROR));
                        } else {
                            notifyAuthenticationError(new Throwable("readCharacteristicError", Throwable.CODE_READ_ERROR));
                        }
                    } else {
                        L.w("Disconnected from GATT server");
                        notifyDisconnected();
                    }


                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                L.i("onServicesDiscovered:" + status);
                // On failure, didServicesDiscovered is cleared and the same discovery error code
                // is reported that a disconnect before discovery would report.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    L.i("Services discovered");
                    didServicesDiscovered = true;
                    processDiscoveredServices(gatt);
                } else {
                    L.w("Could not discover services, status: " + status);
                    didServicesDiscovered = false;
                    notifyAuthenticationError(new Throwable("discoverServices Error", Throwable.CODE_DISCOVERSERVICES_133));
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                L.i("read charcteristic " + characteristic.getUuid() + ",status:" + status);
                // The status is not checked; the value goes to brightService.update and the next
                // read starts. A read that completes after the chain has ended finds toFetch empty
                // and calls onAuthenticated again.
                brightService.update(characteristic);
                readCharacteristics(gatt);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Every write result is passed to brightService first. Once the read chain has
                // finished, nothing else happens here.
                brightService.onCharacteristicWrite(characteristic, status);
                if (didReadCharacteristics) {
                    return;
                }
                // During setup only the authentication write matters: success starts the read
                // chain, and any other status reports an authentication error.
                if (brightService.isAuthSeedCharacteristic(characteristic)) {
                    switch (status) {
                        case BluetoothGatt.GATT_SUCCESS:
                            L.i("AuthenticationKey success " + (System.currentTimeMillis() - connectedTimeMillis));
                            readCharacteristics(gatt);
                            break;
                        default:
                            L.i("AuthenticationKey failed " + (System.currentTimeMillis() - connectedTimeMillis));
                            notifyAuthenticationError(new Throwable("AppKey AuthenticationError", Throwable.CODE_AUTHENTICATIONERROR));
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                L.i("onCharacteristicChanged:" + characteristic.getUuid());
            }
        };

    }

    /**
     * Reports at most one error per connect() and cancels the pending timeout.
     */
    private void notifyAuthenticationError(Throwable throwable) {
        if (isNotifyAuthenticationError) {
            return;
        }
        isNotifyAuthenticationError = true;
        handler.removeCallbacks(timeoutHandler);
        connectionCallback.onAuthenticationError(throwable);
    }

    /**
     * Cancels the timeout and reports a disconnect. Unlike the error path, it has no one-shot
     * guard.
     */
    private void notifyDisconnected() {
        handler.removeCallbacks(timeoutHandler);
        connectionCallback.onDisconnected();
    }

    /**
     * Lets brightService map the discovered services and queues its characteristics for reading.
     * It then starts key authentication; reading waits until the key write succeeds.
     */
    private void processDiscoveredServices(BluetoothGatt gatt) {
        brightService.processGattServices(bluetoothGatt);
        toFetch.clear();
        toFetch.addAll(brightService.getAvailableCharacteristics());
        authenticatedKey();
    }

    /**
     * Issues one read and returns; onCharacteristicRead calls back in for the next. A read that
     * cannot be started, where readCharacteristic returns false, is skipped by recursing straight
     * to the next one.
     */
    private void readCharacteristics(BluetoothGatt gatt) {
        if (!toFetch.isEmpty()) {
            BluetoothGattCharacteristic b = toFetch.poll();
            if (b != null) {
                boolean flag = gatt.readCharacteristic(b);
                L.i("readCharacteristics:" + b.getUuid() + ":" + flag);
                if (!flag) {
                    readCharacteristics(gatt);
                }
            }
        } else {
            // An empty queue ends setup. The flag switches onCharacteristicWrite and the
            // disconnect handling to their post-setup behaviour.
            didReadCharacteristics = true;
            onAuthenticated();
        }
    }

    /**
     * Delegates to the current GATT client, so it needs an open connection. On Android this
     * enables only local delivery of notifications, and onCharacteristicChanged does nothing with
     * the value.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        return bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }


    /**
     * Reports a fresh BeaconCharacteristics snapshot to the callback. If a network is available,
     * it then queues on the worker a post of the beacon's identity, settings and readings, plus
     * the stored location, to BRTProtocol.insertDeviceInfo.
     */
    private void onAuthenticated() {
        L.i("Authenticated to beacon");
        // Cancelling the timeout here marks setup as complete, so the 30-second limit no longer
        // applies.
        handler.removeCallbacks(timeoutHandler);
        connectionCallback.onAuthenticated(new BeaconCharacteristics(brightService));
        if (!UtilNet.isNetworkConnected(context)) {
            return;
        }
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                BRTHttpRequest mHttpRequest = new BRTHttpRequest(context);
                List<NameValuePair> param = new ArrayList<>();
                // The id is the MAC address with the colons removed, in lower case.
                param.add(new BasicNameValuePair("id", device.getAddress().replaceAll(":", "").toLowerCase()));
                param.add(new BasicNameValuePair("appkey", appKey));
                param.add(new BasicNameValuePair("name", brightService.getName()));
                param.add(new BasicNameValuePair("uuid", brightService.getUUID()));
                param.add(new BasicNameValuePair("major", String.valueOf(brightService.getMajor())));
                param.add(new BasicNameValuePair("minor", String.valueOf(brightService.getMinor())));
                param.add(new BasicNameValuePair("measuredPower", String.valueOf(brightService.getMeasuredPower())));
                param.add(new BasicNameValuePair("intervalMillis", String.valueOf(brightService.getAdvertisingIntervalMillis())));
                param.add(new BasicNameValuePair("tx", String.valueOf(brightService.getTXPower())));
                param.add(new BasicNameValuePair("led", String.valueOf(brightService.getLED())));
                param.add(new BasicNameValuePair("pattern", String.valueOf(brightService.getPMode())));
                param.add(new BasicNameValuePair("temperature", String.valueOf(brightService.getTemperature())));
                param.add(new BasicNameValuePair("electricity", String.valueOf(brightService.getBattery())));
                // Longitude and latitude come from the DEVINFO preferences and default to "0"; the
                // address comes from BRTBEACONMANAGER and defaults to empty.
                param.add(new BasicNameValuePair("lng", deviceInfoPreferences.getString("lon", "0")));
                param.add(new BasicNameValuePair("lat", deviceInfoPreferences.getString("lat", "0")));
                param.add(new BasicNameValuePair("addr", sharedPreferences.getString("ADDRESS", "")));
                param.add(new BasicNameValuePair("hardwareType", String.valueOf(brightService.getHardwareType())));
                param.add(new BasicNameValuePair("firmwareNum", String.valueOf(brightService.getFirmwareNum())));
                String results = mHttpRequest.requestPost(BRTProtocol.insertDeviceInfo, param);

                try {
                    // Success means the response parses as JSON with code 200. A non-JSON body
                    // throws JSONException, which is caught here. No result reaches the
                    // ConnectionCallback either way.
                    if (results != null && !TextUtils.isEmpty(results) && new JSONObject(results).getInt("code") == 200) {
                        L.i("insertDeviceInfo successful");
                    } else {
                        L.i("insertDeviceInfo failed " + results);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Sends the firmware start request. Beacons matched by isBrightBeaconBase2Update take it on
     * the V2 block characteristic, the same one their blocks use; others use the V1 notify
     * characteristic.
     */
    private void writeNotify(byte[] value, WriteCallback writeCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding writeNotify.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        }

        UUID uuid;
        if (Beacons.isBrightBeaconBase2Update(brtBeacon.getHardwareType())) {
            uuid = BrightUuidV2.BRT_OAD_CHARACTERISTIC_BLOCK_UUID;
        } else {
            uuid = BrightUuid.BRT_OAD_CHARACTERISTIC_NOTIFY_UUID;
        }
        BluetoothGattCharacteristic oadChar = brightService.beforeCharacteristicWrite(uuid, writeCallback);

        // A null value, or a characteristic not available from brightService, ends with CODE_NULL.
        if ((value == null) || (oadChar == null)) {
            L.w("the uuid  is null :" + uuid);
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("\u9365\u8f70\u6b22\u5a11\u581f\u4f05\u6fb6\u5b58\u68e4\u93c1\u581d\ufffd\ufffd", Throwable.CODE_NULL));
            }
            return;
        }
        oadChar.setValue(value);
        bluetoothGatt.writeCharacteristic(oadChar);
    }

    /**
     * Sends one firmware block to the block characteristic of the matching UUID family. write()
     * and writeV2 pass a callback whose success sends the next block.
     */
    private void writeBlock(byte[] value, WriteCallback writeCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding writeBlock.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        }


        UUID uuid;
        if (Beacons.isBrightBeaconBase2Update(brtBeacon.getHardwareType())) {
            uuid = BrightUuidV2.BRT_OAD_CHARACTERISTIC_BLOCK_UUID;
        } else {
            uuid = BrightUuid.BRT_OAD_CHARACTERISTIC_BLOCK_UUID;
        }
        BluetoothGattCharacteristic oadChar = brightService.beforeCharacteristicWrite(uuid, writeCallback);

        if ((value == null) || (oadChar == null)) {
            L.w("the uuid  is null :" + uuid);
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("\u9365\u8f70\u6b22\u9350\u6b0f\u53c6\u93c3\u72b3\u6665\u934a\ufffd", Throwable.CODE_NULL));
            }
            return;
        }
        oadChar.setValue(value);
        bluetoothGatt.writeCharacteristic(oadChar);
    }

    /**
     * Formats four known type codes as four hex digits and every other value in decimal: 772 gives
     * "0304" (0x0304), while 300 gives "300".
     */
    public String matchHardwareType(int type) {
        String typeStr = String.valueOf(type);
        switch (type) {
            case 256:
                typeStr = "0100";
                break;
            case 257:
                typeStr = "0101";
                break;
            case 258:
                typeStr = "0102";
                break;
            case 772:
                typeStr = "0304";
                break;
        }
        return typeStr;
    }

    /**
     * Builds a Hardware answer on the calling thread. hardwareNew starts true, meaning no newer
     * firmware, and becomes false only when the server reports a higher firmware number. A missing
     * connection or network returns early with that default.
     */
    public Hardware checkHardware() {
        hardware = new Hardware();
        hardware.setHardwareNew(true);
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding checkHardware.");
            return hardware;
        }

        // With version bytes present, type and firmware number are refreshed from brightService.
        // Otherwise the values from an earlier call, or the initial 1 and 1, are used.
        byte[] verByte = brightService.getVer();
        if (verByte == null || "".equals(verByte)) {
            L.d("\u9365\u8f70\u6b22\u9417\u581f\u6e70\u6d93\u7c04ull");
        } else {
            _hardwareType = brightService.getHardwareType();
            _firmwareNum = brightService.getFirmwareNum();
        }

        // hasNetWork tells the updateHardware methods whether to report a network error instead of
        // downloading.
        if (!UtilNet.isNetworkConnected(context)) {
            L.d("\u7f03\u6220\u7cb6\u5bee\u509a\u7236\u951b\u5c7e\u68e4\u5a09\u66e1\u5e4f\u9359\u682c\u7e59\u7ecb\u5b2b\u6e36\u93c2\u677f\u6d50\u6d60\u6735\u4fca\u93ad\ufffd");
            hardware.setHasNetWork(false);
            return hardware;
        } else {
            hardware.setHasNetWork(true);
        }

        BRTHttpRequest mHttpRequest = new BRTHttpRequest(context);
        List<NameValuePair> param = new ArrayList<>();
        // V2-firmware beacons send the type through matchHardwareType; others send it in decimal.
        if (isBrightBeaconBase3) {
            param.add(new BasicNameValuePair("hardwareType", matchHardwareType(_hardwareType)));
        } else {
            param.add(new BasicNameValuePair("hardwareType", String.valueOf(_hardwareType)));
        }
        // Hardware types below 3 send half the firmware number, rounded down: type 2 with firmware
        // 7 sends 3, while type 5 with firmware 7 sends 7.
        param.add(new BasicNameValuePair("firmwareNum", String.valueOf(_hardwareType < 3 ? _firmwareNum / 2 : _firmwareNum)));
        String results = mHttpRequest.requestPost(BRTProtocol.hardwareType, param);
        L.d(results);

        int firmwareNum = 1;
        String firmwareBUrl = null;
        String firmwareAUrl = null;
        // A null or empty response leaves the default answer, with no type or URLs. Missing JSON
        // fields keep firmware 1 and null URLs, and a parse error keeps whatever was read before
        // it.
        if (results != null && !TextUtils.isEmpty(results)) {
            try {
                JSONObject obj = new JSONObject(results);
                if (!obj.isNull("firmwareNum")) {
                    firmwareNum = obj.getInt("firmwareNum");
                }
                if (!obj.isNull("firmwareBUrl")) {
                    firmwareBUrl = obj.getString("firmwareBUrl");
                }
                if (!obj.isNull("firmwareAUrl")) {
                    firmwareAUrl = obj.getString("firmwareAUrl");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The local hardware type is stored, but the firmware number and URLs are the
            // server's, so updateHardware uploads with the server's version number.
            hardware.setHardwareType(_hardwareType);
            hardware.setFirmwareNum(firmwareNum);
            hardware.setFirmwareAUrl(firmwareAUrl);
            hardware.setFirmwareBUrl(firmwareBUrl);
            // Uses the same halving as the request. Type 2 with local firmware 6, compared as 3,
            // and server firmware 4 marks an update as available.
            if (firmwareNum > (_hardwareType < 3 ? _firmwareNum / 2 : _firmwareNum)) {
                hardware.setHardwareNew(false);
            }
        }
        return hardware;
    }

    /**
     * Uploads an image bundled in the app's assets. On the worker it reads the asset into
     * hardwareBytes, then chooses the V2 or V1 upload with isBrightBeaconBase2Update.
     */
    public void updateHardwareDebugByAssest(final String file, final int hardwareType, final int firmwareNum, final UpdateProgressCallback progressCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding updateHardware.");
            if (progressCallback != null) {
                progressCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        }
        executorService.execute(new Runnable() {
            @Override
            public void run() {

                AssetManager am = context.getAssets();
                InputStream inputStream;
                try {
                    inputStream = am.open(file);
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();

                    int i = 0;
                    // The asset is read into memory in chunks of 32 KB (8 × 1024 × 4 bytes).
                    byte[] bt = new byte[8 * 1024 * 4];
                    while ((i = inputStream.read(bt)) != -1) {
                        outStream.write(bt, 0, i);
                    }
                    // Stored in hardwareBytes because the later blocks are copied from that field,
                    // not from the argument.
                    hardwareBytes = outStream.toByteArray();
                    outStream.flush();
                    outStream.close();
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A read failure leaves null, which both upload methods reject with a write
                    // error.
                    hardwareBytes = null;
                }
                if (Beacons.isBrightBeaconBase2Update(brtBeacon.getHardwareType())) {
                    writeHardwareV2(hardwareBytes, hardwareType, firmwareNum, progressCallback);
                } else {
                    writeHardware(hardwareBytes, hardwareType, firmwareNum, progressCallback);
                }

            }
        });


    }

    /**
     * Same as the asset variant, but the image is read from a file path with UtilFile.file2Byte.
     */
    public void updateHardwareDebug(final String file, final int hardwareType, final int firmwareNum, final UpdateProgressCallback progressCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding updateHardware.");
            if (progressCallback != null) {
                progressCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        }
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (Beacons.isBrightBeaconBase2Update(brtBeacon.getHardwareType())) {
                    hardwareBytes = UtilFile.file2Byte(file);
                    writeHardwareV2(hardwareBytes, hardwareType, firmwareNum, progressCallback);
                } else {
                    hardwareBytes = UtilFile.file2Byte(file);
                    writeHardware(hardwareBytes, hardwareType, firmwareNum, progressCallback);
                }

            }
        });


    }

    /**
     * Uses a Hardware from an earlier checkHardware call. It reports isNew() when no newer
     * firmware exists; otherwise it loads the matching image and uploads it on the worker.
     */
    public void updateHardware(final Hardware hardware, final UpdateProgressCallback progressCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding updateHardware.");
            if (progressCallback != null) {
                progressCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        }
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Without network, the callback gets CODE_NETWORK_ERROR and nothing is loaded.
                if (hardware.isHasNetWork()) {
                    if (hardware.isHardwareNew()) {
                        progressCallback.isNew();
                    } else {
                        // An even _firmwareNum selects the B image and an odd one the A image: 6
                        // picks B, 7 picks A.
                        if (_firmwareNum % 2 == 0) {
                            L.d("B");
                            // A copy already in local storage is used before downloading from the
                            // URL.
                            if (UtilFile.existsFile(context, hardware.getFirmwareBUrl())) {
                                hardwareBytes = UtilFile.file2Byte(StorageUtils.getDataPath(context, hardware.getFirmwareBUrl()).getPath());
                                L.d("B=existsFile");
                            } else {
                                L.d("B=not existsFile");
                                hardwareBytes = UtilFile.url2Byte(context, hardware.getFirmwareBUrl());
                            }

                        } else {
                            L.d("A");
                            if (UtilFile.existsFile(context, hardware.getFirmwareAUrl())) {
                                hardwareBytes = UtilFile.file2Byte(StorageUtils.getDataPath(context, hardware.getFirmwareAUrl()).getPath());
                                L.d("A=existsFile");
                            } else {
                                L.d("A=not existsFile");
                                hardwareBytes = UtilFile.url2Byte(context, hardware.getFirmwareAUrl());
                            }
                        }

                        // A null image, from a failed download or read, ends with
                        // CODE_NETWORK_DOWNLOAD_ERROR.
                        if (hardwareBytes != null) {
                            if (Beacons.isBrightBeaconBase2Update(brtBeacon.getHardwareType())) {
                                writeHardwareV2(hardwareBytes, hardware.getHardwareType(), hardware.getFirmwareNum(), progressCallback);
                            } else {
                                writeHardware(hardwareBytes, hardware.getHardwareType(), hardware.getFirmwareNum(), progressCallback);
                            }
                        } else {
                            if (progressCallback != null) {
                                progressCallback.onError(new Throwable("\u6d93\u5b2d\u6d47\u9365\u8f70\u6b22\u6fb6\u8fab\u89e6", Throwable.CODE_NETWORK_DOWNLOAD_ERROR));
                            }
                        }
                    }
                } else {
                    progressCallback.onError(new Throwable("\u7f03\u6220\u7cb6\u5bee\u509a\u7236\u951b\u5c7e\u68e4\u5a09\u66e1\u5e4f\u9359\u682c\u7e59\u7ecb\u5b2b\u6e36\u93c2\u677f\u6d50\u6d60\u6735\u4fca\u93ad\ufffd", Throwable.CODE_NETWORK_ERROR));
                }
            }
        });
    }

    /**
     * Like the overload above, but it runs checkHardware itself on the worker first, so the server
     * query, the download and the upload start within one queued task.
     */
    public void updateHardware(final UpdateProgressCallback progressCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding updateHardware.");
            if (progressCallback != null) {
                progressCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        }
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Hardware hardware = checkHardware();
                if (hardware.isHasNetWork()) {
                    if (hardware.isHardwareNew()) {
                        progressCallback.isNew();
                    } else {
                        if (_firmwareNum % 2 == 0) {
                            L.d("B");
                            if (UtilFile.existsFile(context, hardware.getFirmwareBUrl())) {
                                hardwareBytes = UtilFile.file2Byte(StorageUtils.getDataPath(context, hardware.getFirmwareBUrl()).getPath());
                                L.d("B=existsFile");
                            } else {
                                L.d("B=not existsFile");
                                hardwareBytes = UtilFile.url2Byte(context, hardware.getFirmwareBUrl());
                            }

                        } else {
                            L.d("A");
                            if (UtilFile.existsFile(context, hardware.getFirmwareAUrl())) {
                                hardwareBytes = UtilFile.file2Byte(StorageUtils.getDataPath(context, hardware.getFirmwareAUrl()).getPath());
                                L.d("A=existsFile");
                            } else {
                                L.d("A=not existsFile");
                                hardwareBytes = UtilFile.url2Byte(context, hardware.getFirmwareAUrl());
                            }
                        }

                        if (hardwareBytes != null) {
                            if (Beacons.isBrightBeaconBase2Update(brtBeacon.getHardwareType())) {
                                writeHardwareV2(hardwareBytes, hardware.getHardwareType(), hardware.getFirmwareNum(), progressCallback);
                            } else {
                                writeHardware(hardwareBytes, hardware.getHardwareType(), hardware.getFirmwareNum(), progressCallback);
                            }
                        } else {
                            if (progressCallback != null) {
                                progressCallback.onError(new Throwable("\u6d93\u5b2d\u6d47\u9365\u8f70\u6b22\u6fb6\u8fab\u89e6", Throwable.CODE_NETWORK_DOWNLOAD_ERROR));
                            }
                        }
                    }
                } else {
                    progressCallback.onError(new Throwable("\u7f03\u6220\u7cb6\u5bee\u509a\u7236\u951b\u5c7e\u68e4\u5a09\u66e1\u5e4f\u9359\u682c\u7e59\u7ecb\u5b2b\u6e36\u93c2\u677f\u6d50\u6d60\u6735\u4fca\u93ad\ufffd", Throwable.CODE_NETWORK_ERROR));
                }
            }
        });
    }

    /**
     * V1 upload: sends a start request through writeNotify and, when that succeeds, starts the
     * chained block writes at block 0 through write().
     */
    private void writeHardware(final byte[] value, final int hardwareType, final int hardwareNum, final UpdateProgressCallback progressCallback) {
        final byte[] ver = new byte[2];
        final byte[] len = new byte[2];
        byte[] uid = new byte[4];
        // A null image, or one of 12 bytes or fewer, fails at once; bytes 8 to 11 are read below.
        if (value != null && value.length > 12) {

            // Type 3 and above without V2 firmware get an 8-byte request built from the arguments.
            // The others copy version and length from the image's own header.
            if (hardwareType >= 3 && !Beacons.isBrightBeaconFirmwareV2(brtBeacon)) {
                // The version is hardwareNum in big-endian order: 261 becomes 0x01 0x05.
                ver[0] = (byte) (hardwareNum >> 8);
                ver[1] = (byte) hardwareNum;
                L.d(String.format("hardware_version:%02x%02x", ver[0], ver[1]));
                // Only the low 16 bits of the image length fit: 1000 bytes gives 0x03 0xE8, while
                // 70000 would be sent as 0x1170.
                len[0] = (byte) (value.length >> 8);
                len[1] = (byte) (value.length);
                L.d(String.format("hardware_length:%02x%02x", len[0], len[1]));
                // Bytes 8 to 11 of the image are forwarded unchanged, in both layouts.
                uid[0] = value[8];
                uid[1] = value[9];
                uid[2] = value[10];
                uid[3] = value[11];
                L.d(String.format("hardware_uid:%02x%02x%02x%02x", uid[0], uid[1], uid[2], uid[3]));

                byte[] startRequestData = new byte[8];
                startRequestData[0] = ver[0];
                startRequestData[1] = ver[1];
                startRequestData[2] = len[0];
                startRequestData[3] = len[1];
                startRequestData[4] = uid[0];
                startRequestData[5] = uid[1];
                startRequestData[6] = uid[2];
                startRequestData[7] = uid[3];
                // The start callback computes the block count and sends block 0; a failed start
                // ends the upload with a single write error.
                writeNotify(startRequestData, new WriteCallback() {
                    @Override
                    public void onSuccess() {

                        try {
                            // Pauses 2 seconds before the first block, blocking whichever thread
                            // delivered the callback.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Byte-length images count blocks rounding up: 1000 bytes gives 62 full
                        // blocks plus one partial block, 63 in total.
                        if (hardwareType >= 3) {
                            imageHeaderLen = value.length;
                            nBlocks = imageHeaderLen / OAD_BLOCK_SIZE;
                            if (imageHeaderLen % OAD_BLOCK_SIZE != 0) {
                                nBlocks++;
                            }
                        } else {
                            // The header length is read with len[1] as the high byte. The block
                            // count is that length divided by OAD_BLOCK_SIZE /
                            // HAL_FLASH_WORD_SIZE, that is by 4, so a length of 0x1000 (4096)
                            // gives 1024 blocks.
                            imageHeaderLen = ((len[1] << 8) & 0xff00) + (len[0] & 0xff);
                            nBlocks = imageHeaderLen / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE);
                        }
                        // V1 blocks are numbered from 0 and carry a 2-byte big-endian index before
                        // 16 payload bytes. The first block comes from value, later ones from
                        // hardwareBytes.
                        iBlocks = 0;
                        iBytes = 0;
                        requestData = new byte[2 + OAD_BLOCK_SIZE];
                        requestData[0] = (byte) (iBlocks >> 8);
                        requestData[1] = (byte) (iBlocks);
                        System.arraycopy(value, iBytes, requestData, 2, OAD_BLOCK_SIZE);
                        write(requestData, progressCallback);
                    }

                    @Override
                    public void onError(Throwable error) {
                        if (progressCallback != null) {
                            progressCallback.onError(new Throwable("\u9350\u6b0f\u53c6\u9365\u8f70\u6b22\u5a11\u581f\u4f05\u6fb6\u6751\u3051\u7490\ufffd", Throwable.CODE_WRITE_ERROR));
                        }
                    }
                });
            } else {
                // In this layout the version bytes come from image offsets 4 and 5, and the length
                // from offsets 6 and 7.
                ver[0] = value[4];
                ver[1] = value[5];
                L.d(String.format("hardware_version:%02x%02x", ver[0], ver[1]));
                len[0] = value[6];
                len[1] = value[7];
                L.d(String.format("hardware_length:%02x%02x", len[0], len[1]));
                uid[0] = value[8];
                uid[1] = value[9];
                uid[2] = value[10];
                uid[3] = value[11];
                L.d(String.format("hardware_uid:%02x%02x%02x%02x", uid[0], uid[1], uid[2], uid[3]));

                byte[] startRequestData = new byte[12];
                startRequestData[0] = ver[0];
                startRequestData[1] = ver[1];
                startRequestData[2] = len[0];
                startRequestData[3] = len[1];
                startRequestData[4] = uid[0];
                startRequestData[5] = uid[1];
                startRequestData[6] = uid[2];
                startRequestData[7] = uid[3];

                // Four fixed bytes complete the 12-byte request in this layout.
                startRequestData[8] = (byte) 12;
                startRequestData[9] = 0;
                startRequestData[10] = 15;
                startRequestData[11] = 0;

                // Same start handling as above; the block count then depends on hardwareType,
                // which here may be below 3.
                writeNotify(startRequestData, new WriteCallback() {
                    @Override
                    public void onSuccess() {

                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (hardwareType >= 3) {
                            imageHeaderLen = value.length;
                            nBlocks = imageHeaderLen / OAD_BLOCK_SIZE;
                            if (imageHeaderLen % OAD_BLOCK_SIZE != 0) {
                                nBlocks++;
                            }
                        } else {
                            imageHeaderLen = ((len[1] << 8) & 0xff00) + (len[0] & 0xff);
                            nBlocks = imageHeaderLen / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE);
                        }
                        iBlocks = 0;
                        iBytes = 0;
                        requestData = new byte[2 + OAD_BLOCK_SIZE];
                        requestData[0] = (byte) (iBlocks >> 8);
                        requestData[1] = (byte) (iBlocks);
                        System.arraycopy(value, iBytes, requestData, 2, OAD_BLOCK_SIZE);
                        write(requestData, progressCallback);
                    }

                    @Override
                    public void onError(Throwable error) {
                        if (progressCallback != null) {
                            progressCallback.onError(new Throwable("\u9350\u6b0f\u53c6\u9365\u8f70\u6b22\u5a11\u581f\u4f05\u6fb6\u6751\u3051\u7490\ufffd", Throwable.CODE_WRITE_ERROR));
                        }
                    }
                });

            }

        } else {
            progressCallback.onError(new Throwable("\u9350\u6b0f\u53c6\u9365\u8f70\u6b22\u5a11\u581f\u4f05\u6fb6\u6751\u3051\u7490\ufffd", Throwable.CODE_WRITE_ERROR));
        }
    }

    private void whileWrite(int hardwareType, UpdateProgressCallback progressCallback) {
        writeBlock(requestData, null);
        progressCallback.progress(nBlocks, iBlocks + 1);
        if (hardwareType >= 3) {
            while (iBlocks < nBlocks) {
                iBlocks++;
                if (iBlocks >= nBlocks)
                    break;

                iBytes += OAD_BLOCK_SIZE;
                requestData = new byte[2 + OAD_BLOCK_SIZE];
                requestData[0] = (byte) (iBlocks >> 8);
                requestData[1] = (byte) (iBlocks);

                try {
                    if (iBlocks == nBlocks - 1) {
                        if (imageHeaderLen % OAD_BLOCK_SIZE != 0) {
                            System.arraycopy(hardwareBytes, iBytes, requestData, 2, imageHeaderLen % OAD_BLOCK_SIZE);
                            L.i("onProgress=============" + (iBytes + imageHeaderLen % OAD_BLOCK_SIZE) + ":" + imageHeaderLen + ":" + iBlocks);
                        } else {
                            System.arraycopy(hardwareBytes, iBytes, requestData, 2, OAD_BLOCK_SIZE);
                            L.i("onProgress=============" + (iBytes + OAD_BLOCK_SIZE) + ":" + imageHeaderLen + ":" + iBlocks);
                        }
                        Thread.sleep(1000);
                    } else {
                        System.arraycopy(hardwareBytes, iBytes, requestData, 2, OAD_BLOCK_SIZE);
                        Thread.sleep(600);
                        L.i("onProgress=============" + (iBytes + OAD_BLOCK_SIZE) + ":" + imageHeaderLen + ":" + iBlocks);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                writeBlock(requestData, null);
                progressCallback.progress(nBlocks, iBlocks + 1);
            }

            progressCallback.progress(nBlocks, iBlocks);
            progressCallback.onSuccess();
        } else {
            write(requestData, progressCallback);
        }
    }

    /**************************************************
     * 固件更新V2
     ************************/
    private void writeHardwareV2(final byte[] value, final int hardwareType, final int hardwareNum, final UpdateProgressCallback progressCallback) {
        // V2 upload: sends a 20-byte start request, then blocks numbered from 1 that carry both
        // their index and the total count, chained through writeV2.
        if (value != null && value.length > 12) {
            byte[] verType = new byte[2];
            byte[] ver = new byte[2];
            byte[] len = new byte[4];

            // Type and version are written big-endian in 16 bits each: type 5 gives 0x00 0x05.
            verType[0] = (byte) (hardwareType >> 8);
            verType[1] = (byte) hardwareType;
            L.d(String.format("hardware_type:%02x%02x", verType[0], verType[1]));

            ver[0] = (byte) (hardwareNum >> 8);
            ver[1] = (byte) hardwareNum;
            L.d(String.format("hardware_version:%02x%02x", ver[0], ver[1]));
            // The length uses all 32 bits, big-endian: 70000 (0x00011170) gives 00 01 11 70.
            len[0] = (byte) (value.length >> 24);
            len[1] = (byte) (value.length >> 16);
            len[2] = (byte) (value.length >> 8);
            len[3] = (byte) (value.length);
            L.d(String.format("hardware_length:%02x%02x%02x%02x", len[0], len[1], len[2], len[3]));
            // Layout: bytes 0 to 1 zero, 2 to 3 type, 4 to 5 version, 6 to 9 length; bytes 10 to
            // 19 stay zero.
            byte[] startRequestData = new byte[20];


            startRequestData[0] = 0;
            startRequestData[1] = 0;

            startRequestData[2] = verType[0];
            startRequestData[3] = verType[1];
            startRequestData[4] = ver[0];
            startRequestData[5] = ver[1];
            startRequestData[6] = len[0];
            startRequestData[7] = len[1];
            startRequestData[8] = len[2];
            startRequestData[9] = len[3];

            // As in V1, a start write that fails ends the upload with one write error and no block
            // is sent.
            writeNotify(startRequestData, new WriteCallback() {
                @Override
                public void onSuccess() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Blocks round up as in V1: 1000 bytes gives 63 blocks, the last one holding 8
                    // bytes.
                    imageHeaderLen = value.length;
                    nBlocks = imageHeaderLen / OAD_BLOCK_SIZE;
                    if (imageHeaderLen % OAD_BLOCK_SIZE != 0) {
                        nBlocks++;
                    }
                    // Numbering starts at 1. The header carries the index, then the total, each as
                    // its low 16 bits in big-endian order.
                    iBlocks = 1;
                    iBytes = 0;
                    requestData = new byte[4 + OAD_BLOCK_SIZE];
                    requestData[0] = (byte) (iBlocks >> 8);
                    requestData[1] = (byte) (iBlocks);
                    requestData[2] = (byte) (nBlocks >> 8);
                    requestData[3] = (byte) (nBlocks);
                    // The payload starts at offset 4, after the header.
                    System.arraycopy(value, iBytes, requestData, 4, OAD_BLOCK_SIZE);
                    writeV2(requestData, progressCallback);
                }

                @Override
                public void onError(Throwable error) {
                    if (progressCallback != null) {
                        progressCallback.onError(new Throwable("\u9350\u6b0f\u53c6\u9365\u8f70\u6b22(\u95ab\u6c31\u7161)\u6fb6\u8fab\u89e6", Throwable.CODE_WRITE_ERROR));
                    }
                }
            });
        } else {
            if (progressCallback != null) {
                progressCallback.onError(new Throwable("\u9350\u6b0f\u53c6\u9365\u8f70\u6b22(\u95ab\u6c31\u7161)\u6fb6\u8fab\u89e6", Throwable.CODE_WRITE_ERROR));
            }
        }
    }


    /**
     * Builds and sends the next V1 block after write() has advanced iBlocks. iBytes is moved
     * forward by 16 first, so it points at this block's data.
     */
    private void writeProgress(UpdateProgressCallback listener) {
        iBytes += OAD_BLOCK_SIZE;
        requestData = new byte[2 + OAD_BLOCK_SIZE];
        requestData[0] = (byte) (iBlocks >> 8);
        requestData[1] = (byte) (iBlocks);

        // The last block, index nBlocks - 1, copies only the remainder when the length is not a
        // multiple of 16; the new array is zero-filled, so the tail is zero padding. Example: 1000
        // bytes gives index 62 at offset 992, with 8 data bytes and 8 zeros. It then waits 1
        // second.
        if (iBlocks == nBlocks - 1) {
            if (imageHeaderLen % OAD_BLOCK_SIZE != 0) {
                System.arraycopy(hardwareBytes, iBytes, requestData, 2, imageHeaderLen % OAD_BLOCK_SIZE);
                L.i("onProgress=============" + (iBytes + imageHeaderLen % OAD_BLOCK_SIZE) + ":" + imageHeaderLen + ":" + iBlocks);
            } else {
                System.arraycopy(hardwareBytes, iBytes, requestData, 2, OAD_BLOCK_SIZE);
                L.i("onProgress=============" + (iBytes + OAD_BLOCK_SIZE) + ":" + imageHeaderLen + ":" + iBlocks);
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            System.arraycopy(hardwareBytes, iBytes, requestData, 2, OAD_BLOCK_SIZE);
            L.i("onProgress=============" + (iBytes + OAD_BLOCK_SIZE) + ":" + imageHeaderLen + ":" + iBlocks);
            try {
                // Other blocks are paced by sleeping 150 ms on type 3 and above and 60 ms
                // otherwise. The type is _hardwareType as set by checkHardware, or 1 if it has not
                // run.
                if (_hardwareType >= 3) {
                    Thread.sleep(150);
                } else {
                    Thread.sleep(60);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        write(requestData, listener);
    }

    /**************************************************
     * 固件更新V2
     ************************/
    private void writeProgressV2(UpdateProgressCallback listener) {
        // V2 counterpart of writeProgress: a 4-byte header with index and total, the payload at
        // offset 4, and 30 ms pacing between blocks.
        iBytes += OAD_BLOCK_SIZE;
        requestData = new byte[4 + OAD_BLOCK_SIZE];
        requestData[0] = (byte) (iBlocks >> 8);
        requestData[1] = (byte) (iBlocks);
        requestData[2] = (byte) (nBlocks >> 8);
        requestData[3] = (byte) (nBlocks);
        // Numbering is 1-based here, so the last block has index nBlocks, where V1 uses nBlocks -
        // 1.
        if (iBlocks == nBlocks) {
            if (imageHeaderLen % OAD_BLOCK_SIZE != 0) {
                // Same remainder rule: with 1000 bytes, block 63 carries 8 data bytes from offset
                // 992 and 8 zeros.
                System.arraycopy(hardwareBytes, iBytes, requestData, 4, imageHeaderLen % OAD_BLOCK_SIZE);
                L.i("onProgress=============" + (iBytes + imageHeaderLen % OAD_BLOCK_SIZE) + ":" + imageHeaderLen + ":" + iBlocks);
            } else {
                System.arraycopy(hardwareBytes, iBytes, requestData, 4, OAD_BLOCK_SIZE);
                L.i("onProgress=============" + (iBytes + OAD_BLOCK_SIZE) + ":" + imageHeaderLen + ":" + iBlocks);
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            System.arraycopy(hardwareBytes, iBytes, requestData, 4, OAD_BLOCK_SIZE);
            L.i("onProgress=============" + (iBytes + OAD_BLOCK_SIZE) + ":" + imageHeaderLen + ":" + iBlocks);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        writeV2(requestData, listener);
    }


    /**
     * Sends one V1 block. Its success callback reports progress, advances iBlocks and either sends
     * the next block or finishes. A failed block ends the upload with one error and no retry.
     */
    private void write(final byte[] requestData, final UpdateProgressCallback listener) {
        writeBlock(requestData, new WriteCallback() {
            @Override
            public void onSuccess() {
                // Progress is reported as (total, blocks done). With 3 blocks the calls are (3,1),
                // (3,2), (3,3), and after the third, iBlocks is 3 and the upload completes.
                listener.progress(nBlocks, iBlocks + 1);
                iBlocks++;

                if (iBlocks >= nBlocks) {
                    try {
                        // Waits 5 seconds after the last block before reporting success.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    L.i("onSuccess=============" + iBlocks + ":" + nBlocks);
                    listener.onSuccess();
                } else {
                    writeProgress(listener);
                }
            }

            @Override
            public void onError(Throwable error) {
                if (listener != null) {
                    listener.onError(new Throwable("\u9350\u6b0f\u53c6\u9365\u8f70\u6b22\u9357\u56e9\u9a87\u9356\u546d\u3051\u7490\ufffd", Throwable.CODE_WRITE_ERROR));
                }
            }
        });
    }


    /**
     * V2 block sender. Because numbering starts at 1, progress uses iBlocks before the increment
     * and completion is iBlocks > nBlocks. With 63 blocks, success of block 63 reports (63,63),
     * iBlocks becomes 64, and onSuccess follows after 2 seconds.
     */
    private void writeV2(final byte[] requestData, final UpdateProgressCallback listener) {
        writeBlock(requestData, new WriteCallback() {
            @Override
            public void onSuccess() {
                listener.progress(nBlocks, iBlocks);
                iBlocks++;

                if (iBlocks > nBlocks) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    L.i("onSuccess=============" + iBlocks + ":" + nBlocks);
                    listener.onSuccess();
                } else {
                    writeProgressV2(listener);
                }
            }

            @Override
            public void onError(Throwable error) {
                if (listener != null) {
                    listener.onError(new Throwable("\u9350\u6b0f\u53c6\u9365\u8f70\u6b22\u9357\u56e9\u9a87\u9356\u546d\u3051\u7490\ufffd", Throwable.CODE_WRITE_ERROR));
                }
            }
        });
    }


    /**
     * Resets the beacon to a fixed set of defaults through setBeaconCharacteristic, so the usual
     * comparisons of the chosen path decide which writes happen.
     */
    public void setDefault(WriteCallback Callback) {
        BeaconConfig configBeacon = new BeaconConfig();
        configBeacon.setMajor(0);
        configBeacon.setMinor(0);
        configBeacon.setdevolMode(0);
        configBeacon.setMeasuredPower(-65);
        configBeacon.setTxPower(BeaconPower.BRTBeaconPowerLevelDefault);
        configBeacon.setAdIntervalMillis(800);
        configBeacon.setBatteryIntervalMillis(0);
        configBeacon.setTemperatureIntervalMillis(0);
        configBeacon.setLightIntervalMillis(0);
        configBeacon.setAutoSleepEnable(0);
        configBeacon.setUuid("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
        configBeacon.setName("DefaultTag");
        // The current app key is passed along, so a non-empty key makes either path run resetKey.
        configBeacon.setAppKey(appKey);
        setBeaconCharacteristic(configBeacon, Callback);
    }

    /**
     * Reads the key from the manifest's application meta-data. A key of the wrong length is still
     * returned after a toast, and a missing package returns null.
     */
    private String getAppKey(Context context) {
        String appKey = null;
        try {
            // GET_META_DATA is needed for ai.metaData to be filled.
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle metaData =null;
            if (null != ai){
                metaData= ai.metaData;
            }else {
                L.w("The appkey can not be null");
                Toast.makeText(context, "\u7487\u5cf0\u6e6aAndroidManifest.xml\u6d93\ue15e\uff5e\u9350\u6b0f\u51e1\u5a09\u3125\u553d\u9428\u51d9PPKEY", Toast.LENGTH_SHORT).show();
            }
            if (null != metaData) {
                appKey = (String) metaData.get(KEY_APP_KEY);
                if (appKey.trim().length() != 32) {
                    L.w("The appkey length can not be less than 32");
                    Toast.makeText(context, "APPKEY\u93cd\u714e\u7d21\u6d93\u5d86\ue11c\u7ead\ufffd", Toast.LENGTH_SHORT).show();
                }
            } else {
                L.w("The appkey can not be null");
                Toast.makeText(context, "\u7487\u5cf0\u6e6aAndroidManifest.xml\u6d93\ue15e\uff5e\u9350\u6b10\ue11c\u7ead\ue1be\u6b91APPKEY", Toast.LENGTH_SHORT).show();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appKey;
    }

    /**
     * Writes the one-byte mode flag to the V1 characteristic; only 0 and 1 are accepted, and other
     * values get CODE_INVALID_VALUE.
     */
    private void writeDevolMode(int state, WriteCallback writeCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing devopub.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        }
        L.i("writeDevolMode========" + state);
        if (state != 0 && state != 1) {
            L.w("Invalid key value.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("\u9359\u621d\u7af7\u59af\u2033\u7d21", Throwable.CODE_INVALID_VALUE));
            }
            return;
        }
        byte[] buf = new byte[1];
        buf[0] = (byte) state;
        BluetoothGattCharacteristic modeChar = brightService.beforeCharacteristicWrite(BrightUuid.BRT_CHARACTERISTIC_DEVOPUB_UUID, writeCallback);
        if ((modeChar == null) || (buf == null) || (bluetoothGatt == null)) {
            writeCallback.onError(new Throwable("\u9359\u621d\u7af7\u59af\u2033\u7d21", Throwable.CODE_NULL));
            return;
        }
        modeChar.setValue(buf);
        bluetoothGatt.writeCharacteristic(modeChar);
    }


    /**
     * Writes the authentication key used during setup. Dashes are removed and letters lowered
     * before Utils.fromString converts it, and the characteristic UUID follows
     * isBrightBeaconBase3.
     */
    private void writeKey(String key, WriteCallback writeCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing key.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        } else if (key == null || key.length() < 32) {
            L.w("Invalid key value.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("AppKey", Throwable.CODE_INVALID_VALUE));
            }
            return;
        }
        L.i("key=============****");
        byte[] keyAsBytes = Utils.fromString(key.replaceAll("-", "").toLowerCase());

        UUID uuid;
        if(isBrightBeaconBase3){
            uuid = BrightUuidV2.RBL_CHARACTERISTIC_KEY_UUID;
        }else{
            uuid = BrightUuid.RBL_CHARACTERISTIC_KEY_UUID;
        }
        BluetoothGattCharacteristic keyChar = brightService.beforeCharacteristicWrite(uuid, writeCallback);

        if ((keyChar == null) || (keyAsBytes == null) || (bluetoothGatt == null)) {
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("AppKey", Throwable.CODE_NULL));
            }
            return;
        }
        keyChar.setValue(keyAsBytes);
        bluetoothGatt.writeCharacteristic(keyChar);
    }

    /**
     * Sends the reset key to the key characteristic of the matching UUID family, with the hardware
     * type deciding the suffix.
     */
    public void resetKey(String key, WriteCallback writeCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing key.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        }
        // the key is always reset to all zeros, whatever is passed in
        key = "00000000000000000000000000000000";
        if (TextUtils.isEmpty(key) || key.length() < 32) {
            L.w("Invalid key value.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("AppKey", Throwable.CODE_INVALID_VALUE));
            }
            return;
        }
        String _key = key;
        try {
            // Hardware types below 3 and the Base1 types get "00" appended, as does any exception
            // while reading the type; authenticatedKey appends "01" for types below 3.
            if(brtBeacon.getHardwareType() < 3 || Beacons.isBrightBeaconBase1(brtBeacon.getHardwareType())) {
                _key = key + "00";
            }
        }catch(Exception e){
            e.printStackTrace();
            _key = key + "00";
        }
        byte[] keyAsBytes = Utils.fromString(_key.replaceAll("-", "").toLowerCase());

        UUID uuid;
        if(isBrightBeaconBase3){
            uuid = BrightUuidV2.RBL_CHARACTERISTIC_KEY_UUID;
        }else{
            uuid = BrightUuid.RBL_CHARACTERISTIC_KEY_UUID;
        }
        BluetoothGattCharacteristic keyChar = brightService.beforeCharacteristicWrite(uuid, writeCallback);

        if ((keyChar == null) || (keyAsBytes == null) || (bluetoothGatt == null)) {
            writeCallback.onError(new Throwable("AppKey", Throwable.CODE_NULL));
            return;
        }
        keyChar.setValue(keyAsBytes);
        bluetoothGatt.writeCharacteristic(keyChar);
    }

    /**
     * V1 UUID write. At least 32 characters are required before dashes are stripped, so both the
     * 36-character dashed form and the 32-character bare form pass. A parse failure ends with
     * CODE_NULL.
     */
    private void writeUUID(String uuid, WriteCallback writeCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing UUID.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        } else if (TextUtils.isEmpty(uuid) || uuid.length() < 32) {
            L.w("Invalid Uuid value.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Uuid", Throwable.CODE_INVALID_VALUE));
            }
            return;
        }
        byte[] uuidAsBytes = null;
        try {
            uuidAsBytes = Utils.fromString(uuid.replaceAll("-", "").toLowerCase());
        }catch (Exception e){

        }
        BluetoothGattCharacteristic uuidChar = brightService.beforeCharacteristicWrite(BrightUuid.RBL_CHARACTERISTIC_UUID_UUID, writeCallback);
        if ((uuidChar == null) || (uuidAsBytes == null) || (bluetoothGatt == null)) {
            writeCallback.onError(new Throwable("Uuid", Throwable.CODE_NULL));
            return;
        }
        uuidChar.setValue(uuidAsBytes);
        bluetoothGatt.writeCharacteristic(uuidChar);
    }

    /**
     * Accepts names of 1 to 20 characters. Shorter ones are padded with NUL characters up to 16
     * bytes in the default encoding: "Tag1" has 4 bytes and gets 12 NULs. Names of 16 or more
     * bytes get no padding, because the loop count is then zero or negative.
     */
    private void writeName(String name, WriteCallback writeCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing name .");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        } else if (TextUtils.isEmpty(name) || name.length() > 20) {
            L.w("Invalid name value.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("\u935a\u5d87\u041e", Throwable.CODE_INVALID_VALUE));
            }
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(name);

        int add = 16 - sb.toString().getBytes().length;
        for (int i = 0; i < add; i++) {
            sb.append('\0');
        }
        UUID uuid;
        if(isBrightBeaconBase3){
            uuid = BrightUuidV2.RBL_CHARACTERISTIC_NAME_UUID;
        }else{
            uuid = BrightUuid.RBL_CHARACTERISTIC_NAME_UUID;
        }
        BluetoothGattCharacteristic nameChar = brightService.beforeCharacteristicWrite(uuid, writeCallback);
        if ((nameChar == null) || (bluetoothGatt == null)) {
            writeCallback.onError(new Throwable("\u935a\u5d87\u041e", Throwable.CODE_NULL));
            return;
        }
        // setValue(String) encodes the padded text itself, so no byte array is built here.
        nameChar.setValue(sb.toString());
        bluetoothGatt.writeCharacteristic(nameChar);
    }

    /**
     * The major, and the minor below, must fit in 0 to 65535 and are sent as the bytes from
     * Utils.inttobyte.
     */
    private void writeMajor(int major, WriteCallback writeCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing major.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        } else if (major < 0x0000 || major > 0xffff) {
            L.w("Invalid major value.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Major", Throwable.CODE_INVALID_VALUE));
            }
            return;
        }

        byte[] b = Utils.inttobyte(major);
        BluetoothGattCharacteristic majorChar = brightService.beforeCharacteristicWrite(BrightUuid.RBL_CHARACTERISTIC_MAJOR_UUID, writeCallback);
        if ((majorChar == null) || (b == null) || (bluetoothGatt == null)) {
            writeCallback.onError(new Throwable("Major", Throwable.CODE_NULL));
            return;
        }
        majorChar.setValue(b);
        bluetoothGatt.writeCharacteristic(majorChar);
    }

    private void writeMinor(int minor, WriteCallback writeCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing minor.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        } else if (minor < 0x0000 || minor > 0xFFFF) {
            L.w("Invalid minor value.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Minor", Throwable.CODE_INVALID_VALUE));
            }
            return;
        }

        byte[] b = Utils.inttobyte(minor);
        BluetoothGattCharacteristic minorChar = brightService.beforeCharacteristicWrite(BrightUuid.RBL_CHARACTERISTIC_MINOR_UUID, writeCallback);
        if ((minorChar == null) || (b == null) || (bluetoothGatt == null)) {
            writeCallback.onError(new Throwable("Minor", Throwable.CODE_NULL));
            return;
        }
        minorChar.setValue(b);
        bluetoothGatt.writeCharacteristic(minorChar);
    }

    /**
     * Accepts -255 to 0, since (short) 0xff01 is -255. The value is sent as one byte, so -59 goes
     * out as 0xC5.
     */
    private void writeMeasuredPower(int measured, WriteCallback writeCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing MeasuredPowder.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        } else if (measured < (short) 0xff01 || measured > 0x0000) {
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("\u5a34\u5b2e\u567a\u9354\u71ba\u5dfc", Throwable.CODE_INVALID_VALUE));
            }
            return;
        }

        byte[] buf = new byte[1];
        buf[0] = (byte) measured;
        BluetoothGattCharacteristic character = brightService.beforeCharacteristicWrite(BrightUuid.RBL_CHARACTERISTIC_MEASUREDPOWER_UUID, writeCallback);
        if ((character == null) || (buf == null) || (bluetoothGatt == null)) {
            writeCallback.onError(new Throwable("\u5a34\u5b2e\u567a\u9354\u71ba\u5dfc ", Throwable.CODE_NULL));
            return;
        }
        character.setValue(buf);
        bluetoothGatt.writeCharacteristic(character);
    }

    /**
     * The pre-type-3 table is used only when brtBeacon is known and below type 3; otherwise,
     * including with a null beacon, the V3 table is used. The result is written as one byte.
     */
    private void writeTXPower(BeaconPower tx, WriteCallback writeCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing tx.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        }
        int txvalue = 0;
        if(brtBeacon!=null && brtBeacon.getHardwareType()<3){
            txvalue = Util.matchTXValue(tx);
        }else{
            txvalue = Util.matchTXValueV3(tx);
        }
        byte[] buf = new byte[1];
        buf[0] = (byte) (txvalue);
        BluetoothGattCharacteristic txChar = brightService.beforeCharacteristicWrite(BrightUuid.RBL_CHARACTERISTIC_TXPOWER_UUID, writeCallback);
        if ((txChar == null) || (buf == null) || (bluetoothGatt == null)) {
            writeCallback.onError(new Throwable("\u9359\u621d\u76a0\u9354\u71ba\u5dfc ", Throwable.CODE_NULL));
            return;
        }
        txChar.setValue(buf);
        bluetoothGatt.writeCharacteristic(txChar);
    }

    /**
     * Accepts 100 to 10000 (0x64 to 0x2710) and sends the Utils.inttobyte form.
     */
    private void writeAdvertisingIntervalMillis(int advertisingintervalmillis, WriteCallback writeCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing AdvertisingIntervalMillis.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        } else if (advertisingintervalmillis < 0x0064 || advertisingintervalmillis > 0x2710) {
            L.w("Invalid advertisingintervalmillis value.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("\u9359\u621d\u76a0\u68f0\u6220\u5dfc", Throwable.CODE_INVALID_VALUE));
            }
            return;
        }

        byte[] b = Utils.inttobyte(advertisingintervalmillis);
        BluetoothGattCharacteristic admChar = brightService.beforeCharacteristicWrite(BrightUuid.RBL_CHARACTERISTIC_TXINTERVAL_UUID, writeCallback);
        if ((admChar == null) || (b == null) || (bluetoothGatt == null)) {
            writeCallback.onError(new Throwable("\u9359\u621d\u76a0\u68f0\u6220\u5dfc ", Throwable.CODE_NULL));
            return;
        }
        admChar.setValue(b);
        bluetoothGatt.writeCharacteristic(admChar);
    }

    private void writeLedStatus(int status, WriteCallback writeCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing led.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        } else if (status != 0 && status != 1) {
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("LED", Throwable.CODE_INVALID_VALUE));
            }
            return;
        }

        BluetoothGattCharacteristic ledChar = brightService.beforeCharacteristicWrite(BrightUuid.RBL_CHARACTERISTIC_LIGHT_UUID, writeCallback);
        if ((ledChar == null) || (bluetoothGatt == null)) {
            writeCallback.onError(new Throwable("LED", Throwable.CODE_NULL));
            return;
        }
        ledChar.setValue(Utils.inttobyte(status));
        bluetoothGatt.writeCharacteristic(ledChar);
    }

    /**
     * The light, battery and temperature interval writes check hasCharacteristic first and send a
     * 4-byte value from Utils.inttobyte4; they check no range.
     */
    private void writeLightIntervalMillis(int millis, WriteCallback writeCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing LightInterval.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        }

        if (!brightService.hasCharacteristic(BrightUuid.BRT_CHARACTERISTIC_LIGHTINTERVAL_UUID)) {
            L.w("the uuid  is null :" + BrightUuid.BRT_CHARACTERISTIC_LIGHTINTERVAL_UUID);
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("\u934f\u590b\u5285", Throwable.CODE_NULL));
            }
            return;
        }

        BluetoothGattCharacteristic characteristic = brightService.beforeCharacteristicWrite(BrightUuid.BRT_CHARACTERISTIC_LIGHTINTERVAL_UUID, writeCallback);
        if ((characteristic == null) || (bluetoothGatt == null)) {
            writeCallback.onError(new Throwable("\u934f\u590b\u5285", Throwable.CODE_NULL));
            return;
        }
        characteristic.setValue(Utils.inttobyte4(millis));
        bluetoothGatt.writeCharacteristic(characteristic);
    }


    /**
     * Same shape as writeLightIntervalMillis, for the battery interval characteristic.
     */
    private void writeBatteryIntervalMillis(int millis, WriteCallback writeCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing BatteryInterval.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        }

        if (!brightService.hasCharacteristic(BrightUuid.BRT_CHARACTERISTIC_BATTERYINTERVAL_UUID)) {
            L.w("the uuid  is null :" + BrightUuid.BRT_CHARACTERISTIC_BATTERYINTERVAL_UUID);
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("\u9422\u7538\u567a\u93c7\u5b58\u67ca\u68f0\u6220\u5dfc", Throwable.CODE_NULL));
            }
            return;
        }

        BluetoothGattCharacteristic characteristic = brightService.beforeCharacteristicWrite(BrightUuid.BRT_CHARACTERISTIC_BATTERYINTERVAL_UUID, writeCallback);
        if ((characteristic == null) || (bluetoothGatt == null)) {
            writeCallback.onError(new Throwable("\u9422\u7538\u567a\u93c7\u5b58\u67ca\u68f0\u6220\u5dfc", Throwable.CODE_NULL));
            return;
        }
        characteristic.setValue(Utils.inttobyte4(millis));
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Same shape as writeLightIntervalMillis, for the temperature interval characteristic.
     */
    private void writeTemperatureIntervalMillis(int millis, WriteCallback writeCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing TemperatureInterval.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        }

        if (!brightService.hasCharacteristic(BrightUuid.BRT_CHARACTERISTIC_TEMPERATUREINTERVAL_UUID)) {
            L.w("the uuid  is null :" + BrightUuid.BRT_CHARACTERISTIC_TEMPERATUREINTERVAL_UUID);
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("\u5a13\u2541\u5bb3\u93c7\u5b58\u67ca\u68f0\u6220\u5dfc", Throwable.CODE_NULL));
            }
            return;
        }

        BluetoothGattCharacteristic characteristic = brightService.beforeCharacteristicWrite(BrightUuid.BRT_CHARACTERISTIC_TEMPERATUREINTERVAL_UUID, writeCallback);
        if ((characteristic == null) || (bluetoothGatt == null)) {
            writeCallback.onError(new Throwable("\u5a13\u2541\u5bb3\u93c7\u5b58\u67ca\u68f0\u6220\u5dfc", Throwable.CODE_NULL));
            return;
        }
        characteristic.setValue(Utils.inttobyte4(millis));
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Requires the auto-sleep characteristic to be present. Any non-zero flag is written as 1: 2
     * becomes 1, and 0 stays 0.
     */
    private void writeAutoSleepEnable(int flag, WriteCallback writeCallback) {
        if (!isConnected()) {
            L.w("Not connected to beacon. Discarding changing AutoSleepEnable.");
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("Not connected to beacon", Throwable.CODE_DISCONNECTED));
            }
            return;
        }

        if (!brightService.hasCharacteristic(BrightUuid.BRT_CHARACTERISTIC_AUTO_SLEEP_UUID)) {
            L.w("the uuid  is null :" + BrightUuid.BRT_CHARACTERISTIC_AUTO_SLEEP_UUID);
            if (writeCallback != null) {
                writeCallback.onError(new Throwable("\u9477\ue044\u59e9\u6d7c\u6220\u6e62", Throwable.CODE_NULL));
            }
            return;
        }

        BluetoothGattCharacteristic characteristic = brightService.beforeCharacteristicWrite(BrightUuid.BRT_CHARACTERISTIC_AUTO_SLEEP_UUID, writeCallback);
        if ((characteristic == null) || (bluetoothGatt == null)) {
            writeCallback.onError(new Throwable("\u9477\ue044\u59e9\u6d7c\u6220\u6e62", Throwable.CODE_NULL));
            return;
        }

        byte[] buf = new byte[1];
        buf[0] = (byte) (flag != 0 ? 1 : 0);
        characteristic.setValue(buf);
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Asks brightService to fetch the current temperature over the open GATT client. Nothing is
     * returned here, and without a connection the call just returns.
     */
    public void getTemperature() {
        if (!isConnected()) {
            L.w("Not connected to beacon.");
            return;
        }
        if (brightService != null && bluetoothGatt != null) {
            brightService.getTemperatureNow(bluetoothGatt);
        }
    }

    /**
     * Same as getTemperature, for the battery level.
     */
    public void getBattery() {
        if (!isConnected()) {
            L.w("Not connected to beacon.");
            return;
        }
        if (brightService != null && bluetoothGatt != null) {
            brightService.getBatteryNow(bluetoothGatt);
        }
    }
}
