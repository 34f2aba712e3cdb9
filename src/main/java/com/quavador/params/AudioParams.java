/*
 * Keeps audio settings as typed fields and mirrors most of them into one JSON object, read through
 * getJson or toString. The constructor seeds channel 1, two sample bytes, wav and a 16K rate.
 * setAudioType and setSampleRate update the field and the JSON together. timeout stays only in its
 * field and never reaches the JSON.
 */
package com.quavador.params;

import com.quavador.AISampleRate;
import com.quavador.JsonUtil;

import org.json.JSONObject;

/**
 * 音频设置。
 */
public final class AudioParams {
	
	private JSONObject json = new JSONObject();
	
	private String audioType;
	
	private AISampleRate sampleRate;
	
	private int timeout;

	public AudioParams(){
		JsonUtil.put(json, "channel", 1);
		setAudioType("wav");
		JsonUtil.put(json, "sampleBytes", 2);
		setSampleRate(AISampleRate.SAMPLE_RATE_16K);
		
		timeout = 100;
	}
	
	public final String getAudioType() {
		return audioType;
	}

	public final void setQuality(int quality) {
		JsonUtil.put(json, "quality", quality);
	}

	public final void setSampleRate(AISampleRate sampleRate){
		this.sampleRate = sampleRate;
		JsonUtil.put(json, "sampleRate", sampleRate.getValue());
	}
	
	public final void setAudioType(String audioType) {
		this.audioType = audioType;
		JsonUtil.put(json, "audioType", audioType);
	}

	public final AISampleRate getSampleRate() {
		return sampleRate;
	}

	public final void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public final int getTimeout() {
		return timeout;
	}
	
	/**
	 * Hands back the held object itself, so later setter calls also change a JSON already
	 * returned.
	 */
	public final JSONObject getJson() {
		return json;
	}

	@Override
	public final String toString() {
		return json.toString();
	}
	
	
}
