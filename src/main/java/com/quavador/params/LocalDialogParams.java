/*
 * Holds a recognition result and a reset flag for an on-device dialog request, which starts out
 * disabled. getJson places the result under refText and adds or removes reset, then calls the
 * inherited getJson.
 */
package com.quavador.params;

import com.quavador.JsonUtil;
import com.quavador.common.Logger;

import org.json.JSONObject;

/**
 * 本地对话参数设置。继承自 {@link com.quavador.speech.SpeechParams}。
 */
public final class LocalDialogParams extends com.quavador.speech.SpeechParams {

	private JSONObject recResult;

	private boolean reset = false;

	public LocalDialogParams() {
		super();
		this.setCoreType("cn.sds");
		this.setEngineType("native");
		this.setParamsName("LocalDialogParams");
		this.setEnabled(false);
	}

	/**
	 * 设置识别json结果
	 * 
	 * @param recResult
	 *            识别json结果
	 */
	public final void setRecResult(JSONObject recResult) {
		// Null is logged and ignored, keeping any earlier result.
		if(recResult == null){
			Logger.debug("LocalDialogParams", "Invalid recResultJson");
		}else{
			this.recResult = recResult;
		}
	}

	/**
	 * 重置本地技能
	 * 
	 * @param reset
	 *            true表示重置，false则不重置
	 */
	public final void setReset(boolean reset) {
		this.reset = reset;
	}

	/**
	 * 获取参数json
	 * @return
	 */
	@Override
	public final JSONObject getJson() {
		JsonUtil.put(json, "refText", recResult);
		if (reset) {
			JsonUtil.put(json, "reset", 1);
		} else {
			// Removing the key when reset is false keeps a reset=1 written by an earlier getJson
			// call out of later requests.
			JSONObject parms = json;
			try {
				parms.remove("reset");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.getJson();
	}
}
