/*
 * Reports the result of a connection: authenticated with the characteristics, an authentication
 * error, or a disconnect.
 */
package com.evrovel.beacon.sdk.connection;

import com.evrovel.beacon.sdk.Throwable;

public interface ConnectionCallback {
    void onAuthenticated(BeaconCharacteristics beaconCharacteristics);

    void onAuthenticationError(Throwable throwable);

    void onDisconnected();
}
