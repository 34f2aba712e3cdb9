package com.quavador.local;

/**
 * 本地引擎的端点检测与音量事件
 */
public interface LocalEngineListener {
    void onVadStart();

    void onVadEnd();

    void onVolumeChanged(float volume);
}
