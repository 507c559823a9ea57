package com.ixmetor.streaming.connection;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Every hook defaults to a no-op, so implementers override only the ones they need. LLConnection
 * calls its listener without a null check, so one must be set before the connection stops, changes
 * volume or sends an offer.
 */
public interface LLConnectionListener {
    /**
     * Called when the stream is not found
     */
    default void onStreamNotFound() {
    }

    /**
     * Called on connect success
     */
    default void onConnectSuccess() {
    }

    /**
     * Called when there's a failure to connect
     */
    default void onConnectFailure() {
    }

    /**
     * Called when the connection closes
     */
    default void onDisconnect() {
    }

    /**
     * Called when the subscriber is starting
     */
    default void onSubscribeStart() {
    }

    /**
     * Called on subscribe failure
     */
    default void onSubscribeFail() {
    }

    /**
     * Called when the host is invalid
     */
    default void onSubscribeInvalidHost() {
    }

    /**
     * Called when the stream name is invalid
     */
    default void onSubscribeInvalidName() {
    }

    /**
     * Called when the subscriber stops
     */
    default void onSubscribeStop() {
    }

    default void onSubscribeMetadata() {
    }

    default void onSubscribeSendInvoke() {
    }

    default void onSubscribePlayUnpublish() {
    }

    /**
     * Subscriber connection closed
     */
    default void onSubscribeConnectionClosed() {
    }

    /**
     * Onscreen keyboard or device orientation changed
     */
    default void onSubscribeOrientationChange() {
    }

    /**
     * volume changed hook
     */
    default void onSubscribeVolumeChange() {
    }

    /**
     * Called with time update
     */
    default void onSubscribeTimeUpdate() {
    }

    /**
     * Playback state changed, like play/pause/buffering, etc
     */
    default void onSubscribePlaybackChange() {
    }

    /**
     * FullScreen Enter/Exit state Changed
     */
    default void onSubscribeFullScreenChange() {
    }

    default void onSubscribeAutoplayFailure() {
    }

    default void onSubscribeAutoplayMuted() {
    }

    /**
     * Publisher connection started
     */
    default void onPublishStart() {
    }

    /**
     * Publisher connection stopped
     */
    default void onPublishStop() {
    }

    /**
     * alert a publish error
     */
    default void onPublishFail(String error) {
    }

    /**
     * web socket closed
     */
    default void onPublishConnectionClosed() {
    }

    default void onWebRTCPeerConnectionAvailable() {
    }

    default void onWebRTCOfferStart() {
    }

    /**
     * Fired from a finally block, so it also arrives when sending the offer failed.
     * onWebRTCCandidateStart comes before it only on success.
     */
    default void onWebRTCOfferEnd() {
    }

    default void onWebRTCAnswerStart() {
    }

    default void onWebRTCAnswerEnd() {
    }

    /**
     * Fired for candidates
     */
    default void onWebRTCCandidateStart() {
    }

    /**
     * Fired on no more candidates
     */
    default void onWebRTCCandidateEnd() {
    }

    /**
     * Fired on ICE completion
     *
     */
    default void onWebRTCIceTrickleComplete() {
    }

    /**
     * This comes in as a JSON object from signaling
     */
    default void onFi(JSONObject fiJSONMessage, Double pts) {
    }

    /**
     * Called with the RTP timestamp of time zero
     */
    default void handleTimeZero(Double rtpTimestamp) {
    }

    /**
     * Called with the active profiles of multi-quality streams
     */
    default void onProfilesReceived(ArrayList<String> profiles) {
    }

    /**
     * Receives the value passed to setVolume before clamping; getVolume returns the applied level.
     */
    default void onSetVolume(int volume) {
    }
}
