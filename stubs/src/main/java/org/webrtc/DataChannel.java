/* Stand-in for the WebRTC engine (org.webrtc), whose native code no JVM here can load; an app adds the real WebRTC package instead. */
package org.webrtc;

/** A data channel of a peer connection; the library only logs its arrival. */
public class DataChannel {
}
