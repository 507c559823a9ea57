/*
 * Turns a stream's JSON settings into public fields and a WebRTC peer-connection configuration,
 * all filled once in the constructor. Optional keys fall back to defaults, while app, host and
 * streamName are required: the first of them that is missing stops the block, leaving it and every
 * later field, including the RTC configuration, null.
 */
package com.ixmetor.streaming.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Stream configuration read from a JSON object
 */
public class LLNWConfiguration {
    public boolean autoplay;
    public String username;
    public String password;
    public String host;
    public String app;
    public String streamName;
    public String rendition;
    public String protocol;
    public String validationUrl;
    private PeerConnection.RTCConfiguration rtcConfiguration;

    public LLNWConfiguration(JSONObject wrtsConfiguration) {

        try {
            // getBoolean throws when the key is missing or not a boolean, so autoplay then
            // defaults to true.
            autoplay = wrtsConfiguration.getBoolean("autoplay");
        } catch (JSONException e) {
            autoplay = true;
        }

        try {
            // Without this key validationUrl stays null.
            validationUrl = wrtsConfiguration.getString("validationUrl");
        } catch (JSONException e) {
            // no action
        }
        try {
            protocol = wrtsConfiguration.getString("protocol");
        } catch (JSONException e) {
            protocol = "https";
        }
        try {
            app = wrtsConfiguration.getString("app");
            host = wrtsConfiguration.getString("host");
            streamName = wrtsConfiguration.getString("streamName");
            // A missing rendition stays null, while a missing username or password becomes that
            // literal word.
            rendition = wrtsConfiguration.optString("rendition", null);
            username = wrtsConfiguration.optString("username", "username");
            password = wrtsConfiguration.optString("password", "password");


            // No ICE servers are added, so the configuration lists none.
            List<PeerConnection.IceServer> iceServers = new ArrayList<>();

            rtcConfiguration = new PeerConnection.RTCConfiguration(iceServers);
            rtcConfiguration.iceTransportsType = PeerConnection.IceTransportsType.ALL;
            rtcConfiguration.iceCandidatePoolSize = 2;
            rtcConfiguration.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;
            rtcConfiguration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            rtcConfiguration.continualGatheringPolicy =
                    PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            rtcConfiguration.candidateNetworkPolicy = PeerConnection.CandidateNetworkPolicy.ALL;
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Returns null when a required key was missing from the JSON.
     */
    public PeerConnection.RTCConfiguration getRtcConfig() {
        return rtcConfiguration;
    }
}
