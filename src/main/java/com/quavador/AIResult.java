package com.quavador;

import com.quavador.common.AIConstant;
import com.quavador.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 引擎结果：JSON 结果为 JSONObject（解析失败时为原文），二进制结果为 byte[]。
 */
public class AIResult {
    private int resultType;
    private String recordId;
    private Object resultObject;
    private boolean last;
    private long timestamp;

    public static AIResult bundleResults(int type, String recordId, byte[] data) {
        AIResult result = new AIResult();
        result.setResultType(type);
        result.setRecordId(recordId);
        result.setTimestamp(System.currentTimeMillis());
        if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            String text = Util.newUTF8String(data);
            try {
                result.setResultObject(new JSONObject(text));
            } catch (JSONException e) {
                result.setResultObject(text);
            }
        } else {
            result.setResultObject(data);
        }
        return result;
    }

    public Object getResultObject() {
        return resultObject;
    }

    public void setResultObject(Object resultObject) {
        this.resultObject = resultObject;
    }

    public int getResultType() {
        return resultType;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "AIResult{recordId=" + recordId + ", type=" + resultType + ", last=" + last
                + ", time=" + timestamp + ", result=" + resultObject + "}";
    }
}
