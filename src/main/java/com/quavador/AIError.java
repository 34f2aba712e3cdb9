package com.quavador;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 错误信息：错误号、描述和所属的 recordId。引擎的错误 JSON 形如 {"errId":70904,"error":"...","recordId":"..."}。
 */
public class AIError {
    private int errId;
    private String error;
    private String recordId;

    public AIError(int errId) {
        this(errId, null, null);
    }

    public AIError(int errId, String error) {
        this(errId, error, null);
    }

    public AIError(int errId, String error, String recordId) {
        this.errId = errId;
        this.error = error;
        this.recordId = recordId;
    }

    /**
     * 解析引擎回调的错误 JSON
     */
    public AIError(String errorJson, String recordId) {
        this.recordId = recordId;
        try {
            JSONObject json = new JSONObject(errorJson.trim());
            this.errId = json.optInt("errId", -1);
            this.error = json.optString("error", null);
        } catch (JSONException e) {
            this.errId = -1;
            this.error = errorJson;
        }
    }

    public int getErrId() {
        return errId;
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return "AIError{errId=" + errId + ", error=" + error + ", recordId=" + recordId + "}";
    }
}
