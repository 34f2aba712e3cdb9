/*
 * Resolves a headset's voice-command type from its device name by checking fixed name lists first
 * and then falling back to rows stored through HeadsetDeviceDBHelper. Each method that touches the
 * database calls open first, because the helper's queries and writes use the database field that
 * open sets. Writes go through the helper's add and update, which key rows by MAC address.
 */
package com.syrerel.auidoChan;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

public class HeadsetDataProvider {
    private static final String[] HEADSET_SHORT_PRESS_DEVICES = {
            "Q8"
    };

    private static final String[] HEADSET_LONG_PRESS_DEVICES = {
            "JABRA TALK",
            "R11S",
            "R9030",
            "h2w",
            "Q8S"
    };

    private HeadsetDeviceDBHelper mDbHelper;

    static HeadsetDataProvider mInstance;

    public static HeadsetDataProvider getInstance(Context context) {
        if (null == mInstance)
            mInstance = new HeadsetDataProvider(context);
        return mInstance;
    }

    private HeadsetDataProvider(Context context) {
        mDbHelper = new HeadsetDeviceDBHelper(context);
    }

    /**
     * Null or empty names return 0 without touching the database, and a nonzero hit in the lists
     * skips the query. Matching uses TextUtils.equals, so names must match exactly, including
     * case.
     */
    public int getVoiceCmdTypeByName(String name) {
        int ret = 0;

        if (null == name || name.length() <= 0)
            return ret;

        ret = lookupVoiceCmdTypeFromStaticDataTable(name);
        if (ret == 0)
            ret = queryVoiceCmdTypeFromDB(name);

        return ret;
    }

    // 0: unknown, 1: long press, 2: short press
    private int lookupVoiceCmdTypeFromStaticDataTable(String name){
        int ret = 0;

        for (String shortDeviceName : HEADSET_SHORT_PRESS_DEVICES) {
            if (TextUtils.equals(name, shortDeviceName)) {
                ret = 2;
                break;
            }
        }

        // This loop runs second, so a name that appeared in both lists would end up as 1.
        for (String longDeviceName : HEADSET_LONG_PRESS_DEVICES) {
            if (TextUtils.equals(name, longDeviceName)) {
                ret = 1;
                break;
            }
        }

        return ret;
    }

    /**
     * The given name is matched against the device name column; the last matching row counts, 0
     * when none exists.
     */
    private int queryVoiceCmdTypeFromDB(String name){
        int ret = 0;
        mDbHelper.open();
        Cursor cursor = mDbHelper.queryAllHeadset();
        while (cursor.moveToNext()) {
            // Indices 1 and 3 follow queryAllHeadset's projection order, which makes them
            // device_name and voice_cmd_type.
            if (TextUtils.equals(name, cursor.getString(1))) {
                ret = cursor.getInt(3);
            }
        }
        cursor.close();
        return ret;
    }

    /**
     * True when a row with that MAC address exists; a query that fails inside the helper comes
     * back as null, which gives false.
     */
    public boolean ifDevExist(String addr){
        mDbHelper.open();
        HeadsetVoiceCmdBean bean = mDbHelper.queryByHeadsetAddr(addr);
        if (bean != null)
            return true;
        return false;
    }

    public void addVoiceCmdTypeToLocalDB(HeadsetVoiceCmdBean bean) {
        mDbHelper.open();
        mDbHelper.addConnectedDevice(bean);
    }

    public void updateVoiceCmdTypeToLocalDB(HeadsetVoiceCmdBean bean) {
        mDbHelper.open();
        mDbHelper.updateConnectedDevice(bean);
    }
}
