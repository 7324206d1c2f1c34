/*
 * Keeps one row of text fields per beacon MAC address in a single SQLite table and reads it back.
 * Both constructors pin the schema to VERSION, and onCreate and onUpgrade build the table from
 * createTable. insert upserts by MAC, the query methods read one column for a MAC or every row
 * into BRTScanRecode objects, and delete empties the table. Each method opens the database itself
 * through SQLiteOpenHelper, so callers need no setup call first.
 */
package com.evrovel.beacon.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
    public static final String DATABSE_NAME = "DB_BRTBEACON";
    public static final int VERSION = 2;
    public static final String TABLE_NAME = "TAB_BRTINFO";


    private Context context;
    public static final String STIME = "stime";
    public static final String ETIME = "etime";
    public static final String UTIME = "utime";
    public static final String DISTANCES = "distances";
    public static final String MACADDR = "macaddr";
    public static final String TEMPERATURE = "temperature";
    public static final String ELECTRICITY = "electricity";
    public static final String HARDWARETYPE = "hardwareType";


    // The passed version is ignored; the schema version is always VERSION.
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                    int version) {
        super(context, name, factory, VERSION);
        this.context = context;
    }

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                    int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, VERSION, errorHandler);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTable());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and rebuilds it empty, so every stored record is lost
        // on upgrade.
        db.execSQL("DROP TABLE " + TABLE_NAME);
        db.execSQL(createTable());
    }

    private String createTable() {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE ");
        sb.append(TABLE_NAME);
        sb.append("(");
        // The MAC is the primary key, so the table holds at most one row per address.
        sb.append(MACADDR).append(" TEXT PRIMARY KEY ,");
        sb.append(STIME).append(" TEXT,");
        sb.append(ETIME).append(" TEXT,");
        sb.append(UTIME).append(" TEXT,");
        sb.append(DISTANCES).append(" TEXT,");
        sb.append(TEMPERATURE).append(" TEXT,");
        sb.append(ELECTRICITY).append(" TEXT,");
        sb.append(HARDWARETYPE).append(" TEXT);");
        return sb.toString();
    }

    public boolean insert(ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        // replace runs INSERT OR REPLACE, so a row whose MAC already exists is overwritten rather
        // than duplicated; it returns -1 on failure, so only a positive row id counts as success.
        long rowid = db.replace(TABLE_NAME, null, values);
        if (rowid > 0) {
            return true;
        }
        return false;
    }

    public String queryDistances(String macAddress) {
        SQLiteDatabase db = getReadableDatabase();
        if (db.isOpen()) {
            // The selection writes the column in upper case, which matches macaddr because SQLite
            // column names are case-insensitive; the primary key means at most one row comes back.
            Cursor cursor = db.query(TABLE_NAME, new String[]{"distances"}, "MACADDR =?", new
                    String[]{macAddress}, null, null, null);
            if (cursor.moveToNext()) {
                String s = cursor.getString(0);
                cursor.close();
                return s;
            }
            cursor.close();
        }
        // A closed database and an unknown MAC both give an empty string rather than null.
        return "";

    }

    public String queryStime(String macAddress) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{"stime"}, "MACADDR =?",
                new String[]{macAddress}, null, null, null);
        if (cursor.moveToNext()) {
            String s = cursor.getString(0);
            cursor.close();
            return s;
        }
        // This method skips the isOpen check that queryDistances makes; an unknown MAC still
        // yields an empty string.
        cursor.close();
        return "";
    }

    public List<BRTScanRecode> queryAll() {
        SQLiteDatabase db = getReadableDatabase();
        // The projection order fixes the indexes read below, from 0 for the MAC to 7 for the
        // hardware type; with no ORDER BY, SQLite picks the row order, and an empty table gives an
        // empty list.
        Cursor cursor = db.query(TABLE_NAME, new String[]{MACADDR, STIME, ETIME, UTIME,
                DISTANCES, TEMPERATURE, ELECTRICITY, HARDWARETYPE}, null, null, null, null, null);
        List<BRTScanRecode> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            BRTScanRecode tempData = new BRTScanRecode();
            tempData.setMacAddr(cursor.getString(0));
            tempData.setStartTime(cursor.getString(1));
            tempData.setEndTime(cursor.getString(2));
            tempData.setUseTime(cursor.getString(3));
            tempData.setDistances(cursor.getString(4));
            tempData.setTemperature(cursor.getString(5));
            tempData.setElectricity(cursor.getString(6));
            tempData.setHardwareType(cursor.getString(7));
            list.add(tempData);
        }
        cursor.close();
        return list;

    }

    public boolean delete() {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause deletes every row, and the result is true only if at least one row
        // was removed, so an already-empty table returns false.
        int nums = db.delete(TABLE_NAME, null, null);
        if (nums > 0) {
            return true;
        }
        return false;

    }
}
