/*
 * Wraps a received JSON message and exposes its nested "object" member as the broadcast data
 * object.
 */
package com.ixmetor.streaming.types.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class LLDataBroadcastMessage {
    public String type = "dataobject.broadcast";
    JSONObject object;

    public LLDataBroadcastMessage(JSONObject o){
        this.object = o;
    }

    /**
     * Looks the key up again on every call. org.json throws JSONException when "object" is absent
     * or is not a JSON object.
     */
    public JSONObject getDataObject() throws JSONException {
        return this.object.getJSONObject("object");
    }
}
