/*
 * Routes text and events to the UI. Debug text is appended to a log file, then either sent to a
 * registered debug handler or written to the log. UI events are wrapped in Messages for the
 * registered UIEventHandler. Both targets are set through plain setters on a lazily created
 * singleton, so anything sent before they are set takes the log fallback or is discarded.
 */
package com.syrerel;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.syrerel.common.util.AILog;
import com.syrerel.common.util.FileUtil;
import com.quavador.common.Util;

import java.io.File;

/**
 * Class UIMessageHelper: 通知UI显示文本信息的入口类。<br>
 * 这里处理包括写文件、写调试界面、UI显示的过程。
 */
public class UIMessageHelper {

    /** 日志TAG */
    private static final String TAG = "UIMessageHelper";

    private static UIMessageHelper mMessageHelper = null;

    private Handler mDebugUIHandler;
    private UIEventHandler mUIEventHandler;

    private UIMessageHelper() {}

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized UIMessageHelper getInstance() {
        if (mMessageHelper == null) {
            mMessageHelper = new UIMessageHelper();
        }
        return mMessageHelper;
    }

    /**
     * 设置调试信息输出UI
     * 
     * @param handler
     *        Handler 消息队列
     */
    public void setDebugUIHandler(Handler handler) {
        this.mDebugUIHandler = handler;
    }

    /**
     * 设置UI信息输出接口
     * 
     * @param uiEventHandler
     *        UIEventHandler
     */
    public void setUIEventHandler(UIEventHandler uiEventHandler) {
        this.mUIEventHandler = uiEventHandler;
    }
    
    /**
     * 打印文本信息。
     * 
     * @param context
     *        Context，为空时使用应用Context
     * @param message
     *        需要被打印的文本信息
     */
    public void sendInfoToDebugView(Context context, String message) {
        
        // Each message plus a newline is appended to ui_message.log in the external cache dir
        // before any UI delivery. The application context is used when the context argument is
        // null.
        FileUtil.saveStringToFile(Util.getExternalCacheDir(
                context == null ? MyApplication.getContext() : context) + File.separator + "ui_message.log",
                message + "\n", true);
        
        if (mDebugUIHandler != null) {
            Message msg = new Message();
            // The debug view receives what 1 with the text as obj.
            msg.what = 1;
            msg.obj = message;

            mDebugUIHandler.sendMessage(msg);
        } else {
            AILog.i(TAG, "show():" + message);
        }
    }

    /**
     * 发送UI事件到UI显示类。
     * 
     * @param what
     *        消息类型
     * @param obj
     *        数据对象
     */
    public void sendUIEvent(int what, Object obj) {
        // With no handler registered the event is discarded.
        if (mUIEventHandler != null) {
            Message msg = new Message();
            msg.what = what;

            if (obj != null) {
                msg.obj = obj;
            }

            mUIEventHandler.sendMessage(msg);
        }
    }

}
