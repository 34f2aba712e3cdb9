/*
 * Guides the user to press the headset button and confirms each voice-command press that reaches
 * the app. onCreate registers a broadcast receiver, tells the flow handler to shut down, shows the
 * connected headset's name or a failure text, and posts a guide message one second later. The
 * receiver turns each voice-command broadcast into a message on mHandler. That message fakes a
 * voice-command response, bumps the on-screen count, plays the success tip and moves mState to
 * STATE_DETECTED. A global property flag is set true in onStart and cleared in onStop and
 * onDestroy; every exit path goes through goToMain, which posts startup and opens the main UI.
 */
package com.syrerel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.syrerel.FlowHandler;
import com.syrerel.MyApplication;
import com.syrerel.R;
import com.syrerel.auidoChan.AudioChanManager;
import com.syrerel.auidoChan.BluetoothHeadsetHelper;
import com.syrerel.common.util.AILog;
import com.syrerel.ui.view.MediaPlayerButton;

public class HeadsetClickDetectActivity extends BaseActivity {

    public static final String TAG = "HeadsetClickDetectActivity";
    private TextView mContentTv;
    private TextView mPressTip;
    private TextView mCountTv;
    /**
     * Presses detected since this activity was created; pre-incremented in showWakeupSuccessView,
     * so the first press shows 1.
     */
    private int mSumCount;
    private Animation mAnimation;
    /**
     * Read once in onCreate from the audio channel manager; in the guide message, 2 selects the
     * short-press wording and any other value selects the long-press wording.
     */
    private int mVoiceCmdType = 0;
    private MediaPlayerButton mMediaPlayerView;

    /**
     * Written only by transferState and read only in log output of the message handler.
     */
    private DetectState mState  = DetectState.STATE_NOT_DETECTING;
    private VoiceCommandReceiver mVoiceCommandReceiver;
    /**
     * Each state carries an int (0, 2, 3) exposed through getValue; the values are not
     * consecutive.
     */
    enum DetectState{
        STATE_NOT_DETECTING(0), STATE_DETECTING_PRESS(2),STATE_DETECTED(3);
        private int value;
        DetectState(int value){
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    };

    /**
     * The int values double as Message.what codes on mHandler, and getMsgByValue maps a received
     * code back to the constant.
     */
    enum DetectMsg{
        MSG_START_WAKEUP_GUIDE(0), MSG_VOICE_CMD_RECEIVE(1);
        private int value;

        DetectMsg(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over the constants; a code with no match returns null.
         */
        public static DetectMsg getMsgByValue(int value){
            for(DetectMsg msg : DetectMsg.values()){
                if(value == msg.value){
                    return msg;
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before super.onCreate and setContentView, since window
        // features must be set before content is added. The receiver is registered this early too,
        // but onReceive only queues a message on mHandler, which the main thread handles after
        // onCreate returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        registerVoiceCommandReceiver();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_headsetclicdetect);
        mContentTv = (TextView) findViewById(R.id.content_tv);
        mPressTip = (TextView) findViewById(R.id.voice_cmd_press_tip);
        mCountTv = (TextView) findViewById(R.id.voice_cmd_success_count);
        mMediaPlayerView = (MediaPlayerButton) findViewById(R.id.mediaPlayerView);
        View backContainer = null;
        // Landscape and portrait layouts expose different back views, and both route to goToMain.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            backContainer = findViewById(R.id.backImage);
        }else{
            backContainer = findViewById(R.id.backContainer);
        }

        backContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToMain();
            }
        });
        MyApplication application = (MyApplication) getApplication();
        // Shuts down the app flow while this screen is open; goToMain later posts MSG_APP_STARTUP
        // to restart it.
        Message.obtain(application.getFlowHandler(), FlowHandler.MSG_APP_SHUTDOWN).sendToTarget();

        mAnimation = AnimationUtils.loadAnimation(this, R.anim.count_plus_animation);
        mVoiceCmdType = MyApplication.getApplication().getAudioChanManager()
                .getConnectedHeadsetVoiceCmdType();
        // The device name is read only when a headset is connected; the phone's own channel has no
        // name. The guide message posted below still makes the press tip visible after one second
        // in either branch.
        if(MyApplication.getApplication().getAudioChanManager().isConnected()
                && MyApplication.getApplication().getAudioChanManager().getPriorType() != AudioChanManager.HEADSET_TYPE_NONE){
            // The format string takes the device name and the result is rendered as HTML.
            mContentTv.setText(Html.fromHtml(
                    getString(R.string.voice_cmd_content_success, MyApplication.getApplication().
                            getAudioChanManager().getHeadsetDeviceInfo().getString("name"))));
        }
        else{
            mContentTv.setText(R.string.voice_cmd_content_failed);
            mPressTip.setVisibility(View.INVISIBLE);
        }
        // Delayed by 1000 ms; onDestroy removes this message so the guide cannot run after
        // teardown.
        Message msg = Message.obtain(mHandler, DetectMsg.MSG_START_WAKEUP_GUIDE.getValue());
        mHandler.sendMessageDelayed(msg, 1000);
    }

