/*
 * Builds the dialogue resource JSON under the "cn.dlgres" key; setResDirPath writes resDirPath
 * straight into the params.
 */
package com.quavador.config;

import com.quavador.JsonUtil;

/**
 * cn.dlgres资源配置
 *
 */

public final class DlgResConfig extends ResourceConfig {
    public DlgResConfig() {
        this.setName("cn.dlgres");
    }

    /**
     * 设置资源文件夹路径
     */
    public final void setResDirPath(String resDirPath) {
        JsonUtil.put(this.params, "resDirPath", resDirPath);
    }
}
