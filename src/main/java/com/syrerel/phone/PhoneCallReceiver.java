/*
 * Turns telephony call-state changes into incoming, answered, missed and outgoing start and end
 * events for a subclass. The constructor registers a PhoneStateListener that keeps the previous
 * state, start time, number and direction. onReceive only records the dialled number from the
 * outgoing-call broadcast, so the following OFFHOOK can report it. Each state change is compared
 * with the previous one to choose which abstract callback to invoke.
 */
package com.syrerel.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Date;

/**
 * 监听电话状态变化，并分发来电、去电、未接等事件。
 */
public abstract class PhoneCallReceiver extends BroadcastReceiver {
    private final String TAG = "PhoneCallReceiver";

    /**
     * Created and registered once per receiver instance; it carries state between call-state
     * callbacks.
     */
    private PhonecallStartEndDetector listener = null;

    public PhoneCallReceiver(Context context) {
        if (listener == null) {
            // 创建listener
            listener = new PhonecallStartEndDetector();
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // 注册listener，监听PhoneState已改变
            tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 如果是去电
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            String outgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            listener.setOutgoingNumber(outgoingNumber);
            return;
        }
    }

    // Derived classes should override these to respond to specific events of interest
    protected abstract void onIncomingCallStarted(String incomingNumber, Date start);

    protected abstract void onIncomingCallEnded(String incomingNumber, Date start, Date end);

    protected abstract void onOutgoingCallStarted(String outgoingNumber, Date start);

    protected abstract void onOutgoingCallEnded(String outgoingNumber, Date start, Date end);

    protected abstract void onMissedCall(String incomingNumber, Date start);

    protected abstract void onIncomingOffhook(String incomingNumber);

    // 继承PhoneStateListener
    public class PhonecallStartEndDetector extends PhoneStateListener {
        int lastState = TelephonyManager.CALL_STATE_IDLE;
        Date callStartTime;
        String savedNumber; // 用于记录拨打或响铃时的电话号码
        boolean isIncoming; // 来电or去电

        public void setOutgoingNumber(String number) {
            Log.d(TAG, "number:" + number);
            savedNumber = number; // 用于去电拨打电话时记录拨出的号码
        }

        // 最为关键的方法，当监听的数据发生改变的时候会自动调用
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            Log.d(TAG, "lastState:" + lastState + ", state:" + state + "isIncoming=" + isIncoming);
            // Repeated reports of the same state are dropped; because lastState starts at IDLE, an
            // initial IDLE report is dropped too.
            if (lastState == state) {
                return;
            }

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING: // 响铃
                    isIncoming = true;
                    callStartTime = new Date();
                    savedNumber = incomingNumber;
                    onIncomingCallStarted(incomingNumber, callStartTime);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK: // 通话或者是摘机

                    // 如果lastState=CALL_STATE_RINGING，此处为来电接听
                    if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                        onIncomingOffhook(savedNumber);
                        break;
                    }

                    // 如果不是响铃的，则是拨号
                    callStartTime = new Date();
                    onOutgoingCallStarted(savedNumber, callStartTime);
                    //拨号
                    isIncoming = false;
                    break;
                case TelephonyManager.CALL_STATE_IDLE: // 空闲or挂机
                    // RINGING straight to IDLE means the call was never answered, and no end event
                    // follows.
                    if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                        // 一直在响铃，未接电话
                        onMissedCall(savedNumber, callStartTime);
                        break;
                    }
                    // 来电则为来电结束，否则为去电结束
                    if (isIncoming) {
                        // 挂机时
                        onIncomingCallEnded(savedNumber, callStartTime, new Date());
                    } else {
                        // 去电结束
                        onOutgoingCallEnded(savedNumber, callStartTime, new Date());
                    }
                    break;
                default:
                    break;
            }
            // Runs after every handled change, including the cases that leave the switch early.
            lastState = state;
        }

        private final int MSG_CALL_NORINGING_TIMEOUT = 1;
        private final int DELAY = 1000 * 5;
        /**
         * 无振铃电话挂断监控
         **/
        private Handler mTimerOutHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_CALL_NORINGING_TIMEOUT:
                        Log.d(TAG, "MSG_CALL_NORINGING_TIMEOUT lastState:" + lastState);
                        onOutgoingCallEnded(savedNumber, callStartTime, new Date());
                        break;
                    default:
                        break;
                }
            }
        };
    }

}
