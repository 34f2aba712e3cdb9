/*
 * Combined wake-word and cloud recognition config under "cn.wakeuprec". toJson nests the wake-word
 * config's inner object, a "cloud" object of server address and timeouts taken from the
 * AsrServerConfig, and cover_wakeup. Both setAsrConfig and setWakeupConfig must be called before
 * toJson, because it dereferences both objects.
 */
package com.quavador.config;

import com.quavador.AsrServerConfig;
import com.quavador.JsonUtil;

import org.json.JSONObject;

/**
 * 在ASR在线配置基础上 增加唤醒词配置
 */

public final class WakeupRecCloudConfig extends ResourceConfig {
    private AsrServerConfig asrConfig;
    private WakeupConfig wakeupConfig;
    private int coverWakeup = 0;


    public WakeupRecCloudConfig() {
        this.setName("cn.wakeuprec");
    }

    private JSONObject buildServerJson() {
        JSONObject cloud = new JSONObject();
        JsonUtil.put(cloud, "server", this.asrConfig.getServer());
        JsonUtil.put(cloud, "serverTimeout", this.asrConfig.getServerTimeout());
        JsonUtil.put(cloud, "connectTimeout", this.asrConfig.getConnectTimeout());
        JsonUtil.put(cloud, "sendTimeout", this.asrConfig.getSendTimeout());
        JsonUtil.put(cloud, "recvTimeout", this.asrConfig.getRecvTimeout());
        return cloud;
    }

    /**
     * wakeup:cn.wakeup
     * cloud: 云端server，配置一些超时信息
     */
    @Override
    public final JSONObject toJson() {
        // Only the inner object under "cn.wakeup" is kept, so the extra wrapper level from
        // WakeupConfig.toJson is dropped.
        JSONObject wakeupJson = this.wakeupConfig.toJson();
        JsonUtil.put(this.params, "cn.wakeup", wakeupJson.optJSONObject("cn.wakeup"));
        JsonUtil.put(this.params, "cloud", this.buildServerJson());
        JsonUtil.put(this.params, "cover_wakeup", this.coverWakeup);
        return super.toJson();
    }

    /**
     * 设置cover_wakeup
     */
    public final void setCoverWakeup(int cover) {
        this.coverWakeup = cover;
    }

    public final void setAsrConfig(AsrServerConfig asrConfig) {
        this.asrConfig = asrConfig;
    }

    public final void setWakeupConfig(WakeupConfig wakeupConifg) {
        this.wakeupConfig = wakeupConifg;
        // This changes the caller's WakeupConfig object itself, forcing return mode 1 and audio
        // cache on. A later setWakeupRetMode on that object still overrides the mode.
        this.wakeupConfig.wakeupRetMode = 1;
        this.wakeupConfig.useWavCache = 1;
    }
}
