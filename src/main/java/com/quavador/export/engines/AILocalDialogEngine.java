/*
 * Wraps a SpeechEngine2 to run local dialog turns. The caller sets the resource directory, dbable,
 * lua resource name, thread mode and user id, then calls init, which loads an AsrServerConfig with
 * the context, keys, dbable and an SdsConfig pointing at the resource directory before passing it
 * to speechEngine.init. After that, start and reset push the shared LocalDialogParams into the
 * engine. Engine events come back through DialogCallback, which forwards them to the listener
 * stored by a successful init. setDBable and setResDir only take effect if called before init,
 * because init copies their values at that moment.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AsrServerConfig;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.config.SdsConfig;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.params.LocalDialogParams;
import com.quavador.speech.RecognizerListener;
import com.quavador.speech.SpeechEngine2;

import java.io.File;

import org.json.JSONObject;

/**
 * 本地对话引擎，用户可以通过 {@link AILocalDialogEngine#createInstance()} 获取对象，
 * 初始化前可通过 {@link AILocalDialogEngine#setResDir(String)} 设置资源目录 <br>
 * 业务参数 {@link LocalDialogParams}<br>
 */
public class AILocalDialogEngine {
    private static String TAG = AILocalDialogEngine.class.getName();
    private SpeechEngine2 speechEngine;
    private AsrServerConfig engineCore;
    private LocalDialogParams userParams;
    AIDialogListener listener;
    /**
     * Null until setResDir or init. init fills it from Util.getResourceDir when it is empty, and
     * destory nulls it again, so a later init falls back to the default unless setResDir is called
     * once more.
     */
    private String resDir;
    /**
     * Kept here rather than pushed straight into engineCore, so it reaches the engine only when
     * init copies it.
     */
    private String dbable;
    private SdsConfig resConfig;

    private AILocalDialogEngine() {
        engineCore = new AsrServerConfig(null, false);
        engineCore.setTag("localdlg");
        resConfig = new SdsConfig();
        userParams = new LocalDialogParams();
        speechEngine = new SpeechEngine2();
    }
    /**
     * 获取本地对话引擎对象实例
     *
     * @return 新的引擎实例
     */
    public static AILocalDialogEngine createInstance() {
        return new AILocalDialogEngine();
    }

    /**
     * 获取本地对话引擎对象实例
     *
     * @return 新的引擎实例
     * @deprecated 请使用createInstance()方法
     */
    @Deprecated
    public static AILocalDialogEngine getInstance() {
        return new AILocalDialogEngine();
    }

    /**
     * @Title: cancel
     * @Description: 取消当前引擎
     */
    public void cancel() {
        // speechEngine is created in the constructor and never reassigned, so cancel and destory
        // can be called before init without failing this check.
        if (speechEngine != null) {
            speechEngine.cancel();
        }
    }

    /**
     * @Title: destroy
     * @Description: 释放当前引擎
     */
    public void destory() {
        if (speechEngine != null) {
            speechEngine.release();
        }

        resDir = null;
    }

    /**
     * @Description: 初始化引擎；资源目录不存在时不进行初始化
     */
    public void init(Context context, AIDialogListener listener, String key,
                     String secret) {
        boolean canInit = true;
        // TextUtils.isEmpty covers both null and the empty string; in either case the default from
        // Util.getResourceDir is used.
        if (TextUtils.isEmpty(resDir)) {
            Logger.warn(TAG, "dialog res dir not set, use default value");
            resDir = Util.getResourceDir(context);
        }
        // A path that is missing or names a plain file fails this check, so canInit stays false
        // and the block below never runs.
        if (!new File(resDir).isDirectory()) {
            canInit = false;
            Logger.error("QuavaDor Error", "dialog res dir : " + resDir
                            + " not exist!");
            if (this.listener != null) {
                Util.executeRunnableInMainOrTestThread(engineCore.getContext(),
                        new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
            }
        }
        if (canInit) {
            // The listener is stored only on this path, so DialogCallback forwards nothing after
            // an init whose directory check failed.
            this.listener = listener;
            engineCore.setContext(context);
            engineCore.setAppKey(key);
            engineCore.setSecretKey(secret);

            engineCore.setDbable(dbable);

            resConfig.setResDirPath(resDir);
            engineCore.setResConfig(resConfig);
            // A new DialogCallback is created on every init; it reads the outer listener field
            // each time an event arrives instead of holding its own copy.
            speechEngine.init(new DialogCallback(), engineCore);
        }

    }

    /**
     * @Title: reset
     * @Description: 重置对话状态
     */
    public void reset() {
        // Clears the previous recognition result and raises the reset flag, then starts the engine
        // with the same params object, so a userId set earlier is kept.
        userParams.setRecResult((JSONObject) null);
        userParams.setReset(true);
        if (speechEngine != null) {
            speechEngine.start(userParams);
        }

    }

    /**
     * @param dbable
     * @Description: 设置dbable参数
     */
    public void setDBable(String dbable) {
        this.dbable = dbable;
    }

    /**
     * @param resName
     * @Description: 设置lua资源文件名称
     */
    public void setLuaResName(String resName) {
        engineCore.setLuaResName(resName);
    }


    /**
     * @param resDir
     * @Description: 设置第三方存放资源文件路径
     */
    public void setResDir(String resDir) {
        this.resDir = resDir;
    }

    /**
     * @param useIndividualThread
     * @Description: 设置是否使用独立线程
     */
    public void setUseIndividualThread(boolean useIndividualThread) {
        engineCore.setUseIndividualThread(useIndividualThread);
    }

    /**
     * @param userId
     * @Description: 设置用户ID
     */
    public void setUserId(String userId) {
        userParams.setUserId(userId);
    }

    /**
     * @param record
     * @Description: 传入识别结果，开始本地对话
     */
    public void start(JSONObject record) {
        // Puts the reset flag back to false so that a turn started after reset() is not sent as
        // another reset.
        userParams.setRecResult(record);
        userParams.setReset(false);
        if (speechEngine != null) {
            speechEngine.start(userParams);
        }
    }

    /**
     * @ClassName: DialogCallback
     * @Description: 将引擎回调转发给 {@link AIDialogListener}
     */
    final class DialogCallback implements RecognizerListener {

        /**
         * Every forward checks listener for null, so events that arrive while no listener is
         * stored are dropped; onBufferReceived and onRecorderReleased forward nothing at all.
         */
        @Override
        public void onError(AIError error) {
            if (listener != null) {
                listener.onError(error);
            }
        }

        @Override
        public void onBeginningOfSpeech() {
            if (listener != null) {
                listener.onBeginningOfSpeech();
            }
        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        @Override
        public void onRmsChanged(float rmsdB) {
            if (listener != null) {
                listener.onRmsChanged(rmsdB);
            }
        }

        @Override
        public void onEndOfSpeech() {
            if (listener != null) {
                listener.onEndOfSpeech();
            }
        }

        @Override
        public void onReadyForSpeech() {
            if (listener != null) {
                listener.onReadyForSpeech();
            }
        }

        @Override
        public void onResults(AIResult result) {
            if (listener != null) {
                listener.onResults(result);
            }
        }

        @Override
        public void onInit(int status) {
            if (listener != null) {
                listener.onInit(status);
            }
        }

        @Override
        public void onRecorderReleased() {
        }
    }
}
