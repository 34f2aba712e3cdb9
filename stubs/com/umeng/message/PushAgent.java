// Stand-in for Umeng push (com.umeng.message.PushAgent). There is no push server: enabling registers this device
// with a random token kept in the app's preferences and answers the callback at once. Messages arrive through
// UmengBaseIntentService, which hands them to the handlers set here.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushAgent {
    private static final String KEY_TOKEN = "device_token";
    private static PushAgent sInstance;

    private final SharedPreferences mPrefs;
    private boolean mEnabled;
    UmengMessageHandler mMessageHandler;
    UmengNotificationClickHandler mClickHandler;

    private PushAgent(Context context) {
        mPrefs = context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushAgent(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        mMessageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        mClickHandler = handler;
    }

    public void onAppStart() {
    }

    public void enable(IUmengRegisterCallback callback) {
        if (!isRegistered()) {
            mPrefs.edit().putString(KEY_TOKEN, UUID.randomUUID().toString().replace("-", "")).commit();
        }
        mEnabled = true;
        callback.onRegistered(getRegistrationId());
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isRegistered() {
        return getRegistrationId() != null;
    }

    public String getRegistrationId() {
        return mPrefs.getString(KEY_TOKEN, null);
    }
}
