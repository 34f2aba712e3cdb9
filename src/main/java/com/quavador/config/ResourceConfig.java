/*
 * Base for resource configs. Subclasses and setters write their keys into the params object, and
 * toJson wraps that object under the config's name, giving {name: params}. resBinPath is held
 * apart and merged into params only when toJson runs, and only if it is non-empty.
 */
package com.quavador.config;

import android.text.TextUtils;

import com.quavador.AISampleRate;
import com.quavador.JsonUtil;

import org.json.JSONObject;

public class ResourceConfig {
    /**
     * 存放配置的JSONObject
     */
    protected JSONObject params;
    private String name;
    private String resBinPath;

    public final void setResBinPath(String resBinPath) {
        this.resBinPath = resBinPath;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Writes the rate into params at once. WakeupConfig overrides this to hold the value until
     * toJson instead.
     */
    public void setSampleRate(AISampleRate sampleRate) {
        JsonUtil.put(this.params, "sampleRate", sampleRate.getValue());
    }

    public ResourceConfig() {
        this.params = new JSONObject();
    }

    /**
     * @return JSONObject fill with params
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // This writes into params itself rather than into a copy, so the key stays there after
        // toJson returns.
        if (!TextUtils.isEmpty(this.resBinPath)) {
            JsonUtil.put(this.params, "resBinPath", this.resBinPath);
        }
        JsonUtil.put(json, this.name, this.params);
        return json;
    }

    /**
     * @return 设置的离线资源对应的路径，否则返回null
     */
    public final String getResBinPath() {
        return this.resBinPath;
    }

}
