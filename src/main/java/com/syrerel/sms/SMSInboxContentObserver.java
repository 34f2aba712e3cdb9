/*
 * Watches the SMS provider and, whenever it reports a change, asks the shared SMSReceivedModule
 * whether a new message arrived, posting MSG_SMS_RECEIVEED to the FlowHandler only when
 * receiveNewSMS returns true.
 */
package com.syrerel.sms;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Message;

import com.syrerel.FlowHandler;

public class SMSInboxContentObserver extends ContentObserver {

    private final String TAG = "SMSInboxContentObserver";
    private Context mContext;
    private FlowHandler mFlowHandler;

    public static final Uri SMS_CONTENT_URI = Uri
            .parse("content://sms/");

    public SMSInboxContentObserver(Context context, FlowHandler handler) {
        // A null Handler makes onChange run on whatever thread the system delivers the
        // notification on rather than on a looper of this app.
        super(null);
        mContext = context;
        mFlowHandler = handler;
        // 注册时即取已有短信的基准时间，之后到达的第一条短信才不被当作旧短信
        SMSReceivedModule.getInstance(mContext, mFlowHandler);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        if (SMSReceivedModule.getInstance(mContext, mFlowHandler).receiveNewSMS()) {

            Message.obtain(mFlowHandler, FlowHandler.MSG_SMS_RECEIVEED)
                    .sendToTarget();
        }
    }
}
