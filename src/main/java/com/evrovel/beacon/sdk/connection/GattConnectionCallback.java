package com.evrovel.beacon.sdk.connection;

/**
 * Receives raw GATT events; service discovery reports whether it succeeded, with its GATT status.
 */
public interface GattConnectionCallback {
    void onServicesDiscovered(boolean success, int status);

    void onDisConnected(int status);

    void onConnected();
}
