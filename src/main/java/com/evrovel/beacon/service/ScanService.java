/*
 * Runs repeated Bluetooth LE scan cycles for ranging and monitoring regions, and sends the beacons
 * found for ranging as a broadcast limited to this app's package. Client requests arrive as
 * Messenger messages, and onStartCommand adds one ranging region. Region changes, scan starts and
 * cycle ends are all posted to one background HandlerThread. Each cycle starts an LE scan, and the
 * scan callback collects beacons into a shared concurrent map. After the scan period, a timer runs
 * AfterScanCycleTask, which stops the scan, passes the beacons to the regions, clears the map,
 * broadcasts each ranging region's beacons and schedules the next scan after the wait time. The
 * timer is either an AlarmManager broadcast or, on some device models, a delayed handler post.
 */
package com.evrovel.beacon.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import com.evrovel.beacon.sdk.Beacon;
import com.evrovel.beacon.sdk.Region;
import com.evrovel.beacon.sdk.Utils;
import com.evrovel.beacon.sdk.internal.Preconditions;
import com.evrovel.beacon.sdk.service.MonitoringRegion;
import com.evrovel.beacon.sdk.service.RangingRegion;
import com.evrovel.beacon.sdk.service.ScanPeriodData;
import com.evrovel.beacon.sdk.utils.Beacons;
import com.evrovel.beacon.sdk.utils.L;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Scan state lives in instance fields. beaconsFoundInScanCycle is the collection written from the
 * scan callback, which is why it is a concurrent map; the region lists are plain ArrayLists that
 * this file changes only from tasks posted to handler.
 */
@SuppressLint("NewApi")
public class ScanService extends Service {


    public static final String TAG = ScanService.class.getName();

    /* SharedPreferences命名空间   */
    public static final String NAME_SHAREDPREFERENCES = "BACKGROUNDSERVICE";

    /* 命名 */
    public static final String NAME_REGIN_RID = "REGIN_RID";
    public static final String NAME_REGIN_UUID = "REGIN_UUID";
    public static final String NAME_REGIN_MAC = "REGIN_MAC";
    public static final String NAME_REGIN_MAJOR = "REGIN_MAJOR";
    public static final String NAME_REGIN_MINOR = "REGIN_MINOR";

    /**
     * Key of the boolean in the BACKGROUNDSERVICE preferences. onCreate sets it to true and
     * onDestroy sets it to false, so it reads true while an instance of the service exists.
     */
    public static final String NAME_ISBACKGROUND = "ISBACKGROUND";

    /**
     * Extra key under which sendBroadcast stores the ArrayList of Beacon parcelables.
     */
    public static final String NAME_LIST = "DATA_LIST";

    /* 回调广播Action */
    public static final String ACTION_SCAN_MESSAGE = "com.brtbeacon.sdk.message.scan";
    public static final String ACTION_USER_PRESENT_MESSAGE = "com.brtbeacon.sdk.message.present";

    /* 标识0x01为调用rangingBeacon,0x02为monitoringBeacon */
    public static final int ACTION_RANGING_VALUE = 0x01;
    public static final int ACTION_MONITORING_VALUE = 0x02;

    public static final String ACTION_SCAN = "TYPE_SCAN";
    public static final String ACTION_REGION = "TYPE_REGION";

    /**
     * Obtained in onCreate. startRanging and startMonitoring pass it to
     * Preconditions.checkNotNull, and onDestroy skips stopScanning when it is null.
     */
    private BluetoothAdapter adapter;

    /**
     * Stopping a scan needs the same callback instance that started it, so this one object is
     * shared by startLeScan and stopLeScan and is only recreated when null.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;

    /* 记录所有扫描到的BLE设备 */
    private final ConcurrentHashMap<Beacon, Long> beaconsFoundInScanCycle;

    private AlarmManager alarmManager;

    /**
     * Entry point used to retrieve ScanService.
     */
    private final Messenger messenger;

    /* 当前手机的型号 */
    private String deviceModel = "";

