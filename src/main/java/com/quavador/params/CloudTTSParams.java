/*
 * Describes a cloud synthesis request; the constructor picks mp3 audio, the cloud engine, the
 * Chinese sentence core and rate 1.0. Text and rate are held in fields and written as refText and
 * speechRate when getJson runs.
 */
package com.quavador.params;

import com.quavador.JsonUtil;
import com.quavador.synthesis.SpeechRequest;

import org.json.JSONObject;

/**
 * 云端合成请求。继承自 {@link com.quavador.synthesis.SpeechRequest}。
 */
public final class CloudTTSParams extends SpeechRequest {

	private String refText;

	private float speechRate;
	

	public CloudTTSParams() {
		super();
		this.setAudioType("mp3");
		this.setEngineType("cloud");
		this.setCoreType("cn.sent.syn");
		this.speechRate = 1.0f;
		this.setParamsName("CloudTTSParams");
	}
	

	/**
	 * 设置合成音频语速
	 * 
	 * @param speechRate
	 *            语速
	 */
	public final void setSpeechRate(float speechRate) {
		this.speechRate = speechRate;
	}

	/**
	 * 设置合成音频语言
	 * 
	 * @param language
	 *            0表示中文，1表示英文
	 */
	public final void setLanguage(int language) {
		// Only 1 selects the English core; 0 and every other value fall back to the Chinese one.
		switch (language) {
		case 0:
			this.setCoreType("cn.sent.syn");
			break;
		case 1:
			this.setCoreType("en.syn");
			break;
		default:
			this.setCoreType("cn.sent.syn");
			break;
		}
	}

	/**
	 * 获取参数json
	 * @return
	 */
	@Override
	public final JSONObject getJson() {
		JsonUtil.put(json, "speechRate", speechRate);
		JsonUtil.put(json, "refText", refText);
		return super.getJson();
	}
	
	
	/**
	 * 设置合成文本
	 * 
	 * @param refText
	 *            合成文本
	 */
	@Override
	public final void setText(String refText) {
		// Kept in this class's own field, so it reaches the JSON only through getJson.
		this.refText = refText;
	}

	/**
	 * 获取合成文本
	 * @return 合成文本
	 */
	@Override
	public final String getText(){
		return this.refText;
	}
	
	/**
	 * 获取合成音频类型
	 * @return 音频格式
	 */
	@Override
	public final String getAudioType(){
		return super.getAudioType();
	}
	
	/**
	 * 获取合成音频流状态
	 * @return 音频流状态
	 */
	@Override
	public final boolean isStreamed(){
		// Always reports a non-streamed request, whatever the inherited streamed setting is.
		return false;
	}
}
