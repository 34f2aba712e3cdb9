/*
 * Shows and removes one incoming-call overlay, a MoCallScenView listing the caller, added straight
 * to the WindowManager as a phone-type window. One process-wide instance from getInstance holds
 * the view, its layout params and a cached WindowManager, and a non-null view means the overlay is
 * on screen. createFloatWindow does nothing while it is showing, so removeFloatWindow must run
 * before another caller can be shown.
 */
package com.syrerel.phone;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.syrerel.bean.TTSContentInfo;
import com.syrerel.ui.view.MoCallScenView;
import com.syrerel.util.UsageStorage;

import java.util.ArrayList;

/**
 * show the floating window on screen
 */
public class IncomingCallFloatWindowManager {
    private static final String TAG = IncomingCallFloatWindowManager.class.getSimpleName();
    private static IncomingCallFloatWindowManager mIncomingCallFloatWindowManager = null;
    private MoCallScenView mMoCallScenView;
    private WindowManager.LayoutParams mFloatWindowParams;
    private WindowManager mWindowManager;

    private IncomingCallFloatWindowManager() {
    }

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance; the other methods
     * are not synchronized.
     */
    public synchronized static IncomingCallFloatWindowManager getInstance() {
        if (mIncomingCallFloatWindowManager == null) {
            mIncomingCallFloatWindowManager = new IncomingCallFloatWindowManager();
        }
        return mIncomingCallFloatWindowManager;
    }

    /**
     * 添加来电浮窗
     */
    public void createFloatWindow(Context context, TTSContentInfo.ContactBean callInfo) {
        WindowManager windowManager = getWindowManager(context);
        // Only one overlay at a time: a call while one is showing ignores the new callInfo rather
        // than replacing it.
        if (mMoCallScenView == null) {
            mMoCallScenView = new MoCallScenView(context);
            mMoCallScenView.setType(1);
            if (mFloatWindowParams == null) { //只需要初始化一次
                mFloatWindowParams = new WindowManager.LayoutParams();
                // TYPE_PHONE draws above applications and requires the overlay permission; without
                // it addView throws, which the catch below handles.
                mFloatWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                mFloatWindowParams.format = PixelFormat.RGBA_8888;
                // Not focusable plus not touch modal lets key input and touches outside the view
                // reach the app underneath.
                mFloatWindowParams.flags =
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        ; //不能抢占聚焦点
                mFloatWindowParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP; //调整悬浮窗口至顶部居中
                mFloatWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                mFloatWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                mFloatWindowParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                mFloatWindowParams.x = 0;
                mFloatWindowParams.y = 0;
            }
            ArrayList<TTSContentInfo.ContactBean> contactInfo = new ArrayList<>();
            contactInfo.add(callInfo);
            mMoCallScenView.showContactsInfoAndConfirmUI(contactInfo);
            try {
                windowManager.addView(mMoCallScenView, mFloatWindowParams);
            } catch (RuntimeException e) {
                mMoCallScenView = null;
                throw e;
            }
            //使用过程需要记录使用了第几次悬浮窗
            UsageStorage.instance(context).incFloatWindowStartCnt();
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            removeFloatWindow(mMoCallScenView.getContext());
        }
    };

    /**
     * 移除窗口
     */
    public void removeFloatWindow(Context context) {
        // Does nothing when no overlay is present; nulling the view afterwards lets
        // createFloatWindow show a new one.
        if (mMoCallScenView != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(mMoCallScenView);
            mMoCallScenView = null;
        }
    }

    public boolean isShowing() {
        return mMoCallScenView != null;
    }

    private WindowManager getWindowManager(Context context) {
        // Cached from the first context passed in; later contexts are not used for this lookup.
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }
}
