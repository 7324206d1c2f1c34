/*
 * Takes a one-time snapshot of a beacon's settings from a BluetoothService into a serializable
 * object. The constructor copies identity, sensor and advertising values into fields inherited
 * from Beacon and into the extra fields declared here. It converts the raw transmit-power value
 * and the auto-sleep flag on the way. After construction only the firmware number and the UID/URL
 * string can be changed; everything else is read back through getters.
 */
package com.evrovel.beacon.sdk.connection;

import com.evrovel.beacon.sdk.Beacon;
import com.evrovel.beacon.sdk.BeaconPower;
import com.evrovel.beacon.sdk.utils.Beacons;
import com.evrovel.beacon.sdk.utils.Util;

import java.io.Serializable;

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
	 * Reads each value from the service once, at construction, so later changes on the service are
	 * not seen through this object.
	 */
	public BeaconCharacteristics(BluetoothService brightService) {

		name = brightService.getName();
		major = brightService.getMajor();
		minor = brightService.getMinor();
		macAddress = brightService.getMacAddress();
		measuredPower = brightService.getMeasuredPower();
		led = brightService.getLED();
		light = brightService.getLED();
		uuid = brightService.getUUID();
		battery = brightService.getBattery();
		temperature = brightService.getTemperature();
		version = brightService.getVersion();
		devolMode = brightService.getPMode();
		// Picks the power mapping by hardware type. Types 3 and above use matchTXValueV3 unless
		// Beacons.isBrightBeaconBase1 reports true for that type. For example, type 2 always takes
		// matchTXValue, while type 4 takes matchTXValueV3 unless it counts as Base1.
		if (brightService.getHardwareType() >= 3 && !Beacons.isBrightBeaconBase1(brightService.getHardwareType())) {
			txPower = Util.matchTXValueV3(brightService.getTXPower());
		} else {
			txPower = Util.matchTXValue(brightService.getTXPower());
		}

		hardwareType = brightService.getHardwareType();
		firmwareNum = brightService.getFirmwareNum();
		adIntervalMillis = brightService.getAdvertisingIntervalMillis();
		lightIntervalMillis = brightService.getLightIntervalMillis();
		batteryIntervalMillis = brightService.getBatteryIntervalMillis();
		temperatureIntervalMillis = brightService.getTemperatureIntervalMillis();
		// Any non-zero raw value counts as enabled: 1 and 255 both give true, and only 0 gives
		// false.
		autoSleepEnable = brightService.getAutoSleepEnable() != 0;
		uidOrurl = brightService.getUidorUrl();
		advMode = brightService.getAdvMode();
	}

	public int getHardwareType() {
		return hardwareType;
	}

	public int getFirmwareNum() {
		return firmwareNum;
	}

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

	/**
	 * Lists only the timing, mode and power fields declared here; hardware, firmware, version,
	 * UID/URL, advertising mode and the inherited Beacon values are left out.
	 */
	@Override
	public String toString() {
		return "BeaconCharacteristics [devolMode=" + devolMode + ", adIntervalMillis=" + adIntervalMillis
				+ ", lightIntervalMillis=" + lightIntervalMillis + ", temperatureIntervalMillis="
				+ temperatureIntervalMillis + ", batteryIntervalMillis=" + batteryIntervalMillis + ", txPower="
				+ txPower + "]";
	}
}
