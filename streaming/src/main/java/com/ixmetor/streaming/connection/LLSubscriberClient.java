/*
 * Subscribes to a stream as a receive-only WebRTC peer. subscribe() fetches a JSON list of edge
 * URLs from discoveryUrl, turns the first into a ws URL and opens an LLSocketClient. The socket's
 * init message then calls configureSubscriberPeerConnection, which creates the peer connection if
 * needed and sends an offer over the socket. The answer arrives in handleOfferResponse and sets
 * the remote description, and added tracks are attached to the view's renderer. State such as
 * peerConnection, subscribed, activeVariant, ignoreQualityUpdates and discoveredUrls is inherited
 * from LLConnection and shared with the socket client.
 */
package com.ixmetor.streaming.connection;

import android.content.Context;
import android.util.Log;

import com.ixmetor.streaming.config.LLNWConfiguration;
import com.ixmetor.streaming.exceptions.LLDiscovery404Exception;
import com.ixmetor.streaming.exceptions.LLUnsupportedCodecException;
import com.ixmetor.streaming.types.Message.LLSocketMessageTypes;
import com.ixmetor.streaming.utils.SimpleSdpObserver;
import com.ixmetor.streaming.view.LLVideoView;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;

public class LLSubscriberClient extends LLConnection {

    private final String TAG = "LLWebRTC::LLSubscriberClient";

    LLSubscriberClient(Context context, LLVideoView view, LLNWConfiguration options) throws LLUnsupportedCodecException {
        //Constructor
        super(context, view, options);
    }

    /**
     * The constructor is package-private, so this factory is the public way to create a
     * subscriber.
     */
    public static LLSubscriberClient init(Context context, LLVideoView view, LLNWConfiguration options) throws LLUnsupportedCodecException {
        return new LLSubscriberClient(context, view, options);
    }

