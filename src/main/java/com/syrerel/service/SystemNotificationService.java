/*
 * Listens for notification-state accessibility events and forwards each notification's non-empty
 * ticker text as a broadcast, under the extra "msg", to receivers in its own package. On creation
 * it checks whether this service is listed among the enabled accessibility services and, if not,
 * opens the system accessibility settings. Below the API level tested by isAboveAPI14, it sets its
 * event configuration in code when connected.
 */
package com.syrerel.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Intent;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.syrerel.common.util.AILog;
import com.syrerel.common.util.AndroidAPIUtils;

/**
 * Description: 辅助功能服务，监听系统消息
 */
public class SystemNotificationService extends AccessibilityService {
	private static final String TAG = "SystemNotificationService";

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (event == null) {
			return;
		}
		AILog.d(TAG, "SystemNotificationService-----onAccessibilityEvent");
		switch (event.getEventType()) {
			case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED: {
				// The cast assumes the package name is a String.
				String pkg = (String) event.getPackageName();
				Parcelable localParcelable = event.getParcelableData();
				// Null parcelable data and non-Notification payloads fail this test and are
				// ignored.
				if ((localParcelable instanceof Notification)) {
					Notification localNotification = (Notification) localParcelable;
					//通知内容
					AILog.w(TAG,
							"onAccessibilityEvent :pkg:" + pkg + " , ticker_text:" + localNotification.tickerText
									+ " , contentIntent:" + localNotification.contentIntent + " , time:"
									+ localNotification.when);

					CharSequence text = localNotification.tickerText;
					// A null or empty ticker produces no broadcast.
					if (!TextUtils.isEmpty(text)){
						Intent msgIntent = new Intent("com.quavador.ahheadset.android_push_nofification");
						// setPackage limits delivery to receivers in this app.
						msgIntent.setPackage(getPackageName());
						msgIntent.putExtra("msg", text);
						sendBroadcast(msgIntent);
					}

				}
			}
		}
	}

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		AILog.d(TAG, "SystemNotificationService-----onServiceConnected");
		// The service info is built here only below that API level; otherwise the existing
		// configuration is left unchanged. A timeout of 0 delivers events without delay.
		if (!AndroidAPIUtils.isAboveAPI14()) {
			AccessibilityServiceInfo accessibilityServiceInfo = new AccessibilityServiceInfo();
			accessibilityServiceInfo.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
			accessibilityServiceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
			accessibilityServiceInfo.notificationTimeout = 0;
			setServiceInfo(accessibilityServiceInfo);
		}
	}

	@Override
	public void onInterrupt() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AILog.d(TAG, "SystemNotificationService-----onCreate");
		if (!isAccessibilityEnabled()) {
			Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
			// Needed because the activity is started from a service context, not from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	private boolean isAccessibilityEnabled() {

		// ENABLED_ACCESSIBILITY_SERVICES holds colon-separated "package/class" entries, compared
		// case-insensitively, e.g. "pkg/com.syrerel.service.SystemNotificationService".
		String ACCESSIBILITY_SERVICE_NAME = getPackageName() + "/" + SystemNotificationService.class.getCanonicalName();

		final String SERVICE_NAME = ACCESSIBILITY_SERVICE_NAME;
		// Stays 0 if the setting is missing, which is treated as disabled.
		int accessibilityEnabled = 0;
		try {
			accessibilityEnabled = Settings.Secure.getInt(this.getContentResolver(),
					android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
			AILog.d(TAG, "ACCESSIBILITY: " + accessibilityEnabled);
		} catch (Settings.SettingNotFoundException e) {
			AILog.d(TAG, "Error finding setting, default accessibility to not found: " + e.getMessage());
		}
		TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

		if (accessibilityEnabled == 1) {
			AILog.d(TAG, "***ACCESSIBILIY IS ENABLED***: ");
			String settingValue = Settings.Secure.getString(this.getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			AILog.d(TAG, "Setting: " + settingValue);
			if (settingValue != null) {
				mStringColonSplitter.setString(settingValue);
				while (mStringColonSplitter.hasNext()) {
					String accessabilityService = mStringColonSplitter.next();

					AILog.d(TAG, "Setting: " + accessabilityService);
					if (accessabilityService.equalsIgnoreCase(SERVICE_NAME)) {
						AILog.d(TAG, "We've found the correct setting - accessibility is switched on!");
						return true;
					}
				}
			}

			AILog.d(TAG, "***END***");
		} else {
			AILog.d(TAG, "***ACCESSIBILIY IS DISABLED***");
		}

		return false;
	}
}
