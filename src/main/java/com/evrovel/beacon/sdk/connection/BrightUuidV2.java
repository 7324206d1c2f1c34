/*
 * Defines the GATT UUIDs of a second beacon layout: one service UUID with six characteristic
 * UUIDs, plus an OAD service with notify and block characteristics. It has no label map, and none
 * of these UUIDs has an entry in BrightUuid.AllUUID.
 */
package com.evrovel.beacon.sdk.connection;

import java.util.UUID;

public class BrightUuidV2 {
    public static final UUID RBL_IBSERVICE_SERVICE__UUID = UUID.fromString("e2049150-4645-417c-8125-983ec406d54a");
    public static final UUID RBL_CHARACTERISTIC_UUID_UUID = UUID.fromString("e2049151-4645-417c-8125-983ec406d54a");
    public static final UUID RBL_CHARACTERISTIC_NAME_UUID = UUID.fromString("e2049152-4645-417c-8125-983ec406d54a");
    public static final UUID RBL_CHARACTERISTIC_KEY_UUID = UUID.fromString("e2049153-4645-417c-8125-983ec406d54a");
    public static final UUID RBL_CHARACTERISTIC_SENSOR_UUID = UUID.fromString("e2049154-4645-417c-8125-983ec406d54a");
    public static final UUID RBL_CHARACTERISTIC_POWERANDINTERVAL_UUID = UUID.fromString("e2049155-4645-417c-8125-983ec406d54a");
    public static final UUID RBL_CHARACTERISTIC_DEFAULT_UUID = UUID.fromString("e2049156-4645-417c-8125-983ec406d54a");

    /**
     * The OAD set has its own base, with d2f17aa0 for the service and d2f17aa1 and d2f17aa2 for
     * its two characteristics.
     */
    public final static UUID BRT_OAD_SERVICE_UUID = UUID.fromString("d2f17aa0-3c68-4bd5-aaea-57cc05371f86");
    public final static UUID BRT_OAD_CHARACTERISTIC_NOTIFY_UUID = UUID.fromString("d2f17aa1-3c68-4bd5-aaea-57cc05371f86");
    public final static UUID BRT_OAD_CHARACTERISTIC_BLOCK_UUID = UUID.fromString("d2f17aa2-3c68-4bd5-aaea-57cc05371f86");
}
