/*
 * Tests a subscriber's lifecycle against a local EdgeServer on which stream "cam" is already
 * published, so the publisher's socket is the first session and the subscriber's the second. The
 * tests cover playing and then unsubscribing, passing time-zero and first-frame values through
 * unchanged, a stream nobody publishes, and how the validation URL is encoded on its way to the
 * edge.
 */
package com.ixmetor.streaming.connection;

import static com.ixmetor.streaming.connection.Harness.USER;
import static com.ixmetor.streaming.connection.Harness.addCamera;
import static com.ixmetor.streaming.connection.Harness.configuration;
import static com.ixmetor.streaming.connection.Harness.publish;
import static com.ixmetor.streaming.connection.Harness.subscribe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraCharacteristics;

import com.ixmetor.streaming.view.LLVideoView;

import edge.EdgeServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LLSubscriberClientTest {
    private EdgeServer edge;
    private final Harness.Recorder events = new Harness.Recorder();

    @Before
    public void publishAStream() throws Exception {
        edge = new EdgeServer(USER, Harness.PASSWORD);
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, true);
        publish(configuration(edge, "cam"), new Harness.Recorder());
    }

    @After
    public void stopEdge() throws Exception {
        edge.close();
    }

    @Test
    public void playsALiveStreamThenUnsubscribes() throws Exception {
        LLSubscriberClient subscriber = subscribe(configuration(edge, "cam"), events);

        for (String event : new String[] {"onConnectSuccess", "onSubscribeStart", "onWebRTCPeerConnectionAvailable",
                "onWebRTCOfferStart", "onWebRTCOfferEnd", "onWebRTCAnswerStart", "onWebRTCAnswerEnd",
                "onProfilesReceived:[1000]"}) {
            assertEquals(event, 1, events.count(event));
        }
        assertEquals(List.of("1000"), subscriber.getActiveProfiles());
        assertEquals(1, subscriber.getMediaStream().audioTracks.size());
        assertEquals(1, subscriber.getMediaStream().videoTracks.size());
        assertEquals(List.of(subscriber.view.getRenderer()), subscriber.remoteVideoTrack.sinks());
        assertEquals(5, subscriber.audioTrack.volume(), 0);
        assertTrue(events.events.contains("onSetVolume:5"));

        // The last three events must come in exactly this order. Once the subscriber's socket
        // closes, only the publisher's session remains.
        subscriber.unsubscribe(false);

        assertEquals(List.of("onSubscribeStop", "onSubscribeConnectionClosed", "onDisconnect"),
                events.events.subList(events.events.size() - 3, events.events.size()));
        assertNull(subscriber.getPeerConnection());
        Harness.await("subscriber socket closed", () -> edge.sessions().size() == 1);
    }

    @Test
    public void timeZeroAndFirstFrameInformationArriveAsTheEdgeSentThem() throws Exception {
        subscribe(configuration(edge, "cam"), events);

        EdgeServer.Session session = edge.sessions().get(1);
        for (JSONObject sent : session.sent) {
            if (sent.getString("type").equals("time-zero")) {
                assertEquals(sent.getDouble("rtpTimestamp"), events.rtpTimestamp, 0);
            } else if (sent.getString("type").equals("on-fi")) {
                assertEquals(sent.getDouble("pts"), events.pts, 0);
                assertEquals(sent.getJSONObject("payload").toString(), events.fi.toString());
            }
        }
    }

    @Test
    public void aStreamThatNobodyPublishesIsNotFound() throws Exception {
        LLSubscriberClient subscriber = LLSubscriberClient.init(Harness.context(),
                new LLVideoView(Harness.context()), configuration(edge, "nobody"));
        subscriber.setConnectionListener(events);

        subscriber.subscribe(false);

        assertEquals(List.of("onStreamNotFound", "onSubscribeFail"), events.events);
    }

    @Test
    public void theValidationUrlReachesTheEdgeEncoded() throws Exception {
        // Traced: "?" becomes %3F, "&" becomes %26 and the space becomes %20, while ":", "/" and
        // "=" are left as they are.
        subscribe(configuration(edge, "cam", "validationUrl", "https://vault.example/check?a=1&b=x y"), events);

        assertEquals("https://vault.example/check%3Fa=1%26b=x%20y", edge.sessions().get(1).validationUrl);

        // Escapes that the URL already holds are sent as they are, not encoded a second time.
        subscribe(configuration(edge, "cam", "validationUrl", "https://vault.example/a%20b?t=x%2By"), new Harness.Recorder());
        // The second subscriber opens the third session.
        assertEquals("https://vault.example/a%20b%3Ft=x%2By", edge.sessions().get(2).validationUrl);
    }
}
