/*
 * SQLite store of known headsets: one table holding each device's name, MAC address and
 * voice-command type. SQLiteOpenHelper creates the table on first open, and when DATABASE_VERSION
 * rises it drops and recreates the table. open must be called before any other method here,
 * because they all use the database field it sets. Rows are found, inserted and updated by MAC
 * address.
 */
package com.syrerel.auidoChan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class HeadsetDeviceDBHelper extends SQLiteOpenHelper {
    private SQLiteDatabase database;
    public static final String TABLE_CONNECTED_DEVICES = "connected_devices";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DEVICE_NAME = "device_name";
    public static final String COLUMN_DEVICE_MAC_ADDR = "device_mac_addr";
    public static final String COLUMN_VCMD_TYPE = "voice_cmd_type";


    private static final String DATABASE_NAME = "headset.db";
    /**
     * Raising this value runs onUpgrade, which discards every stored row.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * _id autoincrements and the name is required, while the MAC address and the type may be null;
     * the column order matches the projections used by the queries below.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_CONNECTED_DEVICES + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_DEVICE_NAME
            + " text not null, " + COLUMN_DEVICE_MAC_ADDR
            + " text, " + COLUMN_VCMD_TYPE + " int);";

    public HeadsetDeviceDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(HeadsetDeviceDBHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONNECTED_DEVICES);
        onCreate(db);
    }

    /**
     * The first getWritableDatabase call creates or upgrades the file; later calls reuse the
     * cached database.
     */
    public void open() throws SQLException {
        database = getWritableDatabase();
    }

    public void addConnectedDevice(HeadsetVoiceCmdBean bean) {
        // The duplicate check looks up the bean's MAC address in the MAC address column; the insert
        // runs only when that finds no row.
        if (queryByHeadsetAddr(bean.getMacAddr()) == null) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_DEVICE_NAME, bean.getName());
            values.put(COLUMN_DEVICE_MAC_ADDR, bean.getMacAddr());
            values.put(COLUMN_VCMD_TYPE, bean.getVoiceCmdType());
            database.insert(TABLE_CONNECTED_DEVICES, null, values);
        }
    }

    /**
     * For an existing address only the voice-command type is rewritten, on every row with that
     * MAC; otherwise addConnectedDevice inserts a full row.
     */
    public void updateConnectedDevice(HeadsetVoiceCmdBean bean) {
        if (queryByHeadsetAddr(bean.getMacAddr()) == null) {
            addConnectedDevice(bean);
        } else {
            ContentValues values = new ContentValues();
            values.put(COLUMN_VCMD_TYPE, bean.getVoiceCmdType());
            String whereArgs[] = new String[] { bean.getMacAddr() };
            database.update(TABLE_CONNECTED_DEVICES, values, COLUMN_DEVICE_MAC_ADDR + "=?", whereArgs);
        }
    }

    /**
     * Returns the first row for the address, or null when no row matches or the query throws,
     * since exceptions are caught and only printed.
     */
    public HeadsetVoiceCmdBean queryByHeadsetAddr(String addr) {
        Cursor cursor = null;
        HeadsetVoiceCmdBean bean = null;

        try {
            cursor = database.query(TABLE_CONNECTED_DEVICES,
                    new String[] { COLUMN_ID, COLUMN_DEVICE_NAME, COLUMN_DEVICE_MAC_ADDR, COLUMN_VCMD_TYPE },
                    COLUMN_DEVICE_MAC_ADDR + "=?",
                    new String[]{ addr },
                    null, null, null);

            if (cursor != null) {
                // moveToFirst on an empty cursor leaves it positioned after the last row, which
                // the isAfterLast check detects.
                cursor.moveToFirst();

                if (!cursor.isAfterLast()) {
                    bean = new HeadsetVoiceCmdBean();
                    bean.setName(cursor.getString(1));
                    bean.setMacAddr(cursor.getString(2));
                    bean.setVoiceCmdType(cursor.getInt(3));
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bean;
    }


    /**
     * Returns an open cursor that the caller must close; HeadsetDataProvider closes it after
     * reading.
     */
    public Cursor queryAllHeadset() {
        Cursor cursor = database.query(TABLE_CONNECTED_DEVICES,
                new String[] {COLUMN_ID, COLUMN_DEVICE_NAME,
                        COLUMN_DEVICE_MAC_ADDR, COLUMN_VCMD_TYPE}, null, null, null, null, null);
        return cursor;
    }
}
