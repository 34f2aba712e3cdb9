/*
 * Shows and hides a single system overlay window holding a FloatWindowLayout, and keeps it updated
 * from UIEventHandler callbacks. createFloatWindow registers the callback, builds the view,
 * applies the last cached status text and headset icon, and adds the view with layout params that
 * are built once and then reused. Callbacks update the cached text and icon, which are pushed to
 * the view only while it exists, and they remove the window when the UI task changes to
 * terminated. A click on the window opens the main UI activity and removes the window.
 * removeFloatWindow removes the view and unregisters the callback, so a later create starts again
 * from registration.
 */
package com.syrerel.ui.floatwindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.syrerel.MyApplication;
import com.syrerel.R;
import com.syrerel.UIEventHandler;
import com.syrerel.bean.TTSContentInfo;
import com.syrerel.common.util.AILog;
import com.syrerel.util.StatisticsEventUtils;
import com.syrerel.util.TTSContentParser;
import com.syrerel.util.UsageStorage;

public class FloatWindowManager {

    private static final String TAG = "FloatWindowManager";

    private static FloatWindowManager mFloatWindowManager;
    /**
     * Set to true just before the view is added and to false on removal; the termination callback
     * removes the window only while this is true.
     */
    private boolean mHasAttatch = false;
    /**
     * 小悬浮窗View的实例
     */
    private FloatWindowLayout mFloatWindowLayout;


    /**
     * The last status text; it outlives window removal so a re-created window shows it at once.
     */
    private String showText = null;
    /**
     * The last headset drawable id, with -1 meaning no headset status has arrived yet.
     */
    private int drawableResId = -1;

    /**
     * 用于控制在屏幕上添加或移除悬浮窗
     */
    private WindowManager mWindowManager;

    /**
     * The context from the creation call that added the view; the termination callback uses it to
     * remove the window and then clears it.
     */
    private Context mContext;

    /**
     * 用于更新小悬浮窗的参数
     */
    private WindowManager.LayoutParams mFloatWindowParams;

    /**
     * Non-null exactly while the callback is registered: it is set together with registration and
     * cleared together with unregistration.
     */
    private UIEventHandler mMessageAndUIEventShowHandler;

    private FloatWindowManager() {
    }

    public synchronized static FloatWindowManager getInstance() {
        if (mFloatWindowManager == null) {
            mFloatWindowManager = new FloatWindowManager();
        }
        return mFloatWindowManager;
    }


    /**
     * 创建小悬浮窗并显示在屏幕上。
     *
     */
    public void createFloatWindow(Context context) {
        WindowManager windowManager = getWindowManager(context);
        // Guarded so that repeated create calls register the callback only once.
        if (mMessageAndUIEventShowHandler == null) {
            mMessageAndUIEventShowHandler = UIEventHandler.getInstance();
            mMessageAndUIEventShowHandler.registerMessageCallback(mUIMessageCallback);
            AILog.d(TAG, "createFloatWindow(), registerMessageCallback");
        }
        AILog.i(TAG, "createFloatWindow(), mFloatWindowLayout=" + mFloatWindowLayout);
        // A create call while the window is already showing adds nothing and records no
        // statistics.
        if (mFloatWindowLayout == null) {
            mContext = context;
            mFloatWindowLayout = new FloatWindowLayout(context);
            mFloatWindowLayout.setOnClickListener(mClickListener);
            if (drawableResId != -1) {
                mFloatWindowLayout.updateHeadsetStatus(drawableResId);
            }
            if (showText != null) {
                mFloatWindowLayout.updateStatusText(showText);
            }
            AILog.d(TAG, "createFloatWindow(), mHasAttatch=" + mHasAttatch);
                // The params are built only once and reused on later creations, so the width and
                // height come from the first layout.
                if (mFloatWindowParams == null) {
                    mFloatWindowParams = new WindowManager.LayoutParams();
                    // TYPE_SYSTEM_ALERT draws above other apps and needs the system alert window
                    // permission.
                    mFloatWindowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                    mFloatWindowParams.format = PixelFormat.RGBA_8888;
                    // NOT_TOUCH_MODAL lets touches outside the small window reach the windows
                    // behind it, and NOT_FOCUSABLE keeps key input away from it.
                    mFloatWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    mFloatWindowParams.gravity = Gravity.TOP | Gravity.CENTER;
                    mFloatWindowParams.width = mFloatWindowLayout.width;
                    mFloatWindowParams.height = mFloatWindowLayout.height;
                    mFloatWindowParams.x = 0;
                    mFloatWindowParams.y = 0;
                }
                mHasAttatch = true;
                windowManager.addView(mFloatWindowLayout, mFloatWindowParams);
                // Usage statistics are recorded only when the view is actually added.
                StatisticsEventUtils.startUpApp(context);
                StatisticsEventUtils.startUpFloatWindow(context);
                UsageStorage.instance(context).incFloatWindowStartCnt();
        }
    }

