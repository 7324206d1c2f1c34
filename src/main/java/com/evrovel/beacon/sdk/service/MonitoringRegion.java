package com.evrovel.beacon.sdk.service;

import android.os.Messenger;

import com.evrovel.beacon.sdk.Region;

/**
 * A monitored region: OUTSIDE until one of its beacons is seen, INSIDE until none has been seen
 * for ScanService.EXPIRATION_MILLIS.
 */
public class MonitoringRegion extends RangingRegion {

    private Region.State state = Region.State.OUTSIDE;
    private long lastSeenTimeMillis;

    public MonitoringRegion(Region region, Messenger replyTo) {
        super(region, replyTo);
    }

    /**
     * @return true when the region was OUTSIDE: it has just been entered
     */
    public boolean markAsSeen(long currentTimeMillis) {
        lastSeenTimeMillis = currentTimeMillis;
        if (state == Region.State.OUTSIDE) {
            state = Region.State.INSIDE;
            return true;
        }
        return false;
    }

    /**
     * @return true once, when nothing has been seen in the region for EXPIRATION_MILLIS
     */
    public boolean didJustExit(long currentTimeMillis) {
        if (state == Region.State.INSIDE && currentTimeMillis - lastSeenTimeMillis > ScanService.EXPIRATION_MILLIS) {
            state = Region.State.OUTSIDE;
            return true;
        }
        return false;
    }

    public Region.State getState() {
        return state;
    }
}
