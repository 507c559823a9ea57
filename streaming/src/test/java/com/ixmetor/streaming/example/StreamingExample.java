/*
 * Runs a publisher and a subscriber client against an in-process EdgeServer, step by step. Both
 * clients get dynamic-proxy listeners from printer, which print each callback and add "client
 * method" to the shared seen set. await polls that set, so each step waits for the callback that
 * ends the one before. Both configurations come from one JSON, so the clients meet on the same
 * host, app and stream.
 */
package com.ixmetor.streaming.example;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;

import com.ixmetor.streaming.config.LLNWConfiguration;
import com.ixmetor.streaming.connection.Harness;
import com.ixmetor.streaming.connection.LLConnectionListener;
import com.ixmetor.streaming.connection.LLDataChannelListener;
import com.ixmetor.streaming.connection.LLPublisherClient;
import com.ixmetor.streaming.connection.LLSubscriberClient;
import com.ixmetor.streaming.types.Message.LLDataBroadcastMessage;
import com.ixmetor.streaming.types.Message.LLDataMessage;
import com.ixmetor.streaming.types.Message.LLUpdateResponseMessage;
import com.ixmetor.streaming.view.LLVideoView;

import edge.EdgeServer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How an app uses the library: publish the camera into one view, play the stream in another, send
 * a chat message and change the stream's data object, then stop both. It runs under Robolectric
 * against the stand-in edge, and prints every listener callback:
 * mvn -q test -Dtest=StreamingExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingExample {
    /**
     * Listener callbacks write this set and await reads it, possibly on different threads, so it
     * is a concurrent set; nothing is removed, so a name once seen stays seen.
     */
    private final Set<String> seen = ConcurrentHashMap.newKeySet();

    @Test
    public void publishPlayChatAndStop() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // These credentials must match those in the JSON below, because the edge closes any socket
        // whose authenticate message carries other ones.
        try (EdgeServer edge = new EdgeServer("user", "secret")) {
            Harness.addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, true);
            JSONObject json = new JSONObject().put("protocol", "http").put("host", edge.host())
                    .put("app", "live").put("streamName", "example").put("username", "user").put("password", "secret");

            LLPublisherClient publisher = LLPublisherClient.init(context, new LLVideoView(context),
                    new LLNWConfiguration(json));
            publisher.setConnectionListener(printer("publisher", LLConnectionListener.class));
            publisher.setDataChanelListener(printer("publisher", LLDataChannelListener.class));
            publisher.publish(false);
            // The edge lists a stream in discovery only while its publisher is live, so the
            // subscriber starts only after this wait.
            await("publisher onWebRTCIceTrickleComplete");

            LLSubscriberClient subscriber = LLSubscriberClient.init(context, new LLVideoView(context),
                    new LLNWConfiguration(json));
            subscriber.setConnectionListener(printer("subscriber", LLConnectionListener.class));
            subscriber.setDataChanelListener(printer("subscriber", LLDataChannelListener.class));
            subscriber.subscribe(false);
            await("subscriber onWebRTCIceTrickleComplete");

            subscriber.sendBroadcastMessage("hello from the subscriber");
            await("publisher onDataObjectMessage");
            // The edge's data object starts empty; if the edge accepts the increment, "viewers"
            // goes from absent, counted as 0, to 1. The changed object then goes to every socket
            // of the stream, sender included, so both clients are awaited.
            subscriber.dataObjectInc(new ArrayList<>(List.of("viewers")), 1, true);
            await("publisher onDataObjectBroadcast");
            await("subscriber onDataObjectBroadcast");

            subscriber.unsubscribe(false);
            publisher.unpublish(false);
        }
    }

    /** A listener that prints each callback with what it carries. */
    private <T> T printer(String client, Class<T> listener) {
        // The proxy routes every listener method to this one handler; returning null only suits
        // methods that return void or an object, since a primitive return type would make the
        // proxy throw.
        return listener.cast(Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] {listener},
                (proxy, method, args) -> {
                    // args is null for a method without parameters; the copy lets message
                    // arguments be swapped for readable values.
                    List<Object> values = new ArrayList<>(args == null ? List.of() : Arrays.asList(args));
                    for (int i = 0; i < values.size(); i++) {
                        Object value = values.get(i);
                        if (value instanceof LLDataMessage) {
                            values.set(i, ((LLDataMessage) value).getSender() + ": " + ((LLDataMessage) value).getMessage());
                        } else if (value instanceof LLUpdateResponseMessage) {
                            values.set(i, ((LLUpdateResponseMessage) value).getResponse());
                        } else if (value instanceof LLDataBroadcastMessage) {
                            values.set(i, ((LLDataBroadcastMessage) value).getDataObject());
                        }
                    }
                    System.out.println("[" + client + "] " + method.getName() + values);
                    // The key has the form that await is given, such as "publisher
                    // onDataObjectMessage".
                    seen.add(client + " " + method.getName());
                    return null;
                }));
    }

    /**
     * Polls every 10 ms for at most 1000 rounds, about ten seconds, and returns when the name
     * appears or the rounds run out, without throwing either way.
     */
    private void await(String callback) throws InterruptedException {
        for (int i = 0; i < 1000 && !seen.contains(callback); i++) {
            Thread.sleep(10);
        }
    }
}
