package com.quavador.speech;

import android.media.MediaRecorder;

import com.quavador.AISampleRate;
import com.quavador.JsonUtil;
import com.quavador.params.AudioParams;
import com.quavador.params.CoreParams;
import com.quavador.params.UserDeviceInfo;

import org.json.JSONObject;

/**
 * 引擎启动参数的基类：音频、用户与设备、录音方式、端点检测与超时等公共设置。
 * getJson 在子类写入的参数之外附上 "audio" 与 "app" 两个对象。
 */
public abstract class SpeechParams extends CoreParams {

    private static final int FEED_MS = 100;

    private String engineType = "";
    private boolean streamed;
    private final AudioParams audioParams = new AudioParams();
    private final UserDeviceInfo userInfo = new UserDeviceInfo();
    private String deviceId = "";
    private boolean useCustomFeed;
    private boolean useMock;
    private byte[] audioData;
    private boolean loop;
    private int noSpeechTimeout;
    private boolean vadEnabled;
    /**
     * 播放音频流类型（AudioManager.STREAM_*）
     */
    private int streamType = 3;

    public SpeechParams() {
        userInfo.setUserId("");
    }

    /**
     * 引擎类型："native" 或 "cloud"
     */
    protected final void setEngineType(String engineType) {
        this.engineType = engineType;
    }

    public final String getEngineType() {
        return engineType;
    }

    /**
     * 参数类名，用于区分回调结果的类型
     */
    public final String getQueryType() {
        return getParamsName();
    }

    /**
     * 是否需要音频输入（录音或外部喂入）；为 false 时只送文本
     */
    public final boolean isAudioEnabled() {
        return getEnabled();
    }

    public void setStreamed(boolean streamed) {
        this.streamed = streamed;
    }

    public boolean isStreamed() {
        return streamed;
    }

    public final void setRecordMode(int recordMode) {
        JsonUtil.put(json, "recordMode", recordMode);
    }

    public void setSampleRate(AISampleRate sampleRate) {
        audioParams.setSampleRate(sampleRate);
    }

    public final AISampleRate getSampleRate() {
        return audioParams.getSampleRate();
    }

    public void setAudioType(String audioType) {
        audioParams.setAudioType(audioType);
    }

    public String getAudioType() {
        return audioParams.getAudioType();
    }

    public final void setUserId(String userId) {
        userInfo.setUserId(userId == null ? "" : userId);
    }

    public final String getUserId() {
        return userInfo.getUserId();
    }

    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId == null ? "" : deviceId;
        userInfo.setDeviceId(this.deviceId);
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final void setDeviceInfo(JSONObject deviceInfo) {
        userInfo.setDeviceInfo(deviceInfo);
    }

    public final void setNetworkQuality(String networkQuality) {
        JsonUtil.put(json, "networkQuality", networkQuality);
    }

    /**
     * 为 true 时不录音，音频由调用者喂入
     */
    public final void setUseCustomFeed(boolean useCustomFeed) {
        this.useCustomFeed = useCustomFeed;
    }

    public final boolean isUseCustomFeed() {
        return useCustomFeed;
    }

    /**
     * 为 true 时以 setData 给的音频代替麦克风
     */
    public final void setUseMock(boolean useMock) {
        this.useMock = useMock;
    }

    public final boolean isUseSimulatedAudio() {
        return useMock;
    }

    public final void setData(byte[] data) {
        this.audioData = data;
    }

    public final byte[] getAudioData() {
        return audioData;
    }

    /**
     * 为 true 时模拟音频按实时速度分块送出，否则一次送出
     */
    public final void setIsSimulateSpeed(boolean isSimulateSpeed) {
        this.loop = isSimulateSpeed;
    }

    public final boolean isLoop() {
        return loop;
    }

    /**
     * 模拟音频每块的毫秒数
     */
    public final int getFeedMs() {
        return FEED_MS;
    }

    public final int getAudioSourceType() {
        return MediaRecorder.AudioSource.VOICE_RECOGNITION;
    }

    public final int getChannels() {
        return 1;
    }

    /**
     * @param noSpeechTimeout 无语音超时，毫秒；0 表示不检测
     */
    public final void setNoSpeechTimeOut(int noSpeechTimeout) {
        this.noSpeechTimeout = noSpeechTimeout;
    }

    public final int getNoSpeechTimeout() {
        return noSpeechTimeout;
    }

    public final boolean isNoSpeechTimeoutEnabled() {
        return noSpeechTimeout > 0;
    }

    /**
     * 为 true 时检测到说话结束即停止录音
     */
    public final void setVadEnable(boolean vadEnabled) {
        this.vadEnabled = vadEnabled;
        JsonUtil.put(json, "vadEnable", vadEnabled ? 1 : 0);
    }

    public final boolean isVadEnabled() {
        return vadEnabled;
    }

    public final void setMaxSpeechTimeS(int maxSpeechTimeS) {
        JsonUtil.put(json, "maxSpeechTimeS", maxSpeechTimeS);
    }

    public final void setSaveAudioPath(String saveAudioPath) {
        JsonUtil.put(json, "saveAudioPath", saveAudioPath);
    }

    public final void setVolEnable(boolean volEnable) {
        JsonUtil.put(json, "volumeEnable", volEnable ? 1 : 0);
    }

    public final void setStopOnWakeupSuccess(boolean stop) {
        JsonUtil.put(json, "stopOnWakeupSuccess", stop ? 1 : 0);
    }

    /**
     * 结果后处理（端点与音量消息的过滤）：录音的会话都开启，同 SpeechEngine2
     */
    public final boolean isPostProcessEnabled() {
        return isAudioEnabled();
    }

    /**
     * 合成音频的保存路径
     */
    public final void setSavePath(String savePath) {
        JsonUtil.put(json, "savePath", savePath);
    }

    public final void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public final int getPlayMode() {
        return streamType;
    }

    @Override
    public JSONObject getJson() {
        JsonUtil.put(json, "audio", audioParams.getJson());
        JsonUtil.put(json, "app", userInfo.getJson());
        return super.getJson();
    }
}
