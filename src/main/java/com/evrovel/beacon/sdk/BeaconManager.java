/*
 * Gives the app one object for ranging and monitoring. connect binds ScanService; after that, each
 * start, stop or scan-period request becomes a Message with a Bundle, sent to the service's
 * Messenger with replyTo set so the answers come back to IncomingHandler. That handler runs on the
 * main looper and passes ranging results, region entries and exits, and error codes to whichever
 * listener is set. Requests made before the service is bound, or after disconnect, are logged and
 * dropped, so callers wait for ServiceReadyCallback first.
 */
package com.evrovel.beacon.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.evrovel.beacon.sdk.internal.Preconditions;
import com.evrovel.beacon.sdk.service.RangingResult;
import com.evrovel.beacon.sdk.service.ScanPeriodData;
import com.evrovel.beacon.sdk.service.ScanService;
import com.evrovel.beacon.sdk.utils.L;

import java.util.ArrayList;

/**
 * The app's entry to ranging and monitoring: binds ScanService, sends it the regions and scan
 * periods, and hands its replies to the listeners on the main thread.
 */
public class BeaconManager {

    private final Context context;
    private final InternalServiceConnection serviceConnection;
    private final Messenger incomingMessenger;
    /**
     * Non-null only while bound: set in onServiceConnected, cleared by disconnect or
     * onServiceDisconnected, and checked by send() before every request.
     */
    private Messenger serviceMessenger;
    /**
     * Kept after use, so a later onServiceConnected calls it again.
     */
    private ServiceReadyCallback callback;
    private RangingListener rangingListener;
    private MonitoringListener monitoringListener;
    private ErrorListener errorListener;

    public BeaconManager(Context context) {
        this.context = Preconditions.checkNotNull(context);
        this.serviceConnection = new InternalServiceConnection();
        // Built here, so every reply is handled on the main looper whichever thread creates the
        // manager.
        this.incomingMessenger = new Messenger(new IncomingHandler());
    }

    /**
     * Binds the scanning service; callback runs once it is bound.
     */
    public void connect(ServiceReadyCallback callback) {
        this.callback = Preconditions.checkNotNull(callback, "callback cannot be null");
        // Already bound: the callback runs at once, synchronously, and no second bind is made.
        if (serviceMessenger != null) {
            callback.onServiceReady();
            return;
        }
        // When binding fails, only a warning is logged and the callback never runs.
        if (!context.bindService(new Intent(context, ScanService.class), serviceConnection, Context.BIND_AUTO_CREATE)) {
            L.w("Could not bind service");
        }
    }

    public void disconnect() {
        // There is nothing to unbind unless the service messenger is held.
        if (serviceMessenger == null) {
            return;
        }
        context.unbindService(serviceConnection);
        // Cleared so that later requests are dropped by send() instead of reaching a service this
        // manager no longer binds.
        serviceMessenger = null;
    }

    public void setRangingListener(RangingListener listener) {
        this.rangingListener = Preconditions.checkNotNull(listener, "listener cannot be null");
    }

    public void setMonitoringListener(MonitoringListener listener) {
        this.monitoringListener = Preconditions.checkNotNull(listener, "listener cannot be null");
    }

    public void setErrorListener(ErrorListener listener) {
        // Unlike the other setters, this one accepts null; when the service is not yet bound,
        // registration waits for onServiceConnected.
        this.errorListener = listener;
        if (serviceMessenger != null) {
            registerErrorListener();
        }
    }

    public void startRanging(Region region) {
        sendRegion(ScanService.MSG_START_RANGING, region);
    }

    public void stopRanging(Region region) {
        // Only the identifier is sent; region must not be null, because getIdentifier is called on
        // it without a check.
        sendRegionId(ScanService.MSG_STOP_RANGING, region);
    }

    public void startMonitoring(Region region) {
        sendRegion(ScanService.MSG_START_MONITORING, region);
    }

    public void stopMonitoring(Region region) {
        sendRegionId(ScanService.MSG_STOP_MONITORING, region);
    }

    /**
     * The cycle used while a region is ranged.
     */
    public void setForegroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
        // Both values travel in one ScanPeriodData under the key "scanPeriod".
        sendScanPeriod(ScanService.MSG_SET_FOREGROUND_SCAN_PERIOD, scanPeriodMillis, waitTimeMillis);
    }

    /**
     * The cycle used while regions are only monitored.
     */
    public void setBackgroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
        sendScanPeriod(ScanService.MSG_SET_BACKGROUND_SCAN_PERIOD, scanPeriodMillis, waitTimeMillis);
    }

    private void sendRegion(int what, Region region) {
        Bundle data = new Bundle();
        data.putParcelable("region", Preconditions.checkNotNull(region, "region cannot be null"));
        send(what, data);
    }

    private void sendRegionId(int what, Region region) {
        Bundle data = new Bundle();
        data.putString("regionId", region.getIdentifier());
        send(what, data);
    }

    private void sendScanPeriod(int what, long scanPeriodMillis, long waitTimeMillis) {
        Bundle data = new Bundle();
        data.putParcelable("scanPeriod", new ScanPeriodData(scanPeriodMillis, waitTimeMillis));
        send(what, data);
    }

    private void registerErrorListener() {
        // Uses the same request code the service uses for its error replies; the empty bundle
        // carries no parameters.
        send(ScanService.MSG_ERROR_RESPONSE, new Bundle());
    }

    private void send(int what, Bundle data) {
        if (serviceMessenger == null) {
            L.w("Not connected to the scan service: message " + what + " not sent");
            return;
        }
        // The message has no target handler; the service Messenger delivers it, and replyTo tells
        // the service where to answer.
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        msg.replyTo = incomingMessenger;
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            // A failed send is only logged; the caller gets no error.
            L.e("Could not send message " + what, e);
        }
    }

    private class InternalServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            // Registers the error listener again on each bind, so a listener set before connect
            // still receives errors.
            if (errorListener != null) {
                registerErrorListener();
            }
            if (callback != null) {
                callback.onServiceReady();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            L.e("Service disconnected, crashed? " + name, null);
            // Later requests are dropped until connect binds again.
            serviceMessenger = null;
        }
    }

    private class IncomingHandler extends Handler {
        IncomingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // Without the library's class loader, the Bundle could not recreate RangingResult,
            // Region and Beacon when unparceling.
            data.setClassLoader(RangingResult.class.getClassLoader());
            switch (msg.what) {
                case ScanService.MSG_RANGING_RESPONSE:
                    if (rangingListener != null) {
                        RangingResult result = data.getParcelable("rangingResult");
                        rangingListener.onBeaconsDiscovered(result);
                    }
                    break;
                case ScanService.MSG_MONITORING_RESPONSE:
                    if (monitoringListener != null) {
                        Region region = data.getParcelable("region");
                        ArrayList<Beacon> beacons = data.getParcelableArrayList("beacons");
                        // Compared by identity with the enum constant; any other state, including
                        // a missing one, is reported as an exit.
                        if (data.getSerializable("state") == Region.State.INSIDE) {
                            monitoringListener.onEnteredRegion(region, beacons);
                        } else {
                            monitoringListener.onExitedRegion(region, beacons);
                        }
                    }
                    break;
                case ScanService.MSG_ERROR_RESPONSE:
                    if (errorListener != null) {
                        // getInt yields 0 when the bundle has no errorId.
                        errorListener.onError(data.getInt("errorId"));
                    }
                    break;
                default:
                    L.d("Unknown message: " + msg);
            }
        }
    }
}
