/*
 * Runs Bluetooth LE scanning in repeating cycles for a set of ranging and monitoring regions, and
 * reports what each cycle found. Clients send Messages through the binder that onBind returns.
 * Each Message is re-posted to a private HandlerThread, which also runs every start, stop and
 * end-of-cycle step, so the region lists change in one sequence. A cycle starts in startScanning,
 * which starts the LE scan and arms a timer for the scan period. AfterScanCycleTask then stops the
 * scan, feeds the beacons InternalLeScanCallback collected into the regions, sends results by
 * broadcast and reply Messengers, and either restarts at once or arms a second timer for the wait
 * time that leads back to startScanning. onStartCommand also starts ranging one default region
 * whose results go out only as broadcasts.
 */
package com.evrovel.beacon.sdk.service;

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
 * A started and bound service. Both paths share the same HandlerThread and region lists, so a
 * bound client's regions join the cycle that onStartCommand began.
 */
@SuppressLint("NewApi")
public class ScanService extends Service {

    public final static String TAG = ScanService.class.getName();

    /**
     * 保存后台关闭进程后记录数据
     */
    private SharedPreferences preferences;

    /**
     * Filled from Build.MODEL in onCreate. setAlarm matches substrings of it, case-sensitively, to
     * choose delayed handler posts over alarms.
     */
    private String deviceModel = "";

    public static final String NAME_SHAREDPREFERENCES = "BACKGROUNDSERVICE";
    public static final String NAME_REGIN_RID = "REGIN_RID";
    public static final String NAME_REGIN_UUID = "REGIN_UUID";
    public static final String NAME_REGIN_MAC = "REGIN_MAC";
    public static final String NAME_REGIN_MAJOR = "REGIN_MAJOR";
    public static final String NAME_REGIN_MINOR = "REGIN_MINOR";
    public static final String NAME_ISBACKGROUND = "ISBACKGROUND";
    /**
     * Also used as the extra key of the beacon list in ACTION_SCAN_MESSAGE broadcasts.
     */
    public static final String NAME_LIST = "DATA_LIST";

    /**
     * 扫描过程中，发送广播的名称，使用时，需要自行注册广播
     */
    public static final String ACTION_SCAN_MESSAGE = "com.brtbeacon.sdk.message.scan";

    public static final String ACTION_USER_PRESENT_MESSAGE ="com.brtbeacon.sdk.message.present";

    public static final int ACTION_RANGING_VALUE = 1;
    public static final int ACTION_MONITORING_VALUE = 2;

    public final static String ACTION_SCAN = "TYPE_SCAN";
    public final static String ACTION_REGION = "TYPE_REGION";
    /**
     * Message id for registering ranging region
     */
    public static final int MSG_START_RANGING = 1;

    /**
     * Message id for stopping ranging region
     */
    public static final int MSG_STOP_RANGING = 2;

    /**
     * Message id for reporting found beacons
     */
    public static final int MSG_RANGING_RESPONSE = 3;

    /**
     * Message id for registering monitoring region
     */
    public static final int MSG_START_MONITORING = 4;

    /**
     * Message id for stopping monitoring region
     */
    public static final int MSG_STOP_MONITORING = 5;

    /**
     * Message id for reporting monitoring results
     */
    public static final int MSG_MONITORING_RESPONSE = 6;

    /**
     * Message id for registering serviceError listener
     */
    public static final int MSG_REGISTER_ERROR_LISTENER = 7;

    /**
     * Message id for reporting service error
     */
    public static final int MSG_ERROR_RESPONSE = 8;

    /**
     * Message id for setting foreground scan period
     */
    public static final int MSG_SET_FOREGROUND_SCAN_PERIOD = 9;

    /**
     * Message id for setting background scan period
     */
    public static final int MSG_SET_BACKGROUND_SCAN_PERIOD = 10;


    /* Service errors */
    /**
     * Bluetooth adapter fails with a error to start scanning
     */
    public final static int ERROR_COULD_NOT_START_LOW_ENERGY_SCANNING = -1;

    final static long EXPIRATION_MILLIS = TimeUnit.SECONDS.toMillis(8);

    /**
     * Built in the constructor around an IncomingHandler bound to the creating thread's Looper.
     * onBind hands its binder to clients.
     */
    private final Messenger messenger;
    private BluetoothAdapter adapter;

