/*
 * Runs chat messages and data-object operations between one publisher and two subscribers of
 * stream "cam" on a local EdgeServer. The sockets open in order: publisher first, then the first
 * subscriber, then the second. The change helper runs one operation of the first subscriber, waits
 * for its response and, when the operation alters the object, for the broadcast to the sender and
 * to the publisher. It then returns the response text so each test can check success or refusal.
 * object() reads the latest broadcast, so tests compare the full shared object after each step.
 */
package com.ixmetor.streaming.connection;

import static com.ixmetor.streaming.connection.Harness.USER;
import static com.ixmetor.streaming.connection.Harness.addCamera;
import static com.ixmetor.streaming.connection.Harness.configuration;
import static com.ixmetor.streaming.connection.Harness.publish;
import static com.ixmetor.streaming.connection.Harness.subscribe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraCharacteristics;

import com.ixmetor.streaming.types.Message.LLDataMessage;

import edge.EdgeServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chat messages and data objects between a publisher and two subscribers of one stream. */
@RunWith(RobolectricTestRunner.class)
public class DataChannelTest {
    private EdgeServer edge;
    private final Harness.Recorder publisherEvents = new Harness.Recorder();
    /**
     * One recorder per client, so each test can see which client received which message or
     * broadcast.
     */
    private final Harness.Recorder firstEvents = new Harness.Recorder();
    private final Harness.Recorder secondEvents = new Harness.Recorder();
    private LLSubscriberClient first;
    private LLSubscriberClient second;

