package com.evrovel.beacon.sdk.connection;

import com.evrovel.beacon.sdk.Beacon;
import com.evrovel.beacon.sdk.BeaconPower;
import com.evrovel.beacon.sdk.utils.Beacons;
import com.evrovel.beacon.sdk.utils.Util;

import java.io.Serializable;

/**
 * Snapshot of a beacon's settings, copied once from a BluetoothService; later changes on the
 * service are not reflected here.
 */
public class BeaconCharacteristics extends Beacon implements Serializable {

	private static final long serialVersionUID = -4831842121031875786L;
	private int devolMode;

	private int adIntervalMillis;

	private int lightIntervalMillis;

	private int temperatureIntervalMillis;

	private int batteryIntervalMillis;

	private BeaconPower txPower;

	private boolean autoSleepEnable;

	private int hardwareType;

	private int firmwareNum;

	private String version;

	private String uidOrurl;

	private int advMode;

	/**
	 * Every value is read during construction, so the service must already hold the beacon's data.
	 * getPMode() is unboxed into an int, so a null result throws here.
	 */
	public BeaconCharacteristics(BluetoothService brightns) {

		name = brightns.getName();
		major = brightns.getMajor();
		minor = brightns.getMinor();
		macAddress = brightns.getMacAddress();
		measuredPower = brightns.getMeasuredPower();
		led = brightns.getLED();
		light = brightns.getLED();
		uuid = brightns.getUUID();
		battery = brightns.getBattery();
		temperature = brightns.getTemperature();
		version = brightns.getVersion();
		devolMode = brightns.getPMode();
		// The raw TX power code is mapped through a table chosen by hardware generation. Type 3
		// and above uses the V3 table, except Base1 boards, which keep the older one.
		if (brightns.getHardwareType() >= 3 && !Beacons.isBrightBeaconBase1(brightns.getHardwareType())) {
			txPower = Util.matchTXValueV3(brightns.getTXPower());
		} else {
			txPower = Util.matchTXValue(brightns.getTXPower());
		}

		hardwareType = brightns.getHardwareType();
		firmwareNum = brightns.getFirmwareNum();
		adIntervalMillis = brightns.getAdvertisingIntervalMillis();
		lightIntervalMillis = brightns.getLightIntervalMillis();
		batteryIntervalMillis = brightns.getBatteryIntervalMillis();
		temperatureIntervalMillis = brightns.getTemperatureIntervalMillis();
		// Any nonzero value counts as enabled.
		autoSleepEnable = brightns.getAutoSleepEnable() != 0;
		uidOrurl = brightns.getUidorUrl();
		advMode = brightns.getAdvMode();
	}

	public int getHardwareType() {
		return hardwareType;
	}

	public int getFirmwareNum() {
		return firmwareNum;
	}

	/**
	 * Only the firmware number and the UID/URL can change after construction; everything else
	 * stays as first read.
	 */
	public void setFirmwareNum(int firmwareNum) {
		this.firmwareNum = firmwareNum;
	}

	public int getAdvertisingIntervalMillis() {
		return adIntervalMillis;
	}

	public int getTemperatureIntervalMillis() {
		return temperatureIntervalMillis;
	}

	public int getLightIntervalMillis() {
		return lightIntervalMillis;
	}

	public int getBatteryIntervalMillis() {
		return batteryIntervalMillis;
	}

	public BeaconPower getTxPower() {
		return txPower;
	}

	public int getDevolMode() {
		return devolMode;
	}

	public String getVersion() {
		return version;
	}

	public boolean isAutoSleepEnable() {
		return autoSleepEnable;
	}

	public String getUidorUrl() {
		return uidOrurl;
	}

	public void setUidOrUrl(String uidorurl) {
		uidOrurl = uidorurl;
	}

	public int getAdvMode() {
		return advMode;
	}

	@Override
	public String toString() {
		return "BeaconCharacteristics [devolMode=" + devolMode + ", adIntervalMillis=" + adIntervalMillis
				+ ", lightIntervalMillis=" + lightIntervalMillis + ", temperatureIntervalMillis="
				+ temperatureIntervalMillis + ", batteryIntervalMillis=" + batteryIntervalMillis + ", txPower="
				+ txPower + "]";
	}
}
