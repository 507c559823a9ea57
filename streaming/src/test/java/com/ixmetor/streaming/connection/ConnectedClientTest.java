/*
 * Exercises a subscriber after it is playing, and a publisher after it is publishing, against a
 * local EdgeServer. Before each test a front camera is added and stream "cam" is published, so the
 * publisher's socket is always the edge's first session. The tests cover playback control and
 * volume clamping, rendition switching, the validation cookie on pings, reconnection after the
 * edge moves subscribers, ICE restarts and starting without autoplay. Each test closes the edge
 * afterwards.
 */
package com.ixmetor.streaming.connection;

import static com.ixmetor.streaming.connection.Harness.USER;
import static com.ixmetor.streaming.connection.Harness.addCamera;
import static com.ixmetor.streaming.connection.Harness.configuration;
import static com.ixmetor.streaming.connection.Harness.publish;
import static com.ixmetor.streaming.connection.Harness.received;
import static com.ixmetor.streaming.connection.Harness.subscribe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraCharacteristics;
import android.view.KeyEvent;

import edge.EdgeServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of a client once it plays or publishes. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedClientTest {
    /**
     * A fresh edge for each test; the publisher and subscriber callbacks go to separate recorders,
     * so their event counts never mix.
     */
    private EdgeServer edge;
    private final Harness.Recorder publisherEvents = new Harness.Recorder();
    private final Harness.Recorder events = new Harness.Recorder();
    private LLPublisherClient publisher;

    @Before
    public void publishAStream() throws Exception {
        edge = new EdgeServer(USER, Harness.PASSWORD);
        // The edge answers each ping after 20 ms.
        edge.setPongDelayMillis(20);
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, true);
        publisher = publish(configuration(edge, "cam"), publisherEvents);
    }

    @After
    public void stopEdge() throws Exception {
        edge.close();
    }

    /**
     * Traced: stop pauses the renderer and silences the track, and setVolume(8) while stopped
     * keeps the track at 0. play restores 8. setVolume(12) clamps to 10, but the listener still
     * hears the requested 12, and -3 clamps to 0. While muted, setVolume(6) leaves the track
     * silent until unmute. The volume buttons then step by one: 6 to 7, then down twice to 5.
     */
    @Test
    public void stopPlayMuteAndVolume() throws Exception {
        LLSubscriberClient subscriber = subscribe(configuration(edge, "cam"), events);

        subscriber.stop();
        assertTrue(subscriber.view.getRenderer().isPaused());
        assertEquals(0, subscriber.audioTrack.volume(), 0);
        subscriber.setVolume(8);
        assertEquals(0, subscriber.audioTrack.volume(), 0);
        subscriber.play();
        assertFalse(subscriber.view.getRenderer().isPaused());
        assertEquals(8, subscriber.audioTrack.volume(), 0);

        subscriber.setVolume(12);
        assertEquals(10, subscriber.getVolume());
        assertEquals(10, subscriber.audioTrack.volume(), 0);
        assertTrue(events.events.contains("onSetVolume:12"));
        subscriber.setVolume(-3);
        assertEquals(0, subscriber.getVolume());

        subscriber.mute();
        subscriber.setVolume(6);
        assertEquals(0, subscriber.audioTrack.volume(), 0);
        subscriber.unmute();
        assertEquals(6, subscriber.audioTrack.volume(), 0);

        subscriber.handleVolumeButton(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(7, subscriber.getVolume());
        subscriber.handleVolumeButton(KeyEvent.KEYCODE_VOLUME_DOWN);
        subscriber.handleVolumeButton(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(5, subscriber.audioTrack.volume(), 0);
    }

    @Test
    public void setVariantSwitchesToALiveRendition() throws Exception {
        // A second publisher adds rendition "500", so the stream offers [1000, 500]. The
        // subscriber's socket is then the third session, after the two publishers.
        publish(configuration(edge, "cam", "rendition", "500"), new Harness.Recorder());
        LLSubscriberClient subscriber = subscribe(configuration(edge, "cam"), events);
        events.await("onProfilesReceived:[1000, 500]");
        EdgeServer.Session session = edge.sessions().get(2);

        subscriber.setVariant("500");

        // The edge must switch this session to "500". A second quality-constraint message must
        // then arrive, one more than the subscriber had sent before the switch.
        Harness.await("quality change", () -> "500".equals(session.rendition));
        Harness.await("variant pushed back", () -> received(session, "set-quality-constraint-configuration").size() == 2);
        assertEquals("500", subscriber.getVariant());
        // "9000" is not a live rendition. The subscriber still sends a third constraint message,
        // but the edge keeps the session on "500".
        subscriber.setVariant("9000");
        Harness.await("refused variant", () -> received(session, "set-quality-constraint-configuration").size() == 3);
        assertEquals("500", session.rendition);
    }

    @Test
    public void everyPingAfterTheFirstCarriesTheValidationCookie() throws Exception {
        subscribe(configuration(edge, "cam"), events);
        // Session 0 is the publisher, so index 1 is the subscriber's socket.
        EdgeServer.Session session = edge.sessions().get(1);

        Harness.await("pings", () -> received(session, "ping").size() >= 4);

        List<JSONObject> pings = received(session, "ping");
        // The first ping is skipped; only the pings after it must carry the cookie the edge holds
        // for this session.
        for (JSONObject ping : pings.subList(1, pings.size())) {
            assertEquals(session.validationCookie, ping.getString("validationCookie"));
        }
    }

    @Test
    public void aMovedSubscriberReconnectsAndPlaysAgain() throws Exception {
        subscribe(configuration(edge, "cam"), events);
        EdgeServer.Session before = edge.sessions().get(1);

        // After the move, the subscriber's slot holds a new session object carrying a fresh offer.
        // onConnectSuccess fires a second time, but onSubscribeStart stays at one.
        edge.moveSubscribers();

        Harness.await("new socket", () -> edge.sessions().size() == 2 && edge.sessions().get(1) != before);
        EdgeServer.Session after = edge.sessions().get(1);
        Harness.await("new offer", () -> received(after, "sdp.offer").size() == 1);
        assertEquals(2, events.count("onConnectSuccess"));
        assertEquals(1, events.count("onSubscribeStart"));
    }

    @Test
    public void iceRestartOffersAgainOverTheOpenSocket() throws Exception {
        LLSubscriberClient subscriber = subscribe(configuration(edge, "cam"), events);
        // The offers are kept from before the restart, so the new local descriptions can be shown
        // to carry a different ICE username fragment.
        String subscriberOffer = subscriber.getPeerConnection().getLocalDescription().description;
        String publisherOffer = publisher.getPeerConnection().getLocalDescription().description;

        subscriber.restartIce();
        publisher.restartIce();

        // Each restart completes a second trickle and sends a second offer over the same socket.
        // No additional start or connect events fire.
        Harness.await("subscriber restart", () -> events.count("onWebRTCIceTrickleComplete") == 2);
        Harness.await("publisher restart", () -> publisherEvents.count("onWebRTCIceTrickleComplete") == 2);
        assertNotEquals(iceUfrag(subscriberOffer), iceUfrag(subscriber.getPeerConnection().getLocalDescription().description));
        assertNotEquals(iceUfrag(publisherOffer), iceUfrag(publisher.getPeerConnection().getLocalDescription().description));
        assertEquals(2, received(edge.sessions().get(1), "sdp.offer").size());
        assertEquals(2, received(edge.sessions().get(0), "sdp.offer").size());
        assertEquals(1, events.count("onSubscribeStart"));
        assertEquals(1, events.count("onConnectSuccess"));
        assertEquals(1, publisherEvents.count("onPublishStart"));
    }

    /**
     * Returns the SDP text from the ice-ufrag attribute up to the ice-pwd attribute. This assumes
     * both are present and that ufrag comes first.
     */
    private static String iceUfrag(String sdp) {
        return sdp.substring(sdp.indexOf("a=ice-ufrag:"), sdp.indexOf("a=ice-pwd:"));
    }

    @Test
    public void withoutAutoplayTheSubscriberStartsPaused() throws Exception {
        // Harness.configuration turns the string "false" into Boolean.FALSE, so autoplay is read
        // as a boolean. The subscriber starts paused, and its track reaches the default volume of
        // 5 only after play.
        LLSubscriberClient subscriber = subscribe(configuration(edge, "cam", "autoplay", "false"), events);

        assertTrue(subscriber.view.getRenderer().isPaused());
        assertNotEquals(5, subscriber.audioTrack.volume(), 0);
        subscriber.play();
        assertEquals(5, subscriber.audioTrack.volume(), 0);
    }
}
