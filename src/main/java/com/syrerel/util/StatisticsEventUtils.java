/*
 * Reports user actions as analytics events through Umeng's MobclickAgent, with one fixed event id
 * per method. Headset, wake-up and task events also keep a first-time flag per event kind in the
 * default SharedPreferences. The first call clears the flag and tags its event with a "true"
 * attribute; later calls send the event without that attribute. All methods are static and
 * synchronized on the class, so within one process a flag's read and its update are not
 * interleaved by another thread.
 */
package com.syrerel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syrerel.common.util.AILog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class StatisticsEventUtils {

    /**
     * These strings are the event names sent to the analytics service; changing a value reports
     * the event under a different name.
     */
    private static final String EVENTID_NONEHEADSET_CONNECTED = "none_connected";
    private static final String EVENTID_WIRED_CONNECTED = "wired_connected";
    private static final String EVENTID_BLUETOOTH_CONNECTED = "bluetooth_connected";

    private static final String TAG = "StatisticsEventUtils";
    private static final String EVENTID_TASK_CALL = "task_phonecall";
    private static final String EVENTID_TASK_SEND_SMS = "task_send_sms";
    private static final String EVENTID_TASK_SEND_WX = "task_send_wx";
    private static final String EVENTID_TASK_NAV = "task_nav";
    private static final String EVENTID_WAKEUP_SUCCESS = "wakeup_success";
    private static final String EVENTID_BYEBYE = "byeBye";
    private static final String EVENTID_DOUBLE_CLICK_EXIT = "doubleclick_exit";
    private static final String EVENTID_CLOSEBUTTON_CLICK_EXIT = "closebtnclick_exit";
    private static final String EVENTID_BUTTCALL = "butt_phonecall";
    private static final String EVENTID_VIEW_HELP_PAGE = "view_help_page";
    private static final String EVENTID_HEADSETCONN_STEP1 = "headsetconn_step1";
    private static final String EVENTID_BUYHEADSET_CLICKCOUNT = "buy_headset_clickcount";
    private static final String EVENTID_APPSTARTUP_COUNT = "app_startupcount";
    private static final String EVENTID_FLOATWINDOWSTARTUP_COUNT = "floatwindow_startupcount";

    /**
     * 获取保存统计事件信息的SharedPreferences
     */
    private synchronized static SharedPreferences getSharedPref(
            Context context) {
        SharedPreferences shp = PreferenceManager
                .getDefaultSharedPreferences(context);
        return shp;
    }


    public synchronized static void headsetConnectStep1(Context context) {
        MobclickAgent.onEvent(context, EVENTID_HEADSETCONN_STEP1);
    }

    public synchronized static void appDoubleClickExit(Context context) {
        MobclickAgent.onEvent(context, EVENTID_DOUBLE_CLICK_EXIT);
    }

    public synchronized static void appNotificationCloseButtonClickExit(Context context) {
        MobclickAgent.onEvent(context, EVENTID_CLOSEBUTTON_CLICK_EXIT);
    }

    public synchronized static void viewHelperPage(Context context) {
        MobclickAgent.onEvent(context, EVENTID_VIEW_HELP_PAGE);
    }

    public synchronized static void connectedBluetoothHeadset(
            Context context) {

        SharedPreferences pref = getSharedPref(context);
        // An absent key reads as true, so a fresh install or cleared app data counts as the first
        // connection.
        boolean isFirst = pref.getBoolean("firstconnectedBluetooth", true);

        HashMap<String, String> map = new HashMap<String, String>();
        if (isFirst) {
            // commit blocks until the write finishes, so the flag is cleared before the event is
            // sent; a second call then reads false and sends an empty attribute map.
            pref.edit().putBoolean("firstconnectedBluetooth", false).commit();
            map.put("firstconnectedBluetooth", "true");

        }

        MobclickAgent.onEvent(context, EVENTID_BLUETOOTH_CONNECTED, map);
    }

    public synchronized static void connectedWiredHeadset(
            Context context) {

        SharedPreferences pref = getSharedPref(context);
        boolean isFirst = pref.getBoolean("firstconnectedWiredHeadset", true);

        HashMap<String, String> map = new HashMap<String, String>();
        if (isFirst) {
            pref.edit().putBoolean("firstconnectedWiredHeadset", false).commit();
            map.put("firstconnectedWiredHeadset", "true");

        }
        MobclickAgent.onEvent(context, EVENTID_WIRED_CONNECTED, map);
    }

    public synchronized static void connectedNoneHeadset(
            Context context) {

        SharedPreferences pref = getSharedPref(context);
        boolean isFirst = pref.getBoolean("firstconnectedNoneHeadset", true);

        HashMap<String, String> map = new HashMap<String, String>();
        if (isFirst) {
            pref.edit().putBoolean("firstconnectedNoneHeadset", false).commit();
            map.put("firstconnectedNoneHeadset", "true");

        }
        MobclickAgent.onEvent(context, EVENTID_NONEHEADSET_CONNECTED, map);
    }

    public synchronized static void wakeupSuccess(Context context, String wakeupWord) {

        SharedPreferences pref = getSharedPref(context);
        boolean isFirst = pref.getBoolean("firstWakeupSuccess", true);

        HashMap<String, String> map = new HashMap<String, String>();
        // wakeupWord is sent on every call; only the firstWakeupSuccess attribute is limited to
        // the first call.
        map.put("wakeupWord", wakeupWord);
        if (isFirst) {
            pref.edit().putBoolean("firstWakeupSuccess", false).commit();
            map.put("firstWakeupSuccess", "true");

        }
        MobclickAgent.onEvent(context, EVENTID_WAKEUP_SUCCESS, map);
    }

    public synchronized static void taskSuccess(Context context,
                                                TASK taskType, int interactiveCount) {
        AILog.d(TAG, TASK.getEventID(taskType));
        SharedPreferences pref = getSharedPref(context);
        // All task types share one flag, so only the first successful task of any kind is tagged:
        // after a call, a first navigation is not tagged.
        boolean isFirst = pref.getBoolean("firstTaskSuccess", true);

        HashMap<String, String> map = new HashMap<String, String>();
        // -1 means no count is known and leaves the attribute out; any other value, including 0,
        // is sent as text.
        if (interactiveCount != -1) {
            map.put("interactiveCount", String.valueOf(interactiveCount));
        }

        if (isFirst) {
            pref.edit().putBoolean("firstTaskSuccess", false).commit();
            map.put("firstTaskSuccess", "true");
        }
        MobclickAgent.onEvent(context, TASK.getEventID(taskType), map);
    }

    public synchronized static void byeBye(Context context) {
        MobclickAgent.onEvent(context, EVENTID_BYEBYE);
    }

    public synchronized static void buttCall(Context context) {
        MobclickAgent.onEvent(context, EVENTID_BUTTCALL);
    }

    public synchronized static void buyHeadset(Context context) {
        MobclickAgent.onEvent(context, EVENTID_BUYHEADSET_CLICKCOUNT);
    }

    public synchronized static void startUpApp(Context context) {
        MobclickAgent.onEvent(context, EVENTID_APPSTARTUP_COUNT);
    }

    public synchronized static void startUpFloatWindow(Context context) {
        MobclickAgent.onEvent(context, EVENTID_FLOATWINDOWSTARTUP_COUNT);
    }

    /**
     * Task kinds passed to taskSuccess; getEventID maps each to the event id it is reported under.
     */
    public enum TASK {
        TASK_CALL, TASK_SEND_SMS, TASK_SEND_WX, TASK_NAV;
        public static String getEventID(TASK task) {
            String taskString = null;
            switch (task) {
                case TASK_CALL:
                    taskString = EVENTID_TASK_CALL;
                    break;
                case TASK_SEND_SMS:
                    taskString = EVENTID_TASK_SEND_SMS;
                    break;
                case TASK_SEND_WX:
                    taskString = EVENTID_TASK_SEND_WX;
                    break;
                case TASK_NAV:
                    taskString = EVENTID_TASK_NAV;
                    break;
                default:
                    break;
            }
            // Fallback name for a task value that no case matches, so the event id passed to
            // onEvent is never null.
            if (taskString == null) {
                taskString = "other";
            }
            return taskString;
        }
    }
}
