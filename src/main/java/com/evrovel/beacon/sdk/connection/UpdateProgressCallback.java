/*
 * Reports the end of an update as success, an error, or isNew, and reports progress as a total and
 * a count.
 */
package com.evrovel.beacon.sdk.connection;

import com.evrovel.beacon.sdk.Throwable;

public interface UpdateProgressCallback {
    void onSuccess();

    void onError(Throwable throwable);

    void isNew();

    void progress(int total, int count);
}
