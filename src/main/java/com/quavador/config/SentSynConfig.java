package com.quavador.config;

import com.quavador.JsonUtil;

import org.json.JSONObject;

/**
 * TTS 资源配置
 */

public final class SentSynConfig extends ResourceConfig {
    public SentSynConfig() {
        this.setName("cn.sent.syn");
    }

    @Override
    public final JSONObject toJson() {
        // The resBinPath value is sent as resDirPath. The parent also adds resBinPath when it is
        // non-empty.
        JsonUtil.put(this.params, "resDirPath", this.getResBinPath());
        return super.toJson();
    }
}
