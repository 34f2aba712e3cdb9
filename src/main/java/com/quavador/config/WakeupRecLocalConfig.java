/*
 * Combined wake-word and offline recognition config under "cn.wakeuprec". toJson serializes both
 * sub-configs, keeps only their inner objects under "cn.wakeup" and "cn.asr.rec", and adds
 * cover_wakeup. Both sub-configs must be set before toJson.
 */
package com.quavador.config;

import com.quavador.JsonUtil;

import org.json.JSONObject;

/**
 * 离线唤醒+识别配置
 */

public final class WakeupRecLocalConfig extends ResourceConfig {
    private AsrRecConfig asrConfig;
    private WakeupConfig wakeupConfig;
    private int coverWakeup = 0;

    public WakeupRecLocalConfig() {
        this.setName("cn.wakeuprec");
    }

    /**
     * wakeup:cn.wakeup
     * cn.asr.rec: 识别配置
     */
    @Override
    public final JSONObject toJson() {
        JSONObject wakeupJson = this.wakeupConfig.toJson();
        JsonUtil.put(this.params, "cn.wakeup", wakeupJson.optJSONObject("cn.wakeup"));

        JSONObject asrJson = this.asrConfig.toJson();
        JsonUtil.put(this.params, "cn.asr.rec", asrJson.optJSONObject("cn.asr.rec"));
        JsonUtil.put(this.params, "cover_wakeup", this.coverWakeup);
        return super.toJson();
    }

    /**
     * 设置cover_wakeup
     */
    public final void setCoverWakeup(int cover) {
        this.coverWakeup = cover;
    }

    public final void setAsrConfig(AsrRecConfig asrConfig) {
        this.asrConfig = asrConfig;
    }

    public final void setWakeupConfig(WakeupConfig wakeupConifg) {
        this.wakeupConfig = wakeupConifg;
        // Forces return mode 1 and audio cache on in the passed WakeupConfig itself, so its other
        // users see these values too.
        this.wakeupConfig.wakeupRetMode = 1;
        this.wakeupConfig.useWavCache = 1;
    }
}
