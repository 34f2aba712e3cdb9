/*
 * Sets up the app in its main process only. It loads manifest metadata, starts statistics and
 * creates one background HandlerThread. It then builds the audio, wake-up, resource, dialog, flow,
 * headset and UI-event components on that thread's looper, and finally starts the monitor service.
 * The instance is kept in a static field so other classes reach these components through
 * getApplication() and the getters. In any other process onCreate returns first, leaving the
 * getters null and making getContext() and getApplication() throw.
 */
package com.syrerel;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import com.syrerel.auidoChan.AudioChanManager;
import com.syrerel.auidoChan.HeadsetConnector;
import com.syrerel.auidoChan.ResManager;
import com.syrerel.common.util.AILog;
import com.syrerel.datastorage.LocationDBHelper;
import com.syrerel.service.SyreRelMonitorService;
import com.syrerel.util.BugReporter;
import com.syrerel.util.Constant;
import com.syrerel.util.EnhanStatsEventUtils;
import com.syrerel.util.LogUploadHelper;
import com.syrerel.wakeup.WakeupManagerContext;
import com.syrerel.wxapi.WeiXinShareUtil;
import com.quavador.common.Util;
import com.quavador.speech.AIUploadEngine;

/**
 * Class MyApplication: 应用入口。
 * 负责加载应用所需要的配置，创建所需要的Handler、Service、单实例对象，
 * 作为应用的全局环境，同时负责管理应用的生命周期。
 */
public class MyApplication extends Application {

    /** 日志TAG */
    private static final String TAG = "MyApplication";
    
    /**
     * Assigned only in the main process and always to this application, which keeps the cast in
     * getApplication() valid.
     */
    private static Context mContext;
    
    private HeadsetConnector mHeadsetConnector;
    private AudioChanManager mAudioChanManager;
    private WakeupManagerContext mWakeupManager;
    private ResManager mResManager;
    private DialogHandler mDialogHandler;
    private FlowHandler mFlowHandler;
    private UIEventHandler mUIEventHandler;
    private GlobalProperty mProperty;
    private BugReporter mBugReporter;
    private HandlerThread mThread;
    private LogUploadHelper mLogUploadHelper;
    @Override
    public void onCreate() {
        super.onCreate();

        // Checked before any setup so another process of the app builds none of these components.
        if (!isMainProcess(this)) {
            AILog.d(TAG, "Service process is running");
            return;
        }
        
        mContext = this;
        
        // Read meta data from the AndroidManifest
        Constant.readMetaDataFromManifest(mContext);
        
        mContext = this;
        
        EnhanStatsEventUtils.init(mContext);
        EnhanStatsEventUtils.enterApp(mContext, TAG);

        // One worker thread whose looper is shared by the components below, so work posted to
        // their handlers runs one message at a time on it.
        mThread = new HandlerThread("logical-thread");
        mThread.start();
        
        // Created before the flow handler is assigned; GlobalProperty looks that handler up each
        // time it schedules a notification, so it finds none until the assignment below.
        mProperty = new GlobalProperty(this);
        mAudioChanManager = AudioChanManager.getInstance(this, mThread.getLooper());
        mWakeupManager = WakeupManagerContext.createInstance(mThread.getLooper());
        mResManager = ResManager.getInstance(this);
        mDialogHandler = new DialogHandler(this, mThread.getLooper());
        mFlowHandler = new FlowHandler(this, mThread.getLooper());
        // The dialog and flow handlers reference each other, so both are constructed before either
        // link is set.
        mFlowHandler.setDialogHandler(mDialogHandler);
        mDialogHandler.setFlowHandler(mFlowHandler);
        mBugReporter = new BugReporter(this);
        mHeadsetConnector = HeadsetConnector.getInstance(this, mThread.getLooper());

        // Registering with UIMessageHelper lets its sendUIEvent deliver; until then events sent
        // there are discarded.
        mUIEventHandler = UIEventHandler.getInstance();
        /**
         * UIMessageHelper提供了对UIEventHandler的统一管理
         */
        UIMessageHelper.getInstance().setUIEventHandler(mUIEventHandler);
        
        // 数据存储数据库初始化
        LocationDBHelper.getInstance(this);
        
        // 微信初始化
        WeiXinShareUtil.getInstance(this).registerApp();
        
        // 日志上传
        mLogUploadHelper = LogUploadHelper.getInstance(PreferenceManager.getDefaultSharedPreferences(this));
        
        // 上传引擎初始化
        if(Util.getExternalCacheDir(this, "dlgCache") != null){
            // Upload is configured only when the dlgCache external cache directory is available,
            // in the order temp dir, enable, interval 1000, then init.
            AIUploadEngine.getInstance(this).setTmpDir(Util.getExternalCacheDir(this, "dlgCache").getAbsolutePath());
            AIUploadEngine.getInstance(this).setUploadEnable(true);
            AIUploadEngine.getInstance(this).setUploadInterval(1000);
            AIUploadEngine.getInstance(this).init();
        }
        
        Intent headsetMonitorServiceIntent = new Intent(this,SyreRelMonitorService.class);
        // Started last, after all the components above exist.
        startService(headsetMonitorServiceIntent);
        
        AILog.d(TAG, "Application onCreate");
    }

