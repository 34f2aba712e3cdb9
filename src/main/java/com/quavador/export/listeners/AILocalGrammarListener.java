package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * 本地语法编译回调
 */
public interface AILocalGrammarListener {
    void onInit(int status);

    void onError(AIError error);

    /**
     * 语法编译完成
     *
     * @param recordId   会话id
     * @param outputPath 生成的网络文件路径
     */
    void onUpdateCompleted(String recordId, String outputPath);
}
