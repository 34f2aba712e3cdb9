package com.quavador.config;

/**
 * 语法编译资源配置：toJson 为 {"cn.grammar":{"resBinPath":...}}
 */
public final class GrammarConfig extends ResourceConfig {
    public GrammarConfig() {
        this.setName("cn.grammar");
    }

    /**
     * 设置语法编译资源路径
     */
    public final void setResPath(String resPath) {
        this.setResBinPath(resPath);
    }
}
