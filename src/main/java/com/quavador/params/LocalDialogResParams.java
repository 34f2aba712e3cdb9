/*
 * Carries an address book JSON for an on-device dialog resource request that starts disabled;
 * getJson puts it under addressBook and then calls the inherited getJson.
 */
package com.quavador.params;

import com.quavador.JsonUtil;
import com.quavador.common.Logger;

import org.json.JSONObject;

/**
 * 本地对话资源参数设置。继承自 {@link com.quavador.speech.SpeechParams}。
 */
public final class LocalDialogResParams extends com.quavador.speech.SpeechParams{
	
	private JSONObject addressBook;
	
	public LocalDialogResParams() {
		super();
		this.setCoreType("cn.dlgres");
		this.setEngineType("native");
		this.setParamsName("LocalDialogResParams");
		this.setEnabled(false);
	}

	/**
	 * 上传本地通讯录信息
	 * 
	 * @param addressBook
	 *            通讯录json
	 */
	public final void setAddressBook(JSONObject addressBook) {
		// Null is logged and ignored, so a previously set address book is kept.
		if(addressBook == null){
			Logger.debug("LocalDialogResParams", "Invalid addressBook Json");
		}else{
			this.addressBook = addressBook;
		}
	}
	
	
	/**
	 * 获取参数json
	 * @return
	 */
	@Override
	public final JSONObject getJson(){
		JsonUtil.put(json, "addressBook", addressBook);
		return super.getJson();
	}
}
