/*
 * A FrameLayout whose only child is a WebRTC SurfaceViewRenderer set to aspect-fit, unmirrored and
 * hardware-scaled. Every constructor builds the renderer, routes audio to the speakerphone and
 * then adds the renderer as a child, so the view is ready to draw right after construction.
 * Callers reach the renderer through the public field or getRenderer.
 */
package com.ixmetor.streaming.view;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import java.util.Objects;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class LLVideoView extends FrameLayout {
    private String TAG = "LLVideoView";
    public SurfaceViewRenderer videoRenderer;

    // Metrics
    public int fps = 0;

	/**
	 * Standard View constructor.
	 */
	public LLVideoView(Context context) {
        super(context);

        this.videoRenderer = new SurfaceViewRenderer(context);
        // Aspect-fit letterboxes rather than crops, mirroring off shows the feed unflipped, and
        // the hardware scaler lets the surface do the scaling.
        this.videoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        this.videoRenderer.setMirror(false);
        this.videoRenderer.setEnableHardwareScaler(true);

        this.setAudioMode(context);

        // Added without layout params, so FrameLayout defaults apply and the renderer fills the
        // whole view.
        this.addView(this.videoRenderer);
    }

    private AudioManager audioManager = null;

    // Routes audio output to the speakerphone.
    private void setAudioMode(Context context){
        audioManager = ContextCompat.getSystemService(context, AudioManager.class);

        // requireNonNull makes construction throw NullPointerException if the AudioManager service
        // is unavailable. setSpeakerphoneOn changes device-wide audio routing, not just this
        // view's.
        Objects.requireNonNull(audioManager).setSpeakerphoneOn(true);
    }

	/**
	 * Constructor called when inflating a view from XML.
	 */
	public LLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.videoRenderer = new SurfaceViewRenderer(context, attrs);

        this.videoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        this.videoRenderer.setMirror(false);
        this.videoRenderer.setEnableHardwareScaler(true);

        this.setAudioMode(context);
        this.addView(this.videoRenderer);
    }

	/**
	 * Default style constructor.
	 */
	public LLVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The renderer gets attrs but not defStyle, so the style default applies only to the
        // FrameLayout itself.
        this.videoRenderer = new SurfaceViewRenderer(context, attrs);
        this.videoRenderer.setEnableHardwareScaler(true);
        this.videoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        this.setAudioMode(context);

        this.videoRenderer.setMirror(false);

        this.addView(this.videoRenderer);
    }

	/**
	 * @return the SurfaceViewRenderer that draws the video.
	 */
	public SurfaceViewRenderer getRenderer() {
        return videoRenderer;
	}

    public String getFPSText(){
	    return "FPS: "+this.fps;
    }

    public void showDebugView(boolean showDebug) {
	    Log.d(this.TAG, "THERE");
    }
}
