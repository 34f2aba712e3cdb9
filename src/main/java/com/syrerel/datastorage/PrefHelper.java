/*
 * Static getters and setters for app settings and one-shot flags, all stored in the default
 * SharedPreferences of the given Context. Each getter reads one key and supplies a fixed default,
 * so a value that was never written still has a defined result. Each setter writes that same key
 * with commit(), so the value can be read back as soon as the call returns. The "updated" and
 * "first start" flags default to true, so they report a pending update or a first launch until
 * something stores false. The first-start-after-upgrade flag is stored under a key that includes
 * the app version name, so each new version starts with a fresh flag.
 */
package com.syrerel.datastorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syrerel.R;
import com.syrerel.common.util.AppUtils;

public class PrefHelper {

	/**
	 * Wakeup mode is kept under the headset-mode key and is off when it has never been set.
	 */
	public static boolean isWakeupModeOpen(Context context){
		 return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_HEADSETMODE_SWITCH, false);
	}

	public static boolean isSMSReadEnable(Context context){
		// SMS reading counts as enabled until false is stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_SMS_BROADCAST_SWITCH, true);
	}

	public static void setSMSReadEnable(Context context, boolean readsmsEnable){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// commit() writes synchronously, so the caller waits until the value is on disk and
		// isSMSReadEnable sees it straight away.
		sp.edit().putBoolean(PREF_KEY_SMS_BROADCAST_SWITCH, readsmsEnable).commit();
	}

	public static int getAMapDriveMode(Context context){
		// Returns 0 when unset. The meaning of each mode number is left to the callers.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_AMAP_DRIVE_MODE, 0);
	}

	public static int getTTSSpeedMode(Context context){
		// Returns speed mode 1 when nothing has been stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_TTS_SPEED, 1);
	}


	public static void setTTSSpeedMode(Context context, int mode){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putInt(PREF_KEY_TTS_SPEED, mode).commit();
	}


	public static int getThemeMode(Context context){
		SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(context);
		// When no theme has been saved, this falls back to NightTheme, whose value is 0.
		return sp.getInt(PREF_KEY_THEME_MODE, ThemeStyle.NightTheme.getValue());
	}

	public static void setThemeMode(Context context, int mode){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putInt(PREF_KEY_THEME_MODE, mode).commit();
	}

	/**
	 * 设置是否打开唤醒模式的开关
	 * @param switchState
     */
	public static void setWakeupModeOpen(Context context,boolean switchState){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Writes the same key that isWakeupModeOpen reads.
		sp.edit().putBoolean(PREF_KEY_HEADSETMODE_SWITCH, switchState).commit();
	}

	public static void setAMapDriveMode(Context context, int mode){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putInt(PREF_KEY_AMAP_DRIVE_MODE, mode).commit();
	}

	public static boolean isDebug(Context context){
		 // No setter for this key exists in this class, so it stays false unless it is written
		 // somewhere else.
		 return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_DEBUG, false);
	}

	/**
	 * 获取和保存通讯录是否有更新, 如果返回true则表示已经有更新
     */
	public static boolean getAndSetIsContactUpdated(Context context, boolean flag){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads the old value before it is overwritten, and returns that old value. For example, a
		// first call with flag false returns true (the default) and stores false, and the next
		// call returns false.
		boolean isResUpdate = sp.getBoolean(PREF_KEY_CONTACT_UPDATED, true);
		sp.edit().putBoolean(PREF_KEY_CONTACT_UPDATED, flag).commit();
		return isResUpdate;
	}

	/**
	 * 获取通讯录是否有更新
	 * @param context
     */
	public static boolean getIsContactUpdated(Context context){
		// Reads the flag without changing it. It is true until getAndSetIsContactUpdated has
		// stored false.
		boolean isResUpdate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_CONTACT_UPDATED, true);
		return isResUpdate;
	}

	/**
	 * 获取和保存呼叫记录是否有更新, 如果返回true则表示已经有更新
	 * @param flag
     */
	public static boolean getAndSetIsCallLogUpdated(Context context, boolean flag){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Works the same way as the contact flag: it returns the previous value and stores the new
		// one.
		boolean isResUpdate = sp.getBoolean(PREF_KEY_CALLLOG_UPDATED, true);
		sp.edit().putBoolean(PREF_KEY_CALLLOG_UPDATED, flag).commit();
		return isResUpdate;
	}

	/**
	 * 是否是第一次安装升级之后打开
	 * @param context
     */
	public static boolean isFirstStartedAfterUpgrade(Context context){
		boolean isFirstStart = true;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The key is the prefix followed by the version name. With version "1.2", for example, the
		// key is "isFirst1.2", so a new version reads the default true until its own key is
		// written.
		StringBuilder sb = new StringBuilder(PREF_KEY_FIRST_START);
		sb.append(AppUtils.getVersionName(context));
		if(sp != null){
			// Reads true for any version whose key has never been written.
			isFirstStart = sp.getBoolean(sb.toString(), true);
		}
		return isFirstStart;
	}


	/**
	 * 设置当前版本是否为升级后首次打开
	 * @param context
	 * @param isFirstStart
     */
	public static void setIsFirstStartedAfterUpgrade(Context context, boolean isFirstStart){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		StringBuilder sb = new StringBuilder(PREF_KEY_FIRST_START);
		// Must build exactly the same key as isFirstStartedAfterUpgrade, or the two methods would
		// use different flags.
		sb.append(AppUtils.getVersionName(context));
		if(sp != null){
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(sb.toString(), isFirstStart);
			editor.commit();
		}
	}

	/**
	 * 获取呼叫记录是否有更新
	 * @param context
	 */
	public static boolean getIsCallLogUpdated(Context context){
		// Reads the call-log flag without resetting it. It defaults to true like the contact flag.
		boolean isResUpdate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_CALLLOG_UPDATED, true);
		return isResUpdate;
	}

	/**
	 * 是否是第一次启动教程
	 * @param context
     */
	public static boolean isFirstStartedTutorial(Context context){
		// Reads true until setIsFirstStartedTutorial stores false.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_FIRST_START_TUTORIAL, true);
	}

	public static void setIsFirstStartedTutorial(Context context, boolean isFirstStart){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(PREF_KEY_FIRST_START_TUTORIAL, isFirstStart).commit();
	}

	public static boolean isFirstStartedPermissionGrantActivity(Context context){
		// Reads true until false is stored by the setter below.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_FIRST_START_PERMISSION_GRANT, true);
	}

	public static void setIsFirstStartedPermissionGrantActivity(Context context, boolean isFirstStart){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(PREF_KEY_FIRST_START_PERMISSION_GRANT, isFirstStart).commit();
	}


	public static void setFirstGrammarContactsName(Context context, String name){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if(sp != null){
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(PREF_KEY_FIRST_GRAMMAR_CONTACT_NAME, name);
			editor.commit();
		}
	}

	public static String getFirstGrammarContactsName(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if(sp != null){
			// When no name has been stored, the default comes from the default_contact_name string
			// resource, so the result follows the device locale.
			return sp.getString(PREF_KEY_FIRST_GRAMMAR_CONTACT_NAME, context.getString(R.string.default_contact_name));
		}else
			return null;
	}

	public static void setHasNewNotification(Context context, boolean hasPushMsgOrFeedback){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if(sp != null){
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(PREF_KEY_HAS_NEW_PUSH_FEEDBACK, hasPushMsgOrFeedback);
			editor.commit();
		}
	}

	public static boolean getHasNewNotification(Context context){
		// No pending notification is reported until the setter stores true.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_HAS_NEW_PUSH_FEEDBACK,false);
	}

	/**
	 * 设置是否在检测到车载环境启动车载唤醒模式
	 * @param context
	 * @param open
     */
	public static void setAutoStartUpCarKitModeWhenDetectEnv(Context context, boolean open){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if(sp != null){
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(PREF_KEY_AUTOSTARTUPCARKITMODEWHENDETECTENV, open);
			editor.commit();
		}
	}


	public static boolean isAutoStartUpCarKitModeWhenDetectEnv(Context context){

		// The automatic car-kit start is off by default.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_AUTOSTARTUPCARKITMODEWHENDETECTENV, false);
	}


	public static void setRememberAutoStartUpCarKitModeWhenDetectEnv(Context context, boolean checked){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if(sp != null){
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(PREF_KEY_REMEMBER_AUTOSTARTUPCARKITMODEWHENDETECTENV, checked);
			editor.commit();
		}
	}


	public static boolean isRememberAutoStartUpCarKitModeWhenDetectEnv(Context context){
		// Reads false until a value is stored. It is a separate key from the auto-start switch
		// itself.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_REMEMBER_AUTOSTARTUPCARKITMODEWHENDETECTENV, false);
	}

	public static void setSMSAutoReplyContent(Context context, String smsContent){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if(sp != null){
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(PREF_KEY_SMS_AUTO_REPLY_CONTENT, smsContent);
			editor.commit();
		}
	}

	public static String getSMSAutoReplyContent(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// When no reply text has been saved, this falls back to the sms_auto_reply_default string
		// resource.
		return sp.getString(PREF_KEY_SMS_AUTO_REPLY_CONTENT, context.getResources().getString(R.string.sms_auto_reply_default));
	}

	//app preference key
	private static final String PREF_KEY_HEADSETMODE_SWITCH = "headsetMode_switch";
	private static final String PREF_KEY_DEBUG = "debug";
	private static final String PREF_KEY_CONTACT_UPDATED = "contact_updated";
	private static final String PREF_KEY_CALLLOG_UPDATED = "calllog_updated";
	/**
	 * Used only as a prefix; the version name is appended to it at runtime.
	 */
	private static final String PREF_KEY_FIRST_START = "isFirst";
	private static final String PREF_KEY_POWER_CONNECTED = "powerConnected";
	private static final String PREF_KEY_FIRST_START_TUTORIAL = "firstStartTutorial";
	private static final String PREF_KEY_FIRST_START_PERMISSION_GRANT = "firstStartPermissionGrantActivity";
	/**
	 * These three keys are public, so code outside this class can refer to the same stored
	 * entries.
	 */
	public static final String PREF_KEY_FIRST_GRAMMAR_CONTACT_NAME = "first_grammar_contact_name";
	public static final String PREF_KEY_SMS_BROADCAST_SWITCH = "sms_broadcast_switch";
	public static final String PREF_KEY_HAS_NEW_PUSH_FEEDBACK = "new_push_feedback";
	private static final String PREF_KEY_AUTOSTARTUPCARKITMODEWHENDETECTENV = "autoStartupCarkitModeWhenDetectEnv";
	private static final String PREF_KEY_REMEMBER_AUTOSTARTUPCARKITMODEWHENDETECTENV = "remberAutoStartupCarkitModeWhenDetectEnv";
	private static final String PREF_KEY_SMS_AUTO_REPLY_CONTENT = "sms_auto_reply_content";
	private static final String PREF_KEY_AMAP_DRIVE_MODE = "amap_drive_mode";
	private static final String PREF_KEY_THEME_MODE = "theme_mode";
	private static final String PREF_KEY_TTS_SPEED = "tts_speed";

	/**
	 * Maps each theme to the int saved under the theme key. NightTheme (0) is the default that
	 * getThemeMode returns.
	 */
	public enum ThemeStyle{
		NightTheme(0),
		DayTheme(1);

		private int value;

		ThemeStyle(int value){
			this.value = value;
		}

		public int getValue(){
			return value;
		}

	}

}