    /**
     * subscribed is set only if connecting did not throw. The finally block then reports failure
     * while it is still false, so a discovery 404 on a first subscribe fires both onStreamNotFound
     * and onSubscribeFail. If subscribed was already true from an earlier call, no failure
     * callback fires.
     */
    public void subscribe(boolean iceRestart) {
        try {
            // Ignoring quality updates makes the coming init keep the current activeVariant, which
            // configureSubscriberPeerConnection then reapplies.
            ignoreQualityUpdates = true;
            configureSubscriberSocketAndConnect(iceRestart);
            subscribed = true;

            if (!iceRestart) {
                llConnectionListener.onSubscribeStart();
            } else {
                Log.i(TAG, "Attempting to reestablish the connection.");
            }
            // The finally block still runs after this return, but subscribed is true by then, so
            // no failure is reported.
            return;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (LLDiscovery404Exception e) {
            llConnectionListener.onStreamNotFound();
        } finally {
            if (!subscribed) {
                llConnectionListener.onSubscribeFail();
            }
        }
    }

    public void unsubscribe(boolean iceRestart) {
        stop(iceRestart);
    }

    /**
     * Requires peerConnection to exist. The offer is passed to the SDP observer, which sets it as
     * the local description and only then sends it over the socket.
     */
    private void createAndSendSubscriberOffer(boolean iceRestart) {
        llConnectionListener.onWebRTCOfferStart();
        peerConnection.createOffer(getSubscriberSDPObserver(), getSubscriberMediaConstraints(iceRestart));
    }

    @NotNull
    private SimpleSdpObserver getSubscriberSDPObserver() {
        return new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(final SessionDescription sessionDescription) {
                peerConnection.setLocalDescription(new SimpleSdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        Log.i(TAG, "Local description set.");
                        sendOfferToSocket(sessionDescription);
                    }
                }, sessionDescription);
            }
        };
    }

    /**
     * Asks to receive both audio and video; the iceRestart pair is added only on reconnects so the
     * offer carries new ICE credentials.
     */
    private MediaConstraints getSubscriberMediaConstraints(boolean iceRestart) {
        MediaConstraints pcConstraints = new MediaConstraints();

        //Get video
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));

        if (iceRestart) {
            pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("iceRestart", "true"));
        }


        return pcConstraints;
    }

    @NotNull
    private PeerConnection.Observer getSubscriberPCObserver() {
        return new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                if (signalingState.equals(PeerConnection.SignalingState.HAVE_REMOTE_PRANSWER)) {
                    haveRemotePranswer = true;
                }
                // STABLE means the offer/answer exchange finished; the server is told ICE is done,
                // and onWebRTCCandidateEnd fires even if building that message failed.
                if (signalingState.equals(PeerConnection.SignalingState.STABLE)) {
                    JSONObject msg = new JSONObject();
                    try {
                        msg.put("type", LLSocketMessageTypes.ICE_DONE);
                        sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        llConnectionListener.onWebRTCCandidateEnd();
                    }

                    Log.i(TAG, msg.toString());
                }
                if (signalingState.equals(PeerConnection.SignalingState.CLOSED)) {
                    llConnectionListener.onSubscribeConnectionClosed();
                }
                Log.i(TAG, "onSignalingChange: " + signalingState);
            }

            @Override
            public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
                Log.i(TAG, "onIceConnectionChange: " + iceConnectionState);


                // A DISCONNECTED state while subscribed triggers a full unsubscribe/subscribe
                // cycle with an ICE restart, not just a renegotiation.
                if (iceConnectionState.equals(PeerConnection.IceConnectionState.DISCONNECTED) && subscribed) {
                    restartIce();
                }
                if (iceConnectionState.equals(PeerConnection.IceConnectionState.CONNECTED)) {
                    // Stats are collected once per transition into CONNECTED and written through
                    // longInfo.
                    peerConnection.getStats(new RTCStatsCollectorCallback() {
                        @Override
                        public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
                            longInfo("RTC Stats: \n" + rtcStatsReport.toString());
                        }
                    });
                }

                if (iceConnectionState.equals(PeerConnection.IceConnectionState.COMPLETED)) {
                    llConnectionListener.onWebRTCIceTrickleComplete();
                }
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
                Log.i(TAG, "onIceConnectionReceivingChange: " + receiving);
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                Log.i(TAG, "onIceGatheringChange: " + iceGatheringState);
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                Log.i(TAG, "onIceCandidate: ");
                JSONObject message = new JSONObject();

                try {
                    message.put("type", LLSocketMessageTypes.ICE_CANDIDATE);
                    // Each local candidate is sent with its SDP line and m-line index; sdpMid is
                    // not included.
                    message.put("candidate", iceCandidate.sdp);
                    message.put("index", iceCandidate.sdpMLineIndex);

                    sendMessage(message);
                    Log.i(TAG, message.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                Log.i(TAG, "onIceCandidatesRemoved: ");
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                _mediaStream = mediaStream;
                Log.i(TAG, "onAddStream: " + mediaStream.videoTracks.size());
            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {
                Log.i(TAG, "onRemoveStream: ");
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                Log.i(TAG, "onDataChannel: ");
            }

            @Override
            public void onRenegotiationNeeded() {
                Log.i(TAG, "onRenegotiationNeeded: ");
            }

            @Override
            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                Log.i(TAG, "onAddTrack: " + mediaStreams.length + rtpReceiver.track());
                _mediaStream = mediaStreams[0];
                Log.i(TAG, "onAddTrack: " + _mediaStream.videoTracks.size() + " video tracks" + mediaStreams[0].videoTracks);
                Log.i(TAG, "onAddTrack: " + _mediaStream.audioTracks.size() + " audio tracks");

                // Tracks are only wired up when the stream has video; an audio-only stream leaves
                // audioTrack unset.
                if (_mediaStream.videoTracks.size() > 0) {
                    // Clearing the renderer first means the last frame from a previous connection
                    // is not shown before new video arrives.
                    view.getRenderer().clearImage();

                    try {
                        if (_mediaStream.audioTracks.size() > 0) {
                            audioTrack = _mediaStream.audioTracks.get(0);

                            // The stored mute state and volume are reapplied, so they survive
                            // reconnects that produce a new audio track.
                            if (muted) {
                                mute();
                            } else {
                                setVolume(trackVolume);
                            }
                        }

                        Log.i(TAG, "Adding video track to renderer!");
                        remoteVideoTrack = _mediaStream.videoTracks.get(0);
                        remoteVideoTrack.setEnabled(true);
                        remoteVideoTrack.addSink(view.getRenderer());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            public void onError() {
                Log.i(TAG, "PC Error");
            }
        };
    }

    /**
     * The factory is initialized before each peer connection is created, using the shared
     * rtcConfig.
     */
    private void createSubscriberPeerConnection() {
        initializePeerConnectionFactory();
        PeerConnection.Observer pcObserver = getSubscriberPCObserver();
        peerConnection = factory.createPeerConnection(rtcConfig, pcObserver);
    }

    /**
     * Performs a blocking GET on the calling thread; the status code is not checked, only the body
     * is returned for parsing.
     */
    private ResponseBody getDiscoveryObject() throws IOException {
        Request request = new Request.Builder().url(discoveryUrl).build();
        Log.i(TAG, discoveryUrl);
        Response response = client.newCall(request).execute();
        return response.body();
    }

    /**
     * Appends each element of the JSON array to discoveredUrls without clearing it. For a response
     * holding edges A and B, configureSubscriberSocketAndConnect uses A and removes it, leaving B
     * for the next reconnect. Any IO or JSON failure is reported as the same 404 exception.
     */
    private void assembleDiscoveredUrls() throws LLDiscovery404Exception {
        String jsonString;
        JSONArray jsonResponse;
        ResponseBody body;
        try {
            body = getDiscoveryObject();
            jsonString = body.string();
            Log.i(TAG, "Discovery Response: " + jsonString);
            jsonResponse = new JSONArray(jsonString);
            int len = jsonResponse.length();

            // An empty response is only an error when no earlier URLs remain; with leftovers, the
            // next one is used.
            if (len == 0 && discoveredUrls.size() == 0) {
                throw new LLDiscovery404Exception();
            }

            if (jsonResponse != null) {
                for (int index = 0; index < len; index++) {
                    discoveredUrls.add(jsonResponse.get(index).toString());
                }
            }

        } catch (JSONException |IOException e) {
            throw new LLDiscovery404Exception();
        }
    }

    @Override
    void handleOfferResponse(JSONObject rtcData) {
        llConnectionListener.onWebRTCAnswerStart();

        try {
            if (subscribed) {
                setSubscriberRemoteDescription(rtcData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            llConnectionListener.onWebRTCAnswerEnd();
        }
    }

    /**
     * The "response" field holds the answer SDP. Once it is set, addAllCandidates applies the
     * remote ICE candidates.
     */
    private void setSubscriberRemoteDescription(JSONObject rtcData) throws JSONException {
        peerConnection.setRemoteDescription(new SimpleSdpObserver() {
            @Override
            public void onSetSuccess() {
                haveRemotePranswer = true;
                Log.i(TAG, "Remote description set.");
                addAllCandidates();
            }

            @Override
            public void onSetFailure(String error) {
                Log.i(TAG, "Failed to set remote description. " + error);
            }
        }, new SessionDescription(SessionDescription.Type.ANSWER, rtcData.getString("response")));
    }

    @Override
    protected void restartIce() {
        if (subscribed) {

            ignoreQualityUpdates = true;
            unsubscribe(true);
            subscribe(true);

        }
    }

    @Override
    protected void configureSubscriberSocketAndConnect(boolean iceRestart) throws LLDiscovery404Exception, URISyntaxException {
        if (llSocketClient == null || !llSocketClient.isOpen()) {

            assembleDiscoveredUrls();

            if (discoveredUrls.size() < 1) throw new LLDiscovery404Exception();
            String foundUrl = discoveredUrls.get(0).replace("http", "ws");

            String qs = validationUrl != null ? "?validation_url=" + validationUrl : "";

            wsURL = new URI(foundUrl + qs);
            discoveredUrls.remove(0);

            llSocketClient = new LLSocketClient(this, wsURL);
            llSocketClient.connect();
        } else {
            configureSubscriberPeerConnection(iceRestart);
        }
    }

    @Override
    protected void configureSubscriberPeerConnection(boolean iceRestart){
        // Without autoplay, a fresh subscribe calls stop() before building the connection; ICE
        // restarts skip this.
        if (!autoplay && !iceRestart) {
            stop();
        }
        // On an ICE restart the existing peer connection is reused and only a new offer is made.
        if(peerConnection == null) {
            createSubscriberPeerConnection();
            llConnectionListener.onWebRTCPeerConnectionAvailable();
        }

        createAndSendSubscriberOffer(iceRestart);
        // A known variant is pushed to the server and quality updates resume; with none known,
        // updates stay ignored until handleVariantChange sees one.
        if (activeVariant != null){
            setVariant(activeVariant);
            ignoreQualityUpdates = false;
        }
    }

    @Override
    protected void configurePublisherPeerConnection(boolean iceRestart) {}

    @Override
    public String getUsername() {
        return null;
    }

    @Override
    public String getPassword() {
        return null;
    }
}
