/*
 * Sets up a plain on-device wakeup request using the native engine, the wakeup core, a
 * non-streamed request and record mode 0, adding nothing to the inherited JSON.
 */
package com.quavador.params;

/**
 * 本地唤醒参数设置。继承自 {@link com.quavador.speech.SpeechParams}。
 */
public final class LocalWakeupParams extends com.quavador.speech.SpeechParams {

	public LocalWakeupParams() {
		super();
		this.setEngineType("native");
		this.setCoreType("cn.wakeup");
		this.setStreamed(false);
		super.setRecordMode(0);
		this.setParamsName("LocalWakeupParams");
	}

}
