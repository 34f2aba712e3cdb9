/*
 * Static helpers for the app's voice and headset features. They cover a space-separated pinyin
 * rendering of a name, checks on whether this app's process or activity is in front, and ways to
 * start the main UI or the headset-click activity. They also build a JSON snapshot of the
 * connected headset and the phone, write that snapshot with the device id and version to a cache
 * file, format the current time and broadcast a UI-finish action. recordDeviceInfo builds on
 * getHeadsetDeviceInfo, and getTime is also used for notification timestamps.
 */
package com.syrerel.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syrerel.MyApplication;
import com.syrerel.R;
import com.syrerel.activity.HeadsetClickDetectActivity;
import com.syrerel.common.util.AILog;
import com.syrerel.common.util.AppUtils;
import com.syrerel.common.util.DeviceUtil;
import com.syrerel.common.util.FileUtil;
import com.quavador.common.Util;

import java.io.File;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONException;
import org.json.JSONObject;

public class Tools {
	
    private static final String TAG = "Tools";

    /**
     * 获取含有空格的拼音
     * @param chinese
     * @return
     */
	public static String getPingYinFillBlank(String chinese) {
		// A space goes in before the loop and after each character, so every syllable or ASCII
		// character is bounded by spaces; "ab" becomes " a b ".
		StringBuffer pinyinBuf = new StringBuffer();
		HanyuPinyinOutputFormat pinYinFormat = new HanyuPinyinOutputFormat();
		pinYinFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);	//小写
		pinYinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);	//没有声调
		// trim drops surrounding whitespace first; chinese must be non-null.
		char[] nameChar = chinese.trim().toCharArray();
		char space = ' ';	//空格
		pinyinBuf.append(space);
		//遍历姓名
		for (int i = 0,length = nameChar.length; i < length; i++) {
			// 对于多音字暂且只取第一个读音
			if (nameChar[i] > 128) {
				try {
					String[] pys = PinyinHelper.toHanyuPinyinStringArray(nameChar[i], pinYinFormat);
					if(pys!=null && pys.length>0){
						pinyinBuf.append(pys[0]);
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			} else {
				pinyinBuf.append(nameChar[i]);
			}
			pinyinBuf.append(space);
		}
		return pinyinBuf.toString();
	}

    /**
     * 判断本App是不是在堆栈顶，是返回true
     * @param context
     * @return
     */
    public static boolean isAppOnTopOfStack(Context context) {
        // 获取堆栈顶部应用信息
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Asking for one task returns at most the most recent one; an empty list gives false.
        List<ActivityManager.RunningTaskInfo> tasksInfo = mActivityManager
                .getRunningTasks(1);
        if (tasksInfo.size() > 0) {
            // 应用程序位于堆栈的顶层
            AILog.d(TAG, "top App = "
                    + tasksInfo.get(0).topActivity.getPackageName());
            // 当前APP在前面
            if (context.getPackageName().equals(
                    tasksInfo.get(0).topActivity.getPackageName())) {
                // True only when the top activity of that task belongs to this app's package.
                return true;
            }

        }
        return false;
    }

    /**
     * 判断App是否在前台，是返回true
     * @param context
     * @return
     */
    public static boolean isAppOnForeground(Context context) {
        // Stays false when no running process matches this package.
        boolean  isForeground = false;
        // Returns a list of application processes that are running on the
        // device
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        String packageName = context.getPackageName();

        List<RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        // Matches by process name equal to the package name, so only the default process counts,
        // and the loop stops at the first match.
        for (RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)) {
                String info = String.format("appProcess.importance:%s", appProcess.importance);
                AILog.d(TAG,info);

                // 130: 用户可感知的进程
                if (appProcess.importance == 130
                        || appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    AILog.d(TAG, String.format("%s is Foreground",appProcess.processName));
                    // Either importance 130 or IMPORTANCE_FOREGROUND counts as foreground; every
                    // other importance is treated as background.
                    isForeground = true;
                } else {
                    AILog.d(TAG, String.format("%s is Background",appProcess.processName));
                }
                break;
            }
        }
        return isForeground;
    }

    /**
     * 通过android SDK获取当前栈顶的Activity的实例信息。如果在应用没有结束。
     * 此方法就可以准确的获取到当前AndroidManifest里面配置的界面的名字
     * 如当前界面是com.android.Browser.BrowserActivity 那么将获得BrowserActivity用正则截取即可获取当前屏幕显示的activity.
     * @param context
     * @return
     */
    private static String getCurrentAPPTopActivityName(Context context) {
        // Returns the fully qualified class name (package plus class), or null when no task of
        // this app is found.
        ComponentName componentName = getCurrentAPPTopActivity(context);
        if (componentName != null) {
            return componentName.getClassName();// 包名+类名
        }
        return null;

    }

    /**
     * 通过android SDK获取当前栈顶的Activity的实例。如果在应用没有结束。此方法就可以准确的获取到当前AndroidManifest里面配置的界面的名字
     * @param context
     * @return
     */
    public static ComponentName getCurrentAPPTopActivity(Context context) {
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE requests every running task rather than only the most recent.
        List<ActivityManager.RunningTaskInfo> mRunningActivities = mActivityManager
                .getRunningTasks(Integer.MAX_VALUE);

        RunningTaskInfo currentAppRunningTaskInfo = null;
        for (RunningTaskInfo info : mRunningActivities) {
            // Picks the first task whose base activity is in this package and returns that task's
            // top activity; the result is null when none matches.
            if (context.getPackageName().equals(
                    info.baseActivity.getPackageName())) {
                currentAppRunningTaskInfo = info;
                break;
            }
        }
        if (currentAppRunningTaskInfo != null) {
            return currentAppRunningTaskInfo.topActivity;
        }
        return null;
    }

    /**
     * 判断当前Activity是否在堆栈最上层
     * @param context
     * @param activityFullName
     * @return
     */
    public static boolean isActivityInCurrentAPPTopStack(Context context, String activityFullName) {
        String currentAppTopActivityName = getCurrentAPPTopActivityName(context);
        if (currentAppTopActivityName == null) {
            return false;
        }
        // Compares full class names, so callers must pass a value such as
        // "com.syrerel.activity.HeadsetClickDetectActivity"; a simple class name never matches.
        if(currentAppTopActivityName.equals(activityFullName)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 启动主UI activity
     * @param context
     */
    public static void startMainUIActivity(Context context){
        // Implicit intent whose action comes from a string resource, so whichever activity
        // declares that action receives it.
        Intent i = new Intent(context.getString(R.string.action_main_ui));

        // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity, such as a service or
        // the application context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(i);
    }

    /**
     * 启动识别界面
     */
    public static void startHeadsetClickDetectActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, HeadsetClickDetectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    public static JSONObject getHeadsetDeviceInfo(Context context){
        // Reads the "name" and "type" keys, plus several extra keys for the Bluetooth type, from
        // the audio channel manager's headset bundle.
        Bundle bundle = MyApplication.getApplication().getAudioChanManager().getHeadsetDeviceInfo();
        String name = bundle.getString("name");
        int type = bundle.getInt("type");

        JSONObject rootJson = new JSONObject();
        try{
            // Headset对象
            JSONObject headsetJson = new JSONObject();
            headsetJson.put("name", name);
            // 设置耳机类型
            String clas = null;
            // Types 1, 2 and 4 map to class labels. Type 4 also copies major class, device class,
            // address and type into the JSON. Any other type leaves clas null, and putting null
            // removes the key, so "clas" is then absent.
            switch (type){
                case 1:
                    clas = "手机";
                    break;
                case 2:
                    clas = "线控";
                    break;
                case 4:
                    clas = "蓝牙";
                    headsetJson.put("majorClass", bundle.getInt("major class"));
                    headsetJson.put("deviceClass",bundle.getInt("device class"));
                    headsetJson.put("address", bundle.getString("address"));
                    headsetJson.put("type", bundle.getInt("type"));
                    break;
                default:
                    break;
            }
            headsetJson.put("clas", clas);

            //手机对象
            JSONObject phoneJson = new JSONObject();
            // The phone object carries the OS version, manufacturer and model from DeviceUtil.
            phoneJson.put("osversion", DeviceUtil.getOSversion());
            phoneJson.put("manufacturer", DeviceUtil.getManufacturer());
            phoneJson.put("model", DeviceUtil.getModel());

            // 放到根json
            rootJson.put("headset", headsetJson);
            rootJson.put("phone", phoneJson);
        }catch(JSONException e){
            e.printStackTrace();
        }

        // Returned even when a put threw, so "headset" or "phone" may be missing.
        return rootJson;
    }

    /**
     * 记录信息到本地文件
     * @param context
     */
    public static void recordDeviceInfo(Context context){
        String did = Util.getDid(context);
        String VersionName = AppUtils.getVersionName(context);
        String deviceInfo = getHeadsetDeviceInfo(context).toString();

        // The text starts "deviceId:device:" followed by the id, then puts the version and the
        // headset JSON on their own lines.
        String msg = "deviceId:";
        msg += "device:" + did;
        msg += "\nversion:" + VersionName;
        msg += "\ndeviceInfo:" + deviceInfo;

        // Written to info.log in the external cache directory returned by Util, ending with a
        // newline.
        FileUtil.saveStringToFile(Util.getExternalCacheDir(context) + File.separator
                + "info.log", msg + "\n", false);
    }
    public static String getTime() {
        Calendar c = Calendar.getInstance();
        //获取当前小时
        int hour = c.get(Calendar.HOUR_OF_DAY);
        //获取当前分钟
        int minute = c.get(Calendar.MINUTE);

        Formatter f = new Formatter();
        // "%2d" pads the hour with a space and "%02d" zero-pads the minute, so 9:05 gives " 9:05"
        // and 14:30 gives "14:30".
        f.format("%2d:%02d", hour,minute);
        return f.toString();
    }
    public static void sendUIFinishBroadcast(Context context){
        Intent intent = new Intent();

        // A plain broadcast with no extras; receivers registered for this action get it.
        intent.setAction("com.quavador.syrerel.ui_finish");
        context.sendBroadcast(intent);
    }

}
