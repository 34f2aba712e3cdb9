/*
 * Builds the speech-recognition resource JSON under the "cn.asr.rec" key and adds netBinPath
 * straight into the shared params.
 */
package com.quavador.config;

import com.quavador.JsonUtil;

public final class AsrRecConfig extends ResourceConfig {
    public AsrRecConfig() {
        this.setName("cn.asr.rec");
    }

    /**
     * 设置netBinPath路径
     */
    public final void setNetBinPath(String netBinPath) {
        JsonUtil.put(this.params, "netBinPath", netBinPath);
    }
}
