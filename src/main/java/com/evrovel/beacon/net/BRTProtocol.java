/*
 * Endpoint URLs are built by appending REST paths to a base host, which the system property
 * "brtbeacon.host" can override. The constants are static final, so the property must be set
 * before this class is first loaded.
 */
package com.evrovel.beacon.net;

public class BRTProtocol {

    /**
     * 请求根目录
     */
    public static final String Host = System.getProperty("brtbeacon.host", "http://sdk.beacon-service.example:8183/");
	
	/**
	 * 校验key
	 */
	public static final String checkKey = Host +"rest/analyse/checkKey";
	
	/**
	 * 批量提交beacon信息
	 */
	public static final String batchInsert = Host +"rest/analyse/batchInsert";
	
	
	/**
	 * 初始化设备
	 */
	public static final String insertDeviceInfo = Host +"rest/analyse/insertDeviceInfo";
	
	/**
	 * 上传设备信息
	 */
	public static final String updateDeviceInfo = Host +"rest/analyse/updateDeviceInfo";
	
	/**
	 * 获取硬件版本
	 */
	public static final String hardwareType = Host +"rest/version/deviceVersion";
}
