/*
 * Opens a GATT link to one Bluetooth LE device, chosen by MAC address, and passes the connection
 * and service-discovery events to a GattConnectionCallback. The device is resolved when the object
 * is built. connect() starts an attempt, and the anonymous callback tracks the connected flag.
 * Once connected, the callback starts service discovery, whose result getService() can then
 * return. The listener must be set before connect(), because the callback uses it without a null
 * check.
 */
package com.evrovel.beacon.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.evrovel.beacon.sdk.connection.GattConnectionCallback;
import com.evrovel.beacon.sdk.utils.L;

import java.util.List;

public class BlueGattConnection {

	private Context context;
	private BluetoothDevice bluetoothDevice;
	private BluetoothGatt bluetoothGatt;
	private BluetoothAdapter bluetoothAdapter;
	
	/**
	 * Written only by the GATT callback: true after STATE_CONNECTED, and false after any other
	 * state. close() does not reset it.
	 */
	private boolean mIsConnected;

	private GattConnectionCallback gattConnectionCallback;

	public BlueGattConnection(Context context, String macAddress) {
		this.context = context;
		this.bluetoothDevice = deviceFromBeacon(macAddress);
	}

	private BluetoothDevice deviceFromBeacon(String macAddress) {
		final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
		// BluetoothAdapter.getRemoteDevice accepts only upper-case hex addresses, so upper-casing
		// lets a lower-case address such as "aa:bb:..." through.
		return bluetoothAdapter.getRemoteDevice(macAddress.toUpperCase());
	}

	public void connect() {
		// autoConnect is false, so this makes one direct connection attempt instead of waiting in
		// the background. An earlier client is released first.
		if (bluetoothGatt != null) bluetoothGatt.close();
		bluetoothGatt = bluetoothDevice.connectGatt(context, false, createBluetoothGattCallback());
	}
	
	public boolean isConnected(){
		return mIsConnected;
	}
	
	/**
	 * Call only after connect(); before that, bluetoothGatt is still null.
	 */
	public void close(){
		bluetoothGatt.disconnect();
		bluetoothGatt.close();
	}
	
	/**
	 * Returns null before connect() and while disconnected. Right after connecting, the list can
	 * still be empty until onServicesDiscovered reports success.
	 */
	public List<BluetoothGattService> getService(){		
		if (bluetoothGatt != null && isConnected()) {
			return bluetoothGatt.getServices();
		}
		return null;
	}

	private BluetoothGattCallback createBluetoothGattCallback() {
		return new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                L.i("onConnectionStateChange:" + status);
				if (BluetoothProfile.STATE_CONNECTED == newState) {
					mIsConnected = true;
					gattConnectionCallback.onConnected();

					// Discovery starts only after the listener has heard of the connection; its
					// result arrives in onServicesDiscovered.
					gatt.discoverServices();
				} else {
					// The listener is notified before the flag is cleared, so isConnected() still
					// returns true while onDisConnected runs.
					gattConnectionCallback.onDisConnected(status);
					mIsConnected = false;
				}

			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                L.i("onConnectionStateChange:" + status);
				if (status == BluetoothGatt.GATT_SUCCESS) {
					L.i("Services discovered");
					gattConnectionCallback.onServicesDiscovered(true, status);
				} else {
					L.w("Could not discover services, status: " + status);
					gattConnectionCallback.onServicesDiscovered(false, status);
				}
			}

			// Reads, writes and notifications are only logged here; none of them is forwarded to
			// the listener.
			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                L.i("onConnectionStateChange:" + status + characteristic.getUuid());

			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                L.i("onConnectionStateChange:" + status + characteristic.getUuid());

			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                L.i("onCharacteristicChanged:" + characteristic.getUuid());

			}
		};
	}

    public void setGattConnectionCallback(GattConnectionCallback gattConnectionCallback) {
        this.gattConnectionCallback = gattConnectionCallback;
    }
}
