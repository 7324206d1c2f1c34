package com.evrovel.beacon.sdk;

public class BeaconConfig {
    
    public static final int DEFAULTVALUE = 55536;
    
    public String name = null;
    public String uuid = null;
    public int major = DEFAULTVALUE;
    public int minor = DEFAULTVALUE;
    public int measuredPower = DEFAULTVALUE;
    public int adIntervalMillis = DEFAULTVALUE;
    public int devolMode = 0; 
    public BeaconPower txPower = null;
    public int lightIntervalMillis = DEFAULTVALUE;
    public int	batteryIntervalMillis = DEFAULTVALUE;
    public int	temperatureIntervalMillis = DEFAULTVALUE;
    public String appKey = null;
    public int autoSleepEnable = DEFAULTVALUE;
    public String uidOrurl = null;
    public int advMode = 0;
    
    
    
    /**
     * 获取设备名
     * @return 设备名
     */
    public String getName(){
    	return this.name;
    }
    
    
    /**
     * 设置设备名
     * @param name 设备名
     */
    public void setName(String name){
    	this.name = name;
    }
    
    /**
     * 获取UUID
     * @return UUID
     */
    public String getUuid(){
    	return this.uuid;
    }
    
    
    /**
     * 设置UUID
     * @param uuid uuid
     */
    public void setUuid(String uuid){
    	this.uuid = uuid;
    }
    
    /**
     * 
     * @param devolMode 默认的为0
     */
    public void  setdevolMode(int devolMode){
    	this.devolMode = devolMode;
    }
    
    public int getdevolMode(){
    	return this.devolMode;
    }
    
    
    /**
     * 获得设备的major值
     * @return major值
     */
    public int getMajor(){
    	return this.major;
    }
    
    /**
     * 设置major值
     * @param major 
     */
    public void setMajor(int major){
    	this.major = major;
    }
    
    /**
     * 获取设备的minor值
     * @return minor值 
     */
    public int getMinor(){
    	return this.minor;
    }
    
    
    /**
     * 设置minor值
     * @param minor
     */
    public void setMinor(int minor){
    	this.minor = minor;
    }
    
    
    /**
     * 获取无线电功率
     * @return 无线电功率
     */
    public int getMeasuredPower(){
    	return this.measuredPower;
    }
    
    
    /**
     * 设置广播数据的无线电功率
     * @param measuredPower 需要设置的无线电功率
     */
    public void setMeasuredPower(int measuredPower){
    	this.measuredPower = measuredPower;
    }
    
    /**
     * 获得广播间隔
     * @return 广播间隔（单位ms）
     */
    public int getAdIntervalMillis(){
    	return this.adIntervalMillis;
    }
    
    
    
    /**
     * 设置广播间隔
     * @param intervalMillis 广播间隔(单位ms)
     */
    public void setAdIntervalMillis(int intervalMillis){
    	this.adIntervalMillis = intervalMillis;
    }
    
    
    /**
     * 功率
     * @return BeaconPower
     */
    public BeaconPower getTxPower(){
    	return this.txPower;
    }
    
    
    /**
     * 设置功率
     * @param txpower 功率
     */
    public void setTxPower(BeaconPower txpower){
    	this.txPower = txpower;
    }
    
    
    /**
     * 获取光传感器扫描间隔
     * @return 光传感器扫描间隔
     */
    public int getLightIntervalMillis() {
		return lightIntervalMillis;
	}


    /**
     * 设置光传感器扫描间隔
     * @param lightIntervalMillis 光传感器扫描间隔
     */
	public void setLightIntervalMillis(int lightIntervalMillis) {
		this.lightIntervalMillis = lightIntervalMillis;
	}
	
	
	/**
	 * 获取电池扫描间隔
	 * @return　电池扫描间隔
	 */
	public int getBatteryIntervalMillis() {
		return batteryIntervalMillis;
	}

	
	/**
	 * 设置电池扫描间隔
	 * @param batteryIntervalMillis　电池扫描间隔
	 */
	public void setBatteryIntervalMillis(int batteryIntervalMillis) {
		this.batteryIntervalMillis = batteryIntervalMillis;
	}


	/**
	 * 获取温度传感器扫描间隔
	 * @return　温度传感器扫描间隔
	 */
	public int getTemperatureIntervalMillis() {
		return temperatureIntervalMillis;
	}


	/**
	 * 设置温度传感器扫描间隔
	 * @param temperatureIntervalMillis 温度传感器扫描时间
	 */
	public void setTemperatureIntervalMillis(int temperatureIntervalMillis) {
		this.temperatureIntervalMillis = temperatureIntervalMillis;
	}
	
	
	/**
	 * 自动休眠的开启与关闭
	 * @return
	 */
	public int isAutoSleepEnable() {
		return autoSleepEnable;
	}


	/**
	 * 设置自动休眠
	 * @param autoSleepEnable 自动休眠
	 */
	public void setAutoSleepEnable(int autoSleepEnable) {
		this.autoSleepEnable = autoSleepEnable;
	}
	
	
	/**
	 * 获取appkey
	 * @return appkey
	 */
	public String getAppKey() {
		return appKey;
	}


	/**
	 * 设置appkey
	 * @param appKey appkey
	 */
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}


	/**
	 * 获取eddstone的UID或url
	 * @return eddstone的UID或url
	 */
	public String getUidOrurl() {
		return uidOrurl;
	}


	/**
	 * 设置eddstone的UID或url
	 * @param uidOrurl　eddstone的UID或url
	 */
	public void setUidOrurl(String uidOrurl) {
		this.uidOrurl = uidOrurl;
	}

    /**
     * 设置广播模式
     * @param advMode 广播模式
     */
	public void setAdvMode(int advMode) {
		this.advMode = advMode;
	}

    /**
     * 获取广播模式
     * @return 广播模式
     */
	public int getAdvMode() {
		return advMode;
	}
	
}
