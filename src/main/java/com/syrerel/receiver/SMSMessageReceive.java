/*
 * Marked deprecated. onReceive logs each intent and checks for the SMS-received action, taking no
 * further step when it matches. The Context and Handler given at construction are kept in fields.
 */
package com.syrerel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.syrerel.common.util.AILog;

@Deprecated
public class SMSMessageReceive extends BroadcastReceiver {
	
	private final String         TAG = "SMSMessageReceive";
	
	private Context context;
	private Handler handler;
	
	public SMSMessageReceive(Context context,Handler handler) {
		this.context = context;
		this.handler=handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AILog.d(TAG, "intent=" + intent);
		if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
		}
	}
}
