/*
 * Collects cloud recognition settings in fields and turns them into request JSON only when getJson
 * runs. The constructor marks the request streamed and sets the core type, the cloud engine and
 * the comm resource; after that, setters just store values. getJson writes the three attach flags
 * as 1 or 0 and packs the remaining options into one semicolon-terminated env string. It then
 * finishes with the inherited getJson.
 */
package com.quavador.params;

import android.text.TextUtils;

import com.quavador.JsonUtil;

import org.json.JSONObject;

/**
 * 云端识别参数设置。继承自 {@link com.quavador.speech.SpeechParams}。
 */
public final class CloudASRParams extends com.quavador.speech.SpeechParams {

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

	/**
	 * Defaults to two quote characters, which puts an empty quoted separator into the env string.
	 */
	private String wordSeparator = "\"\"";

	private String userKey = "";

	private String custom = "";


	public CloudASRParams() {
		super();
		this.setStreamed(true);
		this.setCoreType("cn.asr.rec");
		this.setEngineType("cloud");
		this.attachAudioUrl = false;
		this.vadMode = 0;
		this.setRes("comm");
		this.setParamsName("CloudASRParams");
	}

	
	/**
	 * 设置识别解码结果数
	 * 
	 * @param nbest
	 *            识别结果数
	 */
	public final void setNbest(int nbest) {
		this.nbest = nbest;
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
	 * 设置是否开启秒级录音
	 * 
	 * @param attachAudioUrl
	 *            true表示开启，false表示不开启
	 */
	public final void setAttachAudioUrl(boolean attachAudioUrl) {
		this.attachAudioUrl = attachAudioUrl;
	}


	@Override
	public final JSONObject getJson() {
		JsonUtil.put(json, "attachAudioUrl", attachAudioUrl ? 1 : 0);
		JsonUtil.put(json, "attachApplicationId", attachApplicationId ? 1 : 0);
		JsonUtil.put(json, "attachRecordId", attachRecordId ? 1 : 0);
		
		JSONObject env = json;
		StringBuilder sb = new StringBuilder();
		// nbest is only sent when it is 2 to 10, so the default of 1 or any out-of-range value
		// adds nothing; nbest 3 adds nbest=3;.
		if (10 >= nbest && nbest > 1) {
			sb.append("nbest=" + nbest + ";");
		}
		// With every option at its default, env comes out as
		// use_txtpost=0;use_emotion=0;use_sex=0;rec_wrd_sep="";
		sb.append("use_txtpost=" + (useTxtPost ? 1 : 0) + ";");
		sb.append("use_emotion=" + (useEmotion ? 1 : 0) + ";");
		sb.append("use_sex=" + (useSex ? 1 : 0) + ";");
		sb.append("rec_wrd_sep=" + wordSeparator + ";");
		if(!TextUtils.isEmpty(getUserId())){
			sb.append("userid=\""+getUserId()+"\";");
		}
		if(!TextUtils.isEmpty(userKey)){
			sb.append("userkey=\""+userKey+"\";");
		}
		
		if(!TextUtils.isEmpty(custom)){
			sb.append("custom=\""+custom+"\";");
		}

		
		// Other vadMode values, including the default 0, add no frame-split or VAD-restart keys.
		if (vadMode == 1) {
			sb.append("use_frame_split= 1;");
			sb.append("use_vad_restart= 0;");
		} else if (vadMode == 2) {
			sb.append("use_frame_split= 1;");
			sb.append("use_vad_restart= 1;");
		}
		JsonUtil.put(env, "env", sb.toString());

		return super.getJson();
	}

	public final void setWordSeparator(String wordSeparator) {
		// Only this exact phrase changes the separator, to a quoted space; any other value, null
		// included, leaves the current separator as it is.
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

	public final void setUserKey(String userKey) {
		this.userKey = userKey;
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

	public final void setCustom(String custom) {
		this.custom = custom;
	}

	public final void setUseSex(boolean useSex) {
		this.useSex = useSex;
	}

}
