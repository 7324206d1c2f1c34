package com.evrovel.beacon.sdk.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * Where a downloaded file is kept: the app's files folder, under the URL's last path segment.
     */
    public static File getDataPath(Context context, String url) {
        return new File(context.getFilesDir(), Uri.parse(url).getLastPathSegment());
    }
}
