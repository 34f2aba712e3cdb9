/*
 * Drives the main screen. On each UI context update it picks a scenario view and its state from
 * the current task, the ASR state and TTS activity, and it keeps the headset name and icon, the
 * help entry and the new-notification marker in step. On creation it may open the tutorial or the
 * ad splash. When started with extra_audio_tip_enabled, it keeps a runnable that plays a start-up
 * audio tip once, when the screen is resumed and in standby, holding the flow handler between
 * MSG_APP_STOP and MSG_APP_RESTART around playback. A double tap on the scenario area opens a bug
 * report tip in the error task and otherwise shows a toast.
 */
package com.syrerel.syrerel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrerel.auidoChan.AudioChanManager;
import com.syrerel.FlowHandler;
import com.syrerel.MyApplication;
import com.syrerel.UIEventHandler;
import com.syrerel.activity.BugReportTipActivity;
import com.syrerel.activity.MainActivity;
import com.syrerel.activity.TutorialSplashActivity;
import com.syrerel.common.util.AILog;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.setting.SettingActivity;
import com.syrerel.ui.view.HelpMainView;
import com.syrerel.ui.view.MediaPlayerButton;
import com.syrerel.ui.view.ScenarioSwitcher;
import com.syrerel.ui.view.ScenarioView;
import com.syrerel.ui.view.ScenarioView.Scenario;
import com.syrerel.ui.view.ScenarioView.State;
import com.syrerel.util.FileUtils;

