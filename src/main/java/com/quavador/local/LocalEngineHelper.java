package com.quavador.local;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从引擎回调中挑出音量 {"volume":x} 与端点 {"vad_status":1|2}（1 开始说话，2 说话结束）消息；
 * 返回 true 表示消息已处理。
 */
public class LocalEngineHelper {
    private final LocalEngineListener listener;

    public LocalEngineHelper(LocalEngineListener listener) {
        this.listener = listener;
    }

    public boolean handleResult(String json) {
        JSONObject obj;
        try {
            obj = new JSONObject(json.trim());
        } catch (JSONException e) {
            return false;
        }
        if (obj.has("volume")) {
            listener.onVolumeChanged((float) obj.optDouble("volume"));
            return true;
        }
        if (obj.has("vad_status")) {
            if (obj.optInt("vad_status") == 1) {
                listener.onVadStart();
            } else {
                listener.onVadEnd();
            }
            return true;
        }
        return false;
    }
}
