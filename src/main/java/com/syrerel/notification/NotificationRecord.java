/*
 * Captures the parts of a status bar notification used for archiving and reading aloud, and
 * decides whether it is worth archiving. Equality and hash use only the package name and
 * notification id, so a repost or removal event for the same notification matches the stored
 * record.
 */
package com.syrerel.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.syrerel.common.util.AILog;
import com.syrerel.datastorage.AppDBHelper;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class NotificationRecord {
    private static final String TAG = "NotificationRecord";

    final String mPacakgeName;
    final int mId;
    final long mPostTime;
    final String mTickerText;
    final int mPri;

    public NotificationRecord(StatusBarNotification sbn) {
        mPacakgeName = sbn.getPackageName();
        mPostTime = sbn.getPostTime();
        mId = sbn.getId();

        Notification notification = sbn.getNotification();
        // A notification object that is absent leaves the ticker text null and the priority 0, and
        // isInterested then rejects the record because of the null text.
        if (notification != null) {
            mTickerText = notification.tickerText != null ? notification.tickerText.toString() : null;
            mPri = notification.priority;
        } else {
            mTickerText = null;
            mPri = 0;
        }
    }

    public boolean isInterested(Context context, String packageName) {
        // Rejects records with no package or ticker text and those with negative priority, such as
        // PRIORITY_LOW or PRIORITY_MIN. The next check asks the app database whether the given
        // package is enabled.
        if (mPacakgeName == null || mTickerText == null || mPri < 0) {
            AILog.d(TAG, "isInterested(), false, " + toString());
            return false;
        }

        if (!AppDBHelper.getInstance(context).checkEnable(packageName)) {
            AILog.d(TAG, "isInterested(), false 2, " + toString());
            return false;
        }

        AILog.d(TAG, "isInterested(), true, " + toString());
        return true;
    }

    public String getPackageName() {
        return mPacakgeName;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof NotificationRecord) {
            NotificationRecord other = (NotificationRecord) o;
            return (mPacakgeName.equals(other.mPacakgeName)) && (mId == other.mId);
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Example: a package hash h and id 7 give 31 * h + 7, which agrees with equals because it
        // compares the same two fields.
        return 31 * (mPacakgeName != null ? mPacakgeName.hashCode() : 0) + mId;
    }

    @Override
    public final String toString()
    {
        // The identity hash prints as eight hex digits to tell instances apart, since equal
        // records can be distinct objects.
        return String.format("NotificationRecord(0x%08x: pkg=%s id=%d pri=%d: %s)",
            System.identityHashCode(this), mPacakgeName, mId, mPri, mTickerText);
    }
}
