/*
 * Runs ScanService under Robolectric with two BeaconDevices advertising on the shadow adapter, and
 * ends each scan period or wait by firing the alarm the service schedules. Results are read either
 * from the scan broadcast, which MarshallingApplication passes through a Parcel, or through a
 * BeaconManager bound to the service. That manager's ranging, monitoring and error listeners all
 * append to one events list. The helpers pump the main looper while waiting, since the service's
 * work is posted there.
 */
package com.evrovel.beacon.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;

import com.evrovel.beacon.sdk.Beacon;
import com.evrovel.beacon.sdk.BeaconManager;
import com.evrovel.beacon.sdk.MonitoringListener;
import com.evrovel.beacon.sdk.Region;
import com.evrovel.beacon.sdk.Utils;
import com.evrovel.beacon.stubs.BeaconDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The real ScanService under Robolectric, the radio played by BeaconDevice.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {

    /**
     * Two different UUIDs, so region filters can tell deviceA from deviceB.
     */
    private static final String UUID_A = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    private static final String UUID_B = "fda50693-a4e2-4fb1-afcf-c6eb07647825";
    private static final String KEY = "0123456789abcdef0123456789abcdef";

    private Application app;
    private BluetoothAdapter adapter;
    private ShadowAlarmManager alarms;
    private final BeaconDevice deviceA = new BeaconDevice("C0:00:00:00:00:0A", 3, 5, KEY, UUID_A, 1, 2, "a");
    private final BeaconDevice deviceB = new BeaconDevice("C0:00:00:00:00:0B", 3, 5, KEY, UUID_B, 3, 4, "b");
    /**
     * Filled by connectedManager's listeners; ready comes first, which is why ranging results are
     * read from index 1.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The shadow alarm manager lets tests inspect the service's scheduled alarms and fire them
        // by hand.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s, before
        // failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private void awaitScanning() throws InterruptedException {
        // A registered LE scan callback means the service has started scanning.
        await(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    /** Ends the scan period (or the wait) as the alarm would. */
    private void fireAlarm() throws InterruptedException {
        // Waits until the service has scheduled the alarm so it is not fired before it exists,
        // then idles so the work it triggers runs.
        await(() -> alarms.peekNextScheduledAlarm() != null);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Marshals each broadcast as Android's binder does when it is sent: ScanService clears its
     * list once sendBroadcast returns.
     */
    public static class MarshallingApplication extends Application {
        @Override
        public void sendBroadcast(Intent intent) {
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent sent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // An Intent rebuilt from a Parcel needs a class loader for its extras; Beacon's lets
            // receivers read the Beacon list.
            sent.setExtrasClassLoader(Beacon.class.getClassLoader());
            super.sendBroadcast(sent);
        }
    }

    private List<Beacon> scanBroadcast(Intent start) throws InterruptedException {
        List<Intent> broadcasts = new ArrayList<>();
        // Registered before the service starts, so the first broadcast is caught.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(ScanService.ACTION_SCAN_MESSAGE));
        // The start intent's extras, such as enablebb, are passed to the service's start command.
        Robolectric.buildService(ScanService.class, start).create().startCommand(0, 1);
        awaitScanning();
        deviceA.advertise(adapter, -70, deviceA.advert(true));
        deviceB.advertise(adapter, -50, deviceB.advert(false));
        deviceB.advertise(adapter, -40, deviceB.nameAdvert());
        // A short raw packet for deviceA at -30; A still ranks below B's -40 in the broadcast, so
        // this packet did not set A's RSSI.
        deviceA.advertise(adapter, -30, new byte[]{2, 0x01, 0x06, 3, (byte) 0xFF, 0x59, 0x00});
        // Ending the scan period makes the service broadcast what it heard.
        fireAlarm();
        await(() -> !broadcasts.isEmpty());
        // Only the first broadcast is read.
        return broadcasts.get(0).getParcelableArrayListExtra(ScanService.NAME_LIST, Beacon.class);
    }

    @Test
    @Config(application = MarshallingApplication.class)
    public void broadcastsTheBeaconsOfAScanStrongestFirst() throws Exception {
        List<Beacon> beacons = scanBroadcast(new Intent());
        assertEquals(2, beacons.size());
        // the name advert flagged B, heard before, and gave it its RSSI
        assertEquals(UUID_B, beacons.get(0).getUuid());
        assertEquals(-40, beacons.get(0).getRssi());
        assertTrue(beacons.get(0).isBrightBeacon());
        assertEquals(UUID_A, beacons.get(1).getUuid());
    }

    @Test
    @Config(application = MarshallingApplication.class)
    public void enablebbKeepsOnlyFlaggedBeacons() throws Exception {
        List<Beacon> beacons = scanBroadcast(new Intent().putExtra("enablebb", true));
        // With enablebb, deviceB is dropped and deviceA is left alone.
        assertEquals(1, beacons.size());
        assertEquals(UUID_A, beacons.get(0).getUuid());
    }

    private BeaconManager connectedManager() throws InterruptedException {
        ScanService service = Robolectric.buildService(ScanService.class).create().get();
        // Registers the real service's binder for bindService, so BeaconManager.connect binds to
        // this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScanService.class), service.onBind(null));
        BeaconManager manager = new BeaconManager(app);
        manager.setRangingListener(result -> events.add(result));
        manager.setMonitoringListener(new MonitoringListener() {
            @Override
            public void onEnteredRegion(Region region, List<Beacon> beacons) {
                events.add("entered " + region.getIdentifier() + " " + beacons.size());
            }

            @Override
            public void onExitedRegion(Region region, List<Beacon> beacons) {
                events.add("exited " + region.getIdentifier());
            }
        });
        manager.setErrorListener(rc -> events.add(rc));
        manager.connect(() -> events.add("ready"));
        await(() -> events.contains("ready"));
        return manager;
    }

    @Test
    public void rangingRepliesWithTheRegionsBeaconsUntilStopped() throws Exception {
        BeaconManager manager = connectedManager();
        // The region's UUID is upper case while deviceA's is lower case, so the match ignores
        // case; deviceB's other UUID is left out.
        Region region = new Region("a", UUID_A.toUpperCase(), null, null, null);
        manager.startRanging(region);
        awaitScanning();
        deviceA.advertise(adapter, -70, deviceA.advert(true));
        deviceB.advertise(adapter, -50, deviceB.advert(true));
        fireAlarm();
        // ready plus one ranging result.
        await(() -> events.size() == 2);
        RangingResult result = (RangingResult) events.get(1);
        assertEquals(region, result.region);
        assertEquals(1, result.beacons.size());
        assertEquals("C0:00:00:00:00:0A", result.beacons.get(0).getMacAddress());

        await(() -> alarms.peekNextScheduledAlarm() != null); // the wait before the next scan
        manager.stopRanging(region);
        // Stopping ranging cancels the pending alarm.
        await(() -> alarms.getScheduledAlarms().isEmpty());
        // Sending the after-scan action by hand checks that a stopped ranging produces no further
        // result.
        app.sendBroadcast(new Intent("scan_afterScan"));
        // The sleep and idle give a late result time to arrive; the count must still be 2.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.size());
    }

    @Test
    // ScanService's clock is then Robolectric's, which the test moves on
    @Config(instrumentedPackages = "com.evrovel.beacon.sdk.service")
    public void monitoringReportsEnteringAndLeavingTheRegion() throws Exception {
        BeaconManager manager = connectedManager();
        // Monitors by MAC address, given in lower case while deviceA's is upper case.
        manager.startMonitoring(new Region("m", null, "c0:00:00:00:00:0a", null, null));
        awaitScanning();
        deviceA.advertise(adapter, -70, deviceA.advert(true));
        fireAlarm();
        await(() -> events.contains("entered m 1"));

        fireAlarm(); // the wait is over: scan again
        awaitScanning();
        // With the clock past EXPIRATION_MILLIS and no advert in this scan, deviceA counts as
        // unheard when the period ends.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ScanService.EXPIRATION_MILLIS + 1000));
        fireAlarm();
        await(() -> events.contains("exited m"));
    }

    /** A beacon heard again after it went unheard past EXPIRATION_MILLIS is no longer exited. */
    @Test
    public void aBeaconHeardAgainIsNoLongerExited() {
        RangingRegion region = new RangingRegion(new Region("r", null, null, null, null), null);
        Beacon beacon = Utils.beaconFromLeScan(adapter.getRemoteDevice(deviceA.macAddress), -70, deviceA.advert(true));
        Map<Beacon, Long> found = new HashMap<>();
        // Worked times: heard at 0, checked at EXPIRATION_MILLIS + 1, heard again at
        // EXPIRATION_MILLIS + 2.
        found.put(beacon, 0L);
        region.processFoundBeacons(found);
        // One millisecond past the expiration, the beacon moves to the exited list.
        region.removeNotSeenBeacons(ScanService.EXPIRATION_MILLIS + 1);
        assertEquals(1, region.getBeaconsExited().size());
        // The same Beacon key with a later time, as a new scan would report it.
        found.put(beacon, ScanService.EXPIRATION_MILLIS + 2);
        region.processFoundBeacons(found);
        assertTrue(region.getBeaconsExited().isEmpty());
        assertEquals(1, region.getBeacons().size());
    }

    @Test
    public void theNextCycleUsesTheNewScanPeriod() throws Exception {
        BeaconManager manager = connectedManager();
        // A 2500 ms scan and a 700 ms wait in the foreground; the background values are not the
        // ones asserted below.
        manager.setForegroundScanPeriod(2500, 700);
        manager.setBackgroundScanPeriod(3500, 900);
        manager.startRanging(new Region("r", null, null, null, null));
        awaitScanning();
        await(() -> alarms.peekNextScheduledAlarm() != null);
        // The first alarm ends the 2500 ms scan period, measured from the current elapsed time.
        assertEquals(2500, alarms.peekNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime());
        fireAlarm();
        await(() -> alarms.peekNextScheduledAlarm() != null);
        // Once that alarm fires, the next one ends the 700 ms wait.
        assertEquals(700, alarms.peekNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime());
    }

    @Test
    public void anAdapterThatRefusesToScanIsReportedToTheErrorListener() throws Exception {
        // With airplane mode on, the test expects the adapter to refuse to scan.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        BeaconManager manager = connectedManager();
        manager.startMonitoring(new Region("m", null, null, null, null));
        await(() -> events.contains(ScanService.ERROR_COULD_NOT_START_LOW_ENERGY_SCANNING));
        // No alarm is scheduled when scanning never started.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
