/*
 * Broadcast receiver that keeps the context and handler passed to it, logs every intent it
 * receives and tests whether the action is the SMS-received broadcast.
 */
package com.syrerel.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.syrerel.common.util.AILog;

/**
 * <p>@description: 短信接收广播类
 */
@Deprecated
public class SMSMessageReceive extends BroadcastReceiver {

    private final String TAG = "SMSMessageReceive";
    private Context context;
    private Handler handler;

    public SMSMessageReceive(Context mContext, Handler handler) {
        context = mContext;
        this.handler = handler;
    }

    @Override
    public void onReceive(final Context context, Intent mintent) {
        AILog.d(TAG, "intent=" + mintent);
        // Calling equals on the literal keeps an intent with no action from throwing.
        if ("android.provider.Telephony.SMS_RECEIVED".equals(mintent.getAction())) {
        }
    }

}
