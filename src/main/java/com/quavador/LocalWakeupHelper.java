package com.quavador;

import com.quavador.common.AIConstant;
import com.quavador.common.JSONResultParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * 唤醒会话的回调分发：{"wakeup_vad_status":1|2,"nextStep":n} 为唤醒端点，其余为唤醒结果。
 */
public class LocalWakeupHelper {

    public interface Listener {
        void onWakeupVadStart();

        void onWakeupVadEnd(int nextStep);

        void onWakeupResult(AIResult result);
    }

    private final Listener listener;

    public LocalWakeupHelper(Listener listener) {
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
                listener.onWakeupVadStart();
            } else {
                listener.onWakeupVadEnd(obj.optInt("nextStep"));
            }
        } else {
            listener.onWakeupResult(toResult(json));
        }
    }

    /**
     * recordId 取自 JSON，eof 为 1 时是最后一个结果
     */
    static AIResult toResult(String json) {
        JSONResultParser parser = new JSONResultParser(json);
        AIResult result = AIResult.bundleResults(AIConstant.AIENGINE_MESSAGE_TYPE_JSON,
                parser.getRecordId(), json.getBytes(StandardCharsets.UTF_8));
        result.setLast(parser.getEof() == 1);
        return result;
    }
}
