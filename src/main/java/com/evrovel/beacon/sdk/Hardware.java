/*
 * Serializable holder for a beacon's hardware and firmware update data: whether a network was
 * available, whether the hardware is newer, firmware A and B download URLs, a firmware number and
 * a hardware type. It has only plain getters and setters, with no validation or derived values.
 * Unset booleans read as false and unset ints as 0, and serialVersionUID keeps serialized copies
 * compatible while the fields stay the same.
 */
package com.evrovel.beacon.sdk;

import java.io.Serializable;

public class Hardware  implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * 是否有网络
	 * @uml.property name="hasNetWork"
	 */
	private boolean hasNetWork;
	
	/**
	 * 是否硬件版本新
	 * @uml.property name="isHardwareNew"
	 */
	private boolean isHardwareNew;
	/**
	 * 固件B更新URL
	 * @uml.property name="firmwareBUrl"
	 */
	private String firmwareBUrl;
	
	/**
	 * 固件A更新URL
	 * @uml.property name="firmwareAUrl"
	 */
	private String firmwareAUrl;
	
	/**
	 * 固件版本
	 * @uml.property name="firmwareNum"
	 */
	private int firmwareNum;
	
	/**
	 * 硬件类型
	 * @uml.property name="hardwareType"
	 */
	private int hardwareType;
	
	public boolean isHasNetWork() {
		return hasNetWork;
	}
	public void setHasNetWork(boolean hasNetWork) {
		this.hasNetWork = hasNetWork;
	}
	public boolean isHardwareNew() {
		return isHardwareNew;
	}
	public void setHardwareNew(boolean isHardwareNew) {
		this.isHardwareNew = isHardwareNew;
	}
	public String getFirmwareBUrl() {
		return firmwareBUrl;
	}
	public void setFirmwareBUrl(String firmwareBUrl) {
		this.firmwareBUrl = firmwareBUrl;
	}
	public String getFirmwareAUrl() {
		return firmwareAUrl;
	}
	public void setFirmwareAUrl(String firmwareAUrl) {
		this.firmwareAUrl = firmwareAUrl;
	}
	public int getFirmwareNum() {
		return firmwareNum;
	}
	public void setFirmwareNum(int firmwareNum) {
		this.firmwareNum = firmwareNum;
	}
	public void setHardwareType(int hardwareType) {
		this.hardwareType = hardwareType;
	}
	public int getHardwareType() {
		return hardwareType;
	}
	
}
