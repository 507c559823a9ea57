package com.ixmetor.streaming.connection;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import com.ixmetor.streaming.config.LLNWConfiguration;
import com.ixmetor.streaming.exceptions.LLDiscovery404Exception;
import com.ixmetor.streaming.exceptions.LLUnsupportedCodecException;
import com.ixmetor.streaming.types.DataObject.DataObjectAdd;
import com.ixmetor.streaming.types.DataObject.DataObjectCAS;
import com.ixmetor.streaming.types.DataObject.DataObjectDec;
import com.ixmetor.streaming.types.DataObject.DataObjectDelete;
import com.ixmetor.streaming.types.DataObject.DataObjectInc;
import com.ixmetor.streaming.types.DataObject.DataObjectListInsert;
import com.ixmetor.streaming.types.DataObject.DataObjectListRemove;
import com.ixmetor.streaming.types.DataObject.DataObjectUpdate;
import com.ixmetor.streaming.view.LLVideoView;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.ContextUtils;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoTrack;

/**
 * Shared base for a WebRTC connection. It owns the signalling socket, peer connection, factory,
 * tracks and playback volume. Subclasses supply offer handling, ICE restart and peer connection
 * setup.
 */
abstract public class LLConnection {
    /**
     * Generated once per class load, so every connection in the process uses the same track IDs.
     */
    protected static final String VIDEO_TRACK_ID = UUID.randomUUID().toString();
    protected static final String AUDIO_TRACK_ID = UUID.randomUUID().toString();
    protected final OkHttpClient client = new OkHttpClient();
    private final String TAG = "LLWebRTC::LLConnection";
    protected Context context; // app context
    protected LLSocketClient llSocketClient = null;
    protected PeerConnection.RTCConfiguration rtcConfig = null;
    public String traceId;
    protected List<CameraEnumerationAndroid.CaptureFormat> captureFormats;
    protected EglBase rootEglBase;
    protected PeerConnectionFactory factory = null;
    protected VideoCapturer videoCapturer = null;
    protected SurfaceTextureHelper surfaceTextureHelper = null;
    protected VideoTrack camTrack = null;
    protected VideoTrack remoteVideoTrack = null;
    protected AudioTrack audioTrack = null;
    protected boolean autoplay = true;
    public boolean publishing;
    public boolean muted;
    protected String discoveryUrl = null;
    protected boolean haveRemotePranswer = false;
    PeerConnection peerConnection = null;
    protected MediaStream _mediaStream = null;
    protected ArrayList<String> discoveredUrls = new ArrayList<>();
    protected String protocol;
    protected String host; // hostname
    protected String app; // application name
    protected String streamName; // stream name
    protected String validationUrl;
    /**
     * setVolume keeps this in 0..10; the default is 5.
     */
    protected int trackVolume = 5;
    protected LLVideoView view; // ref to the video view for attaching tracks
    LLConnectionListener llConnectionListener;
    LLDataChannelListener dataChannelListener = null;
    URI wsURL;
    String activeVariant = null;
    boolean ignoreQualityUpdates;
    boolean subscribed = false;
    ArrayList activeProfiles = null;

    LLConnection(Context context, LLVideoView videoView, LLNWConfiguration configuration)
            throws LLUnsupportedCodecException {
        this.context = context;
        this.rootEglBase = EglBase.create();
        this.app = configuration.app;
        this.autoplay = configuration.autoplay;
        this.host = configuration.host;
        this.streamName = configuration.streamName;
        this.protocol = configuration.protocol;
        this.discoveryUrl =
                this.protocol + "://" + this.host + "/public/discovery/v1/" + this.app + "/"
                        + this.streamName;
        this.view = videoView;

        // A URL that fails to parse leaves validationUrl null, which turns validation off.
        try {
            this.validationUrl = encodeValue(configuration.validationUrl);
        } catch (MalformedURLException | URISyntaxException e) {
            this.validationUrl = null;
            Log.i(TAG, "Not using validation. No valid media vault url found.");
        }

        SurfaceViewRenderer renderer = videoView.getRenderer();
        // Released first so init() can run on a renderer that an earlier connection already
        // initialised. init then binds it to this connection's EGL context, the one the codec
        // factories use too.
        renderer.release();
        renderer.setEnableHardwareScaler(true /* enabled */);
        renderer.setMirror(false);
        // Init a subscriber renderer
        renderer.init(this.rootEglBase.getEglBaseContext(), null);
        this.rtcConfig = configuration.getRtcConfig();
    }

