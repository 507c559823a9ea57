/* Stand-in for the WebRTC engine (org.webrtc), whose native code no JVM here can load; an app adds the real WebRTC package instead. */
package org.webrtc;

import android.content.Context;

/** A camera's capturer: it starts and stops capture; no frames flow. */
class CameraCapturer implements CameraVideoCapturer {
    private CapturerObserver observer;
    private boolean capturing;

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (observer == null) {
            throw new IllegalStateException("Capturer not initialized");
        }
        capturing = true;
        observer.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        if (capturing) {
            capturing = false;
            observer.onCapturerStopped();
        }
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