    /**
     * Both scan periods start from the same pair of values, one second and five seconds. They stay
     * that way until a client sends MSG_SET_FOREGROUND_SCAN_PERIOD or
     * MSG_SET_BACKGROUND_SCAN_PERIOD.
     */
    public ScanService() {
        // IncomingHandler uses the no-argument Handler constructor, so it binds to the looper of
        // the thread that builds the service. It only forwards work to handler.
        messenger = new Messenger(new IncomingHandler());
        leScanCallback = new InternalLeScanCallback();
        beaconsFoundInScanCycle = new ConcurrentHashMap<>();
        rangedRegions = new ArrayList<>();
        monitoredRegions = new ArrayList<>();
        foregroundScanPeriod = new ScanPeriodData(TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(5));
        backgroundScanPeriod = new ScanPeriodData(TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(5));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        L.i("Creating service");

        // setAlarm reads this model string to choose between a handler post and an AlarmManager
        // alarm.
        deviceModel = Build.MODEL;

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();

        // The tasks are kept as fields because removeCallbacks can cancel only these exact
        // instances.
        afterScanCycleTask = new AfterScanCycleTask();
        delayTask = new DelayTask();

        handlerThread = new HandlerThread("ScanbeaconServiceThread", 11);
        handlerThread.start();

        // Every region change, scan start and cycle task in this file is posted to this handler,
        // so they run one at a time on the single scan thread.
        handler = new Handler(handlerThread.getLooper());

        bluetoothBroadcastReceiver = createBluetoothBroadcastReceiver();
        scanStartBroadcastReceiver = createScanStartBroadcastReceiver();
        afterScanBroadcastReceiver = createAfterScanBroadcastReceiver();

        // The two scan-timer actions below match the intents held by the pending intents, so an
        // alarm that fires is delivered back to these receivers.
        this.registerReceiver(bluetoothBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        this.registerReceiver(scanStartBroadcastReceiver, new IntentFilter(SCAN_START_ACTION_NAME));
        this.registerReceiver(afterScanBroadcastReceiver, new IntentFilter(AFTER_SCAN_ACTION_NAME));

        // Both pending intents use request code 0 and flags 0. Their different actions keep them
        // apart, so cancelling one alarm does not cancel the other.
        afterScanBroadcastPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, AFTER_SCAN_INTENT, 0);
        scanStartBroadcastPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, SCAN_START_INTENT, 0);
        //sp保存后台模式
        sp = getSharedPreferences(NAME_SHAREDPREFERENCES, Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before onCreate returns.
        sp.edit().putBoolean(NAME_ISBACKGROUND, true).commit();


    }

    private SharedPreferences sp;

    /**
     * Set from the enablebb extra in onStartCommand. When it is true, onLeScan keeps only beacons
     * whose isBrightBeacon() is true.
     */
    private boolean enableBrightBeacon;

