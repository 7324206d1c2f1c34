package com.evrovel.beacon.sdk.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class UtilFile {

    private UtilFile() {
    }

    /**
     * @return the file's bytes, or null when it can't be read
     */
    public static byte[] file2Byte(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return readAll(in);
        } catch (IOException e) {
            L.e("can't read " + path, e);
            return null;
        }
    }

    public static boolean existsFile(Context context, String url) {
        return StorageUtils.getDataPath(context, url).exists();
    }

    /**
     * Downloads url and keeps it at its data path, so that the next update reads it from there.
     *
     * @return the bytes, or null on failure
     */
    public static byte[] url2Byte(Context context, String url) {
        try (InputStream in = new URL(url).openStream()) {
            byte[] data = readAll(in);
            File file = StorageUtils.getDataPath(context, url);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            return data;
        } catch (IOException e) {
            L.e("can't download " + url, e);
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
