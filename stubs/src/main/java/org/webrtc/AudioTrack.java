/* Stand-in for the WebRTC engine (org.webrtc), whose native code no JVM here can load; an app adds the real WebRTC package instead. */
package org.webrtc;

/** An audio track whose playback volume (gain 0..10) is kept. */
public class AudioTrack extends MediaStreamTrack {
    private double volume = 1;

    AudioTrack(String id) {
        super(id, "audio");
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    /** The volume last set; the stand-in's own, for tests. */
    public double volume() {
        return volume;
    }
}
