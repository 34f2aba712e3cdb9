/*
 * Runs a local recognizer and a cloud recognizer together through one SpeechEngine and reports the
 * merged outcome. It keeps two AsrServerConfig objects, one for the local model and one for the
 * cloud side, plus local and cloud parameter objects. init fills both configs, resolves the local
 * model paths, and initialises the engine with both configs and a listener adapter. start passes
 * the local params and then the cloud params; feedData, setNetWorkState, cancel and stopRecording
 * act on the engine directly, as do the threshold, merge-rule and cloud setters. Results reach the
 * caller unparsed.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.AsrServerConfig;
import com.quavador.IMergeRule;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.config.AsrRecConfig;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.params.CloudDialogParams;
import com.quavador.params.LocalASRParams;
import com.quavador.speech.RecognizerListener;
import com.quavador.speech.SpeechEngine;

import java.io.File;

public class AIMixASREngine {
    public static final String TAG = AIMixASREngine.class.getName();

    private SpeechEngine mixRecognizer;
    private AsrServerConfig recognizerCore;
    /**
     * Cloud-side config: init switches its VAD off and gives it a default server when none was
     * set.
     */
    private AsrServerConfig cloudCore;
    private CloudDialogParams mixAsrParams;//云端识别参数
    private LocalASRParams mixAsrConfig;//本地识别参数
    private String resBin;
    private String netBin;
    private String dbable;
    /**
     * When true, init lists only resBin as a resource name; set through setNetBin(name, true) and
     * reset by destroy.
     */
    private boolean netOnlyMode;

    /**
     * @deprecated getInstance() 每次调用都会创建新实例，请使用createInstance()
     */
    @Deprecated
    public static AIMixASREngine getInstance() {
        // Behaves like createInstance; each call returns a new engine.
        return new AIMixASREngine();
    }

    public static AIMixASREngine createInstance() {
        return new AIMixASREngine();
    }

    private AIMixASREngine() {
        recognizerCore = new AsrServerConfig(null, true);
        cloudCore = new AsrServerConfig(null, true);
        mixAsrParams = new CloudDialogParams();
        mixAsrConfig = new LocalASRParams();
        mixRecognizer = new SpeechEngine();
    }

    /**
     * 取消本次识别
     */
    public void cancel() {
        // Calls the engine's cancel, whereas stopRecording calls its stop.
        if (mixRecognizer != null) {
            mixRecognizer.cancel();
        }
    }

    /**
     * 请在使用完本引擎实例后调用，以释放资源。
     */
    public void destroy() {
        if (mixRecognizer != null) {
            mixRecognizer.release();
        }
        netBin = null;
        resBin = null;
        // Resetting the flag means a later init lists both names unless net-only mode is chosen
        // again.
        netOnlyMode = false;
    }

    /**
     * 传入音频数据，给引擎进行识别
     *
     * @param data 音频数据
     */
    public void feedData(byte[] data) {
        if (mixRecognizer != null) {
            // Audio goes straight to the running engine, unlike setData, which only stores it in
            // the local params for the next start.
            mixRecognizer.feedData(data);
        }
    }

    /**
     * 获取引擎信息
     *
     * @param key 引擎信息的key
     * @return 引擎信息的value
     */
    public String getInfo(int key) {
        return mixRecognizer.getLocalOption(key);
    }

    /**
     * 初始化识别引擎
     *
     * @param context   应用的context
     * @param listener  asr回调
     * @param apikey    注册apikey
     * @param profileId 注册appkey
     */
    public void init(Context context, AIASRListener listener, String apikey, String profileId) {
        // 云端识别初始化
        cloudCore.setContext(context);
        cloudCore.setApiKey(apikey);
        cloudCore.setProfileId(profileId);
        cloudCore.setDBable(dbable);
        // VAD is switched off on the cloud side in both the config and the cloud params;
        // setVadEnable later changes only the local side.
        cloudCore.setVadEnable(false);
        mixAsrParams.setVadEnable(false);

        // A server set through setServer before init is kept; only an empty value is replaced by
        // the default.
        if (TextUtils.isEmpty(cloudCore.getServer())) {
            cloudCore.setServer("ws://s.api.example");
        }

        // 本地识别初始化
        recognizerCore.setContext(context);
        recognizerCore.setApiKey(apikey);
        recognizerCore.setProfileId(profileId);
        recognizerCore.setDBable(dbable);
        String resIndexName = "";
        String[] netBins = null;
        // If either name is missing, netBins stays null and is passed on as it is. In net-only
        // mode only the res name is listed, e.g. net "n" with res "r" gives {r}; otherwise it
        // gives {n, r}.
        if (TextUtils.isEmpty(netBin) || TextUtils.isEmpty(resBin)) {
            resIndexName = "asr res/net bin file name not set!";
            Logger.d("Engine Error", resIndexName);
        } else if (netOnlyMode) {
            netBins = new String[]{resBin};
        } else {
            netBins = new String[]{netBin, resBin};
        }
        recognizerCore.setResourceNames(netBins);
        // A fresh AsrRecConfig is built on every init, and its net path is set from netBin even in
        // net-only mode.
        AsrRecConfig modelFiles = new AsrRecConfig();
        modelFiles.setNetBinPath(Util.getResourceDir(context) + File.separator + netBin);
        modelFiles.setResBinPath(Util.getResourceDir(context) + File.separator + resBin);
        recognizerCore.setEngineConfig(modelFiles);
        // The local config is passed before the cloud config, and the listener is wrapped in the
        // adapter below.
        mixRecognizer.init(new MixAsrListenerAdapter(listener), recognizerCore, cloudCore);
    }

    /**
     * cloudrec与localrec合并置信度阈值
     *
     * @param athThreshold
     */
    public void setAthThreshold(float athThreshold) {
        mixRecognizer.setConfidenceThreshold(athThreshold);
    }

    /**
     * 指定引擎使用的dbable参数
     *
     * @param dbable dbable参数
     */
    public void setDBable(String dbable) {
        this.dbable = dbable;
    }

    /**
     * 为识别引擎传入音频数据
     *
     * @param data 音频数据
     */
    public void setData(byte[] data) {
        mixAsrConfig.setData(data);
    }

    /**
     * 是否依赖本地服务的置信度
     *
     * @param isIndependent
     */
    public void setIsRelyOnLocalConf(boolean isIndependent) {
        // The flag is forwarded as the engine's early-merge switch.
        mixRecognizer.setEarlyMerge(isIndependent);
    }

    /**
     * <p>设置数据是否模拟实时传输
     *
     * @param isSimulateSpeed
     */
    public void setIsSimulateSpeed(boolean isSimulateSpeed) {
        mixAsrConfig.setIsSimulateSpeed(isSimulateSpeed);
    }

    /**
     * @param name 设定资源包中的lua文件名称，即语法识别的lua
     */
    public void setLuaResName(String name) {
        cloudCore.setLuaResName(name);
        recognizerCore.setLuaResName(name);
    }

    /**
     * 设置最大录音时间
     *
     * @param maxSpeechTime 最大录音时间
     */
    public void setMaxSpeechTimeS(int maxSpeechTime) {
        mixAsrConfig.setMaxSpeechTimeS(maxSpeechTime);
    }

    /**
     * 设置合并规则
     *
     * @param mergeRule 规则接口
     */
    public void setMergeRule(IMergeRule mergeRule) {
        mixRecognizer.setMergeRule(mergeRule);
    }

    /**
     * 设置引擎输出个数
     *
     * @param value 输出N-best个数
     */
    public void setNBest(int value) {
        // The local params get the requested count, while the cloud params always get 0.
        mixAsrConfig.setNbest(value);
        mixAsrParams.setNbest(0);
    }

    /**
     * 设定本地网络，内部会根据Util.getResourceDir()这个目录找到对应的文件
     *
     * @param resname 网络资源名
     */
    public void setNetBin(String resname) {
        // Delegates with false, so a single-argument call clears an earlier net-only choice.
        setNetBin(resname, false);
    }

    /**
     * 设定本地网络，内部会根据Util.getResourceDir()这个目录找到对应的文件
     *
     * @param netGame True为一个网络 false为两个网络
     * @param resname 网络资源名
     */
    public void setNetBin(String resname, boolean netGame) {
        this.netBin = resname;
        this.netOnlyMode = netGame;
    }

    /**
     * 设置当前的网络状态
     *
     * @param state 网络状态
     */
    public void setNetWorkState(String state) {
        if (mixRecognizer != null) {
            // The state string reaches the engine through feedText.
            mixRecognizer.feedText(state);
        }
    }

    /**
     * 设置无语音超时时间
     *
     * @param sec 超时时间
     */
    public void setNoSpeechTimeOut(int sec) {
        mixAsrConfig.setNoSpeechTimeOut(sec);
    }

    /**
     * 设置最长超时时间
     *
     * @param pauseTime 最长超时时间
     */
    public void setPauseTime(int pauseTime) {
        recognizerCore.setPauseTime(pauseTime);
    }

    /**
     * 是否开启RT标志位，即是否结果实时返回
     *
     * @param rtMode RT模式
     */
    public void setRTMode(int rtMode) {
        mixAsrConfig.setVadMode(rtMode);
    }

    /**
     * 设定资源名称
     *
     * @param res 资源名称
     */
    public void setRes(String res) {
        mixAsrConfig.setRes(res);
        // The same resource name goes to both the local and the cloud params.
        mixAsrParams.setRes(res);
    }

    /**
     * 设定本地资源名称，内部会根据Util.getResourceDir()这个目录找到对应的文件
     *
     * @param resbin 资源名称
     */
    public void setResBin(String resbin) {
        this.resBin = resbin;
    }

    /**
     * 设置cloudrec与localrec的置信度阈值
     *
     * @param nbestGap cloudrec与localrec的置信度阈值
     */
    public void setRthThreshold(float nbestGap) {
        mixRecognizer.setNbestGap(nbestGap);
    }

    public void setSampleRate(AISampleRate sampleRate) {
        // The rate goes to the local engine config and the local params; the cloud params are not
        // changed.
        recognizerCore.getEngineConfig().setSampleRate(sampleRate);
        mixAsrConfig.setSampleRate(sampleRate);
    }

    /**
     * 设置引擎使用的音频保存路径
     *
     * @param recordPath 保存路径，请保证app有此路径的读写权限
     */
    public void setSaveAudioPath(String recordPath) {
        mixAsrConfig.setSaveAudioPath(recordPath);
    }

    /**
     * 设置识别引擎调用的服务器路径
     *
     * @param value 云端地址
     */
    public void setServer(String value) {
        // Called before init, this value is kept, because init only fills in the default when the
        // server is empty.
        cloudCore.setServer(value);
    }

    /**
     * 设定临时文件路径
     *
     * @param tmpdir 临时文件存储的路径
     */
    public void setTmpDir(String tmpdir) {
        recognizerCore.setTmpDir(tmpdir);
    }

    /**
     * 设置临时文件路径上限
     *
     * @param MaxSize 文件路径上限
     */
    public void setTmpDirMaxSize(int MaxSize) {
        recognizerCore.setTmpDirMaxSize(MaxSize);
    }

    /**
     * 设置上传服务开关
     *
     * @param isUploadOn 上传开关 true开 false关
     */
    public void setUploadEnable(boolean isUploadOn) {
        recognizerCore.setUploadEnable(isUploadOn);
    }

    /**
     * 设置上传间隔
     *
     * @param uploadInterval 上传间隔
     */
    public void setUploadInterval(int uploadInterval) {
        recognizerCore.setUploadInterval(uploadInterval);
    }

    /**
     * 设置上传服务器路径
     *
     * @param uploadServer 上传服务器地址
     */
    public void setUploadServer(String uploadServer) {
        recognizerCore.setUploadServer(uploadServer);
    }

    /**
     * 设置是否使用混合识别
     *
     * @param isUseCloud true开 false关
     */
    public void setUseCloud(boolean isUseCloud) {
        mixRecognizer.setCloudEnabled(isUseCloud);
    }


    /**
     * use configuration dnn
     *
     * @param isent
     */
    public void setUseConf(boolean isent) {
        mixAsrConfig.setUseConfDnn(isent);
    }

    public void setUseCustomFeed(boolean usecf) {
        mixAsrConfig.setUseCustomFeed(usecf);
    }


    /**
     * 设置是否使用独立线程
     *
     * @param useIndivThread
     */
    public void setUseIndividualThread(boolean useIndivThread) {
        recognizerCore.setUseIndividualThread(useIndivThread);
    }

    /**
     * 设置是否启用Mock测试数据
     *
     * @param useMock 是否启用Mock测试数据
     */
    public void setUseMock(boolean useMock) {
        mixAsrConfig.setUseMock(useMock);
    }

    /**
     * 设置是否使用xbnf语法识别
     *
     * @param xbnfRec 是否使用xbnf语法识别
     */
    public void setUseXbnfRec(boolean xbnfRec) {
        mixAsrConfig.setUseXbnfRec(xbnfRec);
    }

    /**
     * 设置账户ID
     *
     * @param userId 用户ID
     */
    public void setUserId(String userId) {
        mixAsrConfig.setUserId(userId);
        // The same user ID is set on both the local and the cloud params.
        mixAsrParams.setUserId(userId);
    }

    /**
     * 设置VAD开关
     *
     * @param isVadOn //VAD开关 true开 false关
     */
    public void setVadEnable(boolean isVadOn) {
        // Only the local config and local params change; cloud VAD stays off as init set it.
        recognizerCore.setVadEnable(isVadOn);
        mixAsrConfig.setVadEnable(isVadOn);
    }

    /**
     * 指定vad资源
     *
     * @param vadres 资源名称
     */
    public void setVadResource(String vadres) {
        recognizerCore.setVadResource(vadres);
    }

    /**
     * 是否使用VOL，ON-使能VOL模式，OFF-使能非VOL模式
     */

    public void setVolEnable(boolean vol) {
        mixAsrConfig.setVolEnable(vol);
    }

    /**
     * 设置等待云端结果的超时时间
     *
     * @param timeout 超时时间
     */
    public void setWaitCloudTimeout(long timeout) {
        mixRecognizer.setCloudTimeout(timeout);
    }

    /**
     * 开启识别
     */
    public void start() {
        if (mixRecognizer != null) {
            // Local params are passed first and cloud params second, matching the order of the
            // configs given to init.
            mixRecognizer.start(mixAsrConfig, mixAsrParams);
        }
    }

    /**
     * 停止识别,终止录音,等待结果
     */
    public void stopRecording() {
        if (mixRecognizer != null) {
            mixRecognizer.stop();
        }
    }


    /**
     * Forwards engine callbacks to the caller's listener when it is non-null, passing
     * onRecorderReleased on as onRecordReleased and results unparsed; audio buffers are not
     * forwarded.
     */
    final class MixAsrListenerAdapter implements RecognizerListener {
        private AIASRListener listener;

        public MixAsrListenerAdapter(AIASRListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onBeginningOfSpeech() {
            if (null != listener) {
                listener.onBeginningOfSpeech();
            }
        }

        @Override
        public final void onEndOfSpeech() {
            if (null != listener) {
                listener.onEndOfSpeech();
            }
        }

        @Override
        public final void onRmsChanged(float rmsDb) {
            if (null != listener) {
                listener.onRmsChanged(rmsDb);
            }
        }

        @Override
        public final void onError(AIError engineError) {
            if (null != listener) {
                listener.onError(engineError);
            }
        }

        @Override
        public final void onInit(int status) {
            if (null != listener) {
                listener.onInit(status);
            }
        }


        @Override
        public final void onRecorderReleased() {
            if (null != listener) {
                listener.onRecordReleased();
            }
        }

        @Override
        public final void onReadyForSpeech() {
            if (null != listener) {
                listener.onReadyForSpeech();
            }
        }


        @Override
        public final void onResults(AIResult result) {
            if (null != listener) {
                listener.onResults(result);
            }
        }

        @Override
        public final void onBufferReceived(byte[] buffer) {
            // 混合识别不转发音频数据
        }
    }
}
