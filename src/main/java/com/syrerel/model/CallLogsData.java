/*
 * Reads the device call log and turns it into a JSON array with one entry per phone number,
 * counting that number's calls and keeping the type and time of the last row read for it. Numbers
 * from the cached contacts that have no call-log row are then added with a count of zero.
 * checkPermissionGrant runs the same call-log query only to see whether it yields rows, and
 * getLastCallLog defers to the platform's last outgoing call lookup.
 */
package com.syrerel.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.syrerel.bean.Calllog;
import com.syrerel.bean.ContactInfo;
import com.syrerel.bean.PhoneInfo;
import com.syrerel.common.util.AILog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallLogsData {
    private static final String TAG = "CallLogsData";

    /**
     * Any exception from the query or the JSON step is caught and printed, which leaves the result
     * as the empty array created up front; the cursor is closed in every case.
     */
    public static JSONArray queryCallLog(Context context, long afterTimestemp) throws JSONException {
        Cursor cursor = null;
        JSONArray jarray = new JSONArray();
        long st = System.currentTimeMillis();
        try {
            cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
                            CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME}, null, null, null);

            // Keyed by the raw number string, so one number written with different formatting ends
            // up as separate entries.
            HashMap<String, Calllog> calllogs = new HashMap<String, Calllog>();

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int colNum = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                    int colName = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                    int colType = cursor.getColumnIndex(CallLog.Calls.TYPE);
                    int colDate = cursor.getColumnIndex(CallLog.Calls.DATE);
                    String type = "";
                    do {
                        String num = cursor.getString(colNum);
                        String name = cursor.getString(colName);
                        // Inside a do-while, continue jumps to the moveToNext test, so rows
                        // without a number or cached name are skipped rather than ending the loop.
                        if (TextUtils.isEmpty(num) || TextUtils.isEmpty(name))
                            continue;
                        // Each row's type code becomes a text label for incoming, outgoing or
                        // missed calls, and any other code gets the unknown label.
                        switch (cursor.getInt(colType)) {
                            case CallLog.Calls.INCOMING_TYPE:
                                type = "来电";
                                break;
                            case CallLog.Calls.OUTGOING_TYPE:
                                type = "去电";
                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                type = "未接";
                                break;
                            default:
                                type = "未知";
                                break;
                        }

                        Calllog call = calllogs.get(num);
                        // A repeated number takes the type and time of the current row and adds
                        // one to its count; e.g. three rows for one number give count 3 with the
                        // values of the third row read.
                        if (null != call) {
                            call.setType(type);
                            call.setTime(String.valueOf(cursor.getLong(colDate)));
                            call.setCount(call.getCount() + 1);
                        } else {
                            call = new Calllog();
                            call.setNum(cursor.getString(colNum));
                            call.setType(type);
                            call.setTime(String.valueOf(cursor.getLong(colDate)));
                            call.setCount(1);
                            calllogs.put(num, call);
                        }
                    } while (cursor.moveToNext());
                }
            }

            // 手机全部联系人作为备选值
            String id = "";
            String type = "";
            // Reading the contacts here loads the contact cache first if it is still empty.
            LongSparseArray<ContactInfo> contactInfoCombo = ContactsData.getInstance().getCachedContacts(context);
            for (int i = 0; i < contactInfoCombo.size(); i++) {
                ContactInfo contactInfo = contactInfoCombo.valueAt(i);
                List<PhoneInfo> phoneInfos = contactInfo.getPhoneInfos();
                for (PhoneInfo phoneInfo : phoneInfos) {
                    String phoneNum = phoneInfo.getNumber();
                    Calllog call = calllogs.get(phoneNum);
                    if (null != call) {
                        continue;
                    }
                    // Contact-only numbers get an empty type, an empty time string and count 0,
                    // which sets them apart from call-log numbers, whose count is at least 1.
                    call = new Calllog();
                    call.setNum(phoneNum);
                    call.setType(type);
                    call.setTime(String.valueOf(id));
                    call.setCount(0);
                    calllogs.put(phoneNum, call);
                }
            }

            long mt = System.currentTimeMillis();
            AILog.d(TAG, "get calllog time cost:" + (mt - st));

            jarray = getJsonArray(calllogs);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return jarray;
    }

    /**
     * Emits one object per map entry with the keys num, count, type and time; the order follows
     * HashMap iteration, not call order.
     */
    private static JSONArray getJsonArray(HashMap<String, Calllog> calllogs) throws JSONException {
        long rt = System.currentTimeMillis();

        JSONArray jarray = new JSONArray();
        Set<Map.Entry<String, Calllog>> set = calllogs.entrySet();
        for (Map.Entry<String, Calllog> entry : set) {
            Calllog calllog = entry.getValue();
            JSONObject callJson = new JSONObject();
            callJson.put("num", calllog.getNum());
            callJson.put("count", calllog.getCount());
            callJson.put("type", calllog.getType());
            callJson.put("time", calllog.getTime());
            jarray.put(callJson);
        }

        long rot = System.currentTimeMillis();
        AILog.d(TAG, "convert calllogs to json time cost:" + (rot - rt));

        return jarray;
    }

    /**
     * Delegates to the platform, which reads the number of the most recent outgoing call from the
     * call log.
     */
    public static String getLastCallLog(Context context) {
        return CallLog.Calls.getLastOutgoingCall(context);
    }

    /**
     * True only when the call-log query succeeds and yields at least one row; a null cursor, an
     * exception such as a SecurityException, or an empty call log all give false.
     */
    public static boolean checkPermissionGrant(Context context) {
        boolean flag = true;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{
                            CallLog.Calls.NUMBER,
                            CallLog.Calls.TYPE,
                            CallLog.Calls.DATE,
                            CallLog.Calls.CACHED_NAME}, null, null, null);

            if (cursor == null) {
                flag = false;
            } else {
                if (cursor.getCount() == 0) {
                    flag = false;
                } else {
                    flag = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return flag;
    }

}