    @Override
    protected void onStart() {
        // The flag is true only between this screen's onStart and onStop, and onDestroy clears it
        // again.
        MyApplication.getApplication().getGlobalProperty().setVCmdHijacked(true);
        super.onStart();
    }

    @Override
    protected void onStop() {

        MyApplication.getApplication().getGlobalProperty().setVCmdHijacked(false);
        AILog.d(TAG,"onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AILog.d(TAG,"onDestroy");
        MyApplication.getApplication().getGlobalProperty().setVCmdHijacked(false);
        // Only the delayed guide message is removed here.
        mHandler.removeMessages(DetectMsg.MSG_START_WAKEUP_GUIDE.getValue());
        unRegisterVoiceCommandReceiver();
        super.onDestroy();
    }

    /**
     * Signature matches a View click handler; it takes the same route as the back button.
     */
    public void onBackClicked(View view){
        AILog.d(TAG, "onBackClicked");
        goToMain();
    }

    @Override
    public void onBackPressed() {
        AILog.d(TAG, "onBackPressed");
        goToMain();
        AILog.d(TAG, "isFinishing():" + isFinishing());
        super.onBackPressed();

    }

    /**
     * Posts MSG_APP_STARTUP with Integer 1 as obj, opens the main UI through its action string,
     * then finishes this activity.
     */
    private void goToMain(){
        MyApplication application = (MyApplication) getApplication();
        Message.obtain(application.getFlowHandler(), FlowHandler.MSG_APP_STARTUP, Integer.valueOf(1)).sendToTarget();
        Intent intent = new Intent(getString(R.string.action_main_ui));
        startActivity(intent);
        finish();
    }

    /**
     * Built during field initialisation, so it uses the looper of the thread that constructs the
     * activity. Returning false lets the Handler's own handleMessage run after this callback.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            DetectMsg msg = DetectMsg.getMsgByValue(message.what);
            AILog.d(TAG, "DetectPageEvent: " + msg.name());
            AILog.d(TAG, "Current:" + mState.name());
            switch (msg){
                // Fills the press tip with the short- or long-press word and makes it visible,
                // even where onCreate hid it, then plays the detection prompt.
                case MSG_START_WAKEUP_GUIDE:
                    mPressTip.setText(Html.fromHtml(getString(R.string.voice_cmd_press_tip,
                            mVoiceCmdType == 2 ? getString(R.string.short_press) :
                                    getString(R.string.long_press))));
                    mPressTip.setVisibility(View.VISIBLE);
                    mMediaPlayerView.setAudioResourceId(R.raw.headset_button_detect_tip);
                    mMediaPlayerView.playAudioEffect();
                    break;

                // Runs once per received broadcast. Stopping the current audio before swapping the
                // resource keeps the prompt from overlapping the success sound.
                case MSG_VOICE_CMD_RECEIVE:
                    // The helper is fetched with a null second argument.
                    BluetoothHeadsetHelper.getInstance(HeadsetClickDetectActivity.this, null).forceMockResponseVoiceCommand();
                    showWakeupSuccessView();
                    mMediaPlayerView.stopAudioEffect();
                    mMediaPlayerView.setAudioResourceId(R.raw.headset_button_detected_success_tip);
                    mMediaPlayerView.playAudioEffect();
                    transferState(DetectState.STATE_DETECTED);
                    break;
            }
            return false;
        }
    });

    /**
     * Increments the count before formatting it, so after three presses the tip reads 3. The
     * animation plays on the separate count view.
     */
    protected void showWakeupSuccessView() {
        mPressTip.setText(Html.fromHtml(getString(R.string.voice_cmd_tip_detect_success,
                ++mSumCount)));
        mCountTv.startAnimation(mAnimation);
    }

    private void transferState(DetectState toState){
        AILog.d(TAG, "transfer:" + mState + " to:" + toState);
        mState = toState;
    }

    /**
     * Registered dynamically, so the receiver lives only with this activity and is removed in
     * onDestroy.
     */
    private void registerVoiceCommandReceiver() {
        mVoiceCommandReceiver = new VoiceCommandReceiver();
        IntentFilter vcmdIntentFilter = new IntentFilter();
        vcmdIntentFilter.addAction("com.syrerel.action.voice_command");
        registerReceiver(mVoiceCommandReceiver, vcmdIntentFilter);
    }

    private void unRegisterVoiceCommandReceiver() {
        // Guards unregisterReceiver against the case where registration never created the
        // receiver.
        if (mVoiceCommandReceiver != null) {
            unregisterReceiver(mVoiceCommandReceiver);
        }
    }

    /**
     * Checks the action again, then hands work to mHandler, so the UI changes run inside the
     * handler callback.
     */
    private class VoiceCommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.syrerel.action.voice_command".equals(action)) {
                    Message.obtain(mHandler, DetectMsg.MSG_VOICE_CMD_RECEIVE.getValue()).sendToTarget();
                }
            }
        }

    }
}