    private static String encodeValue(String value)
            throws MalformedURLException, URISyntaxException {
        URL url = new URL(value);
        String qs = url.getQuery();

        URI reEncodedUri =
                new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),
                        url.getPath(),
                        qs,  // Unsafe characters are encoded here, and so is every '%'
                        url.getRef()
                );

        // toASCIIString also percent-encodes any non-ASCII characters. Escapes the URL already
        // held are put back as they were, so each character is encoded exactly once.
        qs = reEncodedUri.toASCIIString().replaceAll("%25(?=[0-9A-Fa-f]{2})", "%");
        // Encode '?' and '&' so the whole URL can be passed as a query parameter
        qs = qs.replace("?", "%3F");
        qs = qs.replace("&", "%26");

        return qs;
    }

    public void setConnectionListener(LLConnectionListener listener) {
        this.llConnectionListener = listener;
    }

    public void setDataChanelListener(LLDataChannelListener listener) {
        this.dataChannelListener = listener;
    }

    private boolean paused = false;

    /**
     * pause rendering and mute audio track
     */
    public void stop() {
        this.view.videoRenderer.pauseVideo();
        // mute() does nothing when there is no audio track yet, so 'muted' can stay false while
        // 'paused' is true.
        this.mute();
        this.paused = true;
    }

    /**
     * Sets the track to zero but keeps trackVolume, so unmute returns to the previous level. Does
     * nothing without an audio track.
     */
    public void mute() {
        if (this.audioTrack != null) {
            this.audioTrack.setVolume(0D);
            this.muted = true;
        }
    }

    /**
     * Clears 'paused' and restores the stored trackVolume, so a volume set while paused takes
     * effect here.
     */
    public void play() {
        this.view.videoRenderer.disableFpsReduction();
        this.paused = false;
        this.unmute();
    }

    /**
     * Unmutes remote audio stream
     */
    public void unmute() {
        if (this.audioTrack != null) {
            this.audioTrack.setVolume(this.trackVolume);
            this.muted = false;
        }
    }

    public void sendBroadcastMessage(String message) throws JSONException {
        JSONObject rtcMessage = new JSONObject();
        rtcMessage.put("type", "dataobject.send-message");

        JSONObject tag = new JSONObject();
        tag.put("tag", "broadcast");

        rtcMessage.put("destination", tag);
        rtcMessage.put("msg", message);

        this.sendMessage(rtcMessage);
    }

    public void sendPrivateMessage(ArrayList<String> tags, String message) throws JSONException {
        JSONObject rtcMessage = new JSONObject();
        rtcMessage.put("type", "dataobject.send-message");

        JSONObject tag = new JSONObject();
        tag.put("tag", "private");
        tag.put("to", new JSONArray(tags));

        rtcMessage.put("destination", tag);

        rtcMessage.put("msg", message);

        this.sendMessage(rtcMessage);
    }

    public void sendPublisherMessage(String message) throws JSONException {
        JSONObject rtcMessage = new JSONObject();
        rtcMessage.put("type", "dataobject.send-message");

        JSONObject tag = new JSONObject();
        tag.put("tag", "publisher");

        rtcMessage.put("destination", tag);

        rtcMessage.put("msg", message);

        this.sendMessage(rtcMessage);
    }

    /**
     * Requires llSocketClient to be set; it starts null.
     */
    protected void sendMessage(JSONObject message) {
        llSocketClient.sendMessage(message);
    }

    public ArrayList getActiveProfiles() {
        return this.activeProfiles;
    }

    public String getVariant() {
        return this.activeVariant;
    }

    /**
     * sets/requests the rendition ID
     */
    public void setVariant(String variant) {
        JSONObject rtcMessage = new JSONObject();
        try {
            rtcMessage.put("type", "set-quality-constraint-configuration");
            JSONObject qualityConfiguration = new JSONObject();
            qualityConfiguration.put("behavior", "force-quality");
            qualityConfiguration.put("variant", variant);

            rtcMessage.put("configuration", qualityConfiguration);
            this.sendMessage(rtcMessage);
            // Recorded only after the message was handed to the socket. A JSON failure keeps the
            // previous variant.
            this.activeVariant = variant;
            Log.i(TAG, rtcMessage.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the connection. With iceRestart set, the socket and the peer connection are kept.
     */
    public void unpublish(boolean iceRestart) {
        this.stop(iceRestart);
    }

    /**
     * Closes the web socket and the peer connection
     */
    protected void stop(boolean iceRestart) {
        // Captured before the flag is cleared so the stop-ingest message can still be sent below.
        boolean wasPublishing = publishing;
        if (publishing) {
            publishing = false;
            this.llConnectionListener.onPublishStop();
        }
        if (subscribed) {
            subscribed = false;
        }
        // With iceRestart only the flags are cleared; the socket, the peer connection and
        // onDisconnect are left alone. onSubscribeStop fires whenever an open socket is closed
        // here, for a publisher as well.
        if (!iceRestart && llSocketClient != null && llSocketClient.isOpen()) {
            if (wasPublishing) {
                llSocketClient.sendStopIngest();
            }
            llSocketClient.close();
            this.llConnectionListener.onSubscribeStop();
        }
        // cleanUp dereferences peerConnection, hence the null check.
        if (peerConnection != null && !iceRestart) {
            cleanUp();
        }

        if (!iceRestart) {
            this.llConnectionListener.onDisconnect();
        }

    }

    /**
     * Stops capturing, disposes of the peer connection and clears the renderer
     */
    protected void cleanUp() {
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        this.disposeOfPeerConnection();
        this.clearRenderer();
    }

    /**
     * clean up objects
     */
    protected void disposeOfPeerConnection() {
        // Requires both peerConnection and factory to be non-null. The peer connection is disposed
        // before the factory that created it. Leaving factory null lets
        // initializePeerConnectionFactory build a fresh one.
        peerConnection.dispose();
        peerConnection = null;
        factory.dispose();
        factory = null;
        audioTrack = null;

        remoteVideoTrack = null;
        if (videoCapturer != null) {
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        camTrack = null;
    }

    /**
     * clear renderer
     */
    private void clearRenderer() {
        SurfaceHolder holder = this.view.getRenderer().getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.setFormat(PixelFormat.OPAQUE);
    }

    public MediaStream getMediaStream() {
        return this._mediaStream;
    }

    public PeerConnection getPeerConnection() {
        return this.peerConnection;
    }

    public void setVolume(int v) {
        // Clamped to 0..10: 12 becomes 10 and -3 becomes 0.
        this.trackVolume = Math.max(Math.min(10, v), 0);

        // While paused or muted the value is only stored; unmute applies it later.
        if (this.audioTrack != null && !this.paused && !this.muted) {
            Log.d(TAG, "Volume set to " + this.trackVolume);
            audioTrack.setVolume(this.trackVolume);
        }
        // The listener gets the requested value, not the clamped one, and must already be set.
        this.llConnectionListener.onSetVolume(v);
    }

    public int getVolume() {
        return this.trackVolume;
    }

    /**
     * handle a key code and set the volume appropriately
     */
    public boolean handleVolumeButton(int keyCode) {
        // Steps by one within 0..10, so at a bound the volume stays put. Returns true for every
        // key code, including keys that are not volume keys.
        int currentVolume = this.getVolume();

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            setVolume(currentVolume + 1);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            setVolume(currentVolume - 1);
        }
        return true;
    }

    /**
     * Updates a data object.
     *
     * @param path               This is the path to the object you want to update.
     * @param newValue               This is a json representation of the data you want to replace.
     *                           For example updating {"a": "abc"} with "zyx" will result in {"a": "zyx"}
     * @param failIfKeyMissing   This fails the update if the field does not exist.
     */
    public void dataObjectUpdate(ArrayList path, String newValue,
                                 boolean failIfKeyMissing) throws
            JSONException {
        DataObjectUpdate dataObject = new DataObjectUpdate(path, newValue, failIfKeyMissing);
        this.updateDataObject(dataObject);
    }

    /**
     * Every data object operation uses the same envelope: type "dataobject.update", traceId as the
     * correlation id, and the operation JSON. When traceId is null, org.json drops the correlation
     * id key.
     */
    private void updateDataObject(DataObjectUpdate dataObject) throws JSONException {
        String messageType = "dataobject.update";
        String requestResponseCorrelationId = this.traceId;
        // toJson() output is parsed here, so a malformed result throws JSONException before
        // anything is sent.
        JSONObject operation = new JSONObject(dataObject.toJson());
        JSONObject message = new JSONObject();

        message.put("type", messageType);
        message.put("requestResponseCorrelationId", requestResponseCorrelationId);
        message.put("operation", operation);

        this.sendMessage(message);
    }

    /**
     * Adds a data object.
     *
     * @param path             This is the path to the object you want to add.
     * @param value             This is a json representation of the data you want to add.
     * @param failIfKeyPresent This fails the add if the field already exists.
     */
    public void dataObjectAdd(
            ArrayList path,
            String value,
            boolean failIfKeyPresent) throws JSONException {
        DataObjectAdd dataObject = new DataObjectAdd(path, value, failIfKeyPresent);
        this.addDataObject(dataObject);
    }

    private void addDataObject(DataObjectAdd dataObject) throws JSONException {
        String messageType = "dataobject.update";
        String requestResponseCorrelationId = this.traceId;
        JSONObject operation = new JSONObject(dataObject.toJson());
        JSONObject message = new JSONObject();

        message.put("type", messageType);
        message.put("requestResponseCorrelationId", requestResponseCorrelationId);
        message.put("operation", operation);

        this.sendMessage(message);
    }

    /**
     * Deletes a data object.
     *
     * @param path                   This is the path to the object you want to delete.
     * @param failIfKeyDoesntExist   This ensures that the key you are deleting exists, otherwise it fails.
     */
    public void dataObjectDelete(
            ArrayList path,
            boolean failIfKeyDoesntExist) throws JSONException {

        DataObjectDelete dataObject = new DataObjectDelete(path, failIfKeyDoesntExist);

        this.deleteDataObject(dataObject);
    }

    private void deleteDataObject(DataObjectDelete dataObject) throws JSONException {
        String messageType = "dataobject.update";
        String requestResponseCorrelationId = this.traceId;
        JSONObject operation = new JSONObject(dataObject.toJson());
        JSONObject message = new JSONObject();

        message.put("type", messageType);
        message.put("requestResponseCorrelationId", requestResponseCorrelationId);
        message.put("operation", operation);

        this.sendMessage(message);
    }

    /**
     * Atomically increments a data object.
     *
     * @param path               This is the path to the object you want to increment.
     * @param incrementDelta     This the amount of change you want to increment the value by.
     * @param createIfKeyMissing This will create the field if it does not exist.
     */
    public void dataObjectInc(
            ArrayList<String> path,
            double incrementDelta,
            boolean createIfKeyMissing) throws JSONException {

        DataObjectInc dataObject = new DataObjectInc(path, incrementDelta, createIfKeyMissing);

        this.incrementDataObject(dataObject);
    }

    private void incrementDataObject(DataObjectInc dataObject) throws JSONException {
        String messageType = "dataobject.update";
        String requestResponseCorrelationId = this.traceId;
        JSONObject operation = new JSONObject(dataObject.toJson());
        JSONObject message = new JSONObject();

        message.put("type", messageType);
        message.put("requestResponseCorrelationId", requestResponseCorrelationId);
        message.put("operation", operation);

        Log.i(TAG, "Sending: " + message.toString());

        this.sendMessage(message);
    }

    /**
     * Atomically decrements a data object.
     *
     * @param path               This is the path to the object you want to decrement.
     * @param decrementDelta     This the amount of change you want to decrement the value by.
     * @param createIfKeyMissing This will create the field if it does not exist.
     */
    public void dataObjectDec(
            ArrayList<String> path,
            double decrementDelta,
            boolean createIfKeyMissing) throws JSONException {

        DataObjectDec dataObject = new DataObjectDec(path, decrementDelta, createIfKeyMissing);

        this.decrementDataObject(dataObject);
    }

    private void decrementDataObject(DataObjectDec dataObject) throws JSONException {
        String messageType = "dataobject.update";
        String requestResponseCorrelationId = this.traceId;
        JSONObject operation = new JSONObject(dataObject.toJson());
        JSONObject message = new JSONObject();

        message.put("type", messageType);
        message.put("requestResponseCorrelationId", requestResponseCorrelationId);
        message.put("operation", operation);

        this.sendMessage(message);
    }

    /**
     * Atomically compares and set a data object
     *
     * @param path               This is the path to the object you want to compare and set.
     * @param compareValue       This is the value you want to compare the data object to.
     * @param newValue      This is the value you want to set the data object to if there is a match.
     * @param createIfKeyMissing This will create the field if it does not exist.
     */
    public void dataObjectCAS(
            ArrayList path,
            String compareValue,
            String newValue,
            boolean createIfKeyMissing) throws JSONException {

        DataObjectCAS dataObject =
                new DataObjectCAS(path, compareValue, newValue, createIfKeyMissing);

        this.compareAndSwapDataObject(dataObject);
    }

    private void compareAndSwapDataObject(DataObjectCAS dataObject) throws JSONException {
        JSONObject operation = new JSONObject(dataObject.toJson());
        this.sendDataObjectUpdateMessage(operation);
    }

    /**
     * Shared envelope used by compare-and-swap and both list operations.
     */
    private void sendDataObjectUpdateMessage(JSONObject operation) throws JSONException {
        String messageType = "dataobject.update";
        String requestResponseCorrelationId = this.traceId;
        JSONObject message = new JSONObject();

        message.put("type", messageType);
        message.put("requestResponseCorrelationId", requestResponseCorrelationId);
        message.put("operation", operation);

        this.sendMessage(message);
    }

    /**
     * Inserts a value into a list data object
     *
     * @param path               This is the path to the list you want to insert into.
     * @param newListValue       This is the value you want to insert.
     * @param createIfKeyMissing This will create the field if it does not exist.
     * @param failIfValuePresent This fails the insert if the value already exists.
     */
    public void dataObjectListInsert(
            ArrayList path,
            String newListValue,
            boolean createIfKeyMissing,
            boolean failIfValuePresent) throws JSONException {

        DataObjectListInsert dataObject =
                new DataObjectListInsert(path, newListValue, createIfKeyMissing, failIfValuePresent);
        JSONObject operation = new JSONObject(dataObject.toJson());

        this.sendDataObjectUpdateMessage(operation);
    }

    /**
     * Removes a value from a list data object
     *
     * @param path               This is the path to the list you want to remove from.
     * @param removeValue       This is the value you want to remove from the data.
     * @param failIfKeyMissing   This fails the removal if the key to the data does not exist.
     * @param failIfValueMissing This fails the removal if the value to remove doesn't exist.
     */
    public void dataObjectListRemove(
            ArrayList path,
            String removeValue,
            boolean failIfKeyMissing,
            boolean failIfValueMissing) throws JSONException {

        DataObjectListRemove dataObject = new DataObjectListRemove(path, removeValue,
                failIfValueMissing, failIfKeyMissing);
        JSONObject operation = new JSONObject(dataObject.toJson());

        this.sendDataObjectUpdateMessage(operation);
    }

    abstract void handleOfferResponse(JSONObject messageObject);

    /**
     * Enqueued ICE candidates
     */
    private ArrayList<IceCandidate> candidates = new ArrayList<>();

    /**
     * add ICE data
     */
    void addAllCandidates() {
        // Requires peerConnection to exist. The queue is cleared after draining so no candidate is
        // added twice.
        Log.i(TAG, "adding all enqueued candidates.");
        for (IceCandidate candidate : this.candidates) {
            Log.i(TAG, "Adding " + candidate.toString());
            this.peerConnection.addIceCandidate(candidate);
        }
        this.candidates.clear();
    }

    protected void initializePeerConnectionFactory() {
        // One factory per connection. It is rebuilt only after disposeOfPeerConnection nulls it.
        if (factory != null) {
            return;
        }

        // The field trial enables H264 High Profile, matching the encoder factory's third flag
        // (enableH264HighProfile).
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(this.context)
                        .setEnableInternalTracer(true)
                        .setFieldTrials("WebRTC-H264HighProfile/Enabled/")
                        .createInitializationOptions()
        );
        ContextUtils.initialize(this.context);

        PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();
        // Encoder and decoder factories use the same EGL context as the renderer initialised in
        // the constructor.
        DefaultVideoEncoderFactory videoEncoderFactory =
                new DefaultVideoEncoderFactory(
                        this.rootEglBase.getEglBaseContext(),
                        true,  /* enableIntelVp8Encoder */
                        true);
        DefaultVideoDecoderFactory videoDecoderFactory =
                new DefaultVideoDecoderFactory(this.rootEglBase.getEglBaseContext());

        Log.i(TAG, videoDecoderFactory.getSupportedCodecs().toString());
        Log.i(TAG, videoEncoderFactory.getSupportedCodecs().toString());

        builder.setVideoDecoderFactory(videoDecoderFactory);
        builder.setVideoEncoderFactory(videoEncoderFactory);
        builder.setOptions(new PeerConnectionFactory.Options());

        factory = builder.createPeerConnectionFactory();
    }

    /**
     * Logs large data to android logs
     */
    public void longInfo(String str) {
        // Logcat truncates long entries, so the text is logged in 4000-character pieces: 9000
        // characters log as 4000, 4000 and 1000. Recursion depth grows with length.
        if (str.length() > 4000) {
            Log.i(TAG, str.substring(0, 4000));
            longInfo(str.substring(4000));
        } else
            Log.i(TAG, str);
    }

    /**
     * send the created offer to the socket
     */
    protected void sendOfferToSocket(SessionDescription sessionDescription) {
        // onWebRTCCandidateStart fires only after the offer was sent. onWebRTCOfferEnd fires in
        // finally, so it also fires when building or sending failed.
        JSONObject message = new JSONObject();
        try {
            message.put("type", "sdp.offer");
            message.put("offer", sessionDescription.description);
            sendMessage(message);
            longInfo("Offer sent: \n" + sessionDescription.description + "\n\nEND");

            this.llConnectionListener.onWebRTCCandidateStart();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            this.llConnectionListener.onWebRTCOfferEnd();
        }

    }

    /**
     * Handle server transmitting ICE candidate data
     */
    void handleSubscriberCandidate(JSONObject rtcData) {
        try {
            Log.i(TAG, "handleSubscriberCandidate received a candidate" + rtcData.toString());
            // The same "index" value supplies both sdpMid and sdpMLineIndex. The candidate is
            // added at once rather than queued, so peerConnection must already exist.
            IceCandidate candidate = new IceCandidate(
                    rtcData.getString("index"),
                    rtcData.getInt("index"),
                    rtcData.getString("candidate")
            );
            this.peerConnection.addIceCandidate(candidate);
            Log.i(TAG, "Immediately adding candidate.");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void handleOnFi(JSONObject messageObject) throws JSONException {
        // A missing "payload" or "pts" throws to the caller without notifying the listener.
        JSONObject fiMeta = messageObject.getJSONObject("payload");
        Double pts = messageObject.getDouble("pts");
        this.llConnectionListener.onFi(fiMeta, pts);
    }

    void handleTimeZero(JSONObject messageObject) throws JSONException {
        Double rtpTimestamp = messageObject.getDouble("rtpTimestamp");
        this.llConnectionListener.handleTimeZero(rtpTimestamp);
    }

    protected abstract void restartIce();

    protected abstract void configureSubscriberSocketAndConnect(boolean iceRestart)
            throws URISyntaxException, LLDiscovery404Exception;

    /**
     * configure the subscriber's peer connection
     */
    protected abstract void configureSubscriberPeerConnection(boolean iceRestart)
            throws JSONException;

    /**
     * configure the publisher's peer connection
     */
    protected abstract void configurePublisherPeerConnection(boolean iceRestart);

    public abstract String getUsername();

    public abstract String getPassword();

    /**
     * Sets active profiles for multi-quality streams
     */
    void setActiveProfiles(ArrayList<String> profiles) {
        // Stored before the listener is told, so getActiveProfiles already returns the new list
        // inside the callback.
        this.activeProfiles = profiles;
        this.llConnectionListener.onProfilesReceived(profiles);
    }
}
