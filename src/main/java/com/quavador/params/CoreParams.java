package com.quavador.params;

import com.quavador.JsonUtil;

import org.json.JSONObject;

/**
 * 核心层参数抽象类。
 */
public abstract class CoreParams {
	
	protected JSONObject json = new JSONObject();
	
	/**
	 * enabled and active both start true and live only in fields. Neither is written to the JSON,
	 * so they are read through the getters.
	 */
	private boolean enabled = true;
	
	protected String paramsName;
	
	private boolean active = true;
	
	/**
	 * 服务类型设置
	 * 
	 * @param coreType
	 */
	protected final void setCoreType(String coreType) {
		JsonUtil.put(json, "coreType", coreType);
	}

	/**
	 * 参数使能开关
	 * 
	 * @param enabled 使能状态
	 */
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * 参数使能状态
	 * 
	 * @return 参数使能状态值
	 */
	public final boolean getEnabled() {
		return enabled;
	}
	
	/**
	 * 设置资源库
	 * @param res
	 */
	public void setRes(String res){
		JsonUtil.put(json, "res", res);
	}
	
	/**
	 * 是否激活
	 * @param active
	 */
	public final void setActive(boolean active){
		this.active = active;
	}
	
	/**
	 * 获取是否已经激活
	 * @return
	 */
	public final boolean getActive(){
		return this.active;
	}
	
	/**
	 * 获取参数类的名称
	 * @return
	 */
	public String getParamsName() {
		return paramsName;
	}

	/**
	 * 设置参数名称
	 * @param paramsName
	 */
	protected final void setParamsName(String paramsName) {
		this.paramsName = paramsName;
	}

	/**
	 * 获取参数json
	 * @return
	 */
	public JSONObject getJson(){
		return json;
	}
	
	@Override
	public String toString() {
		return getJson().toString();
	}

}
