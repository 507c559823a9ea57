/*
 * Checks how LLNWConfiguration turns a JSON object into its public fields and into a WebRTC
 * RTCConfiguration. The first test supplies every key and reads each value back, along with the
 * RTC settings. The second test drops app, host or streamName one at a time and expects no RTC
 * configuration, default or unset fields, and credentials that stay unset. It then shows the
 * fallback credentials used when all three keys are present but no username or password is given.
 */
package com.ixmetor.streaming.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.PeerConnection;

@RunWith(RobolectricTestRunner.class)
public class LLNWConfigurationTest {
    @Test
    public void readsEveryFieldAndBuildsTheRtcConfiguration() throws Exception {
        // autoplay is set to false here so the test can tell the read value apart from the default
        // of true that the second test observes.
        LLNWConfiguration configuration = new LLNWConfiguration(new JSONObject()
                .put("autoplay", false).put("protocol", "http").put("host", "edge:8080").put("app", "live")
                .put("streamName", "cam").put("rendition", "500").put("username", "u").put("password", "p")
                .put("validationUrl", "https://vault/check"));

        assertFalse(configuration.autoplay);
        assertEquals("http", configuration.protocol);
        assertEquals("edge:8080", configuration.host);
        assertEquals("live", configuration.app);
        assertEquals("cam", configuration.streamName);
        assertEquals("500", configuration.rendition);
        assertEquals("u", configuration.username);
        assertEquals("p", configuration.password);
        assertEquals("https://vault/check", configuration.validationUrl);
        // Built from the parsed fields: no ICE servers, unified-plan SDP semantics, MAXCOMPAT
        // bundling and a candidate pool of 2.
        PeerConnection.RTCConfiguration rtc = configuration.getRtcConfig();
        assertTrue(rtc.iceServers.isEmpty());
        assertEquals(PeerConnection.SdpSemantics.UNIFIED_PLAN, rtc.sdpSemantics);
        assertEquals(PeerConnection.BundlePolicy.MAXCOMPAT, rtc.bundlePolicy);
        assertEquals(2, rtc.iceCandidatePoolSize);
    }

    @Test
    public void withoutAppHostOrStreamNameTheRestStaysUnsetAndDefaultsApply() throws Exception {
        // Each pass removes one of the three keys. The JSON still holds username "u", yet the
        // expected username is null, so once any of the three is missing the remaining keys are
        // not read at all.
        for (String missing : new String[] {"app", "host", "streamName"}) {
            JSONObject json = new JSONObject().put("app", "live").put("host", "edge").put("streamName", "cam")
                    .put("username", "u");
            json.remove(missing);

            LLNWConfiguration configuration = new LLNWConfiguration(json);

            // The removed key is passed as the assertion message, so a failure names which removal
            // broke the rule.
            assertNull(missing, configuration.getRtcConfig());
            assertTrue(configuration.autoplay);
            assertEquals("https", configuration.protocol);
            assertNull(configuration.validationUrl);
            assertNull(configuration.username);
            assertNull(configuration.password);
            assertNull(configuration.rendition);
        }
        // With app, host and streamName present but no credentials, username and password fall
        // back to the literal strings "username" and "password", while rendition stays null.
        LLNWConfiguration minimal = new LLNWConfiguration(
                new JSONObject().put("app", "live").put("host", "edge").put("streamName", "cam"));
        assertEquals("username", minimal.username);
        assertEquals("password", minimal.password);
        assertNull(minimal.rendition);
    }
}
