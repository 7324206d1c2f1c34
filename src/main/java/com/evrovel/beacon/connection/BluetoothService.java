/*
 * Describes a GATT-backed view of one beacon. It covers taking in characteristics and services
 * from a BluetoothGatt, finding a characteristic by UUID, preparing and confirming writes with a
 * WriteCallback, and asking for fresh temperature and battery readings. The remaining methods
 * expose the beacon's values, both decoded and as raw bytes. BeaconCharacteristics reads most of
 * the decoded getters once to build its snapshot.
 */
package com.evrovel.beacon.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.evrovel.beacon.sdk.connection.WriteCallback;

import java.util.Collection;
import java.util.UUID;

public interface BluetoothService
{
    public void update(BluetoothGattCharacteristic characteristic);

    public void processGattServices(BluetoothGatt gatt);

    public BluetoothGattCharacteristic getBluetoothGattCharacteristic(UUID uuid);
    
    public byte[] getValue(UUID uuid);

    /**
     * Takes a WriteCallback along with the UUID and returns the characteristic to write to;
     * onCharacteristicWrite receives the status of a finished write.
     */
    public BluetoothGattCharacteristic beforeCharacteristicWrite(UUID uuid, WriteCallback callback);

    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status);
    
    public boolean isAuthSeedCharacteristic(BluetoothGattCharacteristic characteristic);

    public Collection<BluetoothGattCharacteristic> getAvailableCharacteristics();

    public boolean hasCharacteristic(UUID uuid);

    /**
     * Both take the live BluetoothGatt, so a connection must exist when they are called.
     */
    public void getTemperatureNow(BluetoothGatt gatt);

    public void getBatteryNow(BluetoothGatt gatt);

    public String getName();

    public Integer getMajor();

    public Integer getMinor();

    public String getUUID();

    public String getMacAddress();

	public String getVersion();

	public Integer getMeasuredPower();

	public Integer getLED();

	public Integer getPMode();

	public Integer getTXPower();

	public int getBattery();

	public int getTemperature();

	/**
	 * BeaconCharacteristics uses this value to choose which table decodes getTXPower().
	 */
	public int getHardwareType();

    public int getFirmwareNum();
	
    public int getAdvertisingIntervalMillis();
	
    public int getLightIntervalMillis();
	
    public int getBatteryIntervalMillis();
	
    public int getTemperatureIntervalMillis();
	
    /**
     * Returned as an int; BeaconCharacteristics treats any nonzero value as enabled.
     */
    public int getAutoSleepEnable();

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
