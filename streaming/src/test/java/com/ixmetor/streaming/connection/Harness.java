/*
 * Provides the shared setup for the connection tests against a local EdgeServer. The helpers
 * register Robolectric cameras, build LLNWConfiguration objects that point at the edge, and start
 * publishers and subscribers that are already connected. Recorder records every listener callback
 * for later assertions. publish and subscribe attach a Recorder before starting and block until
 * the client has finished ICE trickling, and a subscriber also until first-frame information
 * arrives. await polls a condition until it holds or ten seconds pass. received filters the JSON
 * messages the edge logged on one socket by their type.
 */
package com.ixmetor.streaming.connection;

import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Size;

import com.ixmetor.streaming.config.LLNWConfiguration;
import com.ixmetor.streaming.types.Message.LLDataBroadcastMessage;
import com.ixmetor.streaming.types.Message.LLDataMessage;
import com.ixmetor.streaming.types.Message.LLUpdateResponseMessage;
import com.ixmetor.streaming.view.LLVideoView;

import edge.EdgeServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** The host's part in the tests: cameras, configurations, clients and a listener that records. */
public final class Harness {
    /**
     * The credentials each test's EdgeServer is started with, and that configuration sends by
     * default.
     */
    static final String USER = "publisher";
    static final String PASSWORD = "secret";

