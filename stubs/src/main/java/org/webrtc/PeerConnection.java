/* Stand-in for the WebRTC engine (org.webrtc), whose native code no JVM here can load; an app adds the real WebRTC package instead. */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A peer connection that negotiates for real but carries no media. Offers are built from the
 * added tracks and the constraints; an answer that sends media to a section that receives gives a
 * remote track; ICE connects once the answer is set and a remote candidate has arrived. Its work
 * and the observers' callbacks run on the factory's signalling thread.
 */
public class PeerConnection {
    /** Where ICE connectivity stands. */
    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, DISCONNECTED, CLOSED
    }

    /** Where local candidate gathering stands. */
    public enum IceGatheringState {
        GATHERING, COMPLETE
    }

    /** Where the offer/answer exchange stands. */
    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    /** Which candidates may be used. */
    public enum IceTransportsType {
        ALL
    }

    /** How media is bundled on transports. */
    public enum BundlePolicy {
        MAXCOMPAT
    }

    /** The SDP dialect. */
    public enum SdpSemantics {
        UNIFIED_PLAN
    }

    /** Whether candidates are gathered once or on. */
    public enum ContinualGatheringPolicy {
        GATHER_CONTINUALLY
    }

    /** Which networks candidates may come from. */
    public enum CandidateNetworkPolicy {
        ALL
    }

    /** A STUN or TURN server. */
    public static class IceServer {
    }

    /** How a peer connection is set up. */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType;
        public int iceCandidatePoolSize;
        public BundlePolicy bundlePolicy;
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public CandidateNetworkPolicy candidateNetworkPolicy;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** Told of a peer connection's changes. */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] KINDS = {"audio", "video"};

    private final Observer observer;
    private final SignalingThread signalingThread;
    private final long sessionId = RANDOM.nextLong() >>> 2;
    private int sessionVersion;
    private final List<RtpSender> senders = new ArrayList<>();
    private final Map<String, RtpReceiver> receivers = new LinkedHashMap<>();
    private final MediaStream remoteStream = new MediaStream();
    private final List<IceCandidate> localCandidates = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private String iceUfrag;
    private String icePwd;
    private String gatheredUfrag;
    private String connectedUfrag;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(Observer observer, SignalingThread signalingThread) {
        this.observer = observer;
        this.signalingThread = signalingThread;
    }

    public RtpSender addTrack(MediaStreamTrack track) {
        return signalingThread.call(() -> {
            RtpSender sender = new RtpSender(track);
            senders.add(sender);
            observer.onRenegotiationNeeded();
            return sender;
        });
    }

    /**
     * One m-section for audio and one for video, each when a track of its kind was added (send)
     * or OfferToReceive{Audio,Video} is "true" (receive). New ICE credentials come with the first
     * offer and with the iceRestart constraint.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.post(() -> onCreateOffer(sdpObserver, constraints));
    }

    private void onCreateOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState == SignalingState.CLOSED) {
            sdpObserver.onCreateFailure("The peer connection is closed.");
            return;
        }
        if (iceUfrag == null || "true".equals(constraints.get("iceRestart"))) {
            iceUfrag = token(4);
            icePwd = token(24);
        }
        // Unlike the real engine's offers, this SDP has no DTLS fingerprint line and only one
        // fixed codec and payload type for each kind.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ')
                .append(++sessionVersion).append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int mid = 0;
        for (String kind : KINDS) {
            boolean send = false;
            for (RtpSender sender : senders) {
                send |= sender.track.kind().equals(kind);
            }
            boolean receive = "true".equals(constraints.get(
                    kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo"));
            if (!send && !receive) {
                continue;
            }
            String payloadType = kind.equals("audio") ? "111" : "102";
            sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payloadType)
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(iceUfrag)
                    .append("\r\na=ice-pwd:").append(icePwd)
                    .append("\r\na=mid:").append(mid++)
                    .append("\r\na=").append(send ? (receive ? "sendrecv" : "sendonly") : "recvonly")
                    .append("\r\na=rtpmap:").append(payloadType)
                    .append(kind.equals("audio") ? " opus/48000/2" : " H264/90000").append("\r\n");
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    /** Keeps the offer, then gathers a host candidate for each m-section when its ICE is new. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.post(() -> onSetLocalDescription(sdpObserver, sdp));
    }

    private void onSetLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (signalingState == SignalingState.CLOSED) {
            sdpObserver.onSetFailure("The peer connection is closed.");
            return;
        }
        localDescription = sdp;
        // The description's type is not checked, so a local answer also leads to HAVE_LOCAL_OFFER
        // here, where the real engine would return to STABLE.
        changeSignalingState(SignalingState.HAVE_LOCAL_OFFER);
        sdpObserver.onSetSuccess();
        if (iceUfrag.equals(gatheredUfrag)) {
            return;
        }
        gatheredUfrag = iceUfrag;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        List<String[]> sections = sections(sdp.description);
        for (int i = 0; i < sections.size(); i++) {
            // The real engine gathers candidates from the device's network interfaces and the
            // configured STUN or TURN servers. Here each m-section gets one loopback host
            // candidate with a random port from 49152 to 65535, and no ICE server is ever read.
            IceCandidate candidate = new IceCandidate(sections.get(i)[1], i,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + (49152 + RANDOM.nextInt(16384)) + " typ host");
            localCandidates.add(candidate);
            observer.onIceCandidate(candidate);
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /**
     * Takes the answer to the local offer. Each section that the answer sends and the offer
     * receives gives one remote track, added to one remote stream and announced by onAddTrack.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.post(() -> onSetRemoteDescription(sdpObserver, sdp));
    }

    private void onSetRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // Only an answer to a local offer is accepted. The real engine also accepts a remote offer
        // in the STABLE state, but here a remote offer fails, so this connection can only be the
        // offerer.
        if (signalingState != SignalingState.HAVE_LOCAL_OFFER) {
            sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
            return;
        }
        remoteDescription = sdp;
        List<String[]> local = sections(localDescription.description);
        List<String[]> remote = sections(sdp.description);
        List<RtpReceiver> added = new ArrayList<>();
        for (int i = 0; i < Math.min(local.size(), remote.size()); i++) {
            String[] section = remote.get(i);
            if (section[2].startsWith("send") && local.get(i)[2].matches("recvonly|sendrecv")
                    && !receivers.containsKey(section[1])) {
                MediaStreamTrack track;
                if (section[0].equals("audio")) {
                    AudioTrack audio = new AudioTrack("remote-audio-" + section[1]);
                    remoteStream.audioTracks.add(audio);
                    track = audio;
                } else {
                    VideoTrack video = new VideoTrack("remote-video-" + section[1]);
                    remoteStream.videoTracks.add(video);
                    track = video;
                }
                RtpReceiver receiver = new RtpReceiver(track);
                receivers.put(section[1], receiver);
                added.add(receiver);
            }
        }
        changeSignalingState(SignalingState.STABLE);
        for (RtpReceiver receiver : added) {
            observer.onAddTrack(receiver, new MediaStream[] {remoteStream});
        }
        sdpObserver.onSetSuccess();
        if (!iceUfrag.equals(connectedUfrag)) {
            remoteCandidates.clear();
            changeIceConnectionState(IceConnectionState.CHECKING);
        }
    }

    /** Refused (false) before a remote description; the first one while checking connects. */
    public boolean addIceCandidate(IceCandidate candidate) {
        return signalingThread.call(() -> {
            if (remoteDescription == null || signalingState == SignalingState.CLOSED) {
                return false;
            }
            remoteCandidates.add(candidate);
            if (iceConnectionState == IceConnectionState.CHECKING) {
                connectedUfrag = iceUfrag;
                // The real engine reports CONNECTED only after connectivity checks over the
                // candidates succeed. Here the first remote candidate that arrives while checking
                // is enough, and nothing in the candidate is checked.
                changeIceConnectionState(IceConnectionState.CONNECTED);
                changeIceConnectionState(IceConnectionState.COMPLETED);
            }
            return true;
        });
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        signalingThread.post(() -> onGetStats(callback));
    }

    private void onGetStats(RTCStatsCollectorCallback callback) {
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("signalingState", signalingState);
        stats.put("iceConnectionState", iceConnectionState);
        stats.put("localCandidates", localCandidates.size());
        stats.put("remoteCandidates", remoteCandidates.size());
        stats.put("senders", senders.size());
        stats.put("receivers", receivers.size());
        // The real report holds RTCStats objects keyed by id. This one holds only these states and
        // counts, and its microsecond timestamp has only millisecond precision.
        callback.onStatsDelivered(new RTCStatsReport(System.currentTimeMillis() * 1000, stats));
    }

    public SessionDescription getLocalDescription() {
        return signalingThread.call(() -> localDescription);
    }

    public SessionDescription getRemoteDescription() {
        return signalingThread.call(() -> remoteDescription);
    }

    public SignalingState signalingState() {
        return signalingThread.call(() -> signalingState);
    }

    public IceConnectionState iceConnectionState() {
        return signalingThread.call(() -> iceConnectionState);
    }

    public void close() {
        signalingThread.call(() -> {
            if (signalingState != SignalingState.CLOSED) {
                changeSignalingState(SignalingState.CLOSED);
                changeIceConnectionState(IceConnectionState.CLOSED);
            }
            return null;
        });
    }

    public void dispose() {
        close();
    }

    private void changeSignalingState(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    private void changeIceConnectionState(IceConnectionState state) {
        if (iceConnectionState != state) {
            iceConnectionState = state;
            observer.onIceConnectionChange(state);
        }
    }

    /** Kind, mid and direction of each m-section. */
    private static List<String[]> sections(String sdp) {
        List<String[]> sections = new ArrayList<>();
        for (String line : sdp.split("\n")) {
            line = line.trim();
            if (line.startsWith("m=")) {
                sections.add(new String[] {line.substring(2, line.indexOf(' ')), String.valueOf(sections.size()), "sendrecv"});
            } else if (sections.isEmpty()) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                sections.get(sections.size() - 1)[1] = line.substring(6);
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                sections.get(sections.size() - 1)[2] = line.substring(2);
            }
        }
        return sections;
    }

    private static String token(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return token.toString();
    }
}
