/*
 * Declares the contract for a beacon's settings held in GATT characteristics. It covers processing
 * discovered services, looking up characteristics by UUID, and preparing and completing writes
 * through a callback. It also exposes each setting both as a decoded value and as a raw byte
 * array. BeaconCharacteristics builds its snapshot from the decoded getters.
 */
package com.evrovel.beacon.sdk.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Collection;
import java.util.UUID;

public interface BluetoothService {

	public void processGattServices(BluetoothGatt gatt);

	public BluetoothGattCharacteristic getBluetoothGattCharacteristic(UUID uuid);

	public byte[] getValue(UUID uuid);

	/**
	 * Takes a WriteCallback together with the UUID and returns the characteristic that the write
	 * will use.
	 */
	public BluetoothGattCharacteristic beforeCharacteristicWrite(UUID uuid, WriteCallback writeCallback);

	public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status);

	public boolean isAuthSeedCharacteristic(BluetoothGattCharacteristic characteristic);

	public void update(BluetoothGattCharacteristic characteristic);

	public Collection<BluetoothGattCharacteristic> getAvailableCharacteristics();

	public boolean hasCharacteristic(UUID uuid);

	public int getTemperature();

	public int getBatteryIntervalMillis();

	public int getTemperatureIntervalMillis();

	public int getLightIntervalMillis();

	public int getBattery();

	/**
	 * These getters return boxed Integer, so they may return null, unlike the int getters;
	 * BeaconCharacteristics passes getTXPower straight to Util's power mapping.
	 */
	public Integer getTXPower();

	public Integer getPMode();

	public Integer getLED();

	public Integer getMajor();

	public Integer getMinor();

	public Integer getMeasuredPower();

	public int getAdvertisingIntervalMillis();

	/**
	 * Returned as an int; BeaconCharacteristics treats any non-zero value as enabled.
	 */
	public int getAutoSleepEnable();

	/**
	 * Takes the gatt directly and returns void, so a fresh reading is never handed back by the
	 * call itself.
	 */
	public void getTemperatureNow(BluetoothGatt gatt);

	public void getBatteryNow(BluetoothGatt gatt);
	
	public int getHardwareType();
	
	public int getFirmwareNum();

	public String getName();
	
	public String getUUID();
	
	public String getMacAddress();
	
	public String getVersion();
	
	public byte[] getUuidAsBytes();
	
	public byte[] getTXPowerAsBytes();
	
	public byte[] getMeasuredPowerAsBytes();
	
	public byte[] getAdvertisingIntervalMillisAsBytes();
	
	public byte[] getBatteryIntervalMillisAsBytes();
	
	public byte[] getTemperatureIntervalMillisAsBytes();
	
	public byte[] getLightIntervalMillisAsBytes();
	
	public byte[] getMajorAsBytes();
	
	public byte[] getMinorAsBytes();
	
	public byte[] getVer();

	public byte getModeByte();

	public byte getModeHigh();
	
	public String getUidorUrl();
	
	public int getAdvMode();
}
