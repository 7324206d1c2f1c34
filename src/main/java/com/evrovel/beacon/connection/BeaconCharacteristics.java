/*
 * Holds a serializable snapshot of one beacon's settings and readings, copied once from a
 * BluetoothService when the object is built. Identity and sensor values go into fields inherited
 * from Beacon, and the configuration values go into the fields below. Later changes in the service
 * do not reach the snapshot. Only the firmware number and the UID/URL can be changed afterwards,
 * through their setters.
 */
package com.evrovel.beacon.connection;

import com.evrovel.beacon.sdk.Beacon;
import com.evrovel.beacon.sdk.BeaconPower;
import com.evrovel.beacon.sdk.utils.Beacons;
import com.evrovel.beacon.sdk.utils.Util;

import java.io.Serializable;

public class BeaconCharacteristics extends Beacon implements Serializable
{
	/**
	 * Kept fixed so that serialized copies still match this class; changing it makes copies
	 * written earlier fail to deserialize.
	 */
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
	 * Reads every value from the service in one pass, so the service should already hold the
	 * device's data when this runs.
	 */
	public BeaconCharacteristics(BluetoothService brightService)
	{
		this.name = brightService.getName();
		this.major = brightService.getMajor();
		this.minor = brightService.getMinor();
		this.macAddress = brightService.getMacAddress();
		this.measuredPower = brightService.getMeasuredPower();
		this.led = brightService.getLED();
		this.light = brightService.getLED();
		this.uuid = brightService.getUUID();
		this.battery = brightService.getBattery();
		this.temperature = brightService.getTemperature();
		this.version = brightService.getVersion();
		// Stored as an int, so getPMode() must return a non-null value here or unboxing throws.
		this.devolMode = brightService.getPMode();
		// The raw TX value is decoded with one of two tables chosen by hardware type: a type below
		// 3, or one accepted by Beacons.isBrightBeaconBase1, uses matchTXValue; any other type
		// uses matchTXValueV3. For example, type 2 takes the first branch.
		if (brightService.getHardwareType() < 3 || Beacons.isBrightBeaconBase1(brightService.getHardwareType()))
		{
			this.txPower = Util.matchTXValue(brightService.getTXPower());
		}else{
			this.txPower = Util.matchTXValueV3(brightService.getTXPower());
		}
		this.hardwareType = brightService.getHardwareType();
		this.firmwareNum = brightService.getFirmwareNum();
		this.adIntervalMillis = brightService.getAdvertisingIntervalMillis();
		this.lightIntervalMillis = brightService.getLightIntervalMillis();
		this.batteryIntervalMillis = brightService.getBatteryIntervalMillis();
		this.temperatureIntervalMillis = brightService.getTemperatureIntervalMillis();
		// The device reports auto-sleep as an int. Any nonzero value, such as 1 or 2, becomes
		// true, and 0 becomes false.
		this.autoSleepEnable = brightService.getAutoSleepEnable() != 0;
		this.uidOrurl = brightService.getUidorUrl();
		this.advMode = brightService.getAdvMode();
	}
	
	public int getHardwareType()
	{
		return hardwareType;
	}

	public int getFirmwareNum() {
		return firmwareNum;
	}

	public void setFirmwareNum(int firmwareNum) {
		this.firmwareNum = firmwareNum;
	}

	public int getAdvertisingIntervalMillis()
	{
		return adIntervalMillis;
	}
	
	public int getTemperatureIntervalMillis()
	{
		return temperatureIntervalMillis;
	}
	
	public int getLightIntervalMillis()
	{
		return lightIntervalMillis;
	}
	
	public int getBatteryIntervalMillis()
	{
		return batteryIntervalMillis;
	}
	
	public BeaconPower getTxPower()
	{
		return txPower;
	}
	
	public int getDevolMode()
	{
		return devolMode;
	}
	
	public String getVersion()
	{
		return version;
	}
	
	public boolean isAutoSleepEnable()
	{
		return autoSleepEnable;
	}

	public String getUidorUrl() {
		return uidOrurl;
	}
	
	public void setUidOrUrl(String uidorUrl){
		this.uidOrurl = uidorUrl;
	}

	public int getAdvMode(){
		return advMode;
	}

	@Override
	public String toString()
	{
		// Prints only the mode, the four intervals and the TX power; identity fields and inherited
		// readings are left out.
		return "BeaconCharacteristics [devolMode=" + devolMode + ", adIntervalMillis=" + adIntervalMillis + ", lightIntervalMillis="
				+ lightIntervalMillis + ", temperatureIntervalMillis=" + temperatureIntervalMillis + ", batteryIntervalMillis="
				+ batteryIntervalMillis + ", txPower=" + txPower + "]";
	}
}
