/*
 * Runs the WebSocket signaling channel for an LLConnection. The anonymous WebSocketClient parses
 * each text frame as JSON and dispatches on its "type" field, either to handlers here or to
 * methods and listeners on the owning connection. A ping goes out on open and again after every
 * pong, so a ping–pong loop runs while the socket is open. That loop carries the latest
 * validationCookie taken from init or pong messages. On close, a subscribing connection reconnects
 * and a publishing one maps close code 4004 to an authentication failure; all outbound traffic
 * passes through sendMessage.
 */
package com.ixmetor.streaming.connection;

import android.util.Log;

import com.ixmetor.streaming.exceptions.LLDiscovery404Exception;
import com.ixmetor.streaming.types.Message.LLDataBroadcastMessage;
import com.ixmetor.streaming.types.Message.LLDataMessage;
import com.ixmetor.streaming.types.Message.LLSocketMessageTypes;
import com.ixmetor.streaming.types.Message.LLUpdateResponseMessage;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

class LLSocketClient {
    private final String TAG = "LLWebRTC:LLSocketClient";
    private WebSocketClient mWebSocketClient;
    private LLConnection llConnection;
    /**
     * Stays null until an init or pong message carries a non-null cookie; once set it is echoed in
     * every ping.
     */
    private String validationCookie = null;

    /**
     * Only builds the client; no handshake starts until connect() is called, and the callbacks
     * below then run on the library's socket thread.
     */
    LLSocketClient(final LLConnection connection, final URI wsURL) {
        Log.i(TAG, "attempting to open ws to " + wsURL.toString());
        this.llConnection = connection;
        this.mWebSocketClient = new WebSocketClient(wsURL) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i(TAG, "Opened ws to " + wsURL.toString());
                llConnection.llConnectionListener.onConnectSuccess();
                // Starts the ping loop: no timer is involved, the next ping is sent only when a
                // pong arrives.
                sendPingToServer();
            }

