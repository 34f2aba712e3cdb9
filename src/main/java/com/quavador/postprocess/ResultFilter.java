package com.quavador.postprocess;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 过滤引擎回调中的音量 {"volume":x} 与端点 {"vad_status":1|2} 消息，交给监听者；
 * 返回 true 表示该消息已被过滤。
 */
public class ResultFilter {
    private final PostProcessListener listener;

    public ResultFilter(PostProcessListener listener) {
        this.listener = listener;
    }

    public boolean filter(String json) {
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
