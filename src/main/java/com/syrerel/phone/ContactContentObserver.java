/*
 * Watches the contacts provider and, once changes settle, recomputes a contacts hash on a pool
 * thread, starting ResUpdateService with the contacts update action when the hash differs or is
 * -1. onChange debounces into mHandlerDelay, the handler hands the check to ThreadPoolManager, and
 * mIsCheckingHashCode keeps the handler from submitting a new check while one is still pending.
 */
package com.syrerel.phone;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;

import com.syrerel.common.util.AILog;
import com.syrerel.common.util.ThreadPoolManager;
import com.syrerel.model.ContactsData;
import com.syrerel.service.ResUpdateService;
import com.quavador.common.Util;

import java.util.concurrent.atomic.AtomicBoolean;

public class ContactContentObserver extends ContentObserver {
    static final String TAG = "ContactContentObserver";
    private final int MSG_UPDATE_CONTACTS = 0;
    private final int DELAY = 1000;
    private Context mContext;
    /**
     * True while a hash check is queued or running; set by the handler before submitting and
     * cleared by the task's finally block.
     */
    private AtomicBoolean mIsCheckingHashCode = new AtomicBoolean(false);

    public ContactContentObserver(Context context) {
        super(null);
        mContext = context;
    }

    private Handler mHandlerDelay = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_CONTACTS:
                    AILog.i(TAG, "detect conatcts database changed, is checking hash code ? " + mIsCheckingHashCode.get());
                    // Changes that settle while a check is in flight are dropped, not queued; no
                    // second check is scheduled for them.
                    if(mIsCheckingHashCode.get()){
                        AILog.i(TAG, "Hash code is checking now");
                        break;
                    }
                    mIsCheckingHashCode.set(true);
                    // The hash comparison reads the contacts database, so it runs on a pool thread
                    // rather than the handler's thread.
                    ThreadPoolManager.getInstance().addAsyncTask(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!checkHashcodeIsSame(mContext)) {
                                    AILog.i(TAG, "do contacts change");
                                    mContext.startService(new Intent("com.syrerel.syrerel.contactsupdate")
                                            .setClassName(mContext.getPackageName(),
                                                    ResUpdateService.class.getName()));
                                }
                            } finally {
                                // Cleared once the check ends, even if it fails, so the next
                                // coalesced change can run a check.
                                mIsCheckingHashCode.set(false);
                            }
                        }
                    });
                    break;
            }
        }
    };

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Each change cancels the pending message, so a burst of edits yields one check 1000 ms
        // after the last.
        mHandlerDelay.removeMessages(MSG_UPDATE_CONTACTS);
        mHandlerDelay.sendEmptyMessageDelayed(MSG_UPDATE_CONTACTS, DELAY);
    }

    public static boolean checkHashcodeIsSame(Context context) {
        Util.logThread(TAG);
        int oldHashCode = ContactsData.getInstance().getContactsHashCode(context);
        // The comparison depends on this refresh happening between the two hash reads.
        ContactsData.getInstance().getUpdatedContacts(context);
        int newHashCode = ContactsData.getInstance().getContactsHashCode(context);
        // -1 never counts as unchanged: old 42 and new 42 return true and skip the update, while
        // new -1 returns false even if old was also -1, forcing an update.
        if (oldHashCode == newHashCode && newHashCode != -1) {
            return true;
        }
        return false;
    }
}
