/*
 * Configures on-device wakeup followed by cloud recognition. The constructor picks the native
 * engine, the wakeuprec core, a non-streamed request, record mode 0 and the comm resource. Setters
 * store values in fields. getJson then writes pause_interval, the three attach flags, a
 * semicolon-terminated env string of recognition options and the stored resource, and ends with
 * the inherited getJson.
 */
package com.quavador.params;

import android.text.TextUtils;

import com.quavador.AISampleRate;
import com.quavador.JsonUtil;

import org.json.JSONObject;

/**
 * 本地唤醒云端识别参数设置。继承自 {@link com.quavador.speech.SpeechParams}。
 */
public final class LocalWakeupCloudASRParams extends com.quavador.speech.SpeechParams {

	private int vadMode = 0;

	private int nbest = 1;

	/**
	 * No setter here changes this or attachApplicationId, so both are written as 1 on every
	 * getJson call.
	 */
	private boolean attachRecordId = true;

	private boolean attachApplicationId = true;

	private boolean attachAudioUrl = false;

	private boolean useTxtPost = false;

	private boolean useEmotion = false;

	private boolean useSex = false;

	private String wordSeparator = "\"\"";

	private String custom = "";
	
	private String res;
	
	/**
	 * Defaults to 0 and is sent as pause_interval on every getJson call, even when never set.
	 */
	private int pauseInterval;

	public LocalWakeupCloudASRParams() {
		super();
		this.setEngineType("native");
		this.setCoreType("cn.wakeuprec");
		this.setStreamed(false);
		this.setRecordMode(0);
		this.attachAudioUrl = false;
		this.vadMode = 0;
		// Field initializers have already run by this point, so the overriding setRes stores comm
		// in the res field as well as in the JSON.
		this.setRes("comm");
		this.setParamsName("LocalWakeupCloudASRParams");
	}

	
	/**
	 * 设置连续唤醒之间的间隔暂停时长
	 * @param pauseInterval 单位毫秒
	 */
	public final void setPauseInterval(int pauseInterval){
		this.pauseInterval = pauseInterval;
	}
	
	/**
	 * 设置采样率
	 * 
	 * @param sampleRate
	 *            采样率
	 */
	@Override
	public final void setSampleRate(AISampleRate sampleRate) {
		super.setSampleRate(sampleRate);
	}

	/**
	 * 设置端点检测模式
	 * 
	 * @param vadMode
	 *            0表示默认；1表示开启分帧且不重启VAD；2表示开启分帧并重启VAD
	 */
	public final void setVadMode(int vadMode) {
		this.vadMode = vadMode;
	}

	/**
	 * 设置热词资源库
	 * 
	 * @param res
	 *            资源库
	 */
	@Override
	public final void setRes(String res){
		// Keeping this copy lets getJson write res again after building env.
		this.res = res;
		super.setRes(res);
	}
	
	/**
	 * 设置是否开启秒级录音
	 * 
	 * @param attachAudioUrl
	 *            true表示开启，false表示不开启
	 */
	public final void setAttachAudioUrl(boolean attachAudioUrl) {
		this.attachAudioUrl = attachAudioUrl;
	}

	/**
	 * 获取参数json
	 * @return
	 */
	@Override
	public final JSONObject getJson() {
		JsonUtil.put(json, "pause_interval", pauseInterval);
		
		JsonUtil.put(json, "attachAudioUrl", attachAudioUrl ? 1 : 0);
		JsonUtil.put(json, "attachApplicationId", attachApplicationId ? 1 : 0);
		JsonUtil.put(json, "attachRecordId", attachRecordId ? 1 : 0);

		JSONObject env = json;
		StringBuilder sb = new StringBuilder();
		// nbest is only sent when it is 2 to 10, so the default of 1 adds nothing.
		if (10 >= nbest && nbest > 1) {
			sb.append("nbest=" + nbest + ";");
		}
		sb.append("use_txtpost=" + (useTxtPost ? 1 : 0) + ";");
		sb.append("use_emotion=" + (useEmotion ? 1 : 0) + ";");
		sb.append("use_sex=" + (useSex ? 1 : 0) + ";");
		sb.append("rec_wrd_sep=" + wordSeparator + ";");

		if(!TextUtils.isEmpty(getUserId())){
			sb.append("userid=\""+getUserId()+"\";");
		}
		
		if(!TextUtils.isEmpty(custom)){
			sb.append("custom=\""+custom+"\";");
		}

		
		if (vadMode == 1) {
			sb.append("use_frame_split= 1;");
			sb.append("use_vad_restart= 0;");
		} else if (vadMode == 2) {
			sb.append("use_frame_split= 1;");
			sb.append("use_vad_restart= 1;");
		}
		JsonUtil.put(env, "env", sb.toString());
		
		// Written last, so the value from the latest setRes call is what the request carries.
		JsonUtil.put(json, "res", res);

		return super.getJson();
	}

	public final void setWordSeparator(String wordSeparator) {
		// Only this exact phrase switches to a quoted-space separator; any other value leaves the
		// current one unchanged.
		if (TextUtils.equals(wordSeparator, "divied by space")) {
			this.wordSeparator = "\" \"";
		}
	}

	/**
	 * 设置是否显示解码结果中的标点符号和大小写。
	 * 
	 * @param useTxtPost
	 *            true表示使用，false表示关闭
	 */
	public final void setUseTxtPost(boolean useTxtPost) {
		this.useTxtPost = useTxtPost;
	}

	public final void setCustom(String custom) {
		this.custom = custom;
	}
	
	/**
	 * 设置是否开启情感检测功能
	 * 
	 * @param useEmotion
	 *            true表示开启，false表示不开启
	 */
	public final void setUseEmotion(boolean useEmotion) {
		this.useEmotion = useEmotion;
	}

	public final void setUseSex(boolean useSex) {
		this.useSex = useSex;
	}
}
