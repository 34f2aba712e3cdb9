/*
 * Keeps the app's persistent presence. While it lives it holds loaded beep sounds, the
 * audio-channel, media-button and custom Wi-Fi-state receivers, and a global-config listener, and
 * onDestroy undoes each. Start intents show the ongoing foreground notification, exit the app, or
 * handle a voice-command trigger. Exiting cancels the notification, sends a shutdown message to
 * the flow handler and an exit event to the UI; the notification's close button also logs a
 * statistics event and sends a finish broadcast. A voice trigger always sends a custom broadcast,
 * and unless the global property reports the command as hijacked it also sends a startup message
 * and opens the float window when no UI is showing. Config changes hide the notification while the
 * UI shows and show it otherwise if background running is enabled.
 */
package com.syrerel.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.syrerel.FlowHandler;
import com.syrerel.UIEventHandler;
import com.syrerel.GlobalProperty;
import com.syrerel.MyApplication;
import com.syrerel.R;
import com.syrerel.UIMessageHelper;
import com.syrerel.common.util.AILog;
import com.syrerel.receiver.MediaButtonReceiver;
import com.syrerel.ui.floatwindow.FloatWindowManager;
import com.syrerel.util.BeepPlayerHelper;
import com.syrerel.util.FileUtils;
import com.syrerel.util.HttpReqAPI;
import com.syrerel.util.StatisticsEventUtils;
import com.syrerel.util.Tools;

import java.io.File;

public class SyreRelMonitorService extends Service implements GlobalProperty.ConfigChangeListener {
    public static final String TAG = "SyreRelMonitorService";
    public static final String ACTION_SHOW_NOTIFICATION = "com.quavador.syrerel.action_show_notification";
    public static final String ACTION_VCMD_TRIGERED = "com.quavador.syrerel.vcmd_triged";
    public static final String ACTION_EXIT_DIALOG = "com.quavador.syrerel.exit_dialog";
    public static final String ACTION_EXIT_BUTTON_CLICK = "com.quavador.syrerel.exit_btn_click";
    public static final String ACTION_UI_FINISH = "com.quavador.syrerel.ui_finish";

    /**
     * Kept so unregistering uses the same component that regReceivers registered with
     * AudioManager.
     */
    private ComponentName mMediaButtonComponentName;    // 线控组件

    /**
     * regReceivers and unRegReceivers mirror each other and are called from onCreate and
     * onDestroy.
     */
    private void regReceivers() {
        registerWifiReceiver();

        ((MyApplication) getApplication()).getAudioChanManager().registerReceiver();

        mMediaButtonComponentName = new ComponentName(this, MediaButtonReceiver.class);
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.registerMediaButtonEventReceiver(mMediaButtonComponentName);
    }

    private void unRegReceivers() {
        unregisterWifiReceiver();

        ((MyApplication) getApplication()).getAudioChanManager().unregisterReceiver();
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.unregisterMediaButtonEventReceiver(mMediaButtonComponentName);
    }


    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Sounds are loaded once per service life and released in onDestroy.
        BeepPlayerHelper.getInsance().loadSounds(SyreRelMonitorService.this);

        regReceivers();

        MyApplication.getApplication().getGlobalProperty().registerChangeListener(this);

        // Runs once per service creation, not per start intent.
        downloadResources();

