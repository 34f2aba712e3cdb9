/*
 * Builds the sds resource JSON under the "cn.sds" key; setResDirPath writes resDirPath straight
 * into the params.
 */
package com.quavador.config;

import com.quavador.JsonUtil;

/**
 * sds配置
 *
 */

public final class SdsConfig extends ResourceConfig {
    public SdsConfig() {
        this.setName("cn.sds");
    }

    /**
     * 设置资源目录路径
     */
    public final void setResDirPath(String resDirPath) {
        JsonUtil.put(this.params, "resDirPath", resDirPath);
    }
}
