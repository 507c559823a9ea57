/* Stand-in for the WebRTC engine (org.webrtc), whose native code no JVM here can load; an app adds the real WebRTC package instead. */
package org.webrtc;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * The cameras of Android's older camera API, named by their index. A camera that cannot be opened
 * offers no format and gets no capturer.
 */
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(i);
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(deviceName), info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /** Each preview size, at each preview frame rate range (frames a second). */
    @Override
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        Camera camera;
        try {
            camera = Camera.open(Integer.parseInt(deviceName));
        } catch (RuntimeException e) {
            return formats;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            for (int[] range : parameters.getSupportedPreviewFpsRange()) {
                for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                    formats.add(new CameraEnumerationAndroid.CaptureFormat(size.width, size.height,
                            range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] / 1000,
                            range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] / 1000));
                }
            }
        } finally {
            camera.release();
        }
        return formats;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
                                              CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return getSupportedFormats(deviceName).isEmpty() ? null : new CameraCapturer();
    }
}
