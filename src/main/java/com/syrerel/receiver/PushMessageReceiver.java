/*
 * Forwards the ticker text of push-notification broadcasts to the Handler given at construction,
 * as message what 90 with the text as obj. Empty or missing text is dropped.
 */
package com.syrerel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.syrerel.common.util.AILog;

public class PushMessageReceiver extends BroadcastReceiver{
    public static final String KEY_EXTRA_MSG_TICKERTEXT = "msg";

    public static final String ACTION_ANDROIDPUSH_NOTIFICATION = "com.quavador.ahheadset.android_push_nofification";
    private final String TAG = "PushMessageReceiver";
    /**
     * Must be non-null, because onReceive posts to it for every non-empty message; the receiver
     * keeps no other state.
     */
    Handler handler;
    public PushMessageReceiver(Handler handler){
        this.handler=handler;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent != null) {

            String msg = intent.getStringExtra(KEY_EXTRA_MSG_TICKERTEXT);
            if(!TextUtils.isEmpty(msg)){
                AILog.d(TAG,msg);
                // hand the push message over to the handler for distribution
                handler.obtainMessage(90,msg).sendToTarget();

            }
        }
    }
}
