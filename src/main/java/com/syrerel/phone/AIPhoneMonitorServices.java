/*
 * Keeps three content observers registered for as long as the service runs: one on the contacts
 * provider, one on the call log and one on the SMS content URI, so edits to those stores can
 * trigger background updates. onCreate registers them and onDestroy unregisters them. onBind
 * returns null, so clients can't bind, and the service runs only through start requests until it
 * is stopped.
 */
package com.syrerel.phone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.syrerel.MyApplication;
import com.syrerel.common.util.AILog;
import com.syrerel.sms.SMSInboxContentObserver;

public class AIPhoneMonitorServices extends Service {
    private final String TAG = "AIPhoneMonitorServices";
    private ContactContentObserver mContactObserver;
    private CallLogContentObserver mCallLogObserver;
    private SMSInboxContentObserver mSmsInboxContentObserver;

    public AIPhoneMonitorServices() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AILog.d(TAG, "onCreate");
        // Registration happens once per service instance here, not in onStartCommand, so repeated
        // start requests don't add duplicate observers.
        registerObservers();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service after killing it; that case
        // returns the compatibility sticky mode, while normal starts return START_STICKY.
        if (intent == null){
            return START_STICKY_COMPATIBILITY;
        } else {
            return START_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        AILog.d(TAG, "onDestroy");
        unregisterObservers();
        super.onDestroy();
    }

    private void registerObservers() {
        mContactObserver = new ContactContentObserver(this);
        mCallLogObserver = new CallLogContentObserver(this);
        mSmsInboxContentObserver = new SMSInboxContentObserver(this,
                ((MyApplication)getApplication()).getFlowHandler());

        // The true flag also reports changes under descendant URIs, such as a single contact or
        // call row.
        getApplicationContext().getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, mContactObserver);
        getApplicationContext().getContentResolver().registerContentObserver(
                CallLog.Calls.CONTENT_URI, true, mCallLogObserver);
        getApplicationContext().getContentResolver().registerContentObserver(
                SMSInboxContentObserver.SMS_CONTENT_URI, true, mSmsInboxContentObserver);
    }

    private void unregisterObservers() {
        getApplicationContext().getContentResolver().unregisterContentObserver(mContactObserver);
        getApplicationContext().getContentResolver().unregisterContentObserver(mCallLogObserver);
        getApplicationContext().getContentResolver().unregisterContentObserver(mSmsInboxContentObserver);
    }
}
