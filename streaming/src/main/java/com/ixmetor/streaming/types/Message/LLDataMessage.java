/*
 * Parses a JSON message into three strings: message text, sender and type. Each is read once in
 * the constructor and exposed through getters only, so the result cannot change afterwards.
 */
package com.ixmetor.streaming.types.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class LLDataMessage {
    private String msg;
    private String sender;
    private String type;

    public String getMessage() {
        return msg;
    }

    public String getSender() {
        return sender;
    }

    public String getType() {
        return type;
    }

    /**
     * All three keys are required. getString throws JSONException when any one is missing, so no
     * partly filled instance is returned.
     */
    public LLDataMessage(JSONObject msgObject) throws JSONException {
        this.msg = msgObject.getString("msg");
        this.sender = msgObject.getString("sender");
        this.type = msgObject.getString("type");
    }
}
