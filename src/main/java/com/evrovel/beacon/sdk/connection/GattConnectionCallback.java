package com.evrovel.beacon.sdk.connection;

/**
 * Receives raw GATT events; the MTU arrives with service discovery.
 */
public interface GattConnectionCallback {
    void onServicesDiscovered(boolean supportOADService, int MTU);

    void onDisConnected(int status);

    void onConnected();
}
