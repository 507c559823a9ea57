/* Stand-in for the WebRTC engine (org.webrtc), whose native code no JVM here can load; an app adds the real WebRTC package instead. */
package org.webrtc;

/** A capturer for one of the device's cameras. */
public interface CameraVideoCapturer extends VideoCapturer {
    /** Told of the camera's events. */
    interface CameraEventsHandler {
    }
}
