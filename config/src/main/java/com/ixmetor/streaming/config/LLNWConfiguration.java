/*
 * Builds a streaming connection setup from a JSON object, filling public fields with defaults
 * where keys are absent and preparing a WebRTC peer connection configuration. Each optional key is
 * read in its own try block, so a missing one does not stop later reads.
 */
package com.ixmetor.streaming.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class LLNWConfiguration {
    
    public boolean autoplay;
    public String streamName;
    public String validationUrl;
    public String rendition;
    public String host;
    public String app;
    public String protocol;
    public String username;
    public String password;
    
    public PeerConnection.RTCConfiguration rtcConfiguration;
    
    public LLNWConfiguration( JSONObject jsonObject ) {
        try {
            autoplay = jsonObject.getBoolean("autoplay");
        } catch (JSONException e) {
            // getBoolean throws when the key is absent or not a boolean, so autoplay falls back to
            // true.
            autoplay = true;
        }
        try {
            // When absent, validationUrl stays null.
            validationUrl = jsonObject.getString("validationUrl");
        } catch (JSONException e) {
    
        }
        try {
            protocol = jsonObject.getString("protocol");
        } catch (JSONException e) {
            protocol = "https";
        }
        try {
            // If app, host or streamName is absent, every later assignment in this block is
            // skipped, leaving those fields and rtcConfiguration null.
            app = jsonObject.getString("app");
            host = jsonObject.getString("host");
            streamName = jsonObject.getString("streamName");
            // A missing rendition becomes null, while username and password fall back to
            // placeholder strings.
            rendition = jsonObject.optString("rendition", null);
            username = jsonObject.optString("username", "username");
            password = jsonObject.optString("password", "password");
            
            // The empty list means no STUN or TURN servers are supplied.
            List<PeerConnection.IceServer> iceServers = new ArrayList<>();
            rtcConfiguration = new PeerConnection.RTCConfiguration(iceServers);
            rtcConfiguration.iceTransportsType = PeerConnection.IceTransportsType.ALL;
            rtcConfiguration.iceCandidatePoolSize = 2;
            rtcConfiguration.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;
            rtcConfiguration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            rtcConfiguration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            rtcConfiguration.candidateNetworkPolicy = PeerConnection.CandidateNetworkPolicy.ALL;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null when a required key was missing during construction.
     */
    public PeerConnection.RTCConfiguration getRtcConfig() {
        return rtcConfiguration;
    }
}
