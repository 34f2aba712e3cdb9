/*
 * Listens to system notification events, keeps the interesting ones in a small bounded buffer, and
 * lets an in-process client take them newest first. Posted notifications that pass
 * NotificationRecord.isInterested are stored and announced through a weakly held ServiceCallback;
 * removed ones are dropped from the buffer. The service answers two kinds of bind: the system's
 * listener bind, and the app's own bind, which receives LocalBinder for getService and
 * registerCallback. Archive's record, remove, clear and pop are synchronized because they serve
 * both listener events and the client's popRecord.
 */
package com.syrerel.notification;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.syrerel.common.util.AILog;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationPeekerService extends NotificationListenerService {
	private static final String TAG = "NotificationPeekerService";

	public class LocalBinder extends Binder {
		public NotificationPeekerService getService() {
			return NotificationPeekerService.this;
		}

		/**
		 * Holds the callback weakly so the service does not keep the client alive; each call
		 * replaces the previous one.
		 */
		public void registerCallback(ServiceCallback cb) {
			AILog.d(TAG, "registerCallback(), cb:" + cb.toString());

			WeakReference<ServiceCallback> wcb = new WeakReference<ServiceCallback>(
					cb);
			mCallback = wcb;
		}
	}

	public interface ServiceCallback {
		public void valueChanged(NotificationRecord value);
	}

	private final IBinder mLocalBinder = new LocalBinder();
	/**
	 * Null until registerCallback and again after onDestroy; the referent can also be collected,
	 * which onNotificationPosted checks.
	 */
	private WeakReference<ServiceCallback> mCallback;
	private Archive mArchive;
	private Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		mArchive = new Archive();
		AILog.d(TAG, "onCreate()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mArchive.clear();
		mCallback = null;
		AILog.d(TAG, "onDestroy()");
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		AILog.d(TAG, "onNotificationPosted(), package=" + sbn.getPackageName()
				+ ", postTime=" + sbn.getPostTime() + ", tickerText="
				+ sbn.getNotification().tickerText);

		// The same filter runs on post and on removal, so only records that could have been
		// archived are looked up.
		NotificationRecord nr = new NotificationRecord(sbn);
		if (nr.isInterested(mContext, sbn.getPackageName())) {
			mArchive.record(nr);

			// A null reference and a collected referent both lead to the log branch, while the
			// record stays archived for a later popRecord.
			ServiceCallback cb = mCallback != null ? mCallback.get() : null;
			if (cb != null) {
				AILog.d(TAG, "onNotificationPosted(), valueChanged, "
						+ nr.toString());
				cb.valueChanged(nr);
			} else {
				AILog.d(
						TAG,
						"onNotificationPosted(), valueChanged but not callback instance!");
			}
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		AILog.d(TAG, "onNotificationRemoved(), package=" + sbn.getPackageName()
				+ ", postTime=" + sbn.getPostTime() + ", tickerText="
				+ sbn.getNotification().tickerText);

		// A fresh record matches the archived one because equality uses only the package name and
		// id, not post time or text.
		NotificationRecord nr = new NotificationRecord(sbn);
		if (nr.isInterested(mContext, sbn.getPackageName())) {
			mArchive.remove(nr);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only the system's bind carries SERVICE_INTERFACE as its action and gets the listener
		// binder; the app's explicit intent has no such action and gets mLocalBinder.
		if (intent != null
				&& NotificationListenerService.SERVICE_INTERFACE
						.equals(intent.getAction())) {
			return super.onBind(intent);
		} else {
			return mLocalBinder;
		}
	}

	/**
	 * check if has already get permission of notification access
	 */
	public static boolean isAccessibilityEnabled(Context mContext) {
		String enabledListeners = Settings.Secure.getString(
				mContext.getContentResolver(), "enabled_notification_listeners");
		AILog.d(TAG, "enabledListeners:" + enabledListeners);
		// The setting is one string listing the enabled listener components, so a substring match
		// on the package name is used; a missing setting counts as not enabled.
		return enabledListeners != null
				&& enabledListeners.contains(mContext.getPackageName());
	}

	/**
	 * go to setting then open notification access
	 */
	public static void goToSettingOpenAccess(Context mContext) {
		final Intent intent = new Intent(
				"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
		mContext.startActivity(intent);
	}

	/**
	 * Returns the most recently recorded notification and removes it, or null when the archive is
	 * empty.
	 */
	public NotificationRecord popRecord() {
		AILog.d(TAG, "popRecord()");
		NotificationRecord record = mArchive.pop();
		if (record != null) {
			AILog.d(TAG, "popRecord(), NotificationRecord="
					+ record.getPackageName() + ", tickerText="
					+ record.mTickerText);
		}
		return record;
	}

	private static class Archive {
		/**
		 * Buffer capacity; recording into a full buffer first drops the oldest entry.
		 */
		static final int BUFFER_SIZE = 10;

		ArrayDeque<NotificationRecord> mBuffer;

		public Archive() {
			mBuffer = new ArrayDeque<NotificationRecord>(BUFFER_SIZE);
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			final int N = mBuffer.size();
			sb.append("Archive (");
			sb.append(N);
			sb.append(" notification");
			// Example: a size of 1 gives "Archive (1 notification)", and a size of 3 gives
			// "Archive (3 notifications)".
			sb.append((N == 1) ? ")" : "s)");
			return sb.toString();
		}

		public synchronized void record(NotificationRecord record) {
			// The oldest entry sits at the front, so removeFirst drops it. This happens before the
			// duplicate check, so the size never goes past BUFFER_SIZE.
			if (mBuffer.size() == BUFFER_SIZE) {
				mBuffer.removeFirst();
			}

			// move the record to the end of the buffer
			mBuffer.remove(record);
			// remove relies on NotificationRecord.equals, so a repost with the same package and id
			// replaces the old entry and becomes the newest.
			mBuffer.addLast(record);
		}

		public synchronized void remove(NotificationRecord removeRecord) {
			mBuffer.remove(removeRecord);
		}

		public synchronized void clear() {
			mBuffer.clear();
		}

		public synchronized NotificationRecord pop() {
			AILog.d(TAG, "pop(), buffer size " + mBuffer.size());
			NotificationRecord record = null;
			if (mBuffer.size() == 0) {
				record = null;
			} else {
				try {
					// Taking from the end makes pop last-in first-out: after recording A, B and C,
					// pops return C, then B, then A, then null.
					record = mBuffer.getLast();
					if (record != null) {
						mBuffer.removeLast();
					}
				} catch (NoSuchElementException e) {
					e.printStackTrace();
				}
			}
			return record;
		}

		public Iterator<NotificationRecord> descendingIterator() {
			return mBuffer.descendingIterator();
		}

		public Iterator<NotificationRecord> ascendingIterator() {
			return mBuffer.iterator();
		}

		public Iterator<NotificationRecord> filter(
				final Iterator<NotificationRecord> iter, final String pkg) {
			return new Iterator<NotificationRecord>() {
				// The first match is fetched when the iterator is created, and each next
				// prefetches the following one; a null pkg matches every record.
				NotificationRecord mNext = findNext();

				private NotificationRecord findNext() {
					while (iter.hasNext()) {
						NotificationRecord nr = iter.next();
						if (pkg == null || pkg.equals(nr.getPackageName())) {
							return nr;
						}
					}
					return null;
				}

				@Override
				public boolean hasNext() {
					return mNext != null;
				}

				@Override
				public NotificationRecord next() {
					NotificationRecord answer = mNext;
					if (answer == null)
						throw new NoSuchElementException();
					mNext = findNext();
					return answer;
				}

				@Override
				public void remove() {
					iter.remove();
				}
			};
		}

		public NotificationRecord[] getArray(int count) {
			// A count of 0 means BUFFER_SIZE. The result is filled newest first and sized
			// min(count, size); for example, count 3 with 5 entries gives the 3 newest.
			if (count == 0)
				count = BUFFER_SIZE;
			
			NotificationRecord[] array = new NotificationRecord[Math.min(count,
					mBuffer.size())];
			Iterator<NotificationRecord> iter = descendingIterator();
			int i = 0;
			while (iter.hasNext() && i < count) {
				array[i++] = iter.next();
			}
			return array;
		}

		public NotificationRecord[] getArray(int count, String pkg) {
			if (count == 0)
				count = BUFFER_SIZE;
			
			// The array is sized before filtering, so when fewer records match pkg the trailing
			// slots stay null.
			NotificationRecord[] array = new NotificationRecord[Math.min(count,
					mBuffer.size())];
			Iterator<NotificationRecord> iter = filter(descendingIterator(), pkg);
			int i = 0;
			while (iter.hasNext() && i < count) {
				array[i++] = iter.next();
			}
			return array;
		}
	}
}
