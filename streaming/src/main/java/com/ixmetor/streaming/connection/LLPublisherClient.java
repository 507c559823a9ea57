/*
 * Publishes the device camera and microphone over WebRTC to an ingest session reached by
 * websocket. publish builds the peer connection factory and the local tracks, then opens a socket
 * client, or, if one is already open, goes straight to configurePublisherPeerConnection. That
 * method creates the peer connection and adds the tracks once, then makes a send-only offer; the
 * offer is set locally and only then sent through the socket. The server's answer comes back
 * through handleOfferResponse, is rewritten by mungePublisherSdp and set as the remote
 * description. When ICE disconnects while publishing, restartIce calls publish(true), which reuses
 * the open socket, the connection and the tracks and sends an offer with iceRestart set.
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

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;

/**
 * Publisher side of LLConnection: the subscriber hooks do nothing here, and all connection state
 * (peerConnection, publishing, llSocketClient, captureFormats, tracks) is in inherited fields.
 */
public class LLPublisherClient extends LLConnection {

    private final String TAG = "LLWebRTC::LLPublisherClient";

    private final String rendition;
    private final String username;
    private final String password;

    /**
     * Package-private; callers outside the package go through init. A null rendition in the config
     * falls back to "1000", which becomes the suffix of the stream name in the ingest URL.
     */
    LLPublisherClient(Context context, LLVideoView view, LLNWConfiguration llConfig)
            throws LLUnsupportedCodecException {
        super(context, view, llConfig);

        if (llConfig.rendition != null) {
            this.rendition = llConfig.rendition;
        } else {
            this.rendition = "1000";
        }
        this.username = llConfig.username;
        this.password = llConfig.password;
    }

    public static LLPublisherClient init(Context context,
                                         LLVideoView view,
                                         LLNWConfiguration llConfig)
            throws LLUnsupportedCodecException {

        return new LLPublisherClient(context, view, llConfig);
    }

