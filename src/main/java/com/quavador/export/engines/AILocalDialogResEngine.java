/*
 * Drives a SpeechEngine2 that produces dialog resource output from contact data. After setResName,
 * setResDir, setDBable and the other setters, init stores the listener, registers resName as the
 * single asset resource, and points a DlgResConfig at the resource directory. start then puts the
 * contact JSON into the shared LocalDialogResParams and starts the engine. The engine reports its
 * output in pieces: DialogResCallback appends each byte[] piece to a buffer. When the last result
 * arrives, it hands the listener one result whose object is the buffered text and whose type is
 * JSON.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AsrServerConfig;
import com.quavador.common.AIConstant;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.config.DlgResConfig;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.params.LocalDialogResParams;
import com.quavador.speech.RecognizerListener;
import com.quavador.speech.SpeechEngine2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * 本地对话资源引擎，初始化前请使用 {@link
 * AILocalDialogResEngine#setResDir(String)} <br>
 * {@link AILocalDialogResEngine#setResName(String)}<br>
 * 用户可以通过调用该类提供的接口进行对象获取，{@link AILocalDialogResEngine#createInstance()}
 * <br>
 * 业务参数 {@link LocalDialogResParams}
 */
public class AILocalDialogResEngine {
    private static String TAG = AILocalDialogResEngine.class.getName();
    private SpeechEngine2 speechEngine;
    private AsrServerConfig engineCore;
    private LocalDialogResParams userParams;
    AIDialogListener listener;
    /**
     * Falls back to Util.getResourceDir in init when empty; destroy nulls it, so the next init
     * uses the default unless setResDir is called again.
     */
    private String resDir;
    /**
     * Read only by init. An unset value is logged but still passed on as the one asset resource
     * name, so the array holds null or an empty string.
     */
    private String resName;
    private DlgResConfig resConfig;
    private String dbable;

    /**
     * speechEngine is built here and never reassigned, which is why cancel and destroy work even
     * before init.
     */
    private AILocalDialogResEngine() {
        engineCore = new AsrServerConfig(null, false);
        engineCore.setTag("dlgres");
        resConfig = new DlgResConfig();
        userParams = new LocalDialogResParams();
        speechEngine = new SpeechEngine2();
    }

    /**
     * 获取本地对话资源引擎实例
     *
     * @return 新的引擎实例
     */
    public static AILocalDialogResEngine createInstance() {
        return new AILocalDialogResEngine();
    }

    /**
     * 获取本地对话资源引擎实例
     *
     * @return 新的引擎实例
     * @deprecated 请使用createInstance()方法
     */
    @Deprecated
    public static AILocalDialogResEngine getInstance() {
        return new AILocalDialogResEngine();
    }

    /**
     * @Title: cancel
     * @Description: 取消此engine
     */
    public void cancel() {
        if (speechEngine != null) {
            speechEngine.cancel();
        }
    }

    /**
     * @Title: destroy
     * @Description: 释放此引擎
     */
    public void destroy() {
        if (speechEngine != null) {
            speechEngine.release();
        }

        resDir = null;
    }

    /**
     * @Description: 初始化引擎
     */
    public void init(Context context, AIDialogListener listener, String key,
                     String secret) {
        // The listener is stored unconditionally and the resource directory is never checked for
        // existence, so every call reaches speechEngine.init.
        this.listener = listener;
        engineCore.setContext(context);
        engineCore.setAppKey(key);
        engineCore.setSecretKey(secret);

        engineCore.setDbable(dbable);

        if (TextUtils.isEmpty(resName)) {
            Logger.error("QuavaDor Error", "dlg res resource file name not set!");
        }

        // Only the single name from setResName is registered as an asset resource.
        engineCore
                .setAssetsResNames(new String[]{resName});

        if (TextUtils.isEmpty(resDir)) {
            Logger.warn(TAG, "dialog res dir path not set, use default value.");
            resDir = Util.getResourceDir(context);
        }
        resConfig.setResDirPath(resDir);
        engineCore.setResConfig(resConfig);
        speechEngine.init(new DialogResCallback(), engineCore);
    }

    /**
     * 设置参数：dbable
     *
     * @param dbable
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
     * @Description: 设置资源路径
     */
    public void setResDir(String resDir) {
        this.resDir = resDir;
    }

    /**
     * @param resName
     * @Description: 设置第三方资源文件名称
     */
    public void setResName(String resName) {
        this.resName = resName;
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
     * @param contact
     * @Description: 传入联系人数据并开始生成资源
     */
    public void start(JSONObject contact) {
        // Each start replaces the address book in the shared params object; a userId set earlier
        // stays in place.
        userParams.setAddressBook(contact);
        if (speechEngine != null) {
            speechEngine.start(userParams);
        }
    }

    /**
     * @ClassName: DialogResCallback
     * @Description: 收集分段结果，最后一段到达时以JSON结果回调
     */
    final class DialogResCallback implements RecognizerListener {

        /**
         * Null between rounds. It is created on the first result of a round and set back to null
         * after the last result is delivered, so a round that follows a completed one starts with
         * an empty buffer.
         */
        ByteArrayOutputStream resultBuffer = null;

        /**
         * Errors are forwarded without touching resultBuffer.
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
            // With no listener nothing is buffered, so pieces that arrive while listener is null
            // are lost rather than held.
            if (listener != null) {
                if (resultBuffer == null) {
                    resultBuffer = new ByteArrayOutputStream();
                }
                // The last result's own object is discarded and replaced by everything buffered so
                // far. For example, pieces {"a" and :1} followed by a last result give the
                // listener {"a":1}. ByteArrayOutputStream.toString decodes with the platform
                // default charset.
                if (result.isLast()) {
                    String resultStr = resultBuffer
                            .toString();
                    result.setResultType(AIConstant.AIENGINE_MESSAGE_TYPE_JSON);
                    result.setResultObject(resultStr);
                    listener.onResults(result);
                    resultBuffer = null;
                } else {
                    // Only byte[] payloads are kept; a null object or any other type is skipped
                    // without an error.
                    Object o = result.getResultObject();
                    if (o != null && o instanceof byte[]) {
                        try {
                            // The buffer is in memory, but write(byte[]) is inherited from
                            // OutputStream, which declares IOException, so the call still needs
                            // the catch.
                            resultBuffer.write((byte[]) o);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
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