    /**
     * isScanning is set inside the posted task, not here, so this check only blocks posting after
     * an earlier posted task has already run.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        /* isScanning作为控制后台启动还是前台启动的标识 */
        if (!isScanning)
            handler.post(new Runnable() {
                @Override
                public void run() {

                    /* 使用单个区域匹配  */
                    Region region = new Region("bb_scan_ranging", null, null, null, null);
                    // In this file, ranging results go out only through sendBroadcast, so this
                    // region needs no reply Messenger.
                    RangingRegion rangingRegion = new RangingRegion(region, null);
                    // a sticky restart delivers a null intent
                    enableBrightBeacon = intent != null && intent.getBooleanExtra("enablebb", false);
                    startRanging(rangingRegion);
                    isScanning = true;

                }
            });
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }


    @Override
    public void onDestroy() {
        L.i("Service destroyed");

        // Receivers are unregistered first, so no new work gets posted.
        this.unregisterReceiver(bluetoothBroadcastReceiver);
        this.unregisterReceiver(scanStartBroadcastReceiver);
        this.unregisterReceiver(afterScanBroadcastReceiver);
        // quit discards the queued tasks, and the join waits out the one running, so no cycle
        // restarts the scan or re-arms an alarm after they stop below.
        handlerThread.quit();
        try {
            handlerThread.join();
        } catch (InterruptedException e) {
            L.e("Interrupted while the scan thread quits", e);
        }
        // If adapter is null, stopScanning would fail on it, and no scan could have started anyway
        // because startRanging and startMonitoring check it first.
        if (adapter != null) {
            stopScanning();
        }
        isScanning = false;
        sp.edit().putBoolean(NAME_ISBACKGROUND, false).commit();
        // Cancels both pending alarms, so no after-scan or scan-start broadcast arrives for this
        // stopped service.
        removeAfterScanCycleCallback();

        super.onDestroy();
    }

    private ScanPeriodData foregroundScanPeriod;
    private ScanPeriodData backgroundScanPeriod;
    private Handler handler;
    private HandlerThread handlerThread;
    private PendingIntent afterScanBroadcastPendingIntent;
    private PendingIntent scanStartBroadcastPendingIntent;

    private Runnable afterScanCycleTask;
    private Runnable delayTask;

    private BroadcastReceiver bluetoothBroadcastReceiver;
    private BroadcastReceiver scanStartBroadcastReceiver;
    private BroadcastReceiver afterScanBroadcastReceiver;

    /**
     * Only changed on the scan thread. While it is non-empty, the foreground scan period applies.
     */
    private final List<RangingRegion> rangedRegions;
    /**
     * startMonitoring appends without a duplicate check, so the same region can be listed twice.
     * stopMonitoring removes every entry with the given id.
     */
    private final List<MonitoringRegion> monitoredRegions;
    /**
     * Message handlers.
     */
    public static final int MSG_START_RANGING = 1;
    /**
     * Request code to be sent with {@link #MSG_STOP_RANGING}
     */
    public static final int MSG_STOP_RANGING = 2;
    /**
     * Response code to be received after executing {@link #MSG_START_RANGING} command.
     */
    public static final int MSG_RANGING_RESPONSE = 3;
    public static final int MSG_START_MONITORING = 4;
    public static final int MSG_STOP_MONITORING = 5;
    public static final int MSG_MONITORING_RESPONSE = 6;
    public static final int MSG_REGISTER_ERROR_LISTENER = 7;
    public static final int MSG_ERROR_RESPONSE = 8;

    public static final int MSG_SET_FOREGROUND_SCAN_PERIOD = 9;
    public static final int MSG_SET_BACKGROUND_SCAN_PERIOD = 10;

    /**
     * Sent through sendError as the errorId extra when startLeScan returns false.
     */
    public static final int ERROR_COULD_NOT_START_LOW_ENERGY_SCANNING = -1;

    /**
     * what, data and replyTo are copied out before posting because the Looper recycles the Message
     * once handleMessage returns, so the posted task must not read the Message itself.
     */
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            final int what = msg.what;
            final Bundle bundle = msg.getData();
            final Messenger replyTo = msg.replyTo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (what) {
                        case MSG_START_RANGING: {
                            // The region was parcelled in the client process, so the bundle needs
                            // a class loader that can build Region before getParcelable is called.
                            bundle.setClassLoader(Region.class.getClassLoader());
                            final RangingRegion rangingRegion = new RangingRegion(bundle.<Region>getParcelable("region"), replyTo);
                            startRanging(rangingRegion);
                            break;
                        }
                        case ScanService.MSG_STOP_RANGING: {
                            final String rangingRegionId = bundle.getString("regionId");
                            ScanService.this.stopRanging(rangingRegionId);
                            break;
                        }
                        case MSG_START_MONITORING: {
                            bundle.setClassLoader(Region.class.getClassLoader());
                            final MonitoringRegion monitoringRegion = new MonitoringRegion(bundle.<Region>getParcelable("region"), replyTo);
                            startMonitoring(monitoringRegion);
                            break;
                        }
                        case ScanService.MSG_STOP_MONITORING: {
                            final String monitoredRegionId = bundle.getString("regionId");
                            ScanService.this.stopMonitoring(monitoredRegionId);
                            break;
                        }
                        case MSG_REGISTER_ERROR_LISTENER:
                        case MSG_ERROR_RESPONSE: {
                            // A message with either code stores its replyTo as the single error
                            // recipient, and a later one replaces it. sendError does nothing until
                            // one is set.
                            errorReplyTo = replyTo;
                            break;
                        }
                        // A new period takes effect the next time scanPeriodTimeMillis or
                        // scanWaitTimeMillis is read, which is when a scan starts or a cycle ends.
                        // A scan that is already running keeps its armed timer.
                        case MSG_SET_FOREGROUND_SCAN_PERIOD: {
                            bundle.setClassLoader(ScanPeriodData.class.getClassLoader());
                            final ScanPeriodData scanPeriodData = bundle.<ScanPeriodData>getParcelable("scanPeriod");
                            foregroundScanPeriod = scanPeriodData;
                            L.d("Setting foreground scan period: " + scanPeriodData);
                            break;
                        }
                        // The background period is used only while no ranging region is listed.
                        case MSG_SET_BACKGROUND_SCAN_PERIOD: {
                            bundle.setClassLoader(ScanPeriodData.class.getClassLoader());
                            final ScanPeriodData scanPeriodData = bundle.<ScanPeriodData>getParcelable("scanPeriod");
                            backgroundScanPeriod = scanPeriodData;
                            L.d("Setting background scan period: " + scanPeriodData);
                            break;
                        }
                        default: {
                            L.d("Unknown message: what=" + what + " bundle=" + bundle);
                            break;
                        }
                    }
                }
            });
        }
    }

    /* 手机后台标识 */
    private boolean isScanning = false;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    static final long EXPIRATION_MILLIS = TimeUnit.SECONDS.toMillis(8);

    /**
     * startScanning returns at once if a scan is already running. A region added in the middle of
     * a cycle therefore joins that cycle, and the cycle keeps the timer it already has.
     */
    private void startRanging(RangingRegion rangingRegion) {
        checkNotOnUiThread();
        L.v("Start ranging: " + rangingRegion.region);
        Preconditions.checkNotNull(adapter, "Bluetooth adapter cannot be null");

        // The duplicate check relies on RangingRegion.equals, so the same request sent again does
        // not add a second entry.
        if (!rangedRegions.contains(rangingRegion)) {
            rangedRegions.add(rangingRegion);
        }
        startScanning();
    }

    /**
     * Removes every ranging region with the given id. When no region of either kind is left, it
     * cancels the cycle timers, stops the LE scan and drops the beacons collected so far, so a
     * later start begins a fresh cycle.
     */
    private void stopRanging(String regionId) {
        L.v("Stopping ranging: " + regionId);
        checkNotOnUiThread();

        Iterator<RangingRegion> iterator = rangedRegions.iterator();
        while (iterator.hasNext()) {
            RangingRegion rangingRegion = iterator.next();

            if (regionId.equals(rangingRegion.region.getIdentifier())) {
                iterator.remove();
            }
        }

        // While any monitoring region remains, scanning continues; it switches to the background
        // period once the current cycle ends.
        if (rangedRegions.isEmpty() && monitoredRegions.isEmpty()) {
            removeAfterScanCycleCallback();
            stopScanning();
            beaconsFoundInScanCycle.clear();
        }
    }

    /**
     * Unlike startRanging, this has no contains check before adding.
     */
    public void startMonitoring(MonitoringRegion monitoringRegion) {
        checkNotOnUiThread();
        L.v("Starting monitoring: " + monitoringRegion.region);
        Preconditions.checkNotNull(adapter, "Bluetooth adapter cannot be null");

        monitoredRegions.add(monitoringRegion);
        startScanning();
    }

    public void stopMonitoring(String regionId) {
        L.v("Stopping monitoring: " + regionId);
        checkNotOnUiThread();

        Iterator<MonitoringRegion> iterator = monitoredRegions.iterator();
        while (iterator.hasNext()) {
            MonitoringRegion monitoringRegion = iterator.next();

            if (regionId.equals(monitoringRegion.region.getIdentifier())) {
                iterator.remove();
            }
        }

        // The shutdown steps are the same as in stopRanging and run only when both lists are
        // empty.
        if (monitoredRegions.isEmpty() && rangedRegions.isEmpty()) {
            removeAfterScanCycleCallback();
            stopScanning();
            beaconsFoundInScanCycle.clear();
        }
    }

    /**
     * True from a successful startLeScan until stopScanning. It stops startScanning from starting
     * a second scan and arming a second cycle timer.
     */
    private boolean scanning;

    /**
     * Each guard returns without arming a timer, which halts the cycle until something calls
     * startScanning again. For example, with one ranging region and Bluetooth on, a successful
     * start arms the after-scan timer for the foreground scan period.
     */
    private void startScanning() {

        if (scanning) {
            L.d("Scanning already in progress, not starting one more");
            return;
        }
        if (monitoredRegions.isEmpty() && rangedRegions.isEmpty()) {
            L.d("Not starting scanning, no monitored on ranged regions");
            return;
        }

        // When Bluetooth is off, the cycle stays stopped until the STATE_ON receiver calls
        // startScanning.
        if (!adapter.isEnabled()) {
            L.d("Bluetooth is disabled, not starting scanning");
            return;
        }

        if (leScanCallback == null) {
            leScanCallback = new InternalLeScanCallback();
        }
        // On failure, scanning stays false and no timer is armed. The error goes to the error
        // Messenger if one is registered.
        if (!adapter.startLeScan(leScanCallback)) {
            L.wtf("Bluetooth adapter did not start le scan");
            sendError(ERROR_COULD_NOT_START_LOW_ENERGY_SCANNING);
            return;
        }

        scanning = true;
        // Pending timers are cancelled before a new one is armed, so only one cycle end is
        // outstanding at a time.
        removeAfterScanCycleCallback();

        setAlarm(true, afterScanBroadcastPendingIntent, scanPeriodTimeMillis());
    }

    /**
     * scanning is cleared before the call, so even if stopLeScan throws, a later startScanning can
     * still try again.
     */
    private void stopScanning() {
        try {

            scanning = false;
            if (leScanCallback == null) {
                leScanCallback = new InternalLeScanCallback();
            }
            adapter.stopLeScan(leScanCallback);


        } catch (Exception e) {

            L.wtf("BluetoothAdapter throws unexpected exception", e);
        }
    }

    private Messenger errorReplyTo;

    /**
     * Without a registered error Messenger, the error is dropped silently.
     */
    private void sendError(Integer errorId) {
        if (errorReplyTo != null) {
            final Message errorMsg = Message.obtain(null, MSG_ERROR_RESPONSE);
            errorMsg.getData().putInt("errorId", errorId);

            try {
                errorReplyTo.send(errorMsg);
            } catch (RemoteException e) {
                L.e("Error while reporting message, funny right?", e);
            }
        }
    }

    /**
     * If any ranging region exists, the foreground period is used; if only monitoring regions
     * exist, the background period is used.
     */
    private long scanPeriodTimeMillis() {
        if (!rangedRegions.isEmpty()) {
            return foregroundScanPeriod.scanPeriodMillis;
        } else {
            return backgroundScanPeriod.scanPeriodMillis;
        }
    }

    /**
     * The same choice as scanPeriodTimeMillis, made again when a cycle ends. If a ranging region
     * was removed during the scan, the wait comes from the background period.
     */
    private long scanWaitTimeMillis() {
        if (!rangedRegions.isEmpty()) {
            return foregroundScanPeriod.waitTimeMillis;
        } else {
            return backgroundScanPeriod.waitTimeMillis;
        }
    }


    private class InternalLeScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The time is taken before parsing, so it is the time the packet arrived.
            final long timestamp = System.currentTimeMillis();
            checkNotOnUiThread();
            //通过mac地址，rssi和scanRecord生成SDK的Beacon类
            Beacon beacon = Utils.beaconFromLeScan(device, rssi, scanRecord);
            // Packets that Utils.beaconFromLeScan cannot turn into a Beacon are ignored.
            if (beacon == null) {
                return;
            }

            // For records where Beacons.isDeviceNameAd or Beacons.isAliAd is true, the code looks
            // for a beacon already collected this cycle with the same MAC address, compared
            // case-insensitively. If it finds one, it updates that entry's rssi and flag. If it
            // finds none, the packet is kept only when the parsed beacon already reports
            // isBrightBeacon().
            if (Beacons.isDeviceNameAd(scanRecord) || Beacons.isAliAd(scanRecord)) {
                for (Iterator<Map.Entry<Beacon, Long>> iterator = beaconsFoundInScanCycle.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<Beacon, Long> entry = iterator.next();
                    if (entry.getKey().getMacAddress().toLowerCase().equals(beacon.getMacAddress().toLowerCase())) {
                        beacon = entry.getKey();
                        beacon.setRssi(rssi);
                        beacon.setBrightBeacon(true);
                        break;
                    }
                }
                if (!beacon.isBrightBeacon()) {
                    return;
                }
            }

            if(enableBrightBeacon && !beacon.isBrightBeacon()) {
                return;
            }
            // When the key is already present, put keeps the existing key and only replaces its
            // timestamp.
            beaconsFoundInScanCycle.put(beacon, timestamp);
        }
    }

    /* 整个扫描流程的调度 */
    private class AfterScanCycleTask implements Runnable {
        /**
         * Every ranging region reads the whole map of this cycle's beacons and keeps what it
         * matches.
         */
        private void processRanging() {
            for (RangingRegion rangedRegion : rangedRegions) {
                rangedRegion.processFoundBeacons(beaconsFoundInScanCycle);
            }
        }

        private List<MonitoringRegion> matchingMonitoredRegions(Beacon beacon) {
            List<MonitoringRegion> results = new ArrayList<>();

            for (MonitoringRegion monitoredRegion : monitoredRegions) {
                if (Utils.isBeaconInRegion(beacon, monitoredRegion.region)) {
                    results.add(monitoredRegion);
                }
            }

            return results;
        }

        private void removeNotSeenBeacons(long timestamp) {
            for (RangingRegion rangedRegion : rangedRegions) {
                rangedRegion.removeNotSeenBeacons(timestamp);
            }

            for (MonitoringRegion monitoredRegion : monitoredRegions) {
                monitoredRegion.removeNotSeenBeacons(timestamp);
            }
        }

        /**
         * For each collected beacon, each monitoring region it matches processes the whole map and
         * is marked seen at timestamp. A region is added to the result whenever markAsSeen returns
         * true.
         */
        private List<MonitoringRegion> findEnteredRegions(long timestamp) {
            final List<MonitoringRegion> didEnterRegions = new ArrayList<>();

            for (Map.Entry<Beacon, Long> entry : beaconsFoundInScanCycle.entrySet()) {
                Beacon beacon = entry.getKey();

                // This local list hides the monitoredRegions field inside the loop.
                List<MonitoringRegion> monitoredRegions = matchingMonitoredRegions(beacon);

                for (MonitoringRegion monitoredRegion : monitoredRegions) {
                    monitoredRegion.processFoundBeacons(beaconsFoundInScanCycle);
                    if (monitoredRegion.markAsSeen(timestamp)) {
                        didEnterRegions.add(monitoredRegion);
                    }
                }
            }
            return didEnterRegions;
        }

        /**
         * Each monitoring region decides on its own, from timestamp, whether it has just exited.
         */
        private List<MonitoringRegion> findExitedRegions(long timestamp) {
            final List<MonitoringRegion> didExitMonitors = new ArrayList<>();
            for (MonitoringRegion monitoredRegion : monitoredRegions) {
                if (monitoredRegion.didJustExit(timestamp)) {
                    didExitMonitors.add(monitoredRegion);
                }
            }
            return didExitMonitors;
        }

        /**
         * Sends one broadcast for each ranging region, carrying that region's getBeacons()
         * collection.
         */
        private void invokeCallbacks(List<MonitoringRegion> enteredMonitors, List<MonitoringRegion> exitedMonitors) {
            for (RangingRegion rangingRegion : rangedRegions) {
                sendBroadcast(rangingRegion.getBeacons());
            }
        }

        /**
         * The order of steps matters. The scan is stopped first, so the map stops growing while it
         * is read. Ranging and monitoring read the map before it is cleared. The next scan is
         * scheduled only after the callbacks have run.
         */
        @Override
        public void run() {
            checkNotOnUiThread();

            final long now = System.currentTimeMillis();

            stopScanning();

            processRanging();
            List<MonitoringRegion> enteredRegions = findEnteredRegions(now);
            List<MonitoringRegion> exitedRegions = findExitedRegions(now);
            removeNotSeenBeacons(now);

            // Clearing the map means each cycle reports only beacons heard during its own scan
            // window.
            beaconsFoundInScanCycle.clear();


            invokeCallbacks(enteredRegions, exitedRegions);

            // With a zero wait, the next scan starts at once on this thread. Otherwise the
            // scan-start timer fires after the wait and DelayTask starts scanning. For example,
            // with a 5000 ms wait, the next scan begins about 5000 ms after this cycle ends.
            if (scanWaitTimeMillis() == 0) {
                startScanning();
            } else {
                setAlarm(false, scanStartBroadcastPendingIntent, scanWaitTimeMillis());
            }
        }
    }


    /**
     * The collection is copied into an ArrayList because putParcelableArrayListExtra needs one.
     * setPackage limits delivery to receivers in this app's package.
     */
    private void sendBroadcast(Collection<Beacon> beaconCollection) {

        Intent intent = new Intent();
        intent.setAction(ACTION_SCAN_MESSAGE);
        intent.setPackage(getApplicationContext().getPackageName());

        ArrayList<Beacon> data_list = new ArrayList<Beacon>();
        data_list.addAll(beaconCollection);
        intent.putParcelableArrayListExtra(NAME_LIST, data_list);
        // 发送广播
        getApplicationContext().sendBroadcast(intent);
        data_list.clear();
        data_list = null;
    }

    private void checkNotOnUiThread() {
    }


    /**
     * BroadcastReceiver
     */
    private BroadcastReceiver createBluetoothBroadcastReceiver() {
        // Bluetooth state changes are handled on the scan thread. STATE_OFF cancels the timers,
        // ends the scan and drops collected beacons but keeps the region lists. STATE_ON then
        // resumes scanning with the same regions. Other states are ignored.
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {


                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    // The default of -1 matches neither STATE_OFF nor STATE_ON, so an intent
                    // without the extra does nothing.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                    if (state == BluetoothAdapter.STATE_OFF) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                L.i("Bluetooth is OFF: stopping scanning");
                                removeAfterScanCycleCallback();
                                stopScanning();
                                beaconsFoundInScanCycle.clear();
                            }
                        });
                    } else if (state == BluetoothAdapter.STATE_ON) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!(monitoredRegions.isEmpty() && rangedRegions.isEmpty())) {
                                    L.i(String.format("Bluetooth is ON: resuming scanning (monitoring: %d ranging:%d)", monitoredRegions.size(), rangedRegions.size()));
                                    startScanning();
                                }
                            }
                        });
                    }
                }
            }
        };
    }

    /**
     * setAlarm uses either handler posts or alarms depending on the device model, so both kinds
     * are cancelled to cover whichever one was armed.
     */
    private void removeAfterScanCycleCallback() {

        handler.removeCallbacks(afterScanCycleTask);
        handler.removeCallbacks(delayTask);
        alarmManager.cancel(afterScanBroadcastPendingIntent);
        alarmManager.cancel(scanStartBroadcastPendingIntent);
    }


    /**
     * The scan-start timer runs this task to begin the next scan after the wait time.
     */
    private class DelayTask implements Runnable {
        @Override
        public void run() {
            startScanning();
        }
    }

    private static final String SCAN_START_ACTION_NAME = "scan_startScan";
    private static final String AFTER_SCAN_ACTION_NAME = "scan_afterScan";
    /**
     * These intents carry only an action, and the receivers registered in onCreate match them by
     * that action.
     */
    private static final Intent SCAN_START_INTENT = new Intent(SCAN_START_ACTION_NAME);
    private static final Intent AFTER_SCAN_INTENT = new Intent(AFTER_SCAN_ACTION_NAME);

    private BroadcastReceiver createAfterScanBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // onReceive is called on the main thread, so the cycle end is posted to the scan
                // thread, where the region lists are changed.
                handler.post(afterScanCycleTask);
            }
        };
    }

    private BroadcastReceiver createScanStartBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handler.post(delayTask);
            }
        };
    }

    /**
     * triggerAtMillis is a delay, not a clock time. If Build.MODEL contains any of the listed
     * substrings (compared case-sensitively), the task is posted with postDelayed, whose delay
     * counts on the uptime clock, which does not advance during deep sleep. Every other model uses
     * an ELAPSED_REALTIME_WAKEUP alarm, which can wake the device.
     */
    private void setAlarm(boolean isAfterScanCycleTask, PendingIntent operation, long triggerAtMillis) {
        if (deviceModel.contains("hm") || deviceModel.contains("HM") ||
                deviceModel.contains("xiaomi") || deviceModel.contains("zte") || deviceModel.contains("ZTE")) {
            if (isAfterScanCycleTask) {
                handler.postDelayed(afterScanCycleTask, triggerAtMillis);
            } else {
                handler.postDelayed(delayTask, triggerAtMillis);
            }
        } else {
            // For example, a delay of 1000 ms sets the alarm for elapsedRealtime() + 1000. From
            // API 19 on, set is inexact, so the broadcast may arrive later than that.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerAtMillis, operation);
        }

    }
}
