/*
 * Configures on-device wakeup followed by on-device recognition, using the native engine, the
 * wakeuprec core, a non-streamed request and record mode 0. Options wait in fields until getJson
 * runs. getJson writes pause_interval and folds nbest, the flags, the VAD mode and the score
 * thresholds into one semicolon-terminated env string, then calls the inherited getJson.
 */
package com.quavador.params;

import com.quavador.AISampleRate;
import com.quavador.JsonUtil;

import org.json.JSONObject;

/**
 * 本地唤醒本地识别参数设置。继承自 {@link com.quavador.speech.SpeechParams}。
 */
public final class LocalWakeupLocalASRParams extends com.quavador.speech.SpeechParams {

	private int vadMode = 0;

	private int nbest = 0;

	private boolean useXbnfRec = false;

	private boolean useConfDnn = true;

	private boolean usePinyin = false;

	/**
	 * A value of -1 here and in cancelScore means unset; only values of zero or more reach env.
	 */
	private float confirmScore = -1f;

	private float cancelScore = -1f;

	/**
	 * Defaults to 0 and is sent as pause_interval on every getJson call.
	 */
	private int pauseInterval;
	
	public LocalWakeupLocalASRParams() {
		super();
		this.setEngineType("native");
		this.setCoreType("cn.wakeuprec");
		this.setStreamed(false);
		this.setRecordMode(0);
		this.setParamsName("LocalWakeupLocalASRParams");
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
	 * 设置连续唤醒之间的间隔暂停时长
	 * @param pauseInterval 单位毫秒
	 */
	public final void setPauseInterval(int pauseInterval){
		this.pauseInterval = pauseInterval;
	}


	/**
	 * 获取参数json
	 * @return
	 */
	@Override
	public final JSONObject getJson() {
		JsonUtil.put(json, "pause_interval", pauseInterval);
		JSONObject env = json;
		StringBuilder sb = new StringBuilder();
		// nbest 1 to 10 is sent, so nbest 4 adds nbest=4;, while the default 0 or a value outside
		// that range adds nothing.
		if (10 >= nbest && nbest > 0) {
			sb.append("nbest=" + nbest + ";");
		}
		// With all defaults, env is use_xbnf_rec=0;use_conf_dnn=1;use_pinyin=0;
		sb.append("use_xbnf_rec=" + (useXbnfRec ? 1 : 0) + ";");
		sb.append("use_conf_dnn=" + (useConfDnn ? 1 : 0) + ";");

		// Modes 1 and 2 both turn on frame splitting and differ only in VAD restart; any other
		// mode adds neither key.
		if (vadMode == 1) {
			sb.append("use_frame_split= 1;");
			sb.append("use_vad_restart= 0;");
		} else if (vadMode == 2) {
			sb.append("use_frame_split= 1;");
			sb.append("use_vad_restart= 1;");
		}

		// Both checks treat 0 as set, so a confirmScore of 0 appends confirm_score=0.0;
		if (confirmScore >= 0) {
			sb.append("confirm_score=" + confirmScore + ";");
		}
		if (cancelScore >= 0) {
			sb.append("cancel_score=" + cancelScore + ";");
		}
		sb.append("use_pinyin=" + (usePinyin ? 1 : 0) + ";");

		// Rebuilt from the fields on each call, overwriting the env from any earlier call.
		JsonUtil.put(env, "env", sb.toString());

		return super.getJson();
	}
	
	

	/**
	 * 设置解码返回结果数
	 * 
	 * @param nbest
	 *            解码返回结果数
	 */
	public final void setNbest(int nbest) {
		this.nbest = nbest;
	}
	

	/**
	 * 设置识别结果为文法结构
	 * 
	 * @param useXBNF
	 *            true表示开启，false则不开启
	 */
	public final void setUseXbnfRec(boolean useXBNF) {
		this.useXbnfRec = useXBNF;
	}

	/**
	 * 设置使用置信度分类器计算整句置信度
	 * 
	 * @param useConfDnn
	 *            true表示使用，false表示不使用，默认为true
	 */
	public final void setUseConfDnn(boolean useConfDnn) {
		this.useConfDnn = useConfDnn;
	}

	/**
	 * 设置识别结果中文本和拼音的对应关系
	 * 
	 * @param usePinyin
	 *            true表示开启，反之则关闭
	 */
	public final void setUsePinyin(boolean usePinyin) {
		this.usePinyin = usePinyin;
	}

	/**
	 * 设置高置信度阀值
	 * 
	 * @param confirmScore
	 */
	public final void setConfirmScore(float confirmScore) {
		this.confirmScore = confirmScore;
	}

	/**
	 * 设置低置信度阀值
	 * 
	 * @param cancelScore
	 */
	public final void setCancelScore(float cancelScore) {
		this.cancelScore = cancelScore;
	}

}
