package com.quavador.postprocess;

import com.quavador.local.LocalEngineListener;

/**
 * 结果后处理中挑出的端点与音量事件
 */
public interface PostProcessListener extends LocalEngineListener {
}
