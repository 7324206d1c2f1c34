package com.evrovel.beacon.sdk;

import java.util.List;

/**
 * BRTBeacons' monitoring events listener interface
 */
public interface MonitoringListener {

	/**
     *进入beacon范围
     * @param region 区域
     * @param beacons beacon参数
     */
    public void onEnteredRegion(Region region, List<Beacon> beacons);

    /**
     * 退出beacon范围
     * @param region 区域
     * @param beacons beacon参数
     * 
     */
    public void onExitedRegion(Region region, List<Beacon> beacons);
    
}
