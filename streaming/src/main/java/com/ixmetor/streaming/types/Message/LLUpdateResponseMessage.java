/*
 * Parses an update response from JSON into a correlation id and a response string. The type is a
 * fixed constant and is not read from the JSON.
 */
package com.ixmetor.streaming.types.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class LLUpdateResponseMessage {
    private final String requestResponseCorrelationId;
    private final String response;
    /**
     * Hard-coded, so getType returns this value whatever "type" the incoming JSON holds.
     */
    private final String type = "dataobject.update-response";

    public String getType()
    {
        return this.type;
    }

    public String getRequestResponseCorrelationId() {
        return requestResponseCorrelationId;
    }

    public String getResponse() {
        return response;
    }

    /**
     * Both keys are required. getString throws JSONException when either is missing.
     */
    public LLUpdateResponseMessage(JSONObject object) throws JSONException {
        this.requestResponseCorrelationId = object.getString("requestResponseCorrelationId");
        this.response = object.getString("response");
    }
}
