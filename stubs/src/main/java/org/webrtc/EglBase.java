/* Stand-in for the WebRTC engine (org.webrtc), whose native code no JVM here can load; an app adds the real WebRTC package instead. */
package org.webrtc;

/** An EGL context holder for renderers and codecs; here a plain context with no GL behind it. */
public interface EglBase {
    /** The shared context handed to renderers and codec factories. */
    interface Context {
    }

    static EglBase create() {
        Context context = new Context() {
        };
        return () -> context;
    }

    Context getEglBaseContext();
}
