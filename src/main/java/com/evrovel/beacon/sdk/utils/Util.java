/*
 * Converts between BeaconPower levels and the TX power values written to beacons, with an index
 * table for old boards and a dBm mapping for V3 boards; each direction of each scheme has its own
 * overload.
 */
package com.evrovel.beacon.sdk.utils;

import com.evrovel.beacon.sdk.BeaconConfig;
import com.evrovel.beacon.sdk.BeaconPower;

/**
 * The two TX power tables. Old boards take codes 0 to 3; V3 boards take the level in dBm.
 * A power the table lacks, or none, gives BeaconConfig.DEFAULTVALUE: "keep the beacon's value".
 */
public final class Util {

    private static final int KEEP = BeaconConfig.DEFAULTVALUE;

    /**
     * A level's index in this array is its code: Minus23 is 0, Minus6 is 1, Default is 2 and Plus4
     * is 3.
     */
    private static final BeaconPower[] OLD_TABLE = {
            BeaconPower.BRTBeaconPowerLevelMinus23,
            BeaconPower.BRTBeaconPowerLevelMinus6,
            BeaconPower.BRTBeaconPowerLevelDefault,
            BeaconPower.BRTBeaconPowerLevelPlus4,
    };

    private Util() {
    }

    public static int matchTXValue(BeaconPower power) {
        for (int code = 0; code < OLD_TABLE.length; code++) {
            if (OLD_TABLE[code] == power) {
                return code;
            }
        }
        // A level not in the table, or null, matches no entry and gives KEEP.
        return KEEP;
    }

    public static BeaconPower matchTXValue(Integer code) {
        // Null or out-of-range codes give null rather than throwing; 2 gives
        // BRTBeaconPowerLevelDefault.
        if (code == null || code < 0 || code >= OLD_TABLE.length) {
            return null;
        }
        return OLD_TABLE[code];
    }

    public static int matchTXValueV3(BeaconPower power) {
        if (power == null) {
            return KEEP;
        }
        switch (power) {
            case BRTBeaconPowerLevelMinus40: return -40;
            case BRTBeaconPowerLevelMinus30: return -30;
            case BRTBeaconPowerLevelMinus23: return -23;
            case BRTBeaconPowerLevelMinus20: return -20;
            case BRTBeaconPowerLevelMinus16: return -16;
            case BRTBeaconPowerLevelMinus12: return -12;
            case BRTBeaconPowerLevelMinus8: return -8;
            case BRTBeaconPowerLevelMinus6: return -6;
            case BRTBeaconPowerLevelMinus4: return -4;
            case BRTBeaconPowerLevelPlus4: return 4;
            // Every level not listed above maps to 0 dBm.
            default: return 0;
        }
    }

    public static BeaconPower matchTXValueV3(Integer code) {
        if (code == null) {
            return null;
        }
        // Searches levels in declaration order and returns the first whose dBm equals code, so -6
        // gives BRTBeaconPowerLevelMinus6 and 0 gives whichever unlisted level is declared first.
        for (BeaconPower power : BeaconPower.values()) {
            if (matchTXValueV3(power) == code) {
                return power;
            }
        }
        return null;
    }
}
