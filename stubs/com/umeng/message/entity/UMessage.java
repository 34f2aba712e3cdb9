// Stand-in for Umeng push's message (com.umeng.message.entity.UMessage), read from the JSON a push carries:
// {"display_type": "notification" | "custom", "title", "text", "ticker", "custom", "builder_id"}.
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UMessage {
    public String title;
    public String text;
    public String ticker;
    public String custom;
    public int builder_id;

    public UMessage(JSONObject json) throws JSONException {
        title = json.optString("title");
        text = json.optString("text");
        ticker = json.optString("ticker");
        custom = json.optString("custom");
        builder_id = json.optInt("builder_id");
    }
}
