package com.quavador;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 唤醒+识别会话的回调分发：{"wakeup_vad_status":1|2,"nextStep":n} 为端点，
 * result 含 rec 的为识别结果，其余为唤醒结果。
 */
public class LocalAsrHelper {

    public interface Listener {
        void onWakeupRecVadStart();

        void onWakeupRecVadEnd(int nextStep);

        void onWakeupRecResult(AIResult result);

        void onWakeupResult(AIResult result);
    }

    private final Listener listener;

    public LocalAsrHelper(Listener listener) {
        this.listener = listener;
    }

    public void handleResult(String json) {
        JSONObject obj;
        try {
            obj = new JSONObject(json.trim());
        } catch (JSONException e) {
            return;
        }
        if (obj.has("wakeup_vad_status")) {
            if (obj.optInt("wakeup_vad_status") == 1) {
                listener.onWakeupRecVadStart();
            } else {
                listener.onWakeupRecVadEnd(obj.optInt("nextStep"));
            }
        } else {
            JSONObject result = obj.optJSONObject("result");
            if (result != null && result.has("rec")) {
                listener.onWakeupRecResult(LocalWakeupHelper.toResult(json));
            } else {
                listener.onWakeupResult(LocalWakeupHelper.toResult(json));
            }
        }
    }
}
