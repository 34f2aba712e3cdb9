/*
 * Wraps telephony actions: placing a call through an ACTION_CALL intent, answering by broadcasting
 * a headset-hook key press, ending a call through TelecomManager, and reading SIM and call state
 * from TelephonyManager. Every method is static and takes a Context to reach its system services.
 * The class keeps no state between calls.
 */
package com.syrerel.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.syrerel.common.util.AILog;

/**
 * 打电话的工具类
 *
 *
 */
public class CallUtils {

    private static final String TAG = "CallUtils";

    /**
     * 电话外拨
     */
    public static void call(Context mContext, String tel) {
        AILog.d(TAG, "tel:" + tel);
        Intent mCallIntent = new Intent();
        mCallIntent.setAction(Intent.ACTION_CALL);
        // tel is appended without encoding; for example, "123" becomes the URI tel:123.
        mCallIntent.setData(Uri.parse("tel:" + tel));
        // Needed because the Context passed in may not be an Activity.
        mCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // ACTION_CALL dials right away and needs the CALL_PHONE permission.
        mContext.startActivity(mCallIntent);
    }


    /**
     * 接电话
     */
    public static void answerRingingCall(Context context) {
        // Only receivers holding this permission get the two broadcasts below.
        String sec = "android.permission.CALL_PRIVILEGED";
        Intent localIntent1 = new Intent(
                Intent.ACTION_MEDIA_BUTTON);
        // A key-down event followed by a key-up event makes one full press of the headset hook
        // button.
        localIntent1.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
                KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_HEADSETHOOK));
        context.sendOrderedBroadcast(
                localIntent1,
                sec);
        Intent localIntent2 = new Intent(
                Intent.ACTION_MEDIA_BUTTON);
        localIntent2.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
                KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_HEADSETHOOK));
        context.sendOrderedBroadcast(
                localIntent2,
                sec);
    }

    /**
     * 结束电话
     */
    public static void endCall(Context mContext) {


        try {
            TelecomManager telecomManager = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
            // The result tells whether a call was ended. A SecurityException or any other failure
            // is only printed.
            boolean result = telecomManager.endCall();

            Log.d(TAG, "endCall:" + result);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //SIM卡的状态  
    public static String getSimCardState(Context mContext) {  
        TelephonyManager telephonyManager = (TelephonyManager) mContext  
                .getSystemService(Context.TELEPHONY_SERVICE);
        String simResult = null;
        // States not listed here leave simResult null, and that null is logged and returned.
        switch (telephonyManager.getSimState()) {
            case TelephonyManager.SIM_STATE_ABSENT:
                simResult = "无手机卡";
                break;  
            case TelephonyManager.SIM_STATE_UNKNOWN:
                simResult = "未知状态" ;
                break;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                simResult = "需要NetworkPIN解锁";
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                simResult = "需要PIN解锁";
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                simResult = "需要PUK解锁";
                break;
            case TelephonyManager.SIM_STATE_READY:
                simResult = "良好";
                break;  
        }  
        AILog.d(TAG, simResult);
        return simResult;  
    }

    /**
     * 判断是否有SIM卡
     */
    public static boolean hasSimCard(Context mContext){
        TelephonyManager telephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasSimCard = false;
        // Only READY counts as having a SIM. A card that is locked or needs a PIN or PUK returns
        // false.
        switch (telephonyManager.getSimState()) {
            case TelephonyManager.SIM_STATE_READY:
                hasSimCard = true;
                break;
        }

        return hasSimCard;
    }


    /**
     * 判断是否在通话中
     */
    public static boolean isCalling(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int state = telephony.getCallState();

        // Both RINGING and OFFHOOK count as being in a call.
        return state != TelephonyManager.CALL_STATE_IDLE;
    }


}