        AILog.d(TAG, "service created");
    }

    private void downloadResources() {
        // When the resource flag is false, no update check is made.
        boolean adEnabled = getResources().getBoolean(R.bool.config_ad_download_enabled);
        if (adEnabled) {
            File welcomeDir = FileUtils.getWelcomeDir(this);
            if (welcomeDir != null) {
                File welcomePic = FileUtils.getWelcomePicture(this);
                String vername = "";
                // The current welcome picture's file name is sent as its version; with no picture,
                // the empty name initialised above is sent instead.
                if (welcomePic != null) {
                    vername = welcomePic.getName();
                }
                HttpReqAPI.checkUpdate(welcomeDir.getAbsolutePath(), "welcome", vername);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AILog.d(TAG, "service started " + intent);

        // A sticky restart delivers a null intent, which carries no command.
        if (intent == null)
            return START_STICKY_COMPATIBILITY;

        String action = intent.getAction();
        AILog.d(TAG, "action=" + action);

        if (ACTION_SHOW_NOTIFICATION.equals(action)) {
            // While the UI is showing the notification is not shown; onConfigChanged shows it once
            // the UI hides, if background running is enabled.
            if (!MyApplication.getApplication().getGlobalProperty().isUIShowing()) {
                startNotification();
            }

        } else if (ACTION_EXIT_DIALOG.equals(action) || ACTION_EXIT_BUTTON_CLICK.equals(action)) {
            exitDialog();

            //通知 ui
            UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_EXIT_DIALOG, null);

            // Only the notification's close button logs the statistics event and broadcasts
            // finish; ACTION_EXIT_DIALOG skips both.
            if (ACTION_EXIT_BUTTON_CLICK.equals(action)) {
                StatisticsEventUtils.appNotificationCloseButtonClickExit(this);

                //发送 finish 广播
                Tools.sendUIFinishBroadcast(this);
            }

        } else if (ACTION_VCMD_TRIGERED.equals(action)) {
            handleVCmdTriged();
        }

        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent case above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        BeepPlayerHelper.getInsance().release();

        unRegReceivers();

        // The listener is removed so GlobalProperty stops calling back into a destroyed service.
        MyApplication.getApplication().getGlobalProperty().unregisterChangeListener(this);

        super.onDestroy();

        AILog.d(TAG, "service destory");
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void startNotification() {

        int iconResId = R.drawable.ic_launcher;
        CharSequence tickerText = getString(R.string.app_name);
        long when = System.currentTimeMillis();

        // Uses the legacy constructor and contentView fields, hence the deprecation suppression.
        Notification notification = new Notification(iconResId, tickerText, when);

        // the PendingIntent to launch our activity if the user selects this
        // notification
        Intent resultIntent = new Intent(new Intent(getString(R.string.action_main_ui)));
        // An ongoing notification cannot be swiped away by the user, so the close button is the
        // way out.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        // FLAG_ONE_SHOT lets the main-UI PendingIntent fire only once.
        PendingIntent notificationClickPendingIntent = PendingIntent.getActivity(
                SyreRelMonitorService.this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
        Intent mIntent = new Intent(SyreRelMonitorService.this, SyreRelMonitorService.class);
        // The close image sends ACTION_EXIT_BUTTON_CLICK back into this service's onStartCommand.
        mIntent.setAction(ACTION_EXIT_BUTTON_CLICK);
        RemoteViews remoteView = new RemoteViews(SyreRelMonitorService.this.getPackageName(),
                R.layout.notification);
        remoteView.setOnClickPendingIntent(R.id.clearImage,
                PendingIntent.getService(this, 0, mIntent, 0));
        // A headset command type of 2 shows "短按" (short press); any other value shows "长按" (long
        // press).
        remoteView.setTextViewText(R.id.summary, getString(R.string.current_mode_headset,
                MyApplication.getApplication().getAudioChanManager()
                        .getConnectedHeadsetVoiceCmdType()
                        == 2 ? "短按" : "长按"));
        notification.contentView = remoteView;
        notification.contentIntent = notificationClickPendingIntent;

        // The app_name resource id doubles as the notification id, so repeat calls replace the
        // same notification.
        startForeground(R.string.app_name, notification);
    }

    private void cancelNotification() {
        try {
            // Passing true also removes the notification; exceptions are printed so the exit steps
            // after it still run.
            stopForeground(true);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void exitDialog() {
        cancelNotification();

        AILog.e(TAG, "onAppExit");

        // The shutdown itself is done by the flow handler when it processes this message.
        Message msg = Message.obtain(MyApplication.getApplication().getFlowHandler(), FlowHandler.MSG_APP_SHUTDOWN);
        msg.sendToTarget();
    }

    private void registerWifiReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quavador.wifion");
        intentFilter.addAction("com.quavador.wifioff");
        intentFilter.addAction("com.quavador.wifiunavailiable");
        // These are custom action strings, not system broadcasts.
        registerReceiver(wifiReceiver, intentFilter);
    }

    private void unregisterWifiReceiver() {
        unregisterReceiver(wifiReceiver);
    }

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // "wifion" sets the upload helper's state to "WIFI"; "wifioff" and
                // "wifiunavailiable" both set "NULL", and other actions change nothing.
                if ("com.quavador.wifion".equals(action)) {
                    MyApplication.getApplication().getLogUploadHelper().setNetWorkState("WIFI");
                } else if ("com.quavador.wifioff".equals(action)) {
                    MyApplication.getApplication().getLogUploadHelper().setNetWorkState("NULL");
                } else if ("com.quavador.wifiunavailiable".equals(action)) {
                    MyApplication.getApplication().getLogUploadHelper().setNetWorkState("NULL");
                }
            }

        }
    };

    private void handleVCmdTriged() {
        GlobalProperty mGlobalConfig = MyApplication.getApplication().getGlobalProperty();

        AILog.d(TAG,"handleVCmdTriged(), isVCmdHijacked=" +
                mGlobalConfig.isVCmdHijacked());


        //插入自定义广播
        Intent intent = new Intent ("com.syrerel.action.voice_command");
        // Sent on every trigger, including when the command is hijacked.
        getApplicationContext().sendBroadcast(intent);


        // When hijacked, the broadcast above is the only effect.
        if (!mGlobalConfig.isVCmdHijacked()) {
            MyApplication app = (MyApplication) getApplication();
            // Startup is requested with argument 0.
            Message msg = Message.obtain(app.getFlowHandler(), FlowHandler.MSG_APP_STARTUP,
                    Integer.valueOf(0));

            msg.sendToTarget();

            AILog.i(TAG, "handleVCmdTriged(), ui showing ? " + mGlobalConfig.isUIShowing());

            //用户主动唤醒，弹出界面
            if (!mGlobalConfig.isUIShowing()) {
                FloatWindowManager.getInstance().createFloatWindow(getApplicationContext());
            }

        }
    }

    @Override
    public void onConfigChanged(boolean isUIShowing, boolean isBgRunningEnabled) {
        // The notification tracks the UI: cancelled while it shows, restarted after it hides only
        // if background running is enabled, and otherwise left as it is.
        if (isUIShowing) {
            AILog.d(TAG, "cancel notification");
            cancelNotification();
        } else {
            AILog.d(TAG, "start notification");
            if (isBgRunningEnabled)
                startNotification();
        }
    }

}
