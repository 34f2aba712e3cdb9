package com.quavador.postprocess;

import com.quavador.local.LocalEngineHelper;

/**
 * 过滤引擎回调中的音量与端点消息，交给监听者（见 {@link LocalEngineHelper}）；
 * 返回 true 表示该消息已被过滤。
 */
public class ResultFilter extends LocalEngineHelper {

    public ResultFilter(PostProcessListener listener) {
        super(listener);
    }

    public boolean filter(String json) {
        return handleResult(json);
    }
}
