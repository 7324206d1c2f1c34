/*
 * Reports whether a write succeeded, or failed with the SDK's own Throwable.
 */
package com.evrovel.beacon.sdk.connection;

import com.evrovel.beacon.sdk.Throwable;

public interface WriteCallback {
    void onSuccess();

    void onError(Throwable throwable);
}
