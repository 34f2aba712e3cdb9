/*
 * Collects on-device recognition settings and turns them into request JSON. Grammar record id,
 * hyps, context id and beam go into the JSON at once. nbest, VAD mode, the score thresholds and
 * the flag options wait in fields until getJson folds them into one semicolon-terminated env
 * string. getJson then calls the inherited getJson.
 */
package com.quavador.params;

import com.quavador.JsonUtil;

import org.json.JSONObject;

/**
 * 本地识别参数设置。继承自 {@link com.quavador.speech.SpeechParams}。
 */
public final class LocalASRParams extends com.quavador.speech.SpeechParams {

	private int vadMode = 0;

	private int nbest = 0;

	private boolean useXbnfRec = false;

	private boolean useConfDnn = true;

	private boolean usePinyin = false;

	/**
	 * A value of -1 here and in cancelScore means unset, since getJson only sends thresholds that
	 * are zero or more.
	 */
	private float confirmScore = -1f;

	private float cancelScore = -1f;

	public LocalASRParams() {
		super();
		this.setEngineType("native");
		this.setCoreType("cn.asr.rec");
		this.setParamsName("LocalASRParams");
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

	/**
	 * 设置端点检测模式 default：0
	 * 
	 * @param vadMode
	 *            0表示默认；1表示开启分帧且不重启VAD；2表示开启分帧并重启VAD
	 */
	public final void setVadMode(int vadMode) {
		this.vadMode = vadMode;
	}

	/**
	 * 设置当前识别的热词id
	 * 
	 * @param grammarRecordId
	 */
	public final void setGrammarRecordId(String grammarRecordId) {
		JsonUtil.put(json, "grammarRecordId", grammarRecordId);
	}

	/**
	 * 设置解码空间大小
	 * 
	 * @param hyps
	 */
	public final void setHyps(int hyps) {
		JsonUtil.put(json, "hyps", hyps);
	}

	/**
	 * 设置识别上下文Id
	 * 
	 * @param contextId
	 */
	public final void setContextId(String contextId) {
		JsonUtil.put(json, "contextId", contextId);
	}

	/**
	 * 设置解码beam大小
	 * 
	 * @param beam
	 */
	public final void setBeam(int beam) {
		JsonUtil.put(json, "beam", beam);
	}

	/**
	 * 获取VAD类型
	 * @return
	 */
	public final int getVadMode(){
		return this.vadMode;
	}

	@Override
	public final JSONObject getJson() {

		JSONObject env = json;
		StringBuilder sb = new StringBuilder();
		// Here nbest 1 is sent; the accepted range is 1 to 10, and the default 0 adds nothing.
		if (10 >= nbest && nbest > 0) {
			sb.append("nbest=" + nbest + ";");
		}

		// With defaults apart from nbest 2, env becomes
		// nbest=2;use_xbnf_rec=0;use_conf_dnn=1;use_pinyin=0;
		sb.append("use_xbnf_rec=" + (useXbnfRec ? 1 : 0) + ";");
		sb.append("use_conf_dnn=" + (useConfDnn ? 1 : 0) + ";");

		// Only modes 1 and 2 add frame-split keys, and they differ just in whether the VAD
		// restarts.
		if (vadMode == 1) {
			sb.append("use_frame_split= 1;");
			sb.append("use_vad_restart= 0;");
		} else if (vadMode == 2) {
			sb.append("use_frame_split= 1;");
			sb.append("use_vad_restart= 1;");
		}

		// A threshold of 0.5 is appended as confirm_score=0.5;, and because the check uses >=, 0
		// itself counts as set.
		if (confirmScore >= 0) {
			sb.append("confirm_score=" + confirmScore + ";");
		}
		if (cancelScore >= 0) {
			sb.append("cancel_score=" + cancelScore + ";");
		}
		sb.append("use_pinyin=" + (usePinyin ? 1 : 0) + ";");
		
		// Each call rebuilds env from the current fields and overwrites the previous value.
		JsonUtil.put(env, "env", sb.toString());
		return super.getJson();
	}

}
