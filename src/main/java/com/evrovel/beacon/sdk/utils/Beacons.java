package com.evrovel.beacon.sdk.utils;

import com.evrovel.beacon.sdk.Beacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Kinds of advert and of board. A hardware type is two bytes: the high byte names the board
 * (1 Base1, 2 Base2 with its own firmware update), and types below 3 are the old one-byte boards.
 */
public final class Beacons {

    public static final int AD_NAME_SHORT = 0x08;
    public static final int AD_NAME_COMPLETE = 0x09;
    public static final int AD_SERVICE_DATA_128 = 0x21;
    public static final int AD_MANUFACTURER = 0xFF;

    private Beacons() {
    }

    /**
     * Splits a scan record into its AD structures, each given as its type byte then its data.
     */
    public static List<byte[]> adStructures(byte[] scanRecord) {
        List<byte[]> structures = new ArrayList<>();
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + 1 + length > scanRecord.length) {
                break;
            }
            structures.add(Arrays.copyOfRange(scanRecord, i + 1, i + 1 + length));
            i += 1 + length;
        }
        return structures;
    }

    /** Manufacturer data 4C 00 02 15: Apple's company id and the iBeacon frame. */
    public static boolean isIBeaconFrame(byte[] ad) {
        return isManufacturerData(ad, 0x004C) && ad.length >= 5 + 16 + 5 && ad[3] == 0x02 && ad[4] == 0x15;
    }

    public static boolean isDeviceNameAd(byte[] scanRecord) {
        boolean hasName = false;
        for (byte[] ad : adStructures(scanRecord)) {
            if (isIBeaconFrame(ad)) {
                return false;
            }
            int type = ad[0] & 0xFF;
            hasName |= type == AD_NAME_SHORT || type == AD_NAME_COMPLETE;
        }
        return hasName;
    }

    /** Manufacturer data with company id 0x01A8. */
    public static boolean isAliAd(byte[] scanRecord) {
        for (byte[] ad : adStructures(scanRecord)) {
            if (isManufacturerData(ad, 0x01A8)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isManufacturerData(byte[] ad, int companyId) {
        // the company id is sent little-endian
        return ad.length >= 3 && (ad[0] & 0xFF) == AD_MANUFACTURER
                && (ad[1] & 0xFF) == (companyId & 0xFF) && (ad[2] & 0xFF) == companyId >> 8;
    }

    public static boolean isBrightBeaconBase1(int hardwareType) {
        return hardwareType >> 8 == 1;
    }

    public static boolean isBrightBeaconBase2Update(int hardwareType) {
        return hardwareType >> 8 == 2;
    }

    /** Boards from 0x0100 up use the second GATT layout (BrightUuidV2). */
    public static boolean isBrightBeaconFirmwareV2(Beacon beacon) {
        return beacon.getHardwareType() >= 0x0100;
    }
}
