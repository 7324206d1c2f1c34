/*
 * Runs the library end to end inside Robolectric. It starts a VendorServer, installs a
 * BeaconDevice on Robolectric's Bluetooth adapter, ranges a region through BeaconManager and a
 * bound ScanService, then authenticates with the beacon found through BeaconConnection and writes
 * a new name to it. Every listener and callback pushes into one shared queue, and next() advances
 * the main looper until something arrives, so each step takes exactly one event in the order the
 * library reports them. The run ends by waiting until the server has recorded two device reports,
 * then stops it.
 */
package com.evrovel.beacon.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.evrovel.beacon.net.BRTProtocol;
import com.evrovel.beacon.sdk.Beacon;
import com.evrovel.beacon.sdk.BeaconConfig;
import com.evrovel.beacon.sdk.BeaconManager;
import com.evrovel.beacon.sdk.Region;
import com.evrovel.beacon.sdk.Throwable;
import com.evrovel.beacon.sdk.connection.BeaconCharacteristics;
import com.evrovel.beacon.sdk.connection.BeaconConnection;
import com.evrovel.beacon.sdk.connection.ConnectionCallback;
import com.evrovel.beacon.sdk.connection.WriteCallback;
import com.evrovel.beacon.sdk.service.RangingResult;
import com.evrovel.beacon.sdk.service.ScanService;
import com.evrovel.beacon.stubs.BeaconDevice;
import com.evrovel.beacon.stubs.VendorServer;

import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The library as an app uses it, with Robolectric as the host and the stand-ins of stubs/ as the
 * beacon and the vendor's server: range a region, connect to its beacon, rename it.
 * Run: mvn test -Dtest=BeaconExample
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconExample {

    /**
     * The same key is given to the device and to the app's manifest meta-data below.
     */
    private static final String APP_KEY = "0123456789abcdef0123456789abcdef";

    /**
     * Shared by every listener and callback in run(); an event of an unexpected type makes the
     * cast after next() throw ClassCastException, which is how an authentication or write error
     * surfaces.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    /** Runs the main looper and its clock, as the host does, until the library reports something. */
    private Object next() throws InterruptedException {
        // Each pass advances the looper clock by 10 ms and then waits up to 10 ms of real time, so
        // 3000 passes give up after about 30 seconds of looper time.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Object event = events.poll(10, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        throw new IllegalStateException("nothing happened");
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server listens on the port taken from BRTProtocol.Host, so the library's requests to
        // that host reach it; firmware files go to a fresh temporary directory.
        VendorServer server = VendorServer.start(URI.create(BRTProtocol.Host).getPort(),
                Files.createTempDirectory("firmware").toFile());
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BeaconDevice device = new BeaconDevice("C0:FF:EE:00:00:01", 3, 5, APP_KEY,
                "e2c56db5-dffb-48d2-b060-d0f5a71096e0", 1, 2, "lobby");
        device.install(adapter);
        // The host's part: the app's manifest meta-data carries its key, and binding reaches the service.
        Bundle metaData = new Bundle();
        metaData.putString("BRTBEACON_APPKEY", APP_KEY);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        ScanService service = Robolectric.buildService(ScanService.class).create().get();
        // Registers the service's binder, so the bindService call made by BeaconManager.connect is
        // answered with it and onServiceConnected runs.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScanService.class), service.onBind(null));

        BeaconManager manager = new BeaconManager(app);
        // Ranging results and the ready signal share the queue, so the first next() below must
        // take "ready" before ranging starts.
        manager.setRangingListener(events::add);
        manager.connect(() -> events.add("ready"));
        // Consumes "ready"; a startRanging made before this would be dropped with a warning,
        // because send() needs the service messenger.
        next();
        manager.startRanging(new Region("lobby", "e2c56db5-dffb-48d2-b060-d0f5a71096e0", null, null, null));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Polls with no time limit until the service has scheduled the alarm that ends its scan
        // period, so the advert is sent only once the scan is running.
        while (alarms.peekNextScheduledAlarm() == null) { // the scan is on and its period set
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        device.advertise(adapter, -58, device.advert(true));
        // Firing the pending alarm ends the period at once instead of waiting for it, which brings
        // the ranging reply that the next call reads.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()); // the scan period is over
        RangingResult result = (RangingResult) next();
        System.out.println("Ranged: " + result);
        // Only the region's identifier is sent to the service.
        manager.stopRanging(result.region);

        // Throws IndexOutOfBoundsException if the scan found no beacon.
        Beacon beacon = result.beacons.get(0);
        BeaconConnection connection = new BeaconConnection(app, beacon, new ConnectionCallback() {
            @Override
            public void onAuthenticated(BeaconCharacteristics characteristics) {
                events.add(characteristics);
            }

            @Override
            public void onAuthenticationError(Throwable throwable) {
                events.add(throwable.getError());
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }
        });
        // Callbacks land in the queue; an authentication error enqueues an error value instead, so
        // the cast below fails.
        connection.connect();
        BeaconCharacteristics characteristics = (BeaconCharacteristics) next();
        System.out.println("Connected: " + characteristics.getName() + " " + characteristics.getUuid()
                + " major " + characteristics.getMajor() + " " + characteristics);

        BeaconConfig config = new BeaconConfig();
        config.setName("reception");
        // onSuccess adds nothing, so the BeaconCharacteristics awaited next can only come from
        // onAuthenticated, while a failed write adds a value of another kind.
        connection.setBeaconCharacteristic(config, new WriteCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Throwable throwable) {
                events.add(throwable.getError());
            }
        });
        characteristics = (BeaconCharacteristics) next();
        System.out.println("Renamed: " + characteristics.getName() + " major " + characteristics.getMajor());
        connection.close();
        manager.disconnect();
        // Polls with no time limit; two entries match the two authentications in this run.
        while (server.deviceInfo().size() < 2) { // each authentication reports the beacon to the vendor
            Thread.sleep(10);
        }
        server.stop();
    }
}
