// Stand-in for Umeng push's message service (com.umeng.message.UmengBaseIntentService). A push is delivered by
// starting the service with the message JSON (see UMessage) in the extra "body". onMessage hands it to the
// PushAgent's handlers: a custom message to dealWithCustomMessage, any other one is posted as the Notification
// getNotification builds, whose tap comes back here and goes to the click handler's dealWithCustomAction.
package com.umeng.message;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class UmengBaseIntentService extends IntentService {
    private static final String ACTION_CLICK = "com.umeng.message.action.CLICK";
    private static int sNotifyId;

    public UmengBaseIntentService() {
        super("UmengBaseIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        onMessage(this, intent);
    }

    protected void onMessage(Context context, Intent intent) {
        JSONObject json;
        UMessage msg;
        try {
            json = new JSONObject(intent.getStringExtra("body"));
            msg = new UMessage(json);
        } catch (JSONException | NullPointerException e) {
            return; // no message or not JSON: nothing to hand on
        }
        PushAgent agent = PushAgent.getInstance(context);
        if (ACTION_CLICK.equals(intent.getAction())) {
            if (agent.mClickHandler != null) {
                agent.mClickHandler.dealWithCustomAction(context, msg);
            }
            return;
        }
        UmengMessageHandler handler = agent.mMessageHandler != null ? agent.mMessageHandler : new UmengMessageHandler();
        if ("custom".equals(json.optString("display_type"))) {
            handler.dealWithCustomMessage(context, msg);
            return;
        }
        Notification notification = handler.getNotification(context, msg);
        int id = ++sNotifyId;
        Intent click = new Intent(intent).setClass(context, getClass()).setAction(ACTION_CLICK);
        notification.contentIntent = PendingIntent.getService(context, id, click,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }
}
