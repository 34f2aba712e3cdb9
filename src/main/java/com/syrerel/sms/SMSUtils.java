/*
 * Lazily created singleton holding only the latest SMSInfo: addToSMSMessageQueue replaces it,
 * ignoring the Context, and getCurrentSMSMessage returns it, null until the first add.
 */
package com.syrerel.sms;

import android.content.Context;

import com.syrerel.bean.SMSInfo;

/**
 * <p>@description: 短信工具
 */
public class SMSUtils {

    private final static String TAG = "SMSUtils";
    private static SMSUtils mSMSUtils;
    private SMSInfo mSMSInfo = null;

    private SMSUtils() {

    }

    public static SMSUtils getInstance() {
        if (mSMSUtils == null) {
            mSMSUtils = new SMSUtils();
        }
        return mSMSUtils;
    }

    public void addToSMSMessageQueue(Context cxt, SMSInfo sms) {
        mSMSInfo = sms;
    }

    public SMSInfo getCurrentSMSMessage() {
        return mSMSInfo;
    }

    private void moveToNext() {
    }

}
