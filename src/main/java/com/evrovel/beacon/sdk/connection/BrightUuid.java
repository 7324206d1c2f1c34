/*
 * Defines the GATT service and characteristic UUIDs this beacon SDK talks to, in two sets: the
 * beacon's own set and an OAD set. It also builds a lookup from UUID to a readable label. The
 * constants are fixed when the class loads, and the static block fills AllUUID once at that point.
 * Callers can then show a name for any UUID they meet that was put into the map.
 */
package com.evrovel.beacon.sdk.connection;

import java.util.HashMap;
import java.util.UUID;

public class BrightUuid {
    /**
     * Every UUID in this group shares the base -a295-a8ab-f734-031a98a512de and differs only in
     * the first block, from b0702880 for the service up to b0702896.
     */
    public static final UUID RBL_IBSERVICE_SERVICE__UUID = UUID.fromString("b0702880-a295-a8ab-f734-031a98a512de");
    public static final UUID RBL_CHARACTERISTIC_UUID_UUID = UUID.fromString("b0702881-a295-a8ab-f734-031a98a512de");
    public static final UUID RBL_CHARACTERISTIC_MAJOR_UUID = UUID.fromString("b0702882-a295-a8ab-f734-031a98a512de");
    public static final UUID RBL_CHARACTERISTIC_MINOR_UUID = UUID.fromString("b0702883-a295-a8ab-f734-031a98a512de");
    public static final UUID RBL_CHARACTERISTIC_MEASUREDPOWER_UUID = UUID.fromString("b0702884-a295-a8ab-f734-031a98a512de");
    public static final UUID RBL_CHARACTERISTIC_LIGHT_UUID = UUID.fromString("b0702885-a295-a8ab-f734-031a98a512de");
    public static final UUID RBL_CHARACTERISTIC_TXINTERVAL_UUID = UUID.fromString("b0702886-a295-a8ab-f734-031a98a512de");
    public static final UUID RBL_CHARACTERISTIC_TXPOWER_UUID = UUID.fromString("b0702887-a295-a8ab-f734-031a98a512de");
    public static final UUID RBL_CHARACTERISTIC_KEY_UUID = UUID.fromString("b0702888-a295-a8ab-f734-031a98a512de");
    public static final UUID RBL_CHARACTERISTIC_NAME_UUID = UUID.fromString("b0702889-a295-a8ab-f734-031a98a512de");
    public static final UUID RBL_CHARACTERISTIC_BATTERY_UUID = UUID.fromString("b0702890-a295-a8ab-f734-031a98a512de");
    public static final UUID BRT_CHARACTERISTIC_TEMPERATURE_UUID = UUID.fromString("b0702891-a295-a8ab-f734-031a98a512de");
    public static final UUID BRT_CHARACTERISTIC_DEVOPUB_UUID = UUID.fromString("b0702892-a295-a8ab-f734-031a98a512de");
    public static final UUID BRT_CHARACTERISTIC_BATTERYINTERVAL_UUID = UUID.fromString("b0702893-a295-a8ab-f734-031a98a512de");
    public static final UUID BRT_CHARACTERISTIC_TEMPERATUREINTERVAL_UUID = UUID.fromString("b0702894-a295-a8ab-f734-031a98a512de");
    public static final UUID BRT_CHARACTERISTIC_LIGHTINTERVAL_UUID = UUID.fromString("b0702895-a295-a8ab-f734-031a98a512de");
    public static final UUID BRT_CHARACTERISTIC_AUTO_SLEEP_UUID = UUID.fromString("b0702896-a295-a8ab-f734-031a98a512de");

    /**
     * The OAD entries use a separate base, f000ffcX-0451-4000-b000-000000000000, where X runs from
     * 0 for the service to 4.
     */
    public final static UUID BRT_OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public final static UUID BRT_OAD_CHARACTERISTIC_NOTIFY_UUID = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public final static UUID BRT_OAD_CHARACTERISTIC_BLOCK_UUID = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    public final static UUID BRT_OAD_CHARACTERISTIC_VERSION_UUID = UUID.fromString("f000ffc3-0451-4000-b000-000000000000");
    public final static UUID BRT_OAD_CHARACTERISTIC_STATUS_REPORT_UUID = UUID.fromString("f000ffc4-0451-4000-b000-000000000000");

    /**
     * This is a plain public HashMap that every caller shares; the static block below fills it
     * once when the class loads, and nothing in this class changes it after that.
     */
    public static HashMap<UUID, String> AllUUID = new HashMap<>();

    static {
        // The labels are keyed by UUID, so the order of the put calls does not matter; here
        // TXPOWER is added before TXINTERVAL. HashMap.get returns null for any UUID not put here,
        // which includes BRT_OAD_CHARACTERISTIC_STATUS_REPORT_UUID and every BrightUuidV2
        // constant.
        AllUUID.put(RBL_IBSERVICE_SERVICE__UUID, "ibeacon服务");
        AllUUID.put(RBL_CHARACTERISTIC_UUID_UUID, "UUID");
        AllUUID.put(RBL_CHARACTERISTIC_MAJOR_UUID, "Major");
        AllUUID.put(RBL_CHARACTERISTIC_MINOR_UUID, "Minor");
        AllUUID.put(RBL_CHARACTERISTIC_MEASUREDPOWER_UUID, "测量功率");
        AllUUID.put(RBL_CHARACTERISTIC_LIGHT_UUID, "光感");
        AllUUID.put(RBL_CHARACTERISTIC_TXPOWER_UUID, "发射功率");
        AllUUID.put(RBL_CHARACTERISTIC_TXINTERVAL_UUID, "发射间隔");
        AllUUID.put(RBL_CHARACTERISTIC_KEY_UUID, "APP KEY");
        AllUUID.put(RBL_CHARACTERISTIC_NAME_UUID, "名称");
        AllUUID.put(RBL_CHARACTERISTIC_BATTERY_UUID, "电量");
        AllUUID.put(BRT_CHARACTERISTIC_TEMPERATURE_UUID, "温度");
        AllUUID.put(BRT_CHARACTERISTIC_DEVOPUB_UUID, "设备模式");
        AllUUID.put(BRT_CHARACTERISTIC_BATTERYINTERVAL_UUID, "电量间隔");
        AllUUID.put(BRT_CHARACTERISTIC_TEMPERATUREINTERVAL_UUID, "温感间隔");
        AllUUID.put(BRT_CHARACTERISTIC_LIGHTINTERVAL_UUID, "光感间隔");
        AllUUID.put(BRT_CHARACTERISTIC_AUTO_SLEEP_UUID, "自动休眠");
        AllUUID.put(BRT_OAD_SERVICE_UUID, "固件服务");
        AllUUID.put(BRT_OAD_CHARACTERISTIC_NOTIFY_UUID, "固件通知");
        AllUUID.put(BRT_OAD_CHARACTERISTIC_BLOCK_UUID, "固件写入");
        AllUUID.put(BRT_OAD_CHARACTERISTIC_VERSION_UUID, "版本信息");

    }
}
