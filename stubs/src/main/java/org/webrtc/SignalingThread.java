/* Stand-in for the WebRTC engine (org.webrtc), whose native code no JVM here can load; an app adds the real WebRTC package instead. */
package org.webrtc;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A factory's signalling thread: its peer connections' work and observer callbacks run on it, in
 * order. post() returns at once; call() waits for the answer, or runs at once on the thread itself.
 */
final class SignalingThread {
    private volatile Thread thread;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        thread = new Thread(task, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });

    void post(Runnable task) {
        executor.execute(task);
    }

    <T> T call(Callable<T> task) {
        try {
            return Thread.currentThread() == thread ? task.call() : executor.submit(task).get();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void dispose() {
        executor.shutdown();
    }
}
