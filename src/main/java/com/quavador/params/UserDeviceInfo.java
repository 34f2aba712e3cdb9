/*
 * Gathers a user id, a device id and device info JSON into one object. Each of its three setters
 * writes its value into the JSON straight away, and only the user id is also kept in a field for
 * getUserId.
 */
package com.quavador.params;

import com.quavador.JsonUtil;

import org.json.JSONObject;

/**
 *
 *	用户设备模板
 */
public final class UserDeviceInfo {

	private JSONObject json = new JSONObject();

	private String userId;

	
	public final String getUserId() {
		return userId;
	}

	/**
	 * 设置用户id
	 * @param userId
	 */
	public final void setUserId(String userId) {
		this.userId = userId;
		JsonUtil.put(json, "userId", userId);
	}

	/**
	 * 设置设备信息
	 * @param deviceInfo 设备信息json
	 */
	public final void setDeviceInfo(JSONObject deviceInfo) {
		JsonUtil.put(json, "deviceInfo", deviceInfo);
	}

	/**
	 * 获取参数json
	 * @return
	 */
	public final JSONObject getJson(){
		// Returns the held object itself, so later setters change it too.
		return json;
	}

	/**
	 * 设置设备id
	 * @param deviceId
	 */
	public final void setDeviceId(String deviceId){
		JsonUtil.put(json, "deviceId", deviceId);
	}
	
	@Override
	public final String toString() {
		return json.toString();
	}

}
