package com.quavador.postprocess;

/**
 * 结果后处理中挑出的端点与音量事件
 */
public interface PostProcessListener {
    void onVolumeChanged(float volume);

    void onVadStart();

    void onVadEnd();
}
