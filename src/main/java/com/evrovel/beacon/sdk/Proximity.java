package com.evrovel.beacon.sdk;

public enum Proximity {
	 /**
     *  beacon未知
     */
    UNKNOWN,

    /**
     * beacon very close to the device.
     * 离device非常近
     */
    IMMEDIATE,

    /**
	 * beacon在devide较近的距离
     */
    NEAR,

    /**
   	 * beacon在device远的距离
    */
    FAR

}