    /**
     * startLeScan and stopLeScan are given this same instance. It is only replaced when null.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Target of sendError. While it is null, errors are dropped.
     */
    private Messenger errorReplyTo;


    /**
     * Beacons heard in the current scan cycle, each mapped to the wall-clock time it was last
     * heard. The LE callback writes it while the cycle task iterates it, which ConcurrentHashMap
     * allows without ConcurrentModificationException. It is cleared at the end of every cycle and
     * whenever scanning stops for lack of regions or Bluetooth.
     */
    private final ConcurrentHashMap<Beacon, Long> beaconsFoundInScanCycle;

    /**
     * Plain lists, changed only from the handler thread. A non-empty rangedRegions selects the
     * foreground period values.
     */
    private final List<RangingRegion> rangedRegions;
    private final List<MonitoringRegion> monitoredRegions;
    /**
     * True only between a successful startLeScan and the next stopScanning. startScanning returns
     * early while it is set.
     */
    private boolean scanning;

    // Defaults
    private ScanPeriodData foregroundScanPeriod;
    /**
     * Either period can be replaced by a MSG_SET_*_SCAN_PERIOD message. The new value is read the
     * next time a timer is armed.
     */
    private ScanPeriodData backgroundScanPeriod;

    /**
     * The thread that runs all scan work. handler posts to its Looper.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    private AlarmManager alarmManager;

    private BroadcastReceiver bluetoothBroadcastReceiver;
    private BroadcastReceiver scanStartBroadcastReceiver;
    private BroadcastReceiver afterScanBroadcastReceiver;

    /**
     * Both are built with request code 0, but their actions differ, so they are distinct
     * PendingIntents that can be cancelled separately.
     */
    private PendingIntent scanStartBroadcastPendingIntent;
    private PendingIntent afterScanBroadcastPendingIntent;

    /**
     * afterScanCycleTask ends a scan period and delayTask starts the next one. Each is posted
     * either by its receiver or directly by setAlarm.
     */
    private Runnable afterScanCycleTask;
    private Runnable delayTask;

    /**
     * Set once onStartCommand's default ranging has been started, so later start commands skip it.
     */
    private boolean isScanning;

    /**
     * Read from the "enablebb" extra. When true, only beacons flagged as bright are recorded.
     */
    private boolean enableBrightBeacon;

    private static final String SCAN_START_ACTION_NAME = "scan_startScan";
    private static final String AFTER_SCAN_ACTION_NAME = "scan_afterScan";

    private static final Intent SCAN_START_INTENT = new Intent(SCAN_START_ACTION_NAME);
    private static final Intent AFTER_SCAN_INTENT = new Intent(AFTER_SCAN_ACTION_NAME);

    /**
     * Runs on the thread that creates the service, so IncomingHandler binds to that thread's
     * Looper. Work that needs a Context or system services waits for onCreate.
     */
    public ScanService() {
        this.messenger = new Messenger(new IncomingHandler());
        this.leScanCallback = new InternalLeScanCallback();
        this.beaconsFoundInScanCycle = new ConcurrentHashMap<>();
        this.rangedRegions = new ArrayList<>();
        this.monitoredRegions = new ArrayList();

        // The foreground and background defaults are built from the same two values, 1000 ms and
        // 5000 ms.
        this.foregroundScanPeriod = new ScanPeriodData(TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis
                (5));
        this.backgroundScanPeriod = new ScanPeriodData(TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis
                (5));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        L.i("Creating service");
        deviceModel = Build.MODEL;
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // May be null on hardware without Bluetooth. startRanging and startMonitoring check it
        // before scanning.
        adapter = bluetoothManager.getAdapter();
        afterScanCycleTask = new AfterScanCycleTask();
        delayTask = new DelayTask();

        // Messages, receivers and timers all post onto this thread, so region state changes happen
        // in one sequence.
        handlerThread = new HandlerThread("ScanbeaconServiceThread", 11);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        bluetoothBroadcastReceiver = createBluetoothBroadcastReceiver();
        scanStartBroadcastReceiver = createScanStartBroadcastReceiver();
        afterScanBroadcastReceiver = createAfterScanBroadcastReceiver();

        // The two cycle receivers listen for this service's own alarm broadcasts. They must be
        // registered before any alarm is armed.
        registerReceiver(bluetoothBroadcastReceiver, new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(scanStartBroadcastReceiver, new IntentFilter(SCAN_START_ACTION_NAME));
        registerReceiver(afterScanBroadcastReceiver, new IntentFilter(AFTER_SCAN_ACTION_NAME));

        this.afterScanBroadcastPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
               AFTER_SCAN_INTENT, 0);
        this.scanStartBroadcastPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                SCAN_START_INTENT, 0);

