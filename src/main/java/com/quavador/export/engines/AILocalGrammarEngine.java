/*
 * Turns the EBNF text given to setEbnf into an output file through SpeechEngine2 and reports where
 * that file was written. init registers the resource file named by setResFileName as an asset,
 * points a GrammarConfig at resourceDir/resFileName, and fills in a default output path when none
 * was set. update then starts the engine with LocalGrammarParams carrying the EBNF, user id and
 * output path. GrammarCallback parses the engine's JSON result and reports the record id and
 * output path through onUpdateCompleted. Its listener is the one passed to the init that created
 * it, not a field of the engine.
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
import com.quavador.config.GrammarConfig;
import com.quavador.export.listeners.AILocalGrammarListener;
import com.quavador.params.LocalGrammarParams;
import com.quavador.speech.RecognizerListener;
import com.quavador.speech.SpeechEngine2;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地语义更新引擎。可通过 {@link
 * AILocalGrammarEngine#setOutputPath(String)} 设置输出路径 <br>用户可以通过调用该类提供的接口进行对象获取，
 * {@link AILocalGrammarEngine#createInstance()} <br>
 */
public class AILocalGrammarEngine {
    public static final String TAG = AILocalGrammarEngine.class.getName();
    private SpeechEngine2 speechEngine;
    private AsrServerConfig engineCore;
    /**
     * Also the params object passed to speechEngine.start in update, so setEbnf, setUserId and
     * setOutputPath all write into it.
     */
    private LocalGrammarParams outputConfig;
    private GrammarConfig grammarConfig;
    private String resFileName;
    /**
     * File name of the default output, placed under Util.getResourceDir by init when no output
     * path was set beforehand.
     */
    public static final String OUTPUT_NAME = "local.net.bin";
    private String dbable;

    private AILocalGrammarEngine() {
        engineCore = new AsrServerConfig(null, false);
        engineCore.setTag("localgram");
        grammarConfig = new GrammarConfig();
        outputConfig = new LocalGrammarParams();
        speechEngine = new SpeechEngine2();
    }

    /**
     * 获取本地语义更新器引擎实例
     *
     * @return 新的引擎实例
     */
    public static AILocalGrammarEngine createInstance() {
        return new AILocalGrammarEngine();
    }

    /**
     * 获取本地语义更新器引擎实例
     *
     * @return 新的引擎实例
     * @deprecated 请使用createInstance()方法
     */
    @Deprecated
    public static AILocalGrammarEngine getInstance() {
        return new AILocalGrammarEngine();
    }

    /**
     * @Description:取消语义更新引擎
     */
    public void cancel() {
        if (speechEngine != null) {
            speechEngine.cancel();
        }
    }

    /**
     * @Description:释放语义更新引擎
     */
    public void destroy() {
        if (speechEngine != null) {
            speechEngine.release();
        }

    }

    /**
     * @return 编译好的二进制语义文件路径
     * @Description: 获取编译好的二进制语义文件路径
     */
    public String getOutPutFilePath() {
        // Before init this is only what setOutputPath stored; init fills in the default path when
        // it is empty.
        return outputConfig.getOutputPath();
    }

    /**
     * @param context
     * @param listener
     * @Description: 通过传入的参数进行初始化引擎；未设置输出路径时使用资源目录下的默认文件
     */
    public void init(Context context, AILocalGrammarListener listener, String key, String secret) {
        engineCore.setContext(context);
        engineCore.setAppKey(key);
        engineCore.setSecretKey(secret);
        engineCore.setDbable(dbable);

        // A missing name is only logged. The asset list then becomes null, while the config path
        // becomes the directory followed by the text "null" (null name) or by a bare separator
        // (empty name).
        if (TextUtils.isEmpty(resFileName)) {
            Logger.error("QuavaDor Error", "ebnfc file name not set!");
        }
        engineCore
                .setAssetsResNames(TextUtils.isEmpty(resFileName) ? null : new String[]{resFileName});
        grammarConfig.setResPath(Util.getResourceDir(context) + File.separator
                + resFileName);
        engineCore.setResConfig(grammarConfig);
        // Each init binds a new GrammarCallback to the listener passed here, so switching
        // listeners requires another init.
        speechEngine.init(new GrammarCallback(
                listener), engineCore);
        // Runs after speechEngine.init and only when no path is set, so a path given to
        // setOutputPath before init is kept. For example, with no path and resource directory D,
        // the output becomes D/local.net.bin.
        if (TextUtils.isEmpty(outputConfig.getOutputPath())) {
            outputConfig.setOutputPath(Util.getResourceDir(context) + File.separator
                    + OUTPUT_NAME);
        }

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
     * @param bnfc
     * @Description: 传入的语义字符串
     */
    public void setEbnf(String bnfc) {
        outputConfig.setEbnf(bnfc);
    }

    /**
     * @param resName
     * @Description: 设置lua资源文件名称
     */
    public void setLuaResName(String resName) {
        engineCore.setLuaResName(resName);
    }

    /**
     * @param outputPath
     * @Description: 设置输出路径
     */
    public void setOutputPath(String outputPath) {
        outputConfig.setOutputPath(outputPath);
    }

    /**
     * @param resFileName
     * @Description: 传入资源名称
     */
    public void setResFileName(String resFileName) {
        this.resFileName = resFileName;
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
        outputConfig.setUserId(userId);
    }

    /**
     * @Description: 开启语义更新
     */
    public void update() {
        // Sends whatever EBNF, user id and output path outputConfig holds at call time; nothing
        // here checks that init or setEbnf ran first.
        if (speechEngine != null) {
            speechEngine.start(outputConfig);
        }
    }

    /**
     * @ClassName: GrammarCallback
     * @Description: 内部接口回调
     */
    final class GrammarCallback implements RecognizerListener {

        private AILocalGrammarListener listener;

        public GrammarCallback(AILocalGrammarListener listener) {
            this.listener = listener;
        }

        @Override
        public void onError(AIError error) {
            if (listener != null) {
                listener.onError(error);
            }
        }

        /**
         * The speech and audio events do not apply to a grammar update and are not forwarded; only
         * errors, init status and results reach the listener.
         */
        @Override
        public void onBeginningOfSpeech() {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onReadyForSpeech() {

        }

        @Override
        public void onResults(AIResult result) {
            // Only JSON-typed results are handled; a null result or any other type is dropped
            // silently.
            if (result != null
                    && result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                try {
                    // The result object's toString is parsed as JSON. A missing recordId or
                    // outputPath becomes an empty string through optString, but a missing "result"
                    // object makes getJSONObject throw JSONException, which is caught, so
                    // onUpdateCompleted is not called.
                    JSONObject jsonObject = new JSONObject(result.getResultObject()
                            .toString());
                    String recordId = jsonObject.optString("recordId");
                    JSONObject resultObj = jsonObject.getJSONObject("result");
                    if (resultObj != null) {
                        String path = resultObj.optString("outputPath");
                        if (listener != null) {
                            listener.onUpdateCompleted(recordId, path);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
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
