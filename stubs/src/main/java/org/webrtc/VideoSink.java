/* Stand-in for the WebRTC engine (org.webrtc), whose native code no JVM here can load; an app adds the real WebRTC package instead. */
package org.webrtc;

/** What a video track feeds, such as a renderer. */
public interface VideoSink {
}
