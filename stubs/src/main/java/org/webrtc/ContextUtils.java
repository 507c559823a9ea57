/* Stand-in for the WebRTC engine (org.webrtc), whose native code no JVM here can load; an app adds the real WebRTC package instead. */
package org.webrtc;

import android.content.Context;

/** Keeps the application context for the engine. */
public class ContextUtils {
    private static Context applicationContext;

    public static void initialize(Context applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Application context cannot be null");
        }
        ContextUtils.applicationContext = applicationContext;
    }
}
