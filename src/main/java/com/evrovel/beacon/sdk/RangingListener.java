package com.evrovel.beacon.sdk;

import com.evrovel.beacon.sdk.service.RangingResult;

/**
 * BRTBeacons' ranging events listener interface
 */
public interface RangingListener {
	 /**
     * beacon的距离改变
     * @param result 扫描的参数
     */
	public void onBeaconsDiscovered(RangingResult result);

}
