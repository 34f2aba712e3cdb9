/*
 * Receives push messages through the Umeng base service. It parses the "body" extra as JSON into a
 * UMessage, reports it to UTrack as a click and logs its custom field.
 */
package com.syrerel.push;

import android.content.Context;
import android.content.Intent;

import com.syrerel.common.util.AILog;
import com.umeng.common.message.Log;
import com.umeng.message.UTrack;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class MyPushIntentService extends UmengBaseIntentService {

	private static final String TAG = "MyPushIntentService";

	@Override
	protected void onMessage(Context context, Intent intent) {

		super.onMessage(context, intent);

		// Any failure here, such as a body that is not valid JSON, is caught and logged, and the
		// message is dropped.
		try {
			String message = intent.getStringExtra("body");

			UMessage msg = new UMessage(new JSONObject(message));
			UTrack.getInstance(context).trackMsgClick(msg);
			AILog.d(TAG, "message=" + message);
			AILog.d(TAG, "custom=" + msg.custom);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
}
