/*
 * Abstract base for the main screen. onCreate registers it as the UI event callback and as a
 * shared-preference listener, checks for updates and feedback, posts app startup to the flow
 * handler and uploads usage counters in the background. Subclasses must implement notifyNIcon and
 * override onHeadsetStatusUpdated, onUpdated and onSharedPreferenceChanged, which throw here. A
 * global showing status is set to 0 in onResume and to 1 in onStop and onDestroy. Back presses
 * need a second press within two seconds to finish, and the menu key toggles a popup anchored to a
 * view set by the subclass.
 */
package com.syrerel.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.syrerel.FlowHandler;
import com.syrerel.MyApplication;
import com.syrerel.R;
import com.syrerel.UIEventHandler;
import com.syrerel.UIMessageHelper;
import com.syrerel.bean.TTSContentInfo;
import com.syrerel.bean.UsageInfo;
import com.syrerel.common.util.AILog;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.navi.AMapNaviModule;
import com.syrerel.navi.NaviEmulatorActivity;
import com.syrerel.service.SyreRelMonitorService;
import com.syrerel.ui.view.MorePopWindow;
import com.syrerel.util.HttpHelper;
import com.syrerel.util.StatisticsEventUtils;
import com.syrerel.util.TTSContentParser;
import com.syrerel.util.UmengMessage;
import com.syrerel.util.UmengUpdate;
import com.syrerel.util.UsageStorage;
import com.syrerel.wechat.WeiXinModule;
import com.quavador.common.Util;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class MainActivity extends BaseActivity implements
        UIEventHandler.MessageCallBack, SharedPreferences.OnSharedPreferenceChangeListener{
    private final static String TAG = "MainActivity";
    private Toast mToast;
    private UIEventHandler mUIEventHandler;
    private UmengUpdate mUmengUpdate;
    private View popUpAnchorView;
    /**
     * Bitmask of pending notifications: FEEDBACK_NOTIFY_BIT is 1 and HELP_NOTIFY_BIT is 2.
     * updateNotifyIcon changes only the help bit, so bits 3 with no usage tip become 3 & ~2 = 1.
     */
    protected int mNotifyBits = 0;
    private SharedPreferences mSharedPref = null;
    /**
     * Set in onCreate and cleared on the first onResume, so the start-up statistic is recorded
     * once per creation rather than on every resume.
     */
    private AtomicBoolean isStartUpAppFlag = new AtomicBoolean(false);
    protected static final int FEEDBACK_NOTIFY_BIT = 1;
    protected static final int HELP_NOTIFY_BIT = 2;

    protected MorePopWindow popWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AILog.d(TAG, "onCreate");
        // Registers the preference listener and builds popWindow before anything else can touch
        // the popup.
        getResourceFromXML();

        isStartUpAppFlag.set(true);

        mUIEventHandler = MyApplication.getApplication().getUIEventHanler();
        mUIEventHandler.registerMessageCallback(MainActivity.this);
        // Called with true here and its return value ignored; updateNotifyIcon later calls it with
        // false and checks the result.
        MyApplication.getApplication().getUIEventHanler().getUIContext()
                .getCurrentUsageTip(true);

        mUmengUpdate = new UmengUpdate(this);
        mUmengUpdate.checkUpdate();
        // Only a positive reply count stores the new-notification flag and refreshes the icon.
        mUmengUpdate.checkFeedBack(new UmengUpdate.FeedBackListener() {

            @Override
            public void onDevFeedBack(int replyCnt) {
                if (replyCnt > 0) {
                    PrefHelper.setHasNewNotification(MainActivity.this, true);
                    updateNotifyIcon();
                }
            }
        });
        UmengMessage uMessage = new UmengMessage(this);

        MyApplication application = (MyApplication) getApplication();
        Message.obtain(application.getFlowHandler(),
                FlowHandler.MSG_APP_STARTUP,
                Integer.valueOf(1)).sendToTarget();

        // The device token from the message helper is captured here and used on the background
        // upload thread.
        uploadUsage(uMessage.getDevToken());

        // One toast is created and reused, so the second back press can cancel the same instance.
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

    }

    /**
     * The subclass must set this before toggleMorePopWindow shows the popup, since its width is
     * read there.
     */
    protected void setpopUpAnchorView(View view) {
        popUpAnchorView = view;
    }

    private void getResourceFromXML() {
        mSharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        mSharedPref.registerOnSharedPreferenceChangeListener(this);

        popWindow = new MorePopWindow(this, (int) getResources()
                .getDimension(R.dimen.more_popup_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Making the popup content focusable in touch mode lets the menu key reach it while the
        // popup is shown. The listener reacts only to the first ACTION_UP of MENU, so key repeats
        // do not toggle it again.
        popWindow.getContentView().setFocusableInTouchMode(true);
        popWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                boolean isHandled = false;
                if ((keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0
                        && event.getAction() == KeyEvent.ACTION_UP)) {
                    AILog.d(TAG, "onkey menu");
                    toggleMorePopWindow();
                    isHandled = true;
                }
                return isHandled;
            }
        });

    }


    /**
     * Sets the help bit when a usage tip exists and clears it otherwise, then lets the subclass
     * redraw the icon.
     */
    protected void updateNotifyIcon() {
        String usageTip = MyApplication.getApplication().
                getUIEventHanler().getUIContext().getCurrentUsageTip(false);
        if (usageTip != null) {
            mNotifyBits |= HELP_NOTIFY_BIT;
        } else {
            mNotifyBits &= ~HELP_NOTIFY_BIT;
        }
        notifyNIcon();
    }

    public abstract void notifyNIcon();

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        // MENU toggles the popup and is consumed; every other key goes to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_MENU)) {
            AILog.d(TAG, "onkeyup menu");
            toggleMorePopWindow();
            isHandled = true;
        } else {
            isHandled = super.onKeyUp(keyCode, event);
        }
        return isHandled;
    }

    @Override
    protected void onResume() {
        AILog.e(TAG, "MainActivity onResume");
        super.onResume();

        if(isStartUpAppFlag.get()) {
            StatisticsEventUtils.startUpApp(this);
            isStartUpAppFlag.set(false);
        }
        updateNotifyIcon();
        MyApplication application = (MyApplication) getApplication();
        // When the contacts shown are empty, the flow is restarted with a shutdown followed by a
        // startup.
        if (mUIEventHandler.isUIShowContactsEmpty()) {
            AILog.d(TAG, "UIActivity Contacts Empty");
            Message.obtain(application.getFlowHandler(),
                    FlowHandler.MSG_APP_SHUTDOWN).sendToTarget();
            Message.obtain(application.getFlowHandler(),
                    FlowHandler.MSG_APP_STARTUP,
                    Integer.valueOf(1)).sendToTarget();
        }

        MyApplication.getApplication().getGlobalProperty()
                .setMainUIShowingStatus(0);

        WeiXinModule.getInstance().exitWeiXinModuleAndgotoMainFlow();
        // Startup is posted on every resume, in addition to the restart above.
        Message.obtain(application.getFlowHandler(),
                FlowHandler.MSG_APP_STARTUP,
                Integer.valueOf(1)).sendToTarget();
        // If navigation is ongoing or just starting, the navigation screen is opened again in a
        // new task.
        AMapNaviModule.AMapNaviModuleState state = AMapNaviModule.getInstance().getNaviState();
        if (state == AMapNaviModule.AMapNaviModuleState.STATE_NAVI_ONGOING||
                state ==AMapNaviModule.AMapNaviModuleState.STATE_NAVI_START) {
            // 打开导航界面
            Intent intent = new Intent(this, NaviEmulatorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

    }

    @Override
    protected void onPause() {
        AILog.d(TAG, "MainActivity onPause");
        super.onPause();

    }
    
    /**
     * DOUBLE_CLICK_FINISH is the what code that resets the flag, and GAP_DELAY is the 2000 ms
     * window for the second press.
     */
    private final int DOUBLE_CLICK_FINISH=0;
    private final int GAP_DELAY=2*1000;
    
    private AtomicBoolean isDoubleClicked=new AtomicBoolean(false);
    
    /**
     * A first press sets the flag, shows the exit hint and schedules the reset after 2000 ms. A
     * second press inside that window cancels the toast and the reset, records the exit statistic,
     * clears the debug UI handler and finishes. A press after the reset counts as a first press
     * again, and super is never called.
     */
    @Override
    public void onBackPressed() {
        if(isDoubleClicked.get()==false){
            isDoubleClicked.set(true);
            mToast.setText(R.string.tips_click_exit);
            mToast.show();
            mBackHandler.sendEmptyMessageDelayed(DOUBLE_CLICK_FINISH, GAP_DELAY);
        }else{
            mToast.cancel();
            mBackHandler.removeMessages(DOUBLE_CLICK_FINISH);
            StatisticsEventUtils.appDoubleClickExit(this);
            UIMessageHelper.getInstance().setDebugUIHandler(null);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyApplication.getApplication().getGlobalProperty()
                .setMainUIShowingStatus(1);
    }

    /**
     * Clears the double-click flag when the 2000 ms window runs out.
     */
    private Handler mBackHandler=new Handler(new Handler.Callback(){

        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what){
            case DOUBLE_CLICK_FINISH:
                isDoubleClicked.set(false);
                break;
            }
            return false;
        }
        
    });

    @Override
    protected void onDestroy() {
        // Unregisters from the UI event handler and nulls the field so it is not unregistered
        // twice, then marks the UI hidden, tells the monitor service to exit, and drops the
        // preference listener and update helper.
        AILog.d(TAG, "ondestory()");
        if (mUIEventHandler != null) {
            mUIEventHandler.unregisterMessageCallback(this);
            mUIEventHandler = null;
        }
        MyApplication.getApplication().getGlobalProperty()
                .setMainUIShowingStatus(1);
        exitApp();
        mSharedPref.unregisterOnSharedPreferenceChangeListener(this);
        mUmengUpdate.destroy();
        super.onDestroy();

    }

    /**
     * Throws so that any subclass missing this override fails when a callback is dispatched to it.
     */
    @Override
    public void onHeadsetStatusUpdated(UIEventHandler.UIContext uiContext, int headsetType, String headsetName) {
        throw new RuntimeException("Child class need override this function!");
    }

    protected Toast getToast() {
        return mToast;
    }

    /**
     * Sends the exit-dialog action to the monitor service through startService.
     */
    private void exitApp() {
        AILog.d(TAG, "exitApp()");
        Intent i = new Intent(MainActivity.this,
                SyreRelMonitorService.class);
        i.setAction("com.quavador.syrerel.exit_dialog");
        startService(i);
    }

    @Override
    public void onUpdated(UIEventHandler.UIContext uiContext, boolean isUsageTipOrTaskChanged) {
        throw new RuntimeException("Child class need override this function!");
    }

    /**
     * No-op by default; subclasses may override it.
     */
    @Override
    public void onIncomingCallAlert(
            TTSContentParser.IncomingCallState incomingCallState, String phoneNumber,
            TTSContentInfo.ContactBean contactInfo) {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        throw new RuntimeException("Child class need override this function!");
    }

    /**
     * Shows the popup if hidden and dismisses it otherwise. The horizontal offset is anchor width
     * minus popup width, so their right edges line up: a 300 px anchor and 200 px popup give an
     * offset of 100.
     */
    protected void toggleMorePopWindow() {
        if (popWindow.isShowing()) {
            popWindow.dismiss();
        } else {
            int xOffset = 0;
            int yOffset = popUpAnchorView.getWidth() - popWindow.getWidth() - xOffset;
            popWindow.showAsDropDown(popUpAnchorView, yOffset, 0);
        }
    }

    /**
     * Reads the stored counters and posts them on a background thread. onPostExecute runs on the
     * main thread: a non-null result is cast to UsageInfo, its uid and server counts are stored,
     * then local data is cleared. A null result leaves the counters for the next upload.
     */
    private void uploadUsage(final String devToken) {
        final UsageStorage usage = UsageStorage.instance(MyApplication
                .getContext());
        AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                return HttpHelper.postData(usage.getUid(), Util.getDid(MainActivity.this),
                        devToken, usage.getValue("record_cnt"), usage
                                .getValue("call_cnt"), usage
                                .getValue("sms_cnt"), usage
                                .getValue("navi_cnt"), usage.getValue("wx_cnt"),
                        "gps", usage.getValue("conn_headset_cnt"), usage
                                .getValue("start_wakeup_success_cnt"),
                        usage.getValue("start_wakeup_failed_cnt"),
                        usage.getValue("error_sco_conn_failed_cnt"),
                        usage.getValue("floatwindow_start_cnt"));
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result != null) {
                    UsageInfo usageInfo = (UsageInfo) result;
                    usage.setUid(usageInfo.getUid());
                    usage.setServerRecordCnt(usageInfo.getRecord_cnt());
                    usage.setServerCallCnt(usageInfo.getCall_cnt());
                    usage.clearData();
                }
            }
        };
        task.execute();
    }

}
