/* Stand-in for the WebRTC engine (org.webrtc), whose native code no JVM here can load; an app adds the real WebRTC package instead. */
package org.webrtc;

/** The microphone's source. */
public class AudioSource extends MediaSource {
}
