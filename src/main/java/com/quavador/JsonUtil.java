package com.quavador;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 辅助：写入时不抛异常；判断引擎回调是否为错误消息（含 errId 字段）。
 */
public class JsonUtil {

    /**
     * value 为 null 时删除该键；name 为 null 时不写。
     */
    public static void put(JSONObject json, String name, Object value) {
        if (json == null || name == null) {
            return;
        }
        try {
            if (value == null) {
                json.remove(name);
            } else {
                json.put(name, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean isError(String json) {
        if (json == null) {
            return false;
        }
        try {
            return new JSONObject(json.trim()).has("errId");
        } catch (JSONException e) {
            return false;
        }
    }
}
