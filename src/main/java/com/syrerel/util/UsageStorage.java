/*
 * Keeps app usage counters and a user id in a private SharedPreferences file named "usage",
 * reached through one shared instance that is created on first use. Each inc method reads a
 * counter (0 if absent), adds one and commits the result before returning; the record counter also
 * writes a companion "code" string built from its key and value. getValue checks that "code" still
 * matches the stored record count and, on a mismatch, zeroes four counters before returning the
 * requested one. clearData zeroes the local counters and writes the code for a record count of
 * zero, so the next check passes.
 */
package com.syrerel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class UsageStorage {
    /**
     * The two server counts are only ever set, never incremented, and clearData leaves them
     * untouched.
     */
    public static final String SERVER_RECORD_CNT = "server_record_cnt";
    public static final String SERVER_CALL_CNT = "server_call_cnt";
    public static final String RECORD_CNT = "record_cnt";
    public static final String CALL_CNT = "call_cnt";
    public static final String SMS_CNT = "sms_cnt";
    public static final String NAVI_CNT = "navi_cnt";
    public static final String WX_CNT = "wx_cnt";
    public static final String CONN_HEADSET_CNT = "conn_headset_cnt";
    public static final String START_WAKEUP_SUCCESS_CNT = "start_wakeup_success_cnt";
    public static final String ERROR_START_WAKEUP_FAILED_CNT = "start_wakeup_failed_cnt";
    public static final String ERROR_SCO_CONN_FAILED_CNT = "error_sco_conn_failed_cnt";
    public static final String FLOATWINDOW_START_CNT = "floatwindow_start_cnt";

    /**
     * Static, so every caller works through the same preferences; it is assigned when instance()
     * first builds the object.
     */
    private static SharedPreferences myPref;
    private static UsageStorage usageStorage;

    private UsageStorage(SharedPreferences pref, Context ctx) {
        this.myPref = pref;
    }

    /**
     * Only the Context of the first call is used to open the "usage" file; later calls return the
     * cached object and ignore their argument.
     */
    public static UsageStorage instance(Context ctx) {
        if(usageStorage==null){
            SharedPreferences sp = ctx.getSharedPreferences("usage", Context.MODE_PRIVATE);
            usageStorage = new UsageStorage(sp, ctx);
        }
        return usageStorage;
    }

    /**
     * Pattern shared by every inc method: read with default 0, add one, write, then commit(),
     * which persists before returning. At Integer.MAX_VALUE the int addition wraps to
     * Integer.MIN_VALUE.
     */
    public void incConnHeadsetCnt() {
        SharedPreferences.Editor editor = myPref.edit();
        int val = myPref.getInt(CONN_HEADSET_CNT, 0) + 1;
        editor.putInt(CONN_HEADSET_CNT, val);
        editor.commit();
    }

    public void incStartWakeupSuccessCnt() {
        SharedPreferences.Editor editor = myPref.edit();
        int val = myPref.getInt(START_WAKEUP_SUCCESS_CNT, 0) + 1;
        editor.putInt(START_WAKEUP_SUCCESS_CNT, val);
        editor.commit();
    }

    public void incStartWakeupFailedCnt() {
        SharedPreferences.Editor editor = myPref.edit();
        int val = myPref.getInt(ERROR_START_WAKEUP_FAILED_CNT, 0) + 1;
        editor.putInt(ERROR_START_WAKEUP_FAILED_CNT, val);
        editor.commit();
    }

    public void incSCOConnectFailedCnt() {
        SharedPreferences.Editor editor = myPref.edit();
        int val = myPref.getInt(ERROR_SCO_CONN_FAILED_CNT, 0) + 1;
        editor.putInt(ERROR_SCO_CONN_FAILED_CNT, val);
        editor.commit();
    }

    public void incFloatWindowStartCnt() {
        SharedPreferences.Editor editor = myPref.edit();
        int val = myPref.getInt(FLOATWINDOW_START_CNT, 0) + 1;
        editor.putInt(FLOATWINDOW_START_CNT, val);
        editor.commit();
    }

    /**
     * Example: a stored count of 4 gives val 5, so record_cnt becomes 5 and "code" is set from
     * MessageEncrypt.Encrypt("record_cnt5", "SHA-1"). Both values go into the same commit, so
     * getValue sees them together.
     */
    public void incRecordCnt() {
        SharedPreferences.Editor editor = myPref.edit();
        int val = myPref.getInt(RECORD_CNT, 0) + 1;
        editor.putInt(RECORD_CNT, val);
        // String concatenation yields "record_cnt" followed by the decimal count, which is the
        // same input getValue rebuilds for its check.
        editor.putString("code", MessageEncrypt.Encrypt(RECORD_CNT + val, "SHA-1"));
        editor.commit();
    }

    public void incCallCnt() {
        SharedPreferences.Editor editor = myPref.edit();
        int val = myPref.getInt(CALL_CNT, 0) + 1;
        editor.putInt(CALL_CNT, val);
        editor.commit();
    }

    public void incSmsCnt() {
        SharedPreferences.Editor editor = myPref.edit();
        int val = myPref.getInt(SMS_CNT, 0) + 1;
        editor.putInt(SMS_CNT, val);
        editor.commit();
    }

    public void incNaviCnt() {
        SharedPreferences.Editor editor = myPref.edit();
        int val = myPref.getInt(NAVI_CNT, 0) + 1;
        editor.putInt(NAVI_CNT, val);
        editor.commit();
    }

    public void incWeixinCnt() {
        SharedPreferences.Editor editor = myPref.edit();
        int val = myPref.getInt(WX_CNT, 0) + 1;
        editor.putInt(WX_CNT, val);
        editor.commit();
    }

    public void setUid(String uid) {
        SharedPreferences.Editor editor = myPref.edit();
        editor.putString("uid", uid);
        editor.commit();
    }

    public void setServerRecordCnt(int cnt) {
        SharedPreferences.Editor editor = myPref.edit();
        editor.putInt(SERVER_RECORD_CNT, cnt);
        editor.commit();
    }

    public void setServerCallCnt(int cnt) {
        SharedPreferences.Editor editor = myPref.edit();
        editor.putInt(SERVER_CALL_CNT, cnt);
        editor.commit();
    }

    /**
     * Returns null both when no uid was saved and when an empty string was saved.
     */
    public String getUid() {
        String uid = myPref.getString("uid", null);
        if (TextUtils.isEmpty(uid)) {
            uid = null;
        }
        return uid;
    }

    /**
     * The check runs whatever key is asked for, so a mismatch resets the record, call, SCO-failure
     * and float-window counts even when another counter is requested; the other counters keep
     * their values. If "code" is absent, the fallback " " is compared instead.
     */
    public int getValue(String key) {
        if (!MessageEncrypt.Encrypt(RECORD_CNT + myPref.getInt(RECORD_CNT, 0), "SHA-1").equals(myPref.getString("code", " "))) {
            SharedPreferences.Editor editor = myPref.edit();
            editor.putInt(RECORD_CNT, 0);
            editor.putInt(CALL_CNT, 0);
            editor.putInt(ERROR_SCO_CONN_FAILED_CNT, 0);
            editor.putInt(FLOATWINDOW_START_CNT, 0);
            editor.commit();
        }
        return myPref.getInt(key, 0);
    }

    /**
     * Resets every counter that has an inc method but not the uid or the server counts, and stores
     * the code for "record_cnt0" so it agrees with the zeroed record count.
     */
    public void clearData() {
        SharedPreferences.Editor editor = myPref.edit();
        editor.putInt(CALL_CNT, 0);
        editor.putInt(RECORD_CNT, 0);
        editor.putInt(WX_CNT, 0);
        editor.putInt(SMS_CNT, 0);
        editor.putInt(NAVI_CNT, 0);
        editor.putInt(CONN_HEADSET_CNT, 0);
        editor.putInt(START_WAKEUP_SUCCESS_CNT, 0);
        editor.putInt(ERROR_START_WAKEUP_FAILED_CNT, 0);
        editor.putInt(ERROR_SCO_CONN_FAILED_CNT, 0);
        editor.putInt(FLOATWINDOW_START_CNT, 0);
        editor.putString("code", MessageEncrypt.Encrypt(RECORD_CNT + 0, "SHA-1"));
        editor.commit();
    }
}
