/*
 * Wake-word resource config. Its settings are kept in fields and written into params only when
 * toJson runs, so setter order does not matter. Defaults are return mode 1, no audio cache and the
 * 16K rate. The two package-private fields let the wakeup-plus-recognition configs force their
 * values.
 */
package com.quavador.config;

import com.quavador.AISampleRate;
import com.quavador.JsonUtil;

import org.json.JSONObject;

public final class WakeupConfig extends ResourceConfig {
    /**
     * 唤醒返回模式，默认为1
     */
    int wakeupRetMode;

    /**
     * 是否使用音频缓存，默认为0
     */
    int useWavCache;
    private String netBinPath;
    private AISampleRate sampleRate;

    public WakeupConfig() {
        this.setName("cn.wakeup");
        this.wakeupRetMode = 1;
        this.useWavCache = 0;
        this.sampleRate = AISampleRate.SAMPLE_RATE_16K;
    }

    @Override
    public final JSONObject toJson() {
        // All four keys are rewritten on every call, so the latest field values win. netBinPath is
        // written even when it was never set.
        JsonUtil.put(this.params, "sampleRate", this.sampleRate.getValue());
        JsonUtil.put(this.params, "useWavCache", this.useWavCache);
        JsonUtil.put(this.params, "wakeupRetMode", this.wakeupRetMode);
        JsonUtil.put(this.params, "netBinPath", this.netBinPath);
        return super.toJson();
    }

    public final void setWakeupRetMode(int wakeupRetMode) {
        this.wakeupRetMode = wakeupRetMode;
    }

    /**
     * Overrides the base setter so the rate is stored and written by toJson rather than put into
     * params at once.
     */
    public final void setSampleRate(AISampleRate sampleRate) {
        this.sampleRate = sampleRate;
    }

    public final void setNetBinPath(String netBinPath) {
        this.netBinPath = netBinPath;
    }
}
