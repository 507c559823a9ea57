/*
 * String constants naming message types. They cover session setup (init, SDP offer response, ICE
 * candidates and ICE completion), authentication, ingest start and stop, quality changes and
 * teardown. Because they are compile-time constants, the compiler inlines them into callers, so
 * changing a value requires recompiling those callers.
 */
package com.ixmetor.streaming.types.Message;

public class LLSocketMessageTypes {
    public static final String INIT =  "init";
    public static final String ICE_CANDIDATE =  "ice.candidate";
    public static final String OFFER_RESPONSE =  "sdp.offer-response";
    public static final String ICE_DONE =  "ice.done";
    /**
     * The constant name differs from the string sent, which is "quality-change".
     */
    public static final String VARIANT_CHANGE =  "quality-change";
    public static final String ON_FI =  "on-fi";
    public static final String TIME_ZERO =  "time-zero";
    public static final String BYE =  "bye";
    public static final String ACTIVE_PROFILES =  "active-profiles";
    public static final String AUTHENTICATED =  "authenticated";
    public static final String AUTHENTICATE =  "authenticate";
    public static final String START_INGEST =  "start-ingest";
    public static final String INGEST_STARTED = "ingest-started";
    public static final String STOP_INGEST =  "stop-ingest";
}
