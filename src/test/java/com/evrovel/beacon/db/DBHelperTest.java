/*
 * Tests DBHelper's scan-record table on a Robolectric database: one row per MAC address with the
 * newest insert replacing the older, empty strings for unknown addresses, and delete clearing
 * every row.
 */
package com.evrovel.beacon.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    private static ContentValues record(String mac, String distances, String stime) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.MACADDR, mac);
        values.put(DBHelper.DISTANCES, distances);
        values.put(DBHelper.STIME, stime);
        // Every record uses hardware type "3", which is read back at the end.
        values.put(DBHelper.HARDWARETYPE, "3");
        return values;
    }

    @Test
    public void keepsOneRecordPerMacAddress() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication(), DBHelper.DATABSE_NAME, null, 1);
        // On the fresh database delete is expected to report false, since there is nothing to
        // remove.
        assertFalse(db.delete());
        assertTrue(db.insert(record("c0000000000a", "1.5", "100")));
        assertTrue(db.insert(record("c0000000000b", "3.0", "200")));
        // This second insert for c0000000000a replaces its first row: distances become 0.5 and
        // start time 300, and queryAll still counts two rows.
        assertTrue(db.insert(record("c0000000000a", "0.5", "300")));

        assertEquals("0.5", db.queryDistances("c0000000000a"));
        assertEquals("300", db.queryStime("c0000000000a"));
        assertEquals("", db.queryDistances("c0000000000f"));
        assertEquals("", db.queryStime("c0000000000f"));
        List<BRTScanRecode> all = db.queryAll();
        assertEquals(2, all.size());
        // queryAll's order isn't relied on, so the b row is picked by its MAC address.
        BRTScanRecode b = all.get(0).getMacAddr().equals("c0000000000b") ? all.get(0) : all.get(1);
        assertEquals("3.0", b.getDistances());
        assertEquals("200", b.getStartTime());
        assertEquals("3", b.getHardwareType());

        assertTrue(db.delete());
        assertTrue(db.queryAll().isEmpty());
        db.close();
    }
}
