/* Stand-in for the WebRTC engine (org.webrtc), whose native code no JVM here can load; an app adds the real WebRTC package instead. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Encodes VP8 when asked to, and H264 (high profile too, when asked to). */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    private final boolean enableIntelVp8Encoder;
    private final boolean enableH264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        List<VideoCodecInfo> codecs = new ArrayList<>();
        if (enableIntelVp8Encoder) {
            codecs.add(new VideoCodecInfo("VP8", Map.of()));
        }
        if (enableH264HighProfile) {
            codecs.add(new VideoCodecInfo("H264", Map.of("profile-level-id", "640c1f")));
        }
        codecs.add(new VideoCodecInfo("H264", Map.of("profile-level-id", "42e01f")));
        return codecs.toArray(new VideoCodecInfo[0]);
    }
}
