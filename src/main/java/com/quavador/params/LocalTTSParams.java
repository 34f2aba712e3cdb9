/*
 * Describes an on-device synthesis request whose rate, text, left and right margins, realBack mode
 * and volume are held in fields. Setters only store values, and getJson writes all six into the
 * JSON before calling the inherited getJson. The constructor sets the native engine, the Chinese
 * sentence core and rate 1.0. Margins start at 200, volume at 100 and realBack at 0.
 */
package com.quavador.params;

import com.quavador.JsonUtil;
import com.quavador.synthesis.SpeechRequest;

import org.json.JSONObject;

/**
 * 本地合成请求。继承自 {@link com.quavador.synthesis.SpeechRequest}。
 */
public final class LocalTTSParams extends SpeechRequest {

	private String refText;

	private float speechRate;
	
	private int rightMargin = 200;
	
	private int leftMargin = 200;
	
	private int realBack = 0;
	
	private int speechVolume = 100;

	public LocalTTSParams() {
		super();
		this.setEngineType("native");
		this.setCoreType("cn.sent.syn");
		this.speechRate = 1.0f;
		this.setParamsName("LocalTTSParams");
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

	public final void setRealBack(int realBack){
		this.realBack = realBack;
	}
	
	/**
	 * 设置合成音频语音音量大小
	 * 
	 * @param speechVolume
	 *            音量
	 */
	public final void setSpeechVolume(int speechVolume){
		this.speechVolume = speechVolume;
	}
	
	
	public final void setLeftMargin(int leftMargin){
		this.leftMargin = leftMargin;
	}
	
	
	/**
	 * 获取参数json
	 * @return
	 */
	@Override
	public final JSONObject getJson() {
		JsonUtil.put(json, "speechRate", speechRate);
		JsonUtil.put(json, "refText", refText);
		JsonUtil.put(json, "leftMargin", leftMargin);
		JsonUtil.put(json, "rightMargin", rightMargin);
		JsonUtil.put(json, "realBack", realBack);
		JsonUtil.put(json, "speechVolume", speechVolume);
		return super.getJson();
	}

	public final void setRightMargin(int rightMargin){
		this.rightMargin = rightMargin;
	}
	
	/**
	 * 设置合成文本
	 * 
	 * @param refText
	 *            合成文本
	 */
	@Override
	public final void setText(String refText) {
		// Text is kept in this class's own field and reaches the JSON only through getJson.
		this.refText = refText;
	}

	/**
	 * 获取合成文本
	 * 
	 * @return 合成文本
	 */
	@Override
	public final String getText() {
		return this.refText;
	}

	/**
	 * 设置合成音频语言
	 * 
	 * @param language
	 *            0表示中文，1表示英文
	 */
	public final void setLanguage(int language) {
		// Only 1 selects the English core; 0 and any other value give the Chinese sentence core.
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
	 * 获取合成音频类型
	 * @return 音频类型
	 */
	@Override
	public final String getAudioType(){
		// Reports wav whatever audio type the inherited settings hold.
		return "wav";
	}
	
	/**
	 * 获取合成音频流状态
	 * @return 音频流状态
	 */
	@Override
	public final boolean isStreamed(){
		// Streamed only while realBack is 0, so any nonzero value, such as 1, makes the request
		// non-streamed.
		return realBack == 0;
	}

	/**
	 * 获取语速
	 * @return 语速
	 */
	public final float getSpeechRate() {
		return speechRate;
	}

	public final int getRightMargin() {
		return rightMargin;
	}

	public final int getLeftMargin() {
		return leftMargin;
	}
}
