/*
 * Builds cloud dialog request JSON from a dialog type, a request text and one env string. Setters
 * validate or compose values into fields, and getJson copies dlgType, refText and env into the
 * JSON before calling the inherited getJson.
 */
package com.quavador.params;

import android.text.TextUtils;

import com.quavador.JsonUtil;
import com.quavador.common.Logger;

import org.json.JSONObject;

/**
 * 云端对话参数设置。继承自 {@link com.quavador.speech.SpeechParams}。
 */
public final class CloudDialogParams extends com.quavador.speech.SpeechParams {

	private int dialogType;

	private String env;

	private String refText;

	public CloudDialogParams() {
		super();
		this.setCoreType("cn.dlg.ita");
		this.setDialogType(1);
		this.setParamsName("CloudDialogParams");
	}

	/**
	 * 设置对话类型
	 * 
	 * @param dialogType
	 *            取值1或3，其他值会被忽略
	 */
	public final void setDialogType(int dialogType) {
		// Values other than 1 or 3 are only logged and keep the previous type, which the
		// constructor sets to 1.
		if (dialogType == 1 || dialogType == 3) {
			this.dialogType = dialogType;
		} else
			Logger.debug("CloudDialogParams", "Invalid dlgType");
	}

	/**
	 * 设置定位信息
	 * 
	 * @param city
	 *            定位获取到的用户当前城市
	 * @param location
	 *            定位获得的详细位置描述
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 */
	public final void setLocation(String city, String location, float latitude,
			float longitude) {
		if (city == null)
			city = "";
		if (location == null)
			location = "";
		// For city "A", an empty location, latitude 1.5 and longitude 2.0 this gives
		// city="A";loc="";latitude=1.5;longitude=2.0; and replaces any earlier env.
		String env = "city=" + "\"" + city + "\";" + "loc=" + "\"" + location
				+ "\";" + "latitude=" + latitude + ";" + "longitude="
				+ longitude + ";";
		this.env = env;
	}

	public final void setNbest(int nbest) {
		// Replaces env wholesale, dropping any location set before it, just as setLocation drops
		// this.
		String env = "nbest=" + nbest + ";";
		this.env = env;
	}

	/**
	 * 获取参数json
	 * @return
	 */
	@Override
	public final JSONObject getJson() {
		JsonUtil.put(json, "dlgType", dialogType);
		JsonUtil.put(json, "refText", refText);
		JsonUtil.put(json, "env", env);
		return super.getJson();
	}
	
	
	/**
	 * 设置对话请求文本
	 * 
	 * @param refText
	 *            请求文本
	 */
	public final void setRefText(String refText) {
		// Null or empty text is logged and ignored, so an earlier refText stays in place.
		if (TextUtils.isEmpty(refText)) {
			Logger.debug("CloudDialogParams", "Invalid refText");
		} else {
			this.refText = refText;
		}
	}
}
