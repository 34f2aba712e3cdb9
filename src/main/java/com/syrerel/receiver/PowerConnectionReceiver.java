/*
 * Tracks charger connection in the application's GlobalProperty. On power connected it sets the
 * flag, sends FlowHandler a MSG_APP_STARTUP message with argument 4, and starts
 * SyreRelMonitorService with the show-notification action. On disconnect it only clears the flag.
 * A null intent and other actions are ignored.
 */
package com.syrerel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.syrerel.FlowHandler;
import com.syrerel.GlobalProperty;
import com.syrerel.MyApplication;
import com.syrerel.common.util.AILog;
import com.syrerel.service.SyreRelMonitorService;

/**
 * 说明：充电状态监听器
 */
public class PowerConnectionReceiver extends BroadcastReceiver {
    private static final String TAG = "PowerConnectionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            GlobalProperty globalProperty = MyApplication.getApplication().getGlobalProperty();
            String action = intent.getAction();
            if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                AILog.d(TAG, Intent.ACTION_POWER_CONNECTED);
                globalProperty.setPowerConnected(true);

                // 通知对应交互处理充电连接事件
                MyApplication application = MyApplication.getApplication();
                // Message.obtain plus sendToTarget queues the message, so FlowHandler handles it
                // on its own Looper after this receiver returns, not inline.
                Message.obtain(application.getFlowHandler(),
                        FlowHandler.MSG_APP_STARTUP,
                        Integer.valueOf(4)).sendToTarget();

                Intent in = new Intent(context, SyreRelMonitorService.class);
                in.setAction("com.quavador.syrerel.action_show_notification");
                context.startService(in);

            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                AILog.d(TAG, Intent.ACTION_POWER_DISCONNECTED);
                globalProperty.setPowerConnected(false);
            }
        }
    }
}