    /**
     * Looks for the running process with this pid and compares its name to the package name,
     * ignoring case. A differently named process, or a pid missing from the list, yields false.
     */
    private boolean isMainProcess(Context context) {
        //获取当前运行的进程id
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        //遍历所有运行的进程，如果当前进程名和包名一致，则为主进程。
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid && appProcess.processName
                    .equalsIgnoreCase(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 获得连接耳机管理器实例。
     * 
     * @return HeadsetConnector
     */
    public HeadsetConnector getHeadsetConnector() {
        return mHeadsetConnector;
    }
    
    /**
     * 获得音频通道管理器实例。
     * 
     * @return AudioChanManager
     */
    public AudioChanManager getAudioChanManager() {
        return mAudioChanManager;
    }

    /**
     * 获得对话管理器实例。
     * 
     * @return DialogHandler
     */
    public DialogHandler getDialogHandler() {
        return mDialogHandler;
    }

    /**
     * 获得流程管理器实例。
     * 
     * @return FlowHandler
     */
    public FlowHandler getFlowHandler() {
        return mFlowHandler;
    }
    
    /**
     * 获得UIEventHanler实例。
     * 
     * @return UIEventHanler
     */
    public UIEventHandler getUIEventHanler() {
        return mUIEventHandler;
    }

    /**
     * 获得全局参数实例。
     * 
     * @return GlobalProperty
     */
    public GlobalProperty getGlobalProperty() {
        return mProperty;
    }

    /**
     * 获得接受错误日志模块实例。
     * 
     * @return BugReporter
     */
    public BugReporter getBugReporter() {
        return mBugReporter;
    }

    /**
     * 获得资源管理器实例。
     * 
     * @return ResManager
     */
    public ResManager getResManager() {
        return mResManager;
    }
    
    public LogUploadHelper getLogUploadHelper() {
        return mLogUploadHelper;
    }
    
    public WakeupManagerContext getWakeupManager() {
        return mWakeupManager;
    }
    
    /**
     * Throws instead of returning null when called before onCreate or outside the main process.
     */
    public static Context getContext() {
        if (mContext == null) {
            throw new RuntimeException("Unknown Error");
        }
        return mContext;
    }

    /**
     * 获得应用并完成强制转换。
     * 
     * @return MyApplication
     */
    public static MyApplication getApplication() {
        // Same guard as getContext().
        if (mContext == null) {
            throw new RuntimeException("Unknown Error");
        }
        return (MyApplication) mContext;
    }

    /**
     * Output the global status.
     */
    public void dump() {
        // Each part is null-checked because these fields stay null outside the main process or
        // before onCreate has set them.
        if (mUIEventHandler != null) {
            AILog.i(TAG, "Dump UIContext status: ");
            AILog.i(TAG, mUIEventHandler.getUIContext().toString());
        }

        if (mFlowHandler != null) {
            AILog.i(TAG, "FlowHandler status: " + mFlowHandler.getState().name());
        }

        if (mDialogHandler != null) {
            AILog.i(TAG, "DialogHandler status: " + mDialogHandler.getState().name());
        }

        if (mProperty != null) {
            AILog.i(TAG, "GlobalConfig: " + mProperty.toString());
        }

        if (mResManager != null) {
            AILog.i(TAG, "HeadsetManager: ");
            AILog.i(TAG, mResManager.toString());
        }
    }
}
