/*
 * Checks that both BlueGattConnection classes, this package's and the one in
 * com.evrovel.beacon.connection, open a GATT link to an installed BeaconDevice, discover its
 * services and report the same callback sequence. check() takes each class's connect, service list
 * and close as method references, so one set of assertions covers both.
 */
package com.evrovel.beacon.sdk.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.evrovel.beacon.stubs.BeaconDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The raw GATT link of both packages.
 */
@RunWith(RobolectricTestRunner.class)
public class BlueGattConnectionTest {

    /**
     * Shared by both runs; check() clears it first.
     */
    private final List<String> events = new ArrayList<>();

    private final GattConnectionCallback callback = new GattConnectionCallback() {
        @Override
        public void onServicesDiscovered(boolean success, int status) {
            events.add("discovered " + success);
        }

        @Override
        public void onDisConnected(int status) {
            events.add("disconnected");
        }

        @Override
        public void onConnected() {
            events.add("connected");
        }
    };

    private void check(Runnable connect, Supplier<List<BluetoothGattService>> services, Runnable close) {
        events.clear();
        // There is no service list before connecting.
        assertNull(services.get());
        connect.run();
        // Connection and discovery callbacks are posted to the main looper; idling runs them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("connected", "discovered true"), events);
        // The installed device exposes two GATT services.
        assertEquals(2, services.get().size());
        close.run();
        // close reports the disconnect at once, without idling the looper, as the third event.
        assertEquals("disconnected", events.get(2));
    }

    @Test
    public void connectsListsServicesAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BeaconDevice device = new BeaconDevice("C0:00:00:00:00:01", 3, 5, "0123456789abcdef0123456789abcdef",
                "e2c56db5-dffb-48d2-b060-d0f5a71096e0", 1, 2, "gatt");
        device.install(adapter);

        // The address is given in lower case, while the device was installed with upper-case
        // letters.
        BlueGattConnection connection = new BlueGattConnection(app, "c0:00:00:00:00:01");
        connection.setGattConnectionCallback(callback);
        check(connection::connect, connection::getService, connection::close);

        com.evrovel.beacon.connection.BlueGattConnection old =
                new com.evrovel.beacon.connection.BlueGattConnection(app, "c0:00:00:00:00:01");
        old.setGattConnectionCallback(callback);
        check(old::connect, old::getService, old::close);
    }
}