    private Harness() {
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Adds a camera to Android's camera service, as a phone has it; without formats it cannot capture. */
    public static void addCamera(String id, int facing, boolean withFormats) {
        // A blank set of characteristics whose shadow can be filled in. Without formats, the
        // camera reports only its lens facing.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        if (withFormats) {
            // One 1280x720 PRIVATE output size and a 15–30 fps range, enough for the camera to be
            // used for capture.
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                    .newBuilder().addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720)).build());
            shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                    new Range[] {new Range<>(15, 30)});
        }
        // Registers the camera with the application's shadowed CameraManager, so the clients find
        // it by id.
        ShadowCameraManager cameras = Shadow.extract(context().getSystemService(CameraManager.class));
        cameras.addCamera(id, characteristics);
    }

    /**
     * The extra arguments are key/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
     * The value "false" becomes Boolean.FALSE, so ("autoplay", "false") yields a boolean. Other
     * values stay strings: ("rendition", "500") puts "500".
     */
    static LLNWConfiguration configuration(EdgeServer edge, String streamName, String... more) throws JSONException {
        JSONObject json = new JSONObject().put("protocol", "http").put("host", edge.host()).put("app", "live")
                .put("streamName", streamName).put("username", USER).put("password", PASSWORD);
        for (int i = 0; i < more.length; i += 2) {
            json.put(more[i], more[i + 1].equals("false") ? Boolean.FALSE : more[i + 1]);
        }
        return new LLNWConfiguration(json);
    }

    /** A publisher whose stream is live and whose ICE has completed. */
    static LLPublisherClient publish(LLNWConfiguration configuration, Recorder events) throws Exception {
        // Listeners are attached before publish, so no early callback is missed.
        LLPublisherClient publisher = LLPublisherClient.init(context(), new LLVideoView(context()), configuration);
        publisher.setConnectionListener(events);
        publisher.setDataChanelListener(events);
        publisher.publish(false);
        events.await("onWebRTCIceTrickleComplete");
        return publisher;
    }

    /** A subscriber that plays: its tracks, candidates and the first frame information have arrived. */
    static LLSubscriberClient subscribe(LLNWConfiguration configuration, Recorder events) throws Exception {
        LLSubscriberClient subscriber = LLSubscriberClient.init(context(), new LLVideoView(context()), configuration);
        subscriber.setConnectionListener(events);
        subscriber.setDataChanelListener(events);
        subscriber.subscribe(false);
        events.await("onWebRTCIceTrickleComplete");
        // Waits for first-frame information as well, so tests may read the recorder's fi and pts
        // at once.
        events.await("onFi");
        return subscriber;
    }

    /** The messages of a type that the edge received on a socket. */
    static List<JSONObject> received(EdgeServer.Session session, String type) {
        return session.received.stream().filter(m -> m.optString("type").equals(type)).collect(Collectors.toList());
    }

    /**
     * The condition is checked before each 10 ms sleep, so one that already holds returns without
     * sleeping. After ten seconds, fail throws an AssertionError that ends the loop.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
        }
    }

    /** Records every listener callback, by name and with its value. */
    static class Recorder implements LLConnectionListener, LLDataChannelListener {
        /**
         * Copy-on-write lists and volatile fields let the test thread read while callbacks add
         * from whichever thread delivers them.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<LLDataMessage> messages = new CopyOnWriteArrayList<>();
        final List<LLUpdateResponseMessage> responses = new CopyOnWriteArrayList<>();
        final List<JSONObject> dataObjects = new CopyOnWriteArrayList<>();
        volatile JSONObject fi;
        volatile Double pts;
        volatile Double rtpTimestamp;

        void await(String event) throws InterruptedException {
            // The failure text lists the events recorded so far.
            Harness.await(event + " in " + events, () -> events.contains(event));
        }

        /**
         * Counts exact matches, so an event with an appended value, such as "onSetVolume:5", must
         * be named in full.
         */
        int count(String event) {
            return Collections.frequency(events, event);
        }

        private void on(String event) {
            events.add(event);
        }

        @Override public void onStreamNotFound() { on("onStreamNotFound"); }
        @Override public void onConnectSuccess() { on("onConnectSuccess"); }
        @Override public void onConnectFailure() { on("onConnectFailure"); }
        @Override public void onDisconnect() { on("onDisconnect"); }
        @Override public void onSubscribeStart() { on("onSubscribeStart"); }
        @Override public void onSubscribeFail() { on("onSubscribeFail"); }
        @Override public void onSubscribeStop() { on("onSubscribeStop"); }
        @Override public void onPublishStart() { on("onPublishStart"); }
        @Override public void onPublishStop() { on("onPublishStop"); }
        /**
         * The error is appended, so tests wait for strings such as "onPublishFail:Authentication
         * failed".
         */
        @Override public void onPublishFail(String error) { on("onPublishFail:" + error); }
        @Override public void onPublishConnectionClosed() { on("onPublishConnectionClosed"); }
        @Override public void onSubscribeConnectionClosed() { on("onSubscribeConnectionClosed"); }
        @Override public void onWebRTCPeerConnectionAvailable() { on("onWebRTCPeerConnectionAvailable"); }
        @Override public void onWebRTCOfferStart() { on("onWebRTCOfferStart"); }
        @Override public void onWebRTCOfferEnd() { on("onWebRTCOfferEnd"); }
        @Override public void onWebRTCAnswerStart() { on("onWebRTCAnswerStart"); }
        @Override public void onWebRTCAnswerEnd() { on("onWebRTCAnswerEnd"); }
        @Override public void onWebRTCCandidateStart() { on("onWebRTCCandidateStart"); }
        @Override public void onWebRTCCandidateEnd() { on("onWebRTCCandidateEnd"); }
        @Override public void onWebRTCIceTrickleComplete() { on("onWebRTCIceTrickleComplete"); }
        /**
         * The list prints as "[1000, 500]", which is the form the tests await.
         */
        @Override public void onProfilesReceived(ArrayList<String> profiles) { on("onProfilesReceived:" + profiles); }
        @Override public void onSetVolume(int volume) { on("onSetVolume:" + volume); }

        @Override
        public void onFi(JSONObject fiJSONMessage, Double pts) {
            fi = fiJSONMessage;
            this.pts = pts;
            on("onFi");
        }

        @Override
        public void handleTimeZero(Double rtpTimestamp) {
            this.rtpTimestamp = rtpTimestamp;
            on("handleTimeZero");
        }

        @Override
        public void onDataObjectMessage(LLDataMessage msg) {
            messages.add(msg);
        }

        @Override
        public void onDataObjectUpdateResponse(LLUpdateResponseMessage msg) {
            responses.add(msg);
        }

        @Override
        public void onDataObjectBroadcast(LLDataBroadcastMessage msg) {
            try {
                dataObjects.add(msg.getDataObject());
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
    }
}
