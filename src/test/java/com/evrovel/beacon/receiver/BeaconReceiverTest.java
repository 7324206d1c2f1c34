/*
 * Tests BeaconReceiver: at boot it restarts ScanService with the region saved in preferences, at
 * unlock it restarts it and broadcasts ACTION_USER_PRESENT_MESSAGE, and without the background
 * flag it starts nothing.
 */
package com.evrovel.beacon.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evrovel.beacon.sdk.Region;
import com.evrovel.beacon.sdk.service.ScanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void restartsTheScanWithTheSavedRegionAtBootAndUnlock() {
        // Saves the flag and a region with id, MAC and major only; commit writes synchronously, so
        // the receiver sees them at once.
        app.getSharedPreferences("BACKGROUNDSERVICE", 0).edit().putBoolean("ISBACKGROUND", true)
                .putString("REGIN_RID", "saved").putString("REGIN_MAC", "C0:00:00:00:00:01").putInt("REGIN_MAJOR", 7).commit();
        BeaconReceiver receiver = new BeaconReceiver();

        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScanService.class.getName(), started.getComponent().getClassName());
        // The rebuilt Region has a null UUID and minor, since those keys were never saved.
        assertEquals(new Region("saved", null, "C0:00:00:00:00:01", 7, null), started.getParcelableExtra("TYPE_REGION", Region.class));

        receiver.onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(ScanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The unlock case also sends a broadcast, checked here by its action.
        assertEquals(ScanService.ACTION_USER_PRESENT_MESSAGE, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void startsNothingUnlessTheScanRanInTheBackground() {
        // Fresh preferences have no ISBACKGROUND flag, so boot starts no service.
        new BeaconReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