public class UIActivity extends MainActivity implements HelpMainView.OnItemExtendedListener,
       View.OnClickListener
{
    private static final String TAG = "UIActivity";

    private Handler mHandler;
    private ImageView mNewImage;
    private ImageButton      mMoreButton;
    private ImageButton      mSettingButton;
    private TextView        mHeadsetNameView;
    private ImageView       mHeadsetIconView;
    private FrameLayout     mActionbarLayout;
    private ScenarioSwitcher mScenarioSwitcher;
    private HelpMainView    mHelpView;

    /**
     * True between onResume and onPause; the audio tip runnable checks it so the tip does not play
     * while the screen is paused.
     */
    private boolean         mIsResumed = false;
    /**
     * Non-null while the start-up audio tip is still owed; the runnable sets it to null after
     * playing, which stops further reposts.
     */
    private Runnable        mAudioTipPendingRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AILog.d(TAG, "onCreate");
        setContentView(R.layout.activity_main);
        // Kept as a field so the pending audio tip can be removed and re-posted on the same
        // handler.
        mHandler = new Handler();

        getResourceFromXML();
        // getResourceFromXML must run first because it assigns mActionbarLayout.
        setpopUpAnchorView(mActionbarLayout);

            // The first creation opens the tutorial and clears the flag at once, so every later
            // creation takes the ad branch instead. The ad splash opens only when a welcome
            // picture file exists. Both starts are posted, so they run after onCreate returns.
            if (PrefHelper.isFirstStartedTutorial(this)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(UIActivity.this, TutorialSplashActivity.class));
                    }
                }, 50);
                PrefHelper.setIsFirstStartedTutorial(this, false);
            } else if(FileUtils.getWelcomePicture(this) != null){
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(UIActivity.this, AdSplashActivity.class));
                    }
                });
            }

        // GuideActivity puts this extra on the intent it sends after headset discovery succeeds.
        boolean audioTipEnabled = getIntent().getBooleanExtra("extra_audio_tip_enabled", false);
        if(audioTipEnabled){
            mAudioTipPendingRunnable = new Runnable() {
                @Override
                public void run() {
                    UIEventHandler.UIContext uiContext = MyApplication.getApplication().getUIEventHanler().getUIContext();
                    UIEventHandler.UITask uiTask = uiContext.getTask();
                    // If the screen is paused or the task is not standby, the runnable does
                    // nothing and stays pending, so the next onResume or standby update posts it
                    // again.
                    if (mIsResumed && uiTask == UIEventHandler.UITask.TASK_STANDBY) {
                        int audioResId = R.raw.wakeup_started_tip;
                        int priorHeadset = MyApplication.getApplication().getAudioChanManager().getPriorType();
                        // A prior type of 1 selects the clip for running without a headset; any
                        // other value keeps the default clip.
                        if(1 == priorHeadset){
                            audioResId = R.raw.wakeup_started_without_headset_tip;
                        }

                        ((MyApplication) getApplication()).getFlowHandler().sendEmptyMessage(FlowHandler.MSG_APP_STOP);

                        // The flow handler was sent MSG_APP_STOP just before playback and gets
                        // MSG_APP_RESTART when the clip completes, so the flow is held for the
                        // length of the tip.
                        MediaPlayerButton mediaPlayerView = (MediaPlayerButton) findViewById(R.id.mediaPlayerView);
                        mediaPlayerView.setAudioResourceId(audioResId);
                        mediaPlayerView.playAudioEffect(new MediaPlayerButton.OnAudioCompletionListener() {
                            @Override
                            public void onCompletion() {
                                AILog.i(TAG, "onCompletion()");
                                ((MyApplication) getApplication()).getFlowHandler().sendEmptyMessage(FlowHandler.MSG_APP_RESTART);
                            }
                        });

                        // Cleared right after playback starts, so the tip plays once per activity
                        // instance.
                        mAudioTipPendingRunnable = null;
                    }
                }
            };
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        playAudioTipIfNeed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsResumed = false;
    }

    /**
     * Removing the callback first keeps at most one copy queued, and each call restarts the 2000
     * ms wait. For example, a resume at t=0 and a standby update at t=500 leave a single run at
     * t=2500.
     */
    private void playAudioTipIfNeed(){
        if(mAudioTipPendingRunnable != null){
            mHandler.removeCallbacks(mAudioTipPendingRunnable);
            mHandler.postDelayed(mAudioTipPendingRunnable, 2000);
        }
    }

    private void getResourceFromXML()
    {
        mActionbarLayout = (FrameLayout) findViewById(R.id.actionbar_layout);

        mNewImage = (ImageView)findViewById(R.id.nImage);

        mMoreButton = (ImageButton) (ImageButton)findViewById(R.id.more_button);
        mMoreButton.setOnClickListener(this);

        mSettingButton = (ImageButton) findViewById(R.id.setting_button);
        mSettingButton.setOnClickListener(this);

        // The headset name and icon are looked up inside the action bar layout rather than the
        // whole window.
        mHeadsetNameView = (TextView)mActionbarLayout.findViewById(R.id.Headset_name);
        mHeadsetIconView = (ImageView)mActionbarLayout.findViewById(R.id.headset_button);

        mScenarioSwitcher = (ScenarioSwitcher) findViewById(R.id.switcher);
        // Starts on the home scenario. On every change, the listener resets the outgoing view and
        // points the help list at the incoming scenario.
        mScenarioSwitcher.setDisplayedScenario(ScenarioView.Scenario.SCEN_HOME);
        mScenarioSwitcher.setScenarioChangedListener(new ScenarioSwitcher.ScenarioChangedListener() {
            @Override
            public void onChanged(ScenarioView curScenView, ScenarioView nextScenView) {
                curScenView.resetState();
                updateListView(nextScenView.getScenario());
            }
        });

        mHelpView = (HelpMainView) findViewById(R.id.help_main);
        mHelpView.setItemExtendedListener(this);

        FrameLayout pageLayout = (FrameLayout) findViewById(R.id.scen_layout);
        // Taps on the scenario area go to the double-tap detector instead of acting on their own.
        pageLayout.setOnClickListener(new onDoubleClick());
    }


    /**
     * Maps the call, message, navigation and WeChat scenarios to their help entries; any other
     * scenario clears the active entry.
     */
    private void updateListView(ScenarioView.Scenario curentScen)
    {
        if (curentScen == ScenarioView.Scenario.SCEN_MAKE_CALL)
        {
            mHelpView.setActiveEntry(getString(R.string.help_item_call));
        }
        else if (curentScen == ScenarioView.Scenario.SCEN_WRITE_MESSAGE)
        {
            mHelpView.setActiveEntry(getString(R.string.help_item_sms));
        }
        else if (curentScen == ScenarioView.Scenario.SCEN_NAVI){
            mHelpView.setActiveEntry(getString(R.string.help_item_navi));
        } else if (curentScen == ScenarioView.Scenario.SCEN_WECHAT){
            mHelpView.setActiveEntry(getString(R.string.help_item_wechat));
        }
        else
        {
            mHelpView.resetActiveEntry();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mScenarioSwitcher.release();

        AILog.d(TAG, "onDestroy()");
    }

    /**
     * Dispatches by view identity: the more button toggles the popup window and the setting button
     * opens settings; other views are ignored.
     */
    @Override
    public void onClick(View v) {
        if(v == mMoreButton)
        {
            toggleMorePopWindow();
        }
        else if( v == mSettingButton)
        {
            Intent intent = new Intent(UIActivity.this, SettingActivity.class);
            startActivity(intent);
        }
    }
    /**
     * Help items expanding or collapsing need no reaction here.
     */
    @Override
    public void onChanged(boolean bExtended) {
    }


	@Override
	public void onUpdated(UIEventHandler.UIContext context, boolean bTaskChanged) {
         // The scenario is chosen from the task first. A task outside the six listed falls back on
         // the headset state: home when connected, tips otherwise.
         UIEventHandler.UITask uiTask = context.getTask();
         Scenario scen;
         if (uiTask == UIEventHandler.UITask.TASK_CALL) {
             scen = Scenario.SCEN_MAKE_CALL;
         } else if (uiTask == UIEventHandler.UITask.TASK_SMS) {
             scen = Scenario.SCEN_WRITE_MESSAGE;
         } else if (uiTask == UIEventHandler.UITask.TASK_NAVI) {
             scen = Scenario.SCEN_NAVI;
         } else if (uiTask == UIEventHandler.UITask.TASK_WECHAT) {
             scen = Scenario.SCEN_WECHAT;
         }  else if (uiTask == UIEventHandler.UITask.TASK_ERROR) {
             scen = Scenario.SCEN_TIPS;
         } else if (uiTask == UIEventHandler.UITask.TASK_STANDBY) {
             scen = Scenario.SCEN_HOME;
         } else if (context.getHeadsetState() == UIEventHandler.HeadsetState.HEADSET_CONNECTED){
             scen = Scenario.SCEN_HOME;
         } else {
             scen = Scenario.SCEN_TIPS;
         }

         ScenarioView scenView = mScenarioSwitcher.getScenarioView(scen);

         // State priority: active ASR comes first, then TTS, then not-ready for the initialize,
         // error and terminated tasks, and ready for everything else.
         if (context.getASRState() != UIEventHandler.ASRState.ASR_IDLE) {
             scenView.setState(context, State.STATE_ASR, context.getTickText());

             // Louder speech makes the background more transparent. Volume is capped at 100 and
             // alpha is 1 - volume/100, so 40 gives 0.6 and 150 gives 0.
             float volume = context.getASRVolume();
             if (volume > 100.0f)
                 volume = 100.0f;
             float alpha = (1.0f - volume / 100.0f);

             scenView.setBackgroudAlpha(alpha);
         } else if (context.isTTSActive()) {
             scenView.setState(context, State.STATE_TTS, context.getTickText());
             // TTS restores full opacity; the not-ready and ready branches leave alpha as it was
             // last set.
             scenView.setBackgroudAlpha(1.0f);
         } else if (uiTask == UIEventHandler.UITask.TASK_INITIALIZE
                 || uiTask == UIEventHandler.UITask.TASK_ERROR || uiTask == UIEventHandler.UITask.TASK_TERMINATED) {
             scenView.setState(context, State.STATE_NOT_READY, context.getTickText());
         } else {
             scenView.setState(context, State.STATE_READY, context.getTickText());
         }

         mScenarioSwitcher.setDisplayedScenario(scenView.getScenario());

         // Reaching standby is the second trigger for the pending audio tip, besides onResume.
         if(uiTask == UIEventHandler.UITask.TASK_STANDBY){
             playAudioTipIfNeed();
         }

        updateNotifyIcon();
    }

    @Override
    public void onHeadsetStatusUpdated(UIEventHandler.UIContext context, int headsetType, String headsetName) {
        AILog.d(TAG, "onHeadsetStatusUpdated()");
        // The name is shown as given; a type other than none, Bluetooth or wired is logged and
        // shown with the no-headset icon.
        mHeadsetNameView.setText(headsetName);
        if(AudioChanManager.HEADSET_TYPE_NONE == headsetType) {
            mHeadsetIconView.setBackgroundResource(R.drawable.none_headset_normal);
        }else if(AudioChanManager.HEADSET_TYPE_BT == headsetType) {
            mHeadsetIconView.setBackgroundResource(R.drawable.bt_headset_btn_normal);
        }else if(AudioChanManager.HEADSET_TYPE_WIRED == headsetType){
            mHeadsetIconView.setBackgroundResource(R.drawable.wired_headset_normal);
        } else {
            AILog.e(TAG, "onHeadsetStatusUpdated(), incorrect headsetType " + headsetType);
            mHeadsetIconView.setBackgroundResource(R.drawable.none_headset_normal);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change to the first grammar contact name rebuilds the help items and redraws them.
        if("first_grammar_contact_name".equals(key)){
            AILog.d(TAG, "onSharedPreferenceChanged(), first grammar contact name");
            mHelpView.refreshItemData();
            mHelpView.invalidate();
        } else if("new_push_feedback".equals(key)){
            AILog.d(TAG, "onSharedPreferenceChanged(), new_push_feedback");
            // Value 1 in mNotifyBits mirrors the new-notification flag: it is set when PrefHelper
            // reports one and cleared otherwise, leaving the other bits as they are.
            if(PrefHelper.getHasNewNotification(this)){
                mNotifyBits |= 1;
            } else {
                mNotifyBits &= ~1;
            }
            updateNotifyIcon();
        }
    }

    /**
     * Counts taps on the scenario area. The first tap stores the time, the second acts only if it
     * comes within 2000 ms, and the count restarts after the second either way. For example, taps
     * at 0 and 1500 ms act; taps at 0 and 2500 ms do nothing, and a third tap at 2600 ms starts a
     * new pair.
     */
    class onDoubleClick implements View.OnClickListener
    {
        private int mClickNum = 0;
        private long mFirstClickedTime = 0;

        @Override
        public void onClick(View v) {
            mClickNum++;

            if(mClickNum==1)
            {
                mFirstClickedTime = System.currentTimeMillis();
            }
            else if(mClickNum >= 2)
            {
                if(System.currentTimeMillis() - mFirstClickedTime < 2000)
                {
                    UIEventHandler.UIContext uiContext = MyApplication.getApplication().getUIEventHanler().getUIContext();
                    UIEventHandler.UITask uiTask = uiContext.getTask();

                    AILog.i(TAG, "onDoubleClick detected, " + uiContext.toString());
                    // In the error task a double tap opens the bug report tip; otherwise it only
                    // shows a toast, worded for no headset when the prior type is 1.
                    if(uiTask == UIEventHandler.UITask.TASK_ERROR) {
                        AILog.w(TAG, "onDoubleClick, uiTask=" + uiTask);
                        startActivity(new Intent(UIActivity.this, BugReportTipActivity.class));
                    } else {
                        int connectType = MyApplication.getApplication().getAudioChanManager().getPriorType();
                        if(connectType == 1) {
                            getToast().setText(R.string.scen_tip_invalid_clicks_noneheadset);
                        } else {
                            getToast().setText(R.string.scen_tip_invalid_clicks);
                        }
                        getToast().show();
                    }
                }
                mClickNum = 0;
                mFirstClickedTime = 0;
            }
        }
    }

    /**
     * Value 1 in mNotifyBits drives the feedback marker in the popup and value 2 the help marker;
     * any value above zero shows the new-image view.
     */
    @Override
    public void notifyNIcon() {
        popWindow.displayFeedbackNIcon((mNotifyBits & 1)>0);
        popWindow.displayHelpNIcon((mNotifyBits & 2)>0);
	mNewImage.setVisibility(mNotifyBits > 0?View.VISIBLE:View.GONE);
   }
}
