package com.quavador.params;

import com.quavador.JsonUtil;

/**
 * 本地语法编译参数：把 ebnf 文法编译到 outputPath。只送文本，不录音。
 */
public final class LocalGrammarParams extends com.quavador.speech.SpeechParams {

	private String outputPath;

	public LocalGrammarParams() {
		super();
		this.setEngineType("native");
		this.setCoreType("cn.grammar");
		this.setParamsName("LocalGrammarParams");
		this.setEnabled(false);
	}

	/**
	 * 设置 ebnf 文法文本
	 */
	public final void setEbnf(String ebnf) {
		JsonUtil.put(json, "ebnf", ebnf);
	}

	/**
	 * 设置编译结果的输出路径
	 */
	public final void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
		JsonUtil.put(json, "outputPath", outputPath);
	}

	public final String getOutputPath() {
		return outputPath;
	}
}
