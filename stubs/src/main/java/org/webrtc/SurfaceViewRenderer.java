/* Stand-in for the WebRTC engine (org.webrtc), whose native code no JVM here can load; an app adds the real WebRTC package instead. */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A SurfaceView that the video tracks it is added to would render into; nothing is drawn. init()
 * on a renderer that is already initialised throws, as release() is there to avoid.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private EglBase.Context eglContext;
    private boolean paused;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (eglContext != null) {
            throw new IllegalStateException("Already initialized");
        }
        eglContext = sharedContext;
    }

    public void release() {
        eglContext = null;
    }

    /** Drawing settings: nothing is drawn, so they change nothing. */
    public void setMirror(boolean mirror) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    /** Stops rendering frames. */
    public void pauseVideo() {
        paused = true;
    }

    /** Renders every frame again. */
    public void disableFpsReduction() {
        paused = false;
    }

    public void clearImage() {
    }

    /** Whether rendering is paused; the stand-in's own, for tests. */
    public boolean isPaused() {
        return paused;
    }
}
