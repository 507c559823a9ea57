/* Stand-in for the WebRTC engine (org.webrtc), whose native code no JVM here can load; an app adds the real WebRTC package instead. */
package org.webrtc;

/** Renderer settings and events. */
public class RendererCommon {
    /** How a frame fits the view. */
    public enum ScalingType {
        SCALE_ASPECT_FIT
    }

    /** Told of a renderer's first frame and resolution changes. */
    public interface RendererEvents {
    }
}
