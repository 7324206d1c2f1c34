/*
 * Wraps a single Android GATT client for one beacon addressed by MAC. The constructor resolves the
 * remote device through the system BluetoothManager. connect opens a client whose callback tracks
 * connection state and forwards connect, disconnect and service-discovery results to a
 * GattConnectionCallback. setGattConnectionCallback must be called before connect, because the
 * callback uses that field with no null check. getService returns services only while the
 * connected flag is set, and close disconnects and releases the client opened by connect.
 */
package com.evrovel.beacon.sdk.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.evrovel.beacon.sdk.utils.L;

import java.util.List;

public class BlueGattConnection {

	private BluetoothAdapter bluetoothAdapter;

	private BluetoothGatt bluetoothGatt;

	private BluetoothDevice bluetoothDevice;

	/**
	 * Written from the GATT callback and read by isConnected and getService.
	 */
	private boolean mIsConnected;

	private Context context;

	public BlueGattConnection(Context context, String macAddress) {

		this.context = context;
		this.bluetoothDevice = deviceFromBeacon(macAddress);

	}

	private BluetoothDevice deviceFromBeacon(String macAddress) {
		BluetoothManager bluetoothManager = (BluetoothManager)
				this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		this.bluetoothAdapter = bluetoothManager.getAdapter();
		// The MAC is upper-cased because the Android adapter accepts only upper-case addresses; a
		// malformed address makes getRemoteDevice throw IllegalArgumentException.
		return this.bluetoothAdapter.getRemoteDevice(macAddress.toUpperCase());
	}

	public void connect() {
		// autoConnect false makes a single direct attempt. Results arrive through the callback
		// below, not on the caller's thread. An earlier client is released first.
		if (this.bluetoothGatt != null) this.bluetoothGatt.close();
		this.bluetoothGatt = this.bluetoothDevice.connectGatt(this.context, false,
				createBluetoothGattCallback());
	}

	public boolean isConnected() {
		return mIsConnected;
	}

	/**
	 * Requires an earlier connect, since bluetoothGatt is only assigned there. disconnect runs
	 * first so the link is torn down before close frees the client.
	 */
	public void close() {
		this.bluetoothGatt.disconnect();
		this.bluetoothGatt.close();
	}

	public List<BluetoothGattService> getService() {
		// Returns null, not an empty list, both before connect and after a disconnect, so callers
		// must check for null.
		if (bluetoothGatt == null || !isConnected()) {
			return null;
		}
		return bluetoothGatt.getServices();
	}

	private BluetoothGattCallback createBluetoothGattCallback() {
		return new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				L.i("onConnectionStateChange:" + status);
				// disconnect state is 0,connect status is 2
				if ((BluetoothGatt.STATE_CONNECTED == newState)) {
					mIsConnected = true;
					gattConnectionCallback.onConnected();
					// Discovery starts only after the listener has been told of the connection;
					// its result arrives later in onServicesDiscovered.
					gatt.discoverServices();
				} else {
					gattConnectionCallback.onDisConnected(status);
					mIsConnected = false;

				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				L.i("onConnectionStateChange:" + status);
				// A failed status is still forwarded, with false, so the listener learns that
				// discovery failed and can see the code.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					L.i("Services discovered");
					gattConnectionCallback.onServicesDiscovered(true, status);
				} else {
					L.w("Could not discover services, status: " + status);
					gattConnectionCallback.onServicesDiscovered(false, status);
				}

			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				// Reads, writes and notifications are only logged; none of them reaches the
				// GattConnectionCallback.
				L.i("onConnectionStateChange:" + status + characteristic.getUuid());
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				L.i("onConnectionStateChange:" + status + characteristic.getUuid());
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic) {
				L.i("onCharacteristicChanged:" + characteristic.getUuid());
			}
		};
	}

	private GattConnectionCallback gattConnectionCallback;

	public void setGattConnectionCallback(GattConnectionCallback gattConnectionCallback) {
		this.gattConnectionCallback = gattConnectionCallback;
	}
}