            @Override
            public void onMessage(final String message) {
                JSONObject messageObject;
                try {
                    messageObject = new JSONObject(message);
                    // A frame with no "type" field throws here, lands in the JSONException handler
                    // below and is dropped after a log line.
                    String type = messageObject.getString("type");

                    // Pongs arrive once per ping round trip, so they are kept out of the log.
                    if (!type.equals("pong")) {
                        Log.i(TAG, "Received: " + message);
                    }

                    switch (type) {
                        case LLSocketMessageTypes.INIT:
                            handleInit(messageObject);
                            break;
                        case LLSocketMessageTypes.ICE_CANDIDATE:
                            llConnection.handleSubscriberCandidate(messageObject);
                            break;
                        case LLSocketMessageTypes.OFFER_RESPONSE:
                            llConnection.handleOfferResponse(messageObject);
                            break;
                        case LLSocketMessageTypes.ICE_DONE:
                            llConnection.addAllCandidates();
                            break;
                        case LLSocketMessageTypes.VARIANT_CHANGE:
                            handleVariantChange(messageObject);
                            break;
                        case LLSocketMessageTypes.ON_FI:
                            Log.i(TAG, "Source encoder onFI.");
                            llConnection.handleOnFi(messageObject);
                            break;
                        case LLSocketMessageTypes.TIME_ZERO:
                            Log.i(TAG, "RTMP timestamp");
                            llConnection.handleTimeZero(messageObject);
                            break;
                        case "dataobject.message":
                            Log.i(TAG, "Received message");
                            LLDataMessage msg = new LLDataMessage(messageObject);
                            llConnection.dataChannelListener.onDataObjectMessage(msg);
                            break;
                        case "dataobject.update-response":
                            LLUpdateResponseMessage updateResponse = new LLUpdateResponseMessage(messageObject);
                            llConnection.dataChannelListener.onDataObjectUpdateResponse(updateResponse);
                            Log.i(TAG, "Update response - senderRef.");
                            break;
                        case "dataobject.broadcast":
                            LLDataBroadcastMessage broadcast = new LLDataBroadcastMessage(messageObject);
                            llConnection.dataChannelListener.onDataObjectBroadcast(broadcast);
                            Log.i(TAG, "Data Object.");
                            break;
                        case LLSocketMessageTypes.BYE:
                            handleBye(messageObject);
                            break;
                        case LLSocketMessageTypes.ACTIVE_PROFILES:
                            handleActiveProfiles(messageObject);
                            break;
                        case LLSocketMessageTypes.AUTHENTICATED:
                            handlePublisherAuthenticated();
                            break;
                        case LLSocketMessageTypes.INGEST_STARTED:
                            Log.i(TAG, "Ingest started.");
                            break;
                        case "pong":
                            // A missing or null cookie leaves the previously stored one in place
                            // rather than clearing it.
                            if (messageObject.has("validationCookie") && !messageObject.isNull("validationCookie")) {
                                validationCookie = messageObject.getString("validationCookie");
                            }
                            // Replying to the pong immediately is what keeps the loop running;
                            // once the socket closes, sendMessage drops the ping and the loop
                            // ends.
                            sendPingToServer();
                            break;
                        default:
                            Log.d(TAG, "Unrecognized Socket Type: " + messageObject.toString());
                            break;
                    } // end switch

                } catch (JSONException e) {
                    Log.i(TAG, "JSON parse error");
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i(TAG, "web socket closed with code " + code);

                //Try reconnect for subscriber only.
                if (llConnection.subscribed) {
                    try {
                        // On an unexpected-condition close the old peer connection is dropped, so
                        // the reconnect builds a new one instead of reusing it.
                        if (llConnection.peerConnection != null && code == CloseFrame.UNEXPECTED_CONDITION) {
                            try {
                                llConnection.peerConnection.close();
                                llConnection.peerConnection = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // With updates ignored, the next init keeps the current activeVariant
                        // instead of taking the server's, and it is reapplied once the new peer
                        // connection is configured.
                        llConnection.ignoreQualityUpdates = true;
                        // For the subscriber implementation the socket is no longer open, so this
                        // call runs discovery again and opens a socket to the next discovered URL.
                        llConnection.configureSubscriberSocketAndConnect(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i(TAG, e.getMessage() );
                    }
                }

                if (llConnection.publishing) {
                    switch (code) {
                        // 4004 is the only code mapped to a publisher callback; any other close
                        // code is ignored while publishing.
                        case 4004:
                            llConnection.llConnectionListener.onPublishFail("Authentication failed");
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                Log.i(TAG, "Error " + e.getMessage());
                // Every socket error is reported as a connect failure, including errors raised
                // after a successful open.
                llConnection.llConnectionListener.onConnectFailure();
            }
        };
    }

    /**
     * Copies the "activeProfiles" array into a list of strings; if the key is missing,
     * getJSONArray throws, the error is logged and setActiveProfiles is not called.
     */
    private void handleActiveProfiles(JSONObject messageObject) {
        JSONArray jArray;
        try {
            ArrayList<String> listdata = new ArrayList<String>();
            jArray = messageObject.getJSONArray("activeProfiles");
            if (jArray != null) {
                for (int i = 0; i < jArray.length(); i++) {
                    listdata.add(jArray.getString(i));
                }
            }
            llConnection.setActiveProfiles(listdata);
        } catch (JSONException e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * If building the JSON fails, whatever was put so far is still sent; a ping while the socket
     * is closed is silently skipped by sendMessage.
     */
    private void sendPingToServer() {
        JSONObject msg = new JSONObject();

        try {
            msg.put("type", "ping");
            if (validationCookie != null) {
                msg.put("validationCookie", validationCookie);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i(TAG, "Problem sending ping message: " + e.getMessage());
        }

        sendMessage(msg);
    }

    /**
     * Closes the current socket, then redirects to the first entry of "otherEdges". An empty or
     * missing array throws out to onMessage's JSON handler after the close has already been
     * requested.
     */
    private void handleBye(JSONObject messageObject) throws JSONException {

        //Reconfigure
        mWebSocketClient.close();
        JSONObject nextEdge = (JSONObject)messageObject.getJSONArray("otherEdges").get(0);

        try {
            URI wsURLCandidate = new URI(nextEdge.getString("socketURL"));

            // A redirect to the URL already in use is only logged; no new socket is opened from
            // here.
            if (!llConnection.wsURL.equals(wsURLCandidate)) {
                llConnection.wsURL = wsURLCandidate;

                try {
                    // false means no ICE restart: the new socket gets a fresh offer once its init
                    // message arrives.
                    llConnection.configureSubscriberSocketAndConnect(false);
                } catch (LLDiscovery404Exception ex) {
                    llConnection.llConnectionListener.onStreamNotFound();
                }

            } else {
                Log.i(TAG, "Given redirect to current web socket url.");
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * While updates are honoured, the server's variant is recorded. While they are ignored, the
     * locally stored variant is pushed back with setVariant and updates resume; with no stored
     * variant they stay ignored.
     */
    private void handleVariantChange(JSONObject messageObject) throws JSONException {
        if (!llConnection.ignoreQualityUpdates) {
            llConnection.activeVariant = messageObject.getString("activeVariant");
        } else {
            if (llConnection.activeVariant != null){
                llConnection.setVariant(llConnection.activeVariant);
                llConnection.ignoreQualityUpdates = false;
            }
        }
    }

    /**
     * For a subscriber, a peer connection and offer are built unless one already exists in the
     * CONNECTED ICE state, so a live session is not renegotiated. A missing "traceId" throws
     * before the cookie and authentication steps run.
     */
    private void handleInit(JSONObject messageObject) throws JSONException {

        if (!llConnection.publishing) {
            if (llConnection.getPeerConnection() == null
                    || llConnection.getPeerConnection().iceConnectionState() != PeerConnection.IceConnectionState.CONNECTED) {

                if (!llConnection.ignoreQualityUpdates)
                    llConnection.activeVariant = messageObject.getString("activeVariant");
                llConnection.configureSubscriberPeerConnection(false);
            }
        }

        llConnection.traceId = messageObject.getString("traceId");

        // isNull is also true for an absent key, so either case keeps the stored cookie.
        if (!messageObject.isNull("validationCookie")) {
            validationCookie = messageObject.getString("validationCookie");
        }

        if (llConnection.publishing) {
            // Publishers answer init with credentials; the server's authenticated reply then leads
            // to handlePublisherAuthenticated.
            authenticate(llConnection.getUsername(), llConnection.getPassword());
        }
    }

    /**
     * Order matters: start-ingest goes out over the socket before the publisher peer connection is
     * configured.
     */
    private void handlePublisherAuthenticated() {
        JSONObject message = new JSONObject();

        try {
            message.put("type", LLSocketMessageTypes.START_INGEST);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendMessage(message);

        llConnection.configurePublisherPeerConnection(false);
    }

    /**
     * Drops the message silently when the socket is missing or not open; callers get no indication
     * that nothing was sent.
     */
    void sendMessage(JSONObject message) {
        if (mWebSocketClient == null || !mWebSocketClient.isOpen()) return;

        try {
            mWebSocketClient.send(message.toString());
            // optString yields an empty string when there is no type, which falls through to the
            // full log line.
            String type = message.optString("type");
            // Credentials must not end up in the log.
            if (type.equals(LLSocketMessageTypes.AUTHENTICATE)) {
                Log.i(TAG, "Client sent to websocket: authenticate");
            } else if (!type.equals("ping")) {
                Log.i(TAG, "Client sent to websocket: " + message.toString());
            }
        } catch (WebsocketNotConnectedException e) {
            e.printStackTrace();
        }
    }

    boolean isOpen() {
        return mWebSocketClient.isOpen();
    }

    void close() {
        mWebSocketClient.close();
    }

    void connect() {
        mWebSocketClient.connect();
    }

    /**
     * The protocol is always sent as "webrtc"; the message type alone decides whether sendMessage
     * logs the payload.
     */
    private void authenticate(String username, String password) {
        JSONObject auth = new JSONObject();

        try {
            auth.put("type", LLSocketMessageTypes.AUTHENTICATE);
            auth.put("username", username);
            auth.put("password", password);
            auth.put("protocol", "webrtc");

            sendMessage(auth);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes through sendMessage, so it has no effect once the socket has closed.
     */
    public void sendStopIngest() {
        JSONObject message = new JSONObject();

        try {
            message.put("type", LLSocketMessageTypes.STOP_INGEST);

            sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