    /**
     * 将小悬浮窗从屏幕上移除。
     *
     * @param context
     *            必须为应用程序的Context.
     */
    public void removeFloatWindow(Context context) {
        // Does nothing when no window is showing, so calling it twice is harmless.
        if (mFloatWindowLayout != null) {
            AILog.d(TAG, "removeFloatWindow()");
            mHasAttatch = false;
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(mFloatWindowLayout);
            mFloatWindowLayout = null;
            // The handler is non-null here because creation registers it before the view is built.
            mMessageAndUIEventShowHandler.unregisterMessageCallback(mUIMessageCallback);
            mMessageAndUIEventShowHandler = null;
        }
    }

    /**
     * 是否有小悬浮窗显示在屏幕上。
     *
     * @return 有悬浮窗显示在桌面上返回true，没有的话返回false。
     */
    public boolean isShowing() {
        // 只要小悬浮框不为空, 则说明没有移除
        return mFloatWindowLayout != null;
    }

    /**
     * Null text is ignored; other text is cached even while no window exists, and it is shown the
     * next time the window is created.
     */
    private void updateText(String text) {
        if (text != null) {
            if (!text.equals(showText)) {
                showText = text;
            }

            if (mFloatWindowLayout != null) {
                mFloatWindowLayout.updateStatusText(text);
            }
        }
    }

    /**
     * The argument is only logged; the icon comes from drawableResId, which the callback sets
     * before calling this.
     */
    private void updateHeadsetStatus(int headsetStatus) {
        AILog.d(TAG, "headset status:" + headsetStatus);
        if (mFloatWindowLayout != null && drawableResId != -1 ) {
            mFloatWindowLayout.updateHeadsetStatus(drawableResId);
        }
    }

    /**
     * 如果WindowManager还未创建，则创建一个新的WindowManager返回。否则返回当前已创建的WindowManager。
     *
     * @param context
     *            必须为应用程序的Context.
     * @return WindowManager的实例，用于控制在屏幕上添加或移除悬浮窗。
     */
    private WindowManager getWindowManager(Context context) {
        // Cached from the first context passed, and later calls reuse it whatever context they
        // pass.
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }


    private UIEventHandler.MessageCallBack mUIMessageCallback = new UIEventHandler.MessageCallBack() {

        @Override
        public void onUpdated(UIEventHandler.UIContext uicontext, boolean bTaskChanged) {
            // Removes the window only on the change into the terminated task and only while it is
            // attached, so repeated terminated updates do nothing.
            if(uicontext.getTask() == UIEventHandler.UITask.TASK_TERMINATED) {
                if(bTaskChanged && mHasAttatch) {
                    removeFloatWindow(mContext);
                    mContext = null;
                }
            } else if (uicontext.getTask() == UIEventHandler.UITask.TASK_STANDBY) {
                // Standby shows a fixed prompt string; every other task shows the tick text from
                // the UI context.
                FloatWindowManager.this.updateText(MyApplication.getContext().getString(R.string.setting_floatwindow_youcanspeek));
            } else {
                FloatWindowManager.this.updateText(uicontext.getTickText());
            }
        }

        @Override
        public void onIncomingCallAlert(TTSContentParser.IncomingCallState incomingCallState, String text, TTSContentInfo.ContactBean contactBean) {
        }

        @Override
        public void onHeadsetStatusUpdated(UIEventHandler.UIContext uiContext, int headsetValue, String headsetName) {
            // 1: no headset, 4: bluetooth headset, 2: wired headset
            if (headsetValue == 1) {
                drawableResId = R.drawable.none_headset_normal;
            } else if (headsetValue == 4) {
                drawableResId = R.drawable.bt_headset_btn_normal;
            } else if (headsetValue == 2) {
                drawableResId = R.drawable.wired_headset_normal;
            } else {
                // Unknown headset values are logged and shown with the no-headset icon.
                AILog.e(TAG, "onHeadsetStatusUpdated(), incorrect headsetType " + headsetValue);
                drawableResId = R.drawable.none_headset_normal;
            }

            // drawableResId has already been set above, and that is the value the update reads.
            FloatWindowManager.this.updateHeadsetStatus(headsetValue);
        }
    };

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MyApplication.getContext().getString(R.string.action_main_ui));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The activity is started before removeFloatWindow, because that call nulls
            // mFloatWindowLayout, whose context is used here to start the activity and is passed
            // to the removal.
            mFloatWindowLayout.getContext().startActivity(intent);
            removeFloatWindow(mFloatWindowLayout.getContext());
        }
    };


}
