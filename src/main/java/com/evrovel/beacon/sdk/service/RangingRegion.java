/*
 * Tracks the beacons heard inside one Region across scan cycles, using two concurrent maps keyed
 * by beacon with last-seen times. processFoundBeacons claims matching entries from a shared
 * per-cycle map and refreshes their times. removeNotSeenBeacons ages them, copying stale ones into
 * the exited map and dropping very old ones. The getters return copied snapshots, the active one
 * sorted strongest-signal first.
 */
package com.evrovel.beacon.sdk.service;

import android.os.Messenger;

import com.evrovel.beacon.sdk.Beacon;
import com.evrovel.beacon.sdk.Region;
import com.evrovel.beacon.sdk.Utils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class which represents beacons found in one region.
 */
public class RangingRegion {
    //设置RSSI比较器(降序排列)
    private static final Comparator<Beacon> BEACON_RSSI_COMPARATOR = new Comparator<Beacon>() {
        //比较器(因为是降序排列，所以用第二个比较第一个)
        @Override
        public int compare(Beacon lhs, Beacon rhs) {
            // Arguments are reversed for descending order: RSSI -60 versus -80 gives compare(-80,
            // -60) < 0, so -60 sorts first.
            return Double.compare(rhs.getRssi(), lhs.getRssi());
        }
    };

    //范围region
    public final Region region;  //当前定位区域
    //处理后的beacon范围信息
    private final ConcurrentHashMap<Beacon, Long> beacons;
    //离开区域的beacon
    private final ConcurrentHashMap<Beacon, Long> beaconsExited;

    final Messenger replyTo; //和BeaconService的Messenger交互

    public RangingRegion(Region region, Messenger replyTo) {
        this.region = region;
        this.replyTo = replyTo;
        this.beacons = new ConcurrentHashMap<>();
        this.beaconsExited = new ConcurrentHashMap<>();
    }

    //获取范围内的beacon(按RSSI降序)
    public final Collection<Beacon> getBeacons() {
        // Copies the keys so sorting and later caller changes never touch the live map.
        final ArrayList<Beacon> output = new ArrayList<>(((AbstractMap<Beacon, Long>) beacons).keySet());
        Collections.sort(output, BEACON_RSSI_COMPARATOR);
        return output;
    }

    //获取范围外的beacon
    public final Collection<Beacon> getBeaconsExited() {
        return new ArrayList<>(((AbstractMap<Beacon, Long>) beaconsExited).keySet());
    }

    /**
     * 将本次扫描中属于本区域的beacon从传入的Map移到本区域
     *
     * @param beaconsFoundInScanCycle 本次扫描周期发现的beacon及其时间
     */
    public final void processFoundBeacons(Map<Beacon, Long> beaconsFoundInScanCycle) {
        final Iterator<Map.Entry<Beacon, Long>> it = beaconsFoundInScanCycle.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<Beacon, Long> entry = it.next();
            if (Utils.isBeaconInRegion(entry.getKey(), region)) {
                // Removes the entry from the caller's map, so a beacon is claimed by this region
                // and later users of that map no longer see it.
                it.remove();
                // Removing before putting stores the newly scanned Beacon object, since put on an
                // existing equal key keeps the old key instance.
                beacons.remove(entry.getKey());
                beacons.put(entry.getKey(), entry.getValue());
                // heard again, so no longer exited
                beaconsExited.remove(entry.getKey());
            }
        }
    }


    /**
     * 超过EXPIRATION_MILLIS未扫到的beacon记为离开，超过10S的从范围内移除
     *
     * @param currentTimeMillis 当前系统时间
     */
    public final void removeNotSeenBeacons(long currentTimeMillis) {
        Long timeSinceSeen = null;
        final Iterator<Map.Entry<Beacon, Long>> it = beacons.entrySet().iterator();
        //反复循环，进行判断进入和离开区域
        while (it.hasNext()) {
            final Map.Entry<Beacon, Long> entry = it.next();
            //当前时间减去最后扫到的时间，表示时间间隔
            timeSinceSeen = currentTimeMillis - entry.getValue();
            // Current time 12000 and last seen 1000 give an age of 11000; if that exceeds
            // EXPIRATION_MILLIS it is marked exited, and being over 10000 it is also dropped.
            if (timeSinceSeen > ScanService.EXPIRATION_MILLIS) {
                if (timeSinceSeen > 10000) {
                    it.remove();
                }
                // Same remove-then-put refresh; a beacon stays exited until processFoundBeacons
                // hears it again.
                beaconsExited.remove(entry.getKey());
                beaconsExited.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
