/*
 * Sets up the Umeng push agent for one context. The constructor installs a message handler and a
 * notification-click handler, calls onAppStart and then enables push with a registration callback
 * that only logs status. Custom messages are tracked and shown as toasts on the main thread.
 * Notifications with builder id 0 or 1 use the app's own RemoteViews layout stamped with
 * Tools.getTime, and other ids use the SDK default. getDevToken returns the agent's registration
 * id.
 */
package com.syrerel.util;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.syrerel.R;
import com.syrerel.common.util.AILog;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

public class UmengMessage{

	private static final String TAG = "UmengMessage";
	/**
	 * Obtained once in the constructor and also read by getDevToken.
	 */
	private PushAgent mPushAgent;
	private Context mContext;

	public UmengMessage(Context context) {
		mContext = context;
		mPushAgent = PushAgent.getInstance(mContext);

		/**
		 * 接收消息通知
		 */
		UmengMessageHandler messageHandler = new UmengMessageHandler(){
			/**
			 * 处理自定义消息
			 */
			@Override
			public void dealWithCustomMessage(final Context context, final UMessage msg) {
				// Posting to the main looper shows the Toast on the main thread whatever thread
				// delivers the message; the message is tracked as clicked before its custom
				// payload is displayed.
				new Handler(mContext.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						
						// 友盟统计
						UTrack.getInstance(mContext).trackMsgClick(msg);
						Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
					}
				});
			}
			/**
			 * 通知的点击或信息的显示模式、显示样式等
			 */
			@Override
			public Notification getNotification(Context context, UMessage msg) {
				AILog.d(TAG, "builder id:" + msg.builder_id);

				Notification mNotification;
				// Builder ids 0 and 1 use the custom layout; any other id falls through to the
				// SDK's default notification.
				switch (msg.builder_id) {
				case 0:
				case 1:
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
					builder.setSmallIcon(context.getApplicationInfo().icon);

					RemoteViews notiView = new RemoteViews(context.getPackageName(), R.layout.umeng_notification_view);
					notiView.setTextViewText(R.id.notification_title, msg.title);
					notiView.setTextViewText(R.id.notification_text, msg.text);
					// The time slot shows the current hour and minute, for example " 9:05".
					notiView.setTextViewText(R.id.notify_time_text, Tools.getTime());

					builder.setContent(notiView);
					mNotification = builder.getNotification();
					mNotification.tickerText = msg.ticker;
					// Ticker and content view are set on the built notification itself. The flags
					// line below assigns rather than ORs, so it replaces any flags the builder
					// set.
					mNotification.contentView = notiView;

					// 点击后自动取消
					mNotification.flags = Notification.FLAG_AUTO_CANCEL;
					
					break;
				default:
					mNotification = super.getNotification(context, msg);
					break;
				}
				return mNotification;
			}
		};
		mPushAgent.setMessageHandler(messageHandler);

		UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {

			@Override
			public void dealWithCustomAction(Context context, UMessage msg) {
				// A click on a notification with a custom action shows its custom payload as a
				// toast.
				Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
                AILog.d(TAG, "notify click");
			}
		};
		mPushAgent.setNotificationClickHandler(notificationClickHandler);
		
		// onAppStart is called before enable registers the device.
		mPushAgent.onAppStart();
		// The registration callback only logs enabled and registered status and the registration
		// id.
		mPushAgent.enable(new IUmengRegisterCallback() {
			@Override
			public void onRegistered(String registrationId) {
				final String name = mContext.getPackageName();
				final String info = String.format("enabled:%s  isRegistered:%s  DeviceToken:%s", 
						mPushAgent.isEnabled(),	mPushAgent.isRegistered(), mPushAgent.getRegistrationId());

				AILog.i(TAG, "name:" + name + ", info:" + info);
				AILog.i(TAG, "updateStatus:" + String.format("enabled:%s  isRegistered:%s", 
						mPushAgent.isEnabled(),	mPushAgent.isRegistered()));
			}
		});

		AILog.d(TAG, "umeng message create");
	}
	
	public String getDevToken()
	{
		String devToken = mPushAgent.getRegistrationId();
		AILog.d(TAG, "dev token:" + devToken);
		return devToken;
	}
}
