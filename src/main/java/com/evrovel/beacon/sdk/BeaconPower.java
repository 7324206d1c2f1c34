/*
 * Transmit power levels a beacon can be set to, from -40 dBm up to +4 dBm, plus a default. The
 * constants are not listed in power order, so ordinal() does not rank them by strength.
 */
package com.evrovel.beacon.sdk;

public enum BeaconPower {
	/**
	 * 功率-23dbm
	 */
	BRTBeaconPowerLevelMinus23 ,
	
	/**
	 * 功率-6dbm
	 */
	BRTBeaconPowerLevelMinus6 ,
	
	/**
	 * 默认功率
	 */
	BRTBeaconPowerLevelDefault , 
	
	/**
	 * 功率4dbm
	 */
	BRTBeaconPowerLevelPlus4 , 
	
	
	/**
	 * 功率-40dbm
	 */
	BRTBeaconPowerLevelMinus40 ,
	
	/**
	 * 功率-30dbm
	 */
	BRTBeaconPowerLevelMinus30 , 
	
	/**
	 * 功率-20dbm
	 */
	BRTBeaconPowerLevelMinus20 ,
	
	/**
	 * 功率-16dbm
	 */
	BRTBeaconPowerLevelMinus16 , 
	
	/**
	 * 功率-12dbm
	 */
	BRTBeaconPowerLevelMinus12 ,
	
	/**
	 * 功率-8dbm
	 */
	BRTBeaconPowerLevelMinus8 , 
	
	/**
	 * 功率-4dbm
	 */
	BRTBeaconPowerLevelMinus4 ,

}
