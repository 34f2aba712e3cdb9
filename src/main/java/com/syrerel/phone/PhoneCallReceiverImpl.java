/*
 * Forwards each call event from PhoneCallReceiver to a Handler as a message carrying the number,
 * and keeps the ringing number readable through getIncomingNumber. startTimer arms a 5 s check for
 * a dial this app started: if no outgoing-start event arrives and CallUtils reports no active
 * call, it posts an outgoing end with an empty number and records the dial as a failed call. An
 * outgoing end that arrives within 5 s of its start is recorded the same way.
 */
package com.syrerel.phone;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.syrerel.FlowHandler;
import com.syrerel.common.util.AILog;
import com.syrerel.util.CallUtils;
import com.syrerel.util.StatisticsEventUtils;

import java.util.Date;

public class PhoneCallReceiverImpl extends PhoneCallReceiver {

    public static final String TAG = "PhoneCallReceiverImpl";
    /**
     * Holds a number only while ringing; cleared on answer, end and missed call.
     */
    private String mIncomingNumber;
    private Context mContext;

    public PhoneCallReceiverImpl(Context context, Handler handler) {
        super(context);
        mContext = context;
        mHandler = handler;
    }

    private Handler mHandler;

    /** 来电响铃 被监听执行 **/
    @Override
    protected void onIncomingCallStarted(String incomingNumber, Date start) {
        AILog.d(TAG, "on incoming call started");
        setIncomingNubmer(incomingNumber);
        mHandler.obtainMessage(FlowHandler.MSG_INCOMING_CALL_START, incomingNumber).sendToTarget();
    }

    /** 摘机 正通话中 **/
    @Override
    protected void onIncomingOffhook(String incomingNumber) {
        AILog.d(TAG, "on incoming OFF HOOK");

        setIncomingNubmer(null);
        mHandler.obtainMessage(FlowHandler.MSG_INCOMING_OFFHOOK, incomingNumber).sendToTarget();
    }

    @Override
    protected void onOutgoingCallStarted(String outgoingNumber, Date start) {
        AILog.d(TAG, "on outgoning call started");
        mHandler.obtainMessage(FlowHandler.MSG_OUTGOING_CALL_START, outgoingNumber).sendToTarget();
        // The call really started, so the pending no-start check is cancelled.
        mMonitorFastCallEndNoEventHanler.removeMessages(MSG_FASTCALLEND_NOCALLSTARTEVENT);
    }

    @Override
    protected void onIncomingCallEnded(String incomingNumber, Date start, Date end) {
        AILog.d(TAG, "on incoming call end");
        setIncomingNubmer(null);

        mHandler.obtainMessage(FlowHandler.MSG_INCOMING_CALL_END, incomingNumber).sendToTarget();
    }

    /**
     * Set by startTimer; reset after every outgoing end and when the no-start check fires.
     */
    private boolean mIsInternalTriggerCallTask = false;

    @Override
    protected void onOutgoingCallEnded(String outgoingNumber, Date start, Date end) {
        AILog.d(TAG, "on outgoning call end. " + mIsInternalTriggerCallTask);
        if (mIsInternalTriggerCallTask) {
            // Short-call checks apply only to dials started through startTimer.
            checkISButtCall(start, end);
        }
        mIsInternalTriggerCallTask = false;
        mHandler.obtainMessage(FlowHandler.MSG_OUTGOING_CALL_END, outgoingNumber).sendToTarget();
    }

    @Override
    protected void onMissedCall(String incomingNumber, Date start) {
        AILog.d(TAG, "on misssed call end");
        setIncomingNubmer(null);
        mHandler.obtainMessage(FlowHandler.MSG_INCOMING_CALL_MISSED, incomingNumber).sendToTarget();
    }

    private final int MSG_FASTCALLEND_NOCALLSTARTEVENT = 1;
    /**
     * Used both as the delay of the no-start check and as the duration limit in checkISButtCall.
     */
    public int CHECK_DELAY = 1000 * 5;

    public void startTimer() {//5s内对话结束，存在拨号出错的可能
        mIsInternalTriggerCallTask = true;
        // Removing first keeps only one pending check when startTimer is called again.
        mMonitorFastCallEndNoEventHanler.removeMessages(MSG_FASTCALLEND_NOCALLSTARTEVENT);
        mMonitorFastCallEndNoEventHanler.sendEmptyMessageDelayed(MSG_FASTCALLEND_NOCALLSTARTEVENT, CHECK_DELAY);
    }

    /** 判断是否拨号出错的情况 **/
    private void checkISButtCall(Date start, Date end) {
        // Example: a call that started at 0 ms and ended at 3200 ms gives 3200, which is below
        // 5000, so it is recorded.
        long diff = end.getTime() - start.getTime();
        AILog.d(TAG, "checkISButtCall diff:" + diff);
        if (diff < CHECK_DELAY) {// 5s内对话结束，存在拨号出错的可能
            StatisticsEventUtils.buttCall(mContext);
        }
    }

    private Handler mMonitorFastCallEndNoEventHanler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_FASTCALLEND_NOCALLSTARTEVENT:
                    // If a call is active, the start event may still come and nothing is posted
                    // here.
                    boolean isCalling = CallUtils.isCalling(mContext);
                    AILog.d(TAG, "MonitorFastCallEndNoEventHanler isCalling:" + isCalling);
                    if (!isCalling) {
                        mIsInternalTriggerCallTask = false;
                        // The empty number marks an end produced by this check rather than by
                        // telephony.
                        mHandler.obtainMessage(FlowHandler.MSG_OUTGOING_CALL_END, "").sendToTarget();
                        StatisticsEventUtils.buttCall(mContext);
                    }
                    break;

                default:
                    break;
            }

        }
    };

    public String getIncomingNumber() {
        return mIncomingNumber;
    }

    public void setIncomingNubmer(String number) {
        mIncomingNumber = number;
    }

}