    /**
     * The order matters: the camera must be set up before the offer is built, because
     * getPublisherMediaConstraints reads captureFormats.get(0), which createCameraCapturer fills
     * in. publishing turns true only once the socket step returns without a URISyntaxException. If
     * it is still false at that point, the finally block reports onPublishFail. On an ICE restart
     * publishing is already true, so a failure there is not reported as a failed publish.
     */
    public void publish(boolean iceRestart) {
        try {
            initializePeerConnectionFactory();
            initializeCamera();
            ignoreQualityUpdates = true;
            configurePublisherSocketAndConnect(iceRestart);
            publishing = true;

            if (!iceRestart) {
                llConnectionListener.onPublishStart();
            } else {
                Log.i(TAG, "Attempting to reestablish the connection.");
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } finally {
            if (!publishing) {
                llConnectionListener.onPublishFail("Publish failed.");
            }
        }
    }

    @Override
    void handleOfferResponse(JSONObject rtcData) {
        llConnectionListener.onWebRTCAnswerStart();

        try {
            if (publishing) {
                setPublisherRemoteDescription(rtcData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            llConnectionListener.onWebRTCAnswerEnd();
        }
    }

    /**
     * Reads the SDP from the "response" field; a missing field throws JSONException, which
     * handleOfferResponse catches. The answer is rewritten before it is applied.
     */
    private void setPublisherRemoteDescription(JSONObject rtcData) throws JSONException {

        String answer = rtcData.getString("response");
        String mungedAnswerSdp = mungePublisherSdp(answer);

        peerConnection.setRemoteDescription(new SimpleSdpObserver() {
                                                @Override
                                                public void onSetSuccess() {
                                                    // Only after the remote description succeeds are the
                                                    // stored candidates handed to addAllCandidates.
                                                    haveRemotePranswer = true;
                                                    Log.i(TAG, "Remote description set.");
                                                    addAllCandidates();
                                                }

                                                @Override
                                                public void onSetFailure(String error) {
                                                    Log.i(TAG, "Failed to set remote description. " + error);
                                                }
                                            },
                new SessionDescription(SessionDescription.Type.ANSWER, mungedAnswerSdp));

        Log.i(TAG, "Handling offer response.\n" + mungedAnswerSdp + "\n");
    }

    /**
     * Splits the answer on "\n", so any "\r" stays at the end of each line. Every a=recvonly
     * becomes a=sendrecv. After each H264 rtpmap line that follows the m=video line, an fmtp line
     * is inserted. For example, "a=rtpmap:102 H264/90000" splits into "a=rtpmap:102" and
     * "H264/90000", the payload id taken after the colon is "102", and "a=fmtp:102
     * level-asymmetry-allowed=1;..." is added right after it. The result ends with a newline.
     */
    private String mungePublisherSdp(String answer) {
        List<String> newLines = new ArrayList<>();
        String[] lines = answer.split("\n");
        List<String> list = Arrays.asList(lines);
        //Find the mLine
        int line = 0;
        // This first pass copies everything before the first video section, that is the session
        // lines and any earlier media sections.
        while (line < list.size() && !list.get(line).contains("m=video")) {

            String lineText = list.get(line);
            newLines.add(lineText.replace("a=recvonly", "a=sendrecv"));
            line++;
        }

        //Add the Found Line to the new line list.
        newLines.add(list.get(line));
        line++;

        while (line < list.size()) {
            String currentLine = list.get(line);
            newLines.add(currentLine.replace("a=recvonly", "a=sendrecv"));
            // The H264 check runs only from the video section onward, so an H264 line before
            // m=video gets no fmtp line.
            if (currentLine.contains("H264/90000")) {
                String[] rtpmapTokens = currentLine.split(" ");
                String payloadId = rtpmapTokens[0].split(":")[1];
                String newLineToAdd = String.format(
                        "a=fmtp:%s level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f;",
                        payloadId);
                newLines.add(newLineToAdd);
            }
            line++;
        }

        return String.join("\n", newLines) + "\n";
    }


    /**
     * Runs only while publishing. It reuses publish so the open socket is kept and the new offer
     * carries iceRestart.
     */
    @Override
    protected void restartIce() {
        if (publishing) {
            publish(true);
        }
    }

    /**
     * The subscriber setup hooks have empty bodies in this class.
     */
    @Override
    protected void configureSubscriberSocketAndConnect(boolean iceRestart)
            throws URISyntaxException, LLDiscovery404Exception {

    }

    @Override
    protected void configureSubscriberPeerConnection(boolean iceRestart)
            throws JSONException {

    }

    /**
     * The connection is created and the tracks are added only when no connection exists yet. On an
     * ICE restart only a fresh offer is created on the existing connection.
     */
    @Override
    protected void configurePublisherPeerConnection(boolean iceRestart) {
        if (peerConnection == null) {
            createPublisherPeerConnection();
            llConnectionListener.onWebRTCPeerConnectionAvailable();
            addCamStreamToPeerConnection();
        }
        createPublisherOffer(iceRestart);
    }

    private String buildPublisherWsUrl(String rendition) {
        String wsProtocol;

        if (protocol.equals("http")) {
            wsProtocol = "ws";
        } else {
            wsProtocol = "wss";
        }

        return wsProtocol + "://" + host + "/public/ingest/"
                + app + '/' + streamName + "_" + rendition + "/session";
    }

    /**
     * If a socket is already open, as on an ICE restart, the offer step runs directly. Otherwise a
     * new socket client is built with this object and the URI, and connect is called. A malformed
     * URI throws before any client is replaced.
     */
    void configurePublisherSocketAndConnect(Boolean iceRestart) throws URISyntaxException {
        if (llSocketClient != null && llSocketClient.isOpen()) {
            configurePublisherPeerConnection(iceRestart);
        } else {
            wsURL = new URI(buildPublisherWsUrl(rendition));
            llSocketClient = new LLSocketClient(this, wsURL);
            llSocketClient.connect();
        }
    }

    /**
     * Tracks are added only while publishing and only when a camera track exists. The audio track
     * is added under the same check without its own null check.
     */
    private void addCamStreamToPeerConnection() {
        if (publishing && peerConnection != null && camTrack != null) {
            peerConnection.addTrack(audioTrack);
            peerConnection.addTrack(camTrack);
        }
    }

    @NotNull
    private SimpleSdpObserver getPublisherSDPObserver() {
        return new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                peerConnection.setLocalDescription(new SimpleSdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        sendOfferToSocket(sessionDescription);
                    }
                }, sessionDescription);
            }
        };
    }

    /**
     * onWebRTCOfferStart fires before the offer is created asynchronously.
     */
    private void createPublisherOffer(boolean iceRestart) {
        llConnectionListener.onWebRTCOfferStart();
        peerConnection.createOffer(getPublisherSDPObserver(), getPublisherMediaConstraints(iceRestart));
    }

    /**
     * Any existing connection is closed and disposed before it is replaced, and the factory is
     * initialized again before rtcConfig is used.
     */
    private void createPublisherPeerConnection() {
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection.dispose();
            peerConnection = null;
        }
        initializePeerConnectionFactory();
        PeerConnection.Observer pcObserver = getPublisherPCObserver();
        peerConnection = factory.createPeerConnection(rtcConfig, pcObserver);
    }

    @NotNull
    private PeerConnection.Observer getPublisherPCObserver() {
        return new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {

                if (signalingState.equals(PeerConnection.SignalingState.HAVE_REMOTE_PRANSWER)) {
                    haveRemotePranswer = true;
                }

                // Reaching STABLE after the answer sends ICE_DONE, and onWebRTCCandidateEnd fires
                // in finally even when building the message fails.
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
                    llConnectionListener.onPublishConnectionClosed();
                }

                Log.i(TAG, "onSignalingChange: " + signalingState);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                Log.i(TAG, "onIceConnectionChange: " + iceConnectionState);

                // The publishing check keeps a disconnect after publishing has stopped from
                // starting a new offer.
                if (iceConnectionState.equals(PeerConnection.IceConnectionState.DISCONNECTED) && publishing) {
                    restartIce();
                }

                if (iceConnectionState.equals(PeerConnection.IceConnectionState.CONNECTED)) {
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
                    message.put("candidate", iceCandidate.sdp);
                    // sdpMLineIndex is sent as index so the receiver can match the candidate to
                    // its media section.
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
                // Keeps the last stream the connection reports in the inherited _mediaStream.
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
            }

            public void onError() {
                Log.i(TAG, "PC Error");
            }
        };
    }

    /**
     * Builds a send-only offer: audio and video are sent and nothing is received. Size and
     * frame-rate limits come from the first format reported for the chosen camera, so
     * captureFormats must already be filled and not empty. iceRestart is added only when
     * restarting.
     */
    private MediaConstraints getPublisherMediaConstraints(boolean iceRestart) {
        MediaConstraints pcConstraints = new MediaConstraints();
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToSendVideo", "true"));
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToSendAudio", "true"));
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", Integer.toString(captureFormats.get(0).height)));
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", Integer.toString(captureFormats.get(0).width)));
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", Integer.toString(captureFormats.get(0).framerate.max)));
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minFrameRate", Integer.toString(captureFormats.get(0).framerate.min)));
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));

        if (iceRestart) {
            pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("iceRestart", "true"));
        }

        return pcConstraints;
    }

    /**
     * The capturer is created only once and then reused. Tracks are built only when not yet
     * publishing, so a restart keeps the running capture and tracks.
     */
    private void initializeCamera() {
        if (videoCapturer == null) {
            videoCapturer = createVideoCapturer();
        }

        if (!publishing) {
            createVideoTrackFromCamera(videoCapturer);
            createAudioTrack();
        }
    }

    private VideoCapturer createVideoCapturer() {
        if (useCamera2()) {
            return createCameraCapturer(new Camera2Enumerator(context));
        } else {
            return createCameraCapturer(new Camera1Enumerator(true));
        }
    }

    /**
     * Tries front-facing devices first and back-facing ones after. The first device that yields a
     * non-null capturer wins, and its supported formats are stored in captureFormats. If no device
     * yields one, the result is null.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    captureFormats = enumerator.getSupportedFormats(deviceName);
                    return videoCapturer;
                }
            }
        }

        // Back cameras are tried only when no front camera yields a capturer, each in turn until
        // one does.
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    captureFormats = enumerator.getSupportedFormats(deviceName);
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * Camera2 is used where the device supports it; otherwise Camera1 is used with capture to
     * texture turned on.
     */
    private boolean useCamera2() {
        return Camera2Enumerator.isSupported(context);
    }

    /**
     * The audio source gets empty constraints; the track is enabled at once so it is ready to be
     * added to the connection.
     */
    private void createAudioTrack() {
        AudioSource audioSource = factory.createAudioSource(new MediaConstraints());
        audioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        audioTrack.setEnabled(true);
    }

    /**
     * Sets up a capture thread on the shared EGL context and connects the given capturer to a new
     * video source. Any running capture on the field's capturer is stopped first, and errors from
     * that are printed and ignored. Capture then starts at 640x480 at 30 fps whatever
     * captureFormats holds. The track also feeds the view's renderer as a local preview.
     */
    private void createVideoTrackFromCamera(VideoCapturer videoCapturer) {
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread",
                rootEglBase.getEglBaseContext());
        VideoSource videoSource = factory.createVideoSource(videoCapturer.isScreencast());
        videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
        if (this.videoCapturer != null) {
            try {
                this.videoCapturer.stopCapture();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.videoCapturer.startCapture(640, 480, 30);
        camTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        camTrack.setEnabled(true);
        camTrack.addSink(view.getRenderer());
    }

    /**
     * Returns the username taken from the config at construction; it is null if the config had
     * none.
     */
    @Override
    public String getUsername() {
        return this.username;
    }

    /**
     * Returns the password taken from the config at construction; it is null if the config had
     * none.
     */
    @Override
    public String getPassword() {
        return this.password;
    }

}