    @Before
    public void connect() throws Exception {
        edge = new EdgeServer(USER, Harness.PASSWORD);
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, true);
        publish(configuration(edge, "cam"), publisherEvents);
        first = subscribe(configuration(edge, "cam"), firstEvents);
        second = subscribe(configuration(edge, "cam"), secondEvents);
    }

    @After
    public void stopEdge() throws Exception {
        edge.close();
    }

    @Test
    public void messagesReachJustTheClientsTheyAreMeantFor() throws Exception {
        // A broadcast reaches the second subscriber and the publisher but not its sender. A
        // private message is addressed by the recipient's traceId. Each await finishes before the
        // next send, so the message lists fill in a known order.
        first.sendBroadcastMessage("to all");
        Harness.await("broadcast", () -> secondEvents.messages.size() == 1 && publisherEvents.messages.size() == 1);
        first.sendPrivateMessage(new ArrayList<>(List.of(second.traceId)), "to second");
        Harness.await("private", () -> secondEvents.messages.size() == 2);
        second.sendPublisherMessage("to publisher");
        Harness.await("to publisher", () -> publisherEvents.messages.size() == 2);

        assertMessage(publisherEvents.messages.get(0), "to all", first);
        assertMessage(secondEvents.messages.get(0), "to all", first);
        assertMessage(secondEvents.messages.get(1), "to second", first);
        assertMessage(publisherEvents.messages.get(1), "to publisher", second);
        assertTrue(firstEvents.messages.isEmpty());
    }

    /**
     * The sender of a delivered message is reported as the sending client's traceId.
     */
    private static void assertMessage(LLDataMessage message, String text, LLConnection sender) {
        assertEquals(text, message.getMessage());
        assertEquals(sender.traceId, message.getSender());
        assertEquals("dataobject.message", message.getType());
    }

    /**
     * Unlike Runnable, this lets the lambdas below call client methods that throw checked
     * exceptions.
     */
    private interface Operation {
        void run() throws Exception;
    }

    /** Runs an operation of the first subscriber; its response, and the object broadcast after a change. */
    private String change(Operation operation, boolean changes) throws Exception {
        // The counts are taken before the operation runs, so the waits below look for exactly one
        // new response and at most one new broadcast.
        int responses = firstEvents.responses.size();
        int broadcasts = firstEvents.dataObjects.size();
        operation.run();
        Harness.await("response", () -> firstEvents.responses.size() == responses + 1);
        // Responses are correlated by the requesting client's traceId.
        assertEquals(first.traceId, firstEvents.responses.get(responses).getRequestResponseCorrelationId());
        if (changes) {
            Harness.await("broadcast", () -> firstEvents.dataObjects.size() == broadcasts + 1);
            // This assumes the publisher has seen as many broadcasts as the first subscriber
            // before this operation, which holds because every change waits for both.
            Harness.await("broadcast to the publisher", () -> publisherEvents.dataObjects.size() == broadcasts + 1);
        }
        // When no change is expected, this checks only that no broadcast has arrived by the time
        // the response has; it does not wait longer.
        assertEquals(broadcasts + (changes ? 1 : 0), firstEvents.dataObjects.size());
        return firstEvents.responses.get(responses).getResponse();
    }

    /**
     * The last broadcast as JSON text; it fails if none has arrived yet.
     */
    private String object() {
        return firstEvents.dataObjects.get(firstEvents.dataObjects.size() - 1).toString();
    }

    @Test
    public void eachOperationChangesTheDataObjectAsItsNameSays() throws Exception {
        // Values are JSON text, so "\"won\"" stores a string, while "1" stores a number. Traced:
        // add 1, inc 2 gives 3, dec 0.5 gives 2.5, and CAS from 2.5 gives 10. The update replaces
        // the number with "won". Insert and remove leave an empty list, and deleting score leaves
        // the game object empty.
        ArrayList<String> score = new ArrayList<>(List.of("game", "score"));
        ArrayList<String> tags = new ArrayList<>(List.of("tags"));

        assertEquals("success", change(() -> first.dataObjectAdd(score, "1", false), true));
        assertEquals("{\"game\":{\"score\":1}}", object());
        change(() -> first.dataObjectInc(score, 2, false), true);
        assertEquals("{\"game\":{\"score\":3}}", object());
        change(() -> first.dataObjectDec(score, 0.5, false), true);
        assertEquals("{\"game\":{\"score\":2.5}}", object());
        change(() -> first.dataObjectCAS(score, "2.5", "10", false), true);
        assertEquals("{\"game\":{\"score\":10}}", object());
        change(() -> first.dataObjectUpdate(score, "\"won\"", true), true);
        assertEquals("{\"game\":{\"score\":\"won\"}}", object());
        change(() -> first.dataObjectListInsert(tags, "\"a\"", true, true), true);
        assertEquals("{\"game\":{\"score\":\"won\"},\"tags\":[\"a\"]}", object());
        change(() -> first.dataObjectListRemove(tags, "\"a\"", true, true), true);
        assertEquals("{\"game\":{\"score\":\"won\"},\"tags\":[]}", object());
        assertEquals("success", change(() -> first.dataObjectDelete(score, true), true));
        assertEquals("{\"game\":{},\"tags\":[]}", object());
    }

    @Test
    public void aRefusingFlagFailsAndChangesNothing() throws Exception {
        ArrayList<String> key = new ArrayList<>(List.of("key"));
        ArrayList<String> missing = new ArrayList<>(List.of("missing"));
        change(() -> first.dataObjectAdd(key, "1", true), true);

        assertNotEquals("success", change(() -> first.dataObjectAdd(key, "2", true), false));
        assertNotEquals("success", change(() -> first.dataObjectUpdate(missing, "2", true), false));
        assertNotEquals("success", change(() -> first.dataObjectInc(missing, 1, false), false));
        assertNotEquals("success", change(() -> first.dataObjectCAS(key, "5", "6", false), false));
        assertNotEquals("success", change(() -> first.dataObjectListInsert(key, "1", false, false), false));
        assertEquals("{\"key\":1}", object());
        assertEquals("success", change(() -> first.dataObjectInc(missing, 1, true), true));
    }

    @Test
    public void theListRemoveFlagsArriveEachInItsOwnPlace() throws Exception {
        ArrayList<String> tags = new ArrayList<>(List.of("tags"));

        assertNotEquals("success", change(() -> first.dataObjectListRemove(tags, "\"a\"", true, false), false));
        assertEquals("success", change(() -> first.dataObjectListRemove(tags, "\"a\"", false, true), false));
        change(() -> first.dataObjectListInsert(tags, "\"b\"", true, false), true);
        assertNotEquals("success", change(() -> first.dataObjectListRemove(tags, "\"a\"", false, true), false));
        JSONObject operation = Harness.received(edge.sessions().get(1), "dataobject.update").get(0)
                .getJSONObject("operation");
        assertTrue(operation.getBoolean("failIfKeyMissing"));
        assertEquals(false, operation.getBoolean("failIfValueMissing"));
    }
}
