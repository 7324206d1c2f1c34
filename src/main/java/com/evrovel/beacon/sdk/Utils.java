package com.evrovel.beacon.sdk;

import android.bluetooth.BluetoothDevice;

import com.evrovel.beacon.sdk.connection.BrightUuid;
import com.evrovel.beacon.sdk.connection.BrightUuidV2;
import com.evrovel.beacon.sdk.utils.Beacons;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public final class Utils {

    /** Eddystone-URL scheme prefixes, by their code. */
    public static final String[] URL_SCHEMES = {"http://www.", "https://www.", "http://", "https://"};

    /** Eddystone-URL expansions, by their code. */
    public static final String[] URL_EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/",
            ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    private Utils() {
    }

    /**
     * @return the UUID in lower case, as 8-4-4-4-12
     */
    public static String normalizeProximityUUID(String proximityUUID) {
        String hex = proximityUUID.replaceAll("-", "").toLowerCase();
        if (hex.length() != 32) {
            throw new IllegalArgumentException("Not a proximity UUID: " + proximityUUID);
        }
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
    }

    /**
     * Reads an advert: the iBeacon frame, the name, and the service data that marks one of our
     * beacons with its hardware type and firmware number.
     *
     * @return the beacon, or null when the record is neither an iBeacon frame nor a device-name
     * or Ali advert
     */
    public static Beacon beaconFromLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Beacon beacon = new Beacon();
        boolean iBeacon = false;
        boolean named = false;
        for (byte[] ad : Beacons.adStructures(scanRecord)) {
            int type = ad[0] & 0xFF;
            if (Beacons.isIBeaconFrame(ad)) {
                iBeacon = true;
                beacon.uuid = normalizeProximityUUID(toHex(ad, 5, 16));
                beacon.major = (ad[21] & 0xFF) << 8 | ad[22] & 0xFF;
                beacon.minor = (ad[23] & 0xFF) << 8 | ad[24] & 0xFF;
                beacon.measuredPower = ad[25];
            } else if (type == Beacons.AD_NAME_SHORT || type == Beacons.AD_NAME_COMPLETE) {
                named = true;
                beacon.name = new String(ad, 1, ad.length - 1).trim();
            } else if (type == Beacons.AD_SERVICE_DATA_128 && ad.length >= 1 + 16 + 4) {
                ByteBuffer data = ByteBuffer.wrap(ad, 1, 16).order(ByteOrder.LITTLE_ENDIAN);
                long least = data.getLong();
                UUID service = new UUID(data.getLong(), least);
                if (service.equals(BrightUuid.RBL_IBSERVICE_SERVICE__UUID)
                        || service.equals(BrightUuidV2.RBL_IBSERVICE_SERVICE__UUID)) {
                    beacon.brightBeacon = true;
                    beacon.hardwareType = (ad[17] & 0xFF) << 8 | ad[18] & 0xFF;
                    beacon.firmwareNum = (ad[19] & 0xFF) << 8 | ad[20] & 0xFF;
                }
            }
        }
        // without an iBeacon frame, a name makes it a device-name advert
        if (!iBeacon && !named && !Beacons.isAliAd(scanRecord)) {
            return null;
        }
        beacon.macAddress = device.getAddress();
        beacon.rssi = rssi;
        return beacon;
    }

    /**
     * Every field the region sets must match; MAC addresses are compared without colons.
     */
    public static boolean isBeaconInRegion(Beacon beacon, Region region) {
        if (region.getUuid() != null
                && (beacon.getUuid() == null || !region.getUuid().equals(normalizeProximityUUID(beacon.getUuid())))) {
            return false;
        }
        if (region.getMacAddress() != null && (beacon.getMacAddress() == null
                || !region.getMacAddress().equals(beacon.getMacAddress().replaceAll(":", "").toLowerCase()))) {
            return false;
        }
        if (region.getMajor() != null && region.getMajor() != beacon.getMajor()) {
            return false;
        }
        return region.getMinor() == null || region.getMinor() == beacon.getMinor();
    }

    /** Hex digits, two a byte, to bytes. */
    public static byte[] fromString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Two bytes, big-endian. */
    public static byte[] inttobyte(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /** Four bytes, big-endian. */
    public static byte[] inttobyte4(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * Eddystone-URL encoding: the scheme's code, then the rest with its expansions coded.
     *
     * @throws IllegalArgumentException for a URL with no known scheme
     */
    public static byte[] urlToBytes(String url) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = -1;
        for (int code = 0; code < URL_SCHEMES.length && i < 0; code++) {
            if (url.startsWith(URL_SCHEMES[code])) {
                out.write(code);
                i = URL_SCHEMES[code].length();
            }
        }
        if (i < 0) {
            throw new IllegalArgumentException("No Eddystone-URL scheme: " + url);
        }
        next:
        while (i < url.length()) {
            for (int code = 0; code < URL_EXPANSIONS.length; code++) {
                if (url.startsWith(URL_EXPANSIONS[code], i)) {
                    out.write(code);
                    i += URL_EXPANSIONS[code].length();
                    continue next;
                }
            }
            out.write(url.charAt(i++));
        }
        return out.toByteArray();
    }

    private static String toHex(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            sb.append(String.format("%02x", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
