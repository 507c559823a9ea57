/*
 * Tests a publisher's lifecycle against a local EdgeServer that is started and closed around each
 * test. The tests cover publishing from the front camera and then unpublishing, the contents of
 * the answer SDP, failed authentication, and skipping a camera that cannot capture. The cameras
 * are added per test, so each test decides which ones exist.
 */
package com.ixmetor.streaming.connection;

import static com.ixmetor.streaming.connection.Harness.USER;
import static com.ixmetor.streaming.connection.Harness.addCamera;
import static com.ixmetor.streaming.connection.Harness.configuration;
import static com.ixmetor.streaming.connection.Harness.publish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraCharacteristics;

import edge.EdgeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LLPublisherClientTest {
    private EdgeServer edge;
    private final Harness.Recorder events = new Harness.Recorder();

    @Before
    public void startEdge() throws Exception {
        edge = new EdgeServer(USER, Harness.PASSWORD);
    }

    @After
    public void stopEdge() throws Exception {
        edge.close();
    }

    @Test
    public void publishesTheFrontCameraThenUnpublishes() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, true);

        LLPublisherClient publisher = publish(configuration(edge, "cam"), events);

        for (String event : new String[] {"onPublishStart", "onConnectSuccess", "onWebRTCPeerConnectionAvailable",
                "onWebRTCOfferStart", "onWebRTCCandidateStart", "onWebRTCOfferEnd", "onWebRTCAnswerStart",
                "onWebRTCAnswerEnd", "onWebRTCCandidateEnd"}) {
            assertEquals(event, 1, events.count(event));
        }
        assertTrue(edge.isLive("live", "cam", "1000"));

        // The session is kept before unpublishing, because the edge drops it from its list once
        // the socket closes.
        EdgeServer.Session session = edge.sessions().get(0);
        publisher.unpublish(false);

        // Unpublishing reports publish stop, subscribe stop and connection closed, and clears the
        // peer connection. The socket's last message is stop-ingest, after which the stream is no
        // longer live.
        events.await("onDisconnect");
        assertTrue(events.events.contains("onPublishStop"));
        assertTrue(events.events.contains("onSubscribeStop"));
        assertNull(publisher.getPeerConnection());
        assertTrue(events.events.contains("onPublishConnectionClosed"));
        Harness.await("socket closed", () -> edge.sessions().isEmpty());
        assertEquals("stop-ingest", session.received.get(session.received.size() - 1).getString("type"));
        assertFalse(edge.isLive("live", "cam", "1000"));
    }

    @Test
    public void theAnswerIsMungedForSending() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, true);

        String answer = publish(configuration(edge, "cam"), events).getPeerConnection().getRemoteDescription().description;

        assertFalse(answer.contains("a=recvonly"));
        assertTrue(answer.contains("a=sendrecv"));
        assertTrue(answer.contains("a=rtpmap:102 H264/90000\r\na=fmtp:102 "
                + "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f;\n"));
    }

    @Test
    public void aWrongPasswordFailsAuthentication() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, true);
        LLPublisherClient publisher = LLPublisherClient.init(Harness.context(),
                new com.ixmetor.streaming.view.LLVideoView(Harness.context()),
                configuration(edge, "cam", "password", "wrong"));
        publisher.setConnectionListener(events);

        publisher.publish(false);

        events.await("onPublishFail:Authentication failed");
        assertFalse(edge.isLive("live", "cam", "1000"));
    }

    @Test
    public void aBackCameraThatCannotBeOpenedIsPassedOver() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, false);
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK, true);

        publish(configuration(edge, "cam"), events);

        assertTrue(edge.isLive("live", "cam", "1000"));
    }
}