        preferences =  getSharedPreferences(NAME_SHAREDPREFERENCES, Context
                .MODE_PRIVATE);
        // commit writes synchronously. The flag stays true until onDestroy sets it to false.
        preferences.edit().putBoolean(NAME_ISBACKGROUND,true).commit();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {



        if (!isScanning)
        {
            // The default ranging is set up on the handler thread, because startRanging and the
            // region lists belong to it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A region with only an identifier and null fields. With a null replyTo,
                    // sendReply skips it, so its results go out only through sendBroadcast.
                    Region region = new Region("bb_scan_ranging", null, null, null, null);
                    RangingRegion mRegion = new RangingRegion(region, null);
                    // a sticky restart delivers a null intent
                    enableBrightBeacon = intent != null && intent.getBooleanExtra("enablebb",false);
                    startRanging(mRegion);
                    isScanning = true;
                }
            });
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        L.i("Service destroyed");
        unregisterReceiver(bluetoothBroadcastReceiver);
        unregisterReceiver(scanStartBroadcastReceiver);
        unregisterReceiver(afterScanBroadcastReceiver);
        // quit discards the queued tasks, and the join waits out the one running, so no cycle
        // restarts the scan or re-arms an alarm after they stop below.
        handlerThread.quit();
        try {
            handlerThread.join();
        } catch (InterruptedException e) {
            L.e("Interrupted while the scan thread quits", e);
        }
        if (adapter != null) {
            stopScanning();
        }
        isScanning = false;
        preferences.edit().putBoolean(NAME_ISBACKGROUND,false).commit();
        // Pending alarms are cancelled, so none fires into the receivers unregistered above.
        removeAfterScanCycleCallback();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Adds the region unless an equal one is already listed, then starts scanning if no scan is
     * running. A scan already in progress picks the region up at its next cycle end, because the
     * cycle task iterates rangedRegions.
     */
    private void startRanging(RangingRegion rangingRegion) {
        checkNotOnUiThread();
        L.v("Start ranging: " + rangingRegion.region);

        Preconditions.checkNotNull(adapter, "Bluetooth adapter cannot be null");

        if (!rangedRegions.contains(rangingRegion)) {
            rangedRegions.add(rangingRegion);
        }

        startScanning();
    }

    /**
     * Removes every ranged region whose identifier equals rangingRegionId, so duplicates under one
     * id are all removed. When no region of either kind remains, pending timers are cancelled, the
     * scan stops and the cycle map is emptied; otherwise the running cycle continues with the
     * rest.
     */
    private void stopRanging(String rangingRegionId) {
        L.v("Stopping ranging: " + rangingRegionId);

        checkNotOnUiThread();
        Iterator<RangingRegion> iterator = rangedRegions.iterator();
        while (iterator.hasNext()) {
            RangingRegion rangedRegion = iterator.next();
            if (rangingRegionId.equals(rangedRegion.region.getIdentifier())) {
                iterator.remove();
            }
        }

        if (rangedRegions.isEmpty() && monitoredRegions.isEmpty()) {
            removeAfterScanCycleCallback();
            stopScanning();
            beaconsFoundInScanCycle.clear();
        }
    }

    /**
     * Unlike startRanging, it appends without a duplicate check, so a region sent twice is listed
     * and processed twice until stopMonitoring removes every entry with its id.
     */
    public void startMonitoring(MonitoringRegion monitoringRegion) {
        checkNotOnUiThread();

        L.v("Starting monitoring: " + monitoringRegion.region);

        Preconditions.checkNotNull(adapter, "Bluetooth adapter cannot be null");

        monitoredRegions.add(monitoringRegion);
        startScanning();
    }


    /**
     * Same removal and shutdown rules as stopRanging, applied to monitoredRegions.
     */
    public void stopMonitoring(String monitoringRegionId) {
        L.v("Stopping monitoring: " + monitoringRegionId);

        checkNotOnUiThread();
        Iterator<MonitoringRegion> iterator = monitoredRegions.iterator();
        while (iterator.hasNext()) {
            MonitoringRegion monitoringRegion = iterator.next();
            if (monitoringRegionId.equals(monitoringRegion.region.getIdentifier())) {
                iterator.remove();
            }
        }

        if (monitoredRegions.isEmpty() && rangedRegions.isEmpty()) {
            removeAfterScanCycleCallback();
            stopScanning();
            beaconsFoundInScanCycle.clear();
        }
    }

    /**
     * Each guard below returns with scanning false and no timer armed, so the cycle stays idle
     * until a region is added or Bluetooth turns on.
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

        if (!adapter.isEnabled()) {
            L.d("Bluetooth is disabled, not starting scanning");
            return;
        }

        if (leScanCallback == null) {
            leScanCallback = new InternalLeScanCallback();
        }
        boolean success = adapter.startLeScan(leScanCallback);
        // On failure the error goes to errorReplyTo and no timer is armed, so cycling stops until
        // startScanning is called again.
        if (!success) {
            L.wtf("Bluetooth adapter did not start le scan");
            sendError(ERROR_COULD_NOT_START_LOW_ENERGY_SCANNING);
            return;
        }
        scanning = true;

        // Leftover timers are cancelled first, so only one end-of-scan timer is pending when the
        // scan-period timer is armed.
        removeAfterScanCycleCallback();
        setAlarm(true, afterScanBroadcastPendingIntent, scanPeriodTimeMillis());
    }

    /**
     * The flag is cleared before the adapter call, so an exception, which is only logged, still
     * leaves scanning false and lets startScanning run again.
     */
    private void stopScanning() {
        try {
            scanning = false;

            if (leScanCallback == null) {
                leScanCallback = new InternalLeScanCallback();
            }
            adapter.stopLeScan(leScanCallback);

        } catch (final Exception e) {
            L.wtf("BluetoothAdapter throws unexpected exception", e);
        }
    }

    private void sendError(Integer value) {
        if (errorReplyTo != null) {
            Message errorMsg = Message.obtain(null, MSG_ERROR_RESPONSE);
            errorMsg.getData().putInt("errorId", value);
            sendReply(errorReplyTo, errorMsg);
        }
    }

    /**
     * A null replyTo, as for the default ranging region, sends nothing. A RemoteException from a
     * dead client is logged and the cycle goes on.
     */
    private void sendReply(Messenger replyTo, Message msg) {
        if (replyTo != null) {
            try {
                replyTo.send(msg);
            } catch (RemoteException e) {
                L.e("Error while reporting message", e);
            }
        }
    }

    /**
     * Ranging takes precedence: with any ranged region the foreground period applies, even if
     * monitored regions exist too. Only a monitoring-only set uses the background period, and the
     * default region from onStartCommand keeps this on the foreground value until it is stopped.
     */
    private long scanPeriodTimeMillis() {
        if (!rangedRegions.isEmpty()) {
            return this.foregroundScanPeriod.scanPeriodMillis;
        } else {
            return this.backgroundScanPeriod.scanPeriodMillis;
        }
    }

    /**
     * Chosen by the same rule as scanPeriodTimeMillis. A result of 0 makes AfterScanCycleTask
     * restart the scan at once.
     */
    private long scanWaitTimeMillis() {
        if (!rangedRegions.isEmpty()) {
            return this.foregroundScanPeriod.waitTimeMillis;
        } else {
            return this.backgroundScanPeriod.waitTimeMillis;
        }
    }

    /**
     * fromScanning picks the task: true arms the end of a scan period, false the start of the next
     * one. On matching models the runnable is posted with a delay on the handler and pendingIntent
     * goes unused. Handler delays count uptime, so time the device spends in deep sleep does not
     * count toward them.
     */
    private void setAlarm(boolean fromScanning, PendingIntent pendingIntent, long delay) {
        if (deviceModel.contains("hm") || deviceModel.contains("HM") || deviceModel.contains("xiaomi")
                || deviceModel.contains("zte") || deviceModel.contains("ZTE")) {
            if (fromScanning) {
                handler.postDelayed(afterScanCycleTask, delay);
            } else {
                handler.postDelayed(delayTask, delay);
            }
        } else {
            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and can wake the
            // device. On newer platform levels set may deliver later than asked, so delay is a
            // minimum.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay,
                    pendingIntent);
        }
    }

    /**
     * Runs on the Looper of the thread that built the service and only hands work over to the scan
     * thread.
     */
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // what, the data bundle and replyTo are copied out before posting, because the Message
            // is recycled once handleMessage returns.
            final int what = msg.what;
            final Bundle bundle = msg.getData();
            final Messenger replyTo = msg.replyTo;
            handler.post(new Runnable() {
                @Override
                public void run() {

                    switch (what) {

                        case MSG_START_RANGING: {
                            // The class loader lets the bundle unparcel Region, a type from this
                            // package.
                            bundle.setClassLoader(Region.class.getClassLoader());
                            Region region = bundle.getParcelable("region");
                            RangingRegion rangedRegion = new RangingRegion(region, replyTo);
                            startRanging(rangedRegion);
                            break;
                        }

                        case MSG_STOP_RANGING: {
                            String regionId = bundle.getString("regionId");
                            stopRanging(regionId);
                            break;
                        }

                        case MSG_START_MONITORING: {
                            bundle.setClassLoader(Region.class.getClassLoader());
                            Region region = bundle.getParcelable("region");
                            MonitoringRegion monitoringRegion = new MonitoringRegion(region, replyTo);
                            startMonitoring(monitoringRegion);
                            break;
                        }

                        case MSG_STOP_MONITORING: {
                            String monitoringRegionId = bundle.getString("regionId");
                            stopMonitoring(monitoringRegionId);
                            break;
                        }

                        // A message with either id registers replyTo as the target for sendError.
                        case MSG_REGISTER_ERROR_LISTENER:
                        case MSG_ERROR_RESPONSE: {
                            errorReplyTo = replyTo;
                            break;
                        }

                        case MSG_SET_FOREGROUND_SCAN_PERIOD: {
                            bundle.setClassLoader(ScanPeriodData.class.getClassLoader());
                            // Applied when a timer is next armed. The timer already pending keeps
                            // its delay.
                            foregroundScanPeriod = bundle.getParcelable("scanPeriod");
                            L.d("Setting foreground scan period: " + foregroundScanPeriod);
                            break;
                        }

                        case MSG_SET_BACKGROUND_SCAN_PERIOD: {
                            bundle.setClassLoader(ScanPeriodData.class.getClassLoader());
                            backgroundScanPeriod = bundle.getParcelable("scanPeriod");
                            L.d("Setting background scan period: " + backgroundScanPeriod);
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

    /**
     * Records one cycle's sightings into beaconsFoundInScanCycle. No region matching happens here;
     * it waits for the end of the cycle.
     */
    private class InternalLeScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Taken first, so the stored time is when the packet arrived. The cycle later compares
            // it against its stop time.
            long scannedAt = System.currentTimeMillis();
            checkNotOnUiThread();
            // Packets that do not parse as a beacon are ignored.
            Beacon beacon = Utils.beaconFromLeScan(device, rssi, scanRecord);
            if (beacon == null) {
                return;
            }

            // A device-name or isAliAd packet never adds an entry on its own. It is merged into a
            // beacon already heard this cycle with the same MAC address, compared
            // case-insensitively, which gets the fresh rssi and the bright flag. Example: a packet
            // from aa:bb:cc:dd:ee:ff followed by a name packet from AA:BB:CC:DD:EE:FF updates the
            // stored beacon. If no match exists and the parsed beacon is not already bright, the
            // packet is dropped.
            if (Beacons.isDeviceNameAd(scanRecord)||Beacons.isAliAd(scanRecord)){
                Iterator<Map.Entry<Beacon, Long>> iterator = beaconsFoundInScanCycle.entrySet().iterator();
                while (iterator.hasNext()){
                    Map.Entry<Beacon, Long> mapEntry = iterator.next();
                    if (mapEntry.getKey().getMacAddress().toLowerCase().equals(beacon
                            .getMacAddress().toLowerCase())){
                        beacon = mapEntry.getKey();
                        beacon.setRssi(rssi);
                        beacon.setBrightBeacon(true);
                        break;
                    }
                }

                if (!beacon.isBrightBeacon()){
                    return;
                }
            }

            // With the enablebb extra set, beacons not flagged as bright are not recorded.
            if (enableBrightBeacon){
                if (!beacon.isBrightBeacon()){
                    return;
                }
            }

            // If an equal key is already present, the map keeps that key object and only stores
            // the newer time. Equality is Beacon's own.
            beaconsFoundInScanCycle.put(beacon, scannedAt);
        }
    }

    private class AfterScanCycleTask implements Runnable {
        /**
         * Every ranged region receives the whole cycle map, not only the beacons matching it.
         */
        private void processRanging() {
            for (RangingRegion rangedRegion : rangedRegions) {
                rangedRegion.processFoundBeacons(beaconsFoundInScanCycle);
            }
        }

        /**
         * Collects, in list order, the monitored regions that Utils.isBeaconInRegion matches with
         * beacon. The result is empty when none match.
         */
        private List<MonitoringRegion> matchingMonitoredRegions(Beacon beacon) {
            List<MonitoringRegion> matchedRegions = new ArrayList();
            for (MonitoringRegion monitoredRegion : monitoredRegions) {
                if (Utils.isBeaconInRegion(beacon, monitoredRegion.region)) {
                    matchedRegions.add(monitoredRegion);
                }
            }
            return matchedRegions;
        }

        /**
         * Runs after findExitedRegions, so exit checks see each region before this pruning.
         */
        private void removeNotSeenBeacons(long stopScanTimeMillis) {
            for (RangingRegion rangedRegion : rangedRegions) {
                rangedRegion.removeNotSeenBeacons(stopScanTimeMillis);
            }
            for (MonitoringRegion monitoredRegion : monitoredRegions) {
                monitoredRegion.removeNotSeenBeacons(stopScanTimeMillis);
            }
        }

        /**
         * A region matched by several beacons is processed once per matching beacon, and is added
         * again each time markAsSeen returns true. Regions that no beacon matches are not touched
         * here.
         */
        private List<MonitoringRegion> findEnteredRegions(long stopScanTimeMillis) {
            List<MonitoringRegion> didEnterMonitors = new ArrayList();

            for (Map.Entry<Beacon, Long> beaconEntry : beaconsFoundInScanCycle.entrySet()) {
                for (MonitoringRegion monitoringRegion : matchingMonitoredRegions(beaconEntry.getKey())) {
                    monitoringRegion.processFoundBeacons(beaconsFoundInScanCycle);
                    if (monitoringRegion.markAsSeen(stopScanTimeMillis)) {
                        didEnterMonitors.add(monitoringRegion);
                    }
                }
            }

            return didEnterMonitors;
        }

        /**
         * Checks every monitored region, whether heard this cycle or not, against the stop time.
         */
        private List<MonitoringRegion> findExitedRegions(long stopScanTimeMillis) {
            List<MonitoringRegion> didExitMonitors = new ArrayList();

            for (MonitoringRegion monitoringRegion : monitoredRegions) {
                if (monitoringRegion.didJustExit(stopScanTimeMillis)) {
                    didExitMonitors.add(monitoringRegion);
                }
            }
            return didExitMonitors;
        }

        /**
         * One broadcast is sent per ranging region per cycle; a region with a replyTo also gets
         * its RangingResult, and each entered or exited monitoring region its new state.
         */
        private void invokeCallbacks(List<MonitoringRegion> enteredMonitoringRegions,
                                     List<MonitoringRegion> exitedMonitoringRegions) {
            // Every ranged region is reported every cycle, even when it found nothing.
            for (RangingRegion rangedRegion : rangedRegions) {
                sendBroadcast(rangedRegion.getBeacons());
                Message rangingResponseMsg = Message.obtain(null, MSG_RANGING_RESPONSE);
                rangingResponseMsg.getData().putParcelable("rangingResult",
                        new RangingResult(rangedRegion.region, rangedRegion.getBeacons()));
                sendReply(rangedRegion.replyTo, rangingResponseMsg);
            }
            for (MonitoringRegion enteredRegion : enteredMonitoringRegions) {
                sendMonitoringResponse(enteredRegion, enteredRegion.getBeacons());
            }
            for (MonitoringRegion exitedRegion : exitedMonitoringRegions) {
                sendMonitoringResponse(exitedRegion, exitedRegion.getBeaconsExited());
            }
        }

        /**
         * The beacons are copied into an ArrayList because the bundle stores only ArrayLists of
         * parcelables.
         */
        private void sendMonitoringResponse(MonitoringRegion monitoringRegion, Collection<Beacon> beacons) {
            Message monitoringResponseMsg = Message.obtain(null, MSG_MONITORING_RESPONSE);
            monitoringResponseMsg.getData().putParcelable("region", monitoringRegion.region);
            monitoringResponseMsg.getData().putSerializable("state", monitoringRegion.getState());
            monitoringResponseMsg.getData().putParcelableArrayList("beacons", new ArrayList<Beacon>(beacons));
            sendReply(monitoringRegion.replyTo, monitoringResponseMsg);
        }

        @Override
        public void run() {
            checkNotOnUiThread();
            // Read before the scan stops; this one time is used by every region check in the
            // cycle.
            long stopScanTimeMillis = System.currentTimeMillis();
            stopScanning();
            processRanging();
            List<MonitoringRegion> enteredMonitoringRegions = findEnteredRegions(stopScanTimeMillis);
            List<MonitoringRegion> exitedMonitoringRegions = findExitedRegions(stopScanTimeMillis);
            removeNotSeenBeacons(stopScanTimeMillis);
            // Cleared before the callbacks, which read the regions' own beacon sets, so the next
            // scan starts with an empty map.
            beaconsFoundInScanCycle.clear();
            invokeCallbacks(enteredMonitoringRegions, exitedMonitoringRegions);
            // A zero wait restarts the scan at once on this thread. Otherwise the second timer
            // leads to DelayTask, and since startScanning returns early when no regions remain or
            // Bluetooth is off, the cycle ends there.
            if (scanWaitTimeMillis() == 0) {
                startScanning();
            } else {
                setAlarm(false, scanStartBroadcastPendingIntent, scanWaitTimeMillis());
            }
        }
    }

    //发送广播 beacon 数据
    private void sendBroadcast(Collection<Beacon> beaconsCollection){
        // The beacons travel as an ArrayList extra under NAME_LIST. setPackage limits delivery to
        // receivers in this app's own package.
        Intent intent = new Intent();
        intent.setAction(ACTION_SCAN_MESSAGE);
        intent.setPackage(getPackageName());
        ArrayList<Beacon> beacons = new ArrayList<Beacon>();
        beacons.addAll(beaconsCollection);
        intent.putParcelableArrayListExtra(NAME_LIST,beacons);
        getApplicationContext().sendBroadcast(intent);
        beacons.clear();
        beacons = null;
    }

    private void checkNotOnUiThread() {
    }

    /**
     * Starts the next scan period once the wait time has passed, through startScanning and all of
     * its guards.
     */
    private class DelayTask implements Runnable {

        @Override
        public void run() {
            startScanning();
        }
    }

    /**
     * Bluetooth OFF cancels timers, stops the scan and drops the cycle's sightings, but keeps all
     * regions; ON restarts scanning if any region is listed. Intermediate states and a missing
     * state extra (-1) are ignored, and both cases run on the handler thread.
     */
    private BroadcastReceiver createBluetoothBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    return;
                }
                int bluetoothAdapterCurrentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (bluetoothAdapterCurrentState == BluetoothAdapter.STATE_OFF) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            L.i("Bluetooth is OFF: stopping scanning");
                            removeAfterScanCycleCallback();
                            stopScanning();
                            beaconsFoundInScanCycle.clear();
                        }
                    });
                } else if (bluetoothAdapterCurrentState == BluetoothAdapter.STATE_ON) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!monitoredRegions.isEmpty() || !rangedRegions.isEmpty()) {
                                L.i(String.format("Bluetooth is ON: resuming scanning (monitoring: %d ranging:%d)",
                                        monitoredRegions.size(), rangedRegions.size()));
                                startScanning();
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Clears both handler tasks and both alarms, whichever path setAlarm used, so no stale timer
     * can end or restart a cycle.
     */
    private void removeAfterScanCycleCallback() {
        handler.removeCallbacks(afterScanCycleTask);
        handler.removeCallbacks(delayTask);
        alarmManager.cancel(afterScanBroadcastPendingIntent);
        alarmManager.cancel(scanStartBroadcastPendingIntent);
    }

    /**
     * Turns the end-of-scan alarm into AfterScanCycleTask on the handler thread, off the main
     * thread this receiver runs on.
     */
    private BroadcastReceiver createAfterScanBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handler.post(afterScanCycleTask);
            }
        };
    }

    /**
     * Same pattern for the wait-time alarm, which leads to DelayTask.
     */
    private BroadcastReceiver createScanStartBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handler.post(delayTask);
            }
        };
    }

}
