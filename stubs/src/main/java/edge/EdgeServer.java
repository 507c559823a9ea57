/* Stand-in for the streaming edge server: a small in-process server on 127.0.0.1 that speaks the library's signalling (discovery, the publisher and subscriber WebSockets, chat messages and data objects) so that its jobs run end to end here. It negotiates but carries no media. */
package edge;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves, at host():
 * <ul>
 * <li>GET /public/discovery/v1/{app}/{streamName}: the subscriber socket URLs of a live stream, or [];</li>
 * <li>the publisher WebSocket /public/ingest/{app}/{streamName}_{rendition}/session;</li>
 * <li>the subscriber WebSocket /public/egress/{app}/{streamName}/session, with an optional
 * validation_url query.</li>
 * </ul>
 * A stream and rendition are live from a publisher's start-ingest until its stop-ingest or its
 * socket closes. Each stream has one JSON data object. What the edge sends reaches the client after
 * a latency, as across a network.
 */
public class EdgeServer implements Closeable {
    private static final String SUCCESS = "success";
    private static final long LATENCY_MILLIS = 25;

    private final MockWebServer server = new MockWebServer();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> dataObjects = new HashMap<>();
    private final String username;
    private final String password;
    private volatile long pongDelayMillis = 1000;
    private volatile boolean closing;

    /** Starts on a free port; publishers must authenticate with these credentials. */
    public EdgeServer(String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return EdgeServer.this.dispatch(request.getPath());
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** "127.0.0.1:PORT", the host of a configuration. */
    public String host() {
        return "127.0.0.1:" + server.getPort();
    }

    /** The pause before each pong: the client pings again as soon as one arrives. */
    public void setPongDelayMillis(long pongDelayMillis) {
        this.pongDelayMillis = pongDelayMillis;
    }

    /** The open sockets. */
    public List<Session> sessions() {
        return sessions;
    }

    public boolean isLive(String app, String streamName, String rendition) {
        return liveRenditions(app, streamName).contains(rendition);
    }

    /** As its operator would: asks every subscriber to move to another edge. */
    public void moveSubscribers() throws JSONException {
        for (Session session : sessions) {
            if (!session.publisher) {
                JSONObject edge = new JSONObject().put("socketURL", subscriberUrl("ws", session.app, session.streamName));
                session.send(new JSONObject().put("type", "bye").put("otherEdges", new JSONArray().put(edge)));
            }
        }
    }

    @Override
    public void close() throws IOException {
        closing = true;
        timer.shutdownNow();
        for (Session session : sessions) {
            session.socket.close(1001, "Edge shutting down");
        }
        server.shutdown();
    }

    private MockResponse dispatch(String target) {
        if (closing) {
            return new MockResponse().setResponseCode(503);
        }
        String[] pathAndQuery = target.split("\\?", 2);
        String[] parts = pathAndQuery[0].split("/");
        if (parts.length == 6 && parts[2].equals("discovery") && parts[3].equals("v1")) {
            JSONArray urls = new JSONArray();
            if (!liveRenditions(parts[4], parts[5]).isEmpty()) {
                urls.put(subscriberUrl("http", parts[4], parts[5]));
            }
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(urls.toString());
        }
        if (parts.length == 6 && parts[2].equals("ingest") && parts[5].equals("session")
                && parts[4].lastIndexOf('_') > 0) {
            int split = parts[4].lastIndexOf('_');
            return new MockResponse().withWebSocketUpgrade(new Session(true, parts[3],
                    parts[4].substring(0, split), parts[4].substring(split + 1), null));
        }
        if (parts.length == 6 && parts[2].equals("egress") && parts[5].equals("session")) {
            String validationUrl = null;
            if (pathAndQuery.length == 2 && pathAndQuery[1].startsWith("validation_url=")) {
                validationUrl = pathAndQuery[1].substring("validation_url=".length());
            }
            return new MockResponse().withWebSocketUpgrade(new Session(false, parts[3], parts[4], null, validationUrl));
        }
        return new MockResponse().setResponseCode(404);
    }

    private String subscriberUrl(String scheme, String app, String streamName) {
        return scheme + "://" + host() + "/public/egress/" + app + "/" + streamName + "/session";
    }

    /** The live renditions of a stream, in the order their publishers connected. */
    private List<String> liveRenditions(String app, String streamName) {
        List<String> renditions = new ArrayList<>();
        for (Session session : sessions) {
            if (session.live && session.app.equals(app) && session.streamName.equals(streamName)) {
                renditions.add(session.rendition);
            }
        }
        return renditions;
    }

    private synchronized void handle(Session session, JSONObject message) throws JSONException {
        switch (message.getString("type")) {
            case "authenticate":
                if (username.equals(message.optString("username")) && password.equals(message.optString("password"))) {
                    session.authenticated = true;
                    session.send(new JSONObject().put("type", "authenticated"));
                } else {
                    timer.schedule(() -> session.socket.close(4004, "Authentication failed"),
                            LATENCY_MILLIS, TimeUnit.MILLISECONDS);
                }
                break;
            case "start-ingest":
                if (session.authenticated) {
                    session.ingestStartedAt = System.currentTimeMillis();
                    session.live = true;
                    session.send(new JSONObject().put("type", "ingest-started"));
                }
                break;
            case "stop-ingest":
                session.live = false;
                break;
            case "sdp.offer":
                offer(session, message.getString("offer"));
                break;
            case "ping":
                JSONObject pong = new JSONObject().put("type", "pong").put("validationCookie", session.validationCookie);
                timer.schedule(() -> session.send(pong), pongDelayMillis, TimeUnit.MILLISECONDS);
                break;
            case "set-quality-constraint-configuration":
                String variant = message.getJSONObject("configuration").getString("variant");
                if (liveRenditions(session.app, session.streamName).contains(variant)) {
                    session.rendition = variant;
                    session.send(new JSONObject().put("type", "quality-change").put("activeVariant", variant));
                }
                break;
            case "dataobject.send-message":
                sendChatMessage(session, message);
                break;
            case "dataobject.update":
                update(session, message);
                break;
            default:
                break;
        }
    }

    /**
     * Answers an offer, then sends the edge's candidates; a subscriber also gets the time zero and
     * the first frame information of the publisher it plays.
     */
    private void offer(Session session, String offer) throws JSONException {
        Session source = null;
        if (session.publisher) {
            session.offer = offer;
        } else {
            for (Session other : sessions) {
                if (other.live && other.offer != null && other.app.equals(session.app)
                        && other.streamName.equals(session.streamName) && other.rendition.equals(session.rendition)) {
                    source = other;
                }
            }
        }
        List<List<String>> sections = sections(offer);
        StringBuilder answer = new StringBuilder("v=0\r\no=- ").append(System.currentTimeMillis())
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (List<String> section : sections) {
            String direction = attribute(section, "a=(sendrecv|sendonly|recvonly|inactive)", "a=sendrecv");
            List<String> media = section;
            String answered = session.publisher && direction.startsWith("a=send") ? "recvonly" : "inactive";
            if (source != null && direction.matches("a=(recvonly|sendrecv)")) {
                for (List<String> sent : sections(source.offer)) {
                    if (sent.get(0).startsWith(section.get(0).substring(0, 7))
                            && attribute(sent, "a=(sendrecv|sendonly)", null) != null) {
                        media = sent;
                        answered = "sendonly";
                    }
                }
            }
            answer.append(media.get(0)).append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:")
                    .append(UUID.randomUUID().toString(), 0, 8).append("\r\na=ice-pwd:")
                    .append(UUID.randomUUID().toString().replace("-", ""))
                    .append("\r\n").append(attribute(section, "a=mid:.*", "a=mid:0"))
                    .append("\r\na=").append(answered).append("\r\n");
            for (String line : media) {
                if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:")) {
                    answer.append(line).append("\r\n");
                }
            }
        }
        session.send(new JSONObject().put("type", "sdp.offer-response").put("response", answer.toString()));
        for (int index = 0; index < sections.size(); index++) {
            session.send(new JSONObject().put("type", "ice.candidate").put("index", index)
                    .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + server.getPort() + " typ host"));
        }
        if (source != null) {
            long now = System.currentTimeMillis();
            session.send(new JSONObject().put("type", "time-zero")
                    .put("rtpTimestamp", (source.ingestStartedAt * 90) & 0xFFFFFFFFL));
            session.send(new JSONObject().put("type", "on-fi").put("pts", (now - source.ingestStartedAt) / 1000.0)
                    .put("payload", new JSONObject().put("streamName", source.streamName)
                            .put("rendition", source.rendition).put("ingestStartedAt", source.ingestStartedAt)));
        }
    }

    /** The lines of each m-section of an SDP. */
    private static List<List<String>> sections(String sdp) {
        List<List<String>> sections = new ArrayList<>();
        for (String line : sdp.split("\n")) {
            line = line.trim();
            if (line.startsWith("m=")) {
                sections.add(new ArrayList<>());
            }
            if (!sections.isEmpty()) {
                sections.get(sections.size() - 1).add(line);
            }
        }
        return sections;
    }

    private static String attribute(List<String> section, String pattern, String absent) {
        for (String line : section) {
            if (line.matches(pattern)) {
                return line;
            }
        }
        return absent;
    }

    /** To every other socket of the stream, to its publisher, or to the sockets named in "to". */
    private void sendChatMessage(Session sender, JSONObject message) throws JSONException {
        JSONObject destination = message.getJSONObject("destination");
        String tag = destination.getString("tag");
        JSONArray to = destination.optJSONArray("to");
        JSONObject out = new JSONObject().put("type", "dataobject.message")
                .put("msg", message.getString("msg")).put("sender", sender.traceId);
        for (Session session : streamSessions(sender)) {
            boolean named = false;
            for (int i = 0; to != null && i < to.length(); i++) {
                named |= session.traceId.equals(to.getString(i));
            }
            if (tag.equals("broadcast") ? session != sender : tag.equals("publisher") ? session.publisher : named) {
                session.send(out);
            }
        }
    }

    private void update(Session sender, JSONObject message) throws JSONException {
        String stream = sender.app + "/" + sender.streamName;
        JSONObject data = dataObjects.computeIfAbsent(stream, key -> new JSONObject());
        JSONObject changed = new JSONObject(data.toString());
        String response;
        try {
            response = apply(changed, message.getJSONObject("operation"));
        } catch (JSONException e) {
            response = "Malformed operation: " + e.getMessage();
        }
        sender.send(new JSONObject().put("type", "dataobject.update-response")
                .put("requestResponseCorrelationId", message.optString("requestResponseCorrelationId"))
                .put("response", response));
        if (response.equals(SUCCESS) && !changed.toString().equals(data.toString())) {
            dataObjects.put(stream, changed);
            for (Session session : streamSessions(sender)) {
                session.send(new JSONObject().put("type", "dataobject.broadcast").put("object", changed));
            }
        }
    }

    /** Applies an operation at the path in its keys; "success", or why it failed. */
    private static String apply(JSONObject data, JSONObject operation) throws JSONException {
        JSONArray keys = operation.getJSONArray("keys");
        JSONObject parent = data;
        for (int i = 0; i < keys.length() - 1; i++) {
            if (!parent.has(keys.getString(i))) {
                parent.put(keys.getString(i), new JSONObject());
            }
            parent = parent.optJSONObject(keys.getString(i));
            if (parent == null) {
                return "Not an object: " + keys.getString(i);
            }
        }
        String key = keys.getString(keys.length() - 1);
        boolean present = parent.has(key);
        Object current = parent.opt(key);
        String tag = operation.getString("tag");
        boolean refusesMissingKey = tag.matches("update|delete|list\\.remove")
                ? operation.optBoolean("failIfKeyMissing")
                : !tag.equals("add") && !operation.optBoolean("createIfKeyMissing");
        if (!present && refusesMissingKey) {
            return "Key missing: " + key;
        }
        switch (tag) {
            case "add":
                if (present && operation.optBoolean("failIfKeyPresent")) {
                    return "Key present: " + key;
                }
                parent.put(key, value(operation.getString("value")));
                break;
            case "update":
                parent.put(key, value(operation.getString("value")));
                break;
            case "delete":
                parent.remove(key);
                break;
            case "inc":
            case "dec":
                if (present && !(current instanceof Number)) {
                    return "Not a number: " + key;
                }
                double delta = tag.equals("inc") ? operation.getDouble("increment") : -operation.getDouble("decrement");
                parent.put(key, (present ? ((Number) current).doubleValue() : 0) + delta);
                break;
            case "cas":
                if (present && !same(current, value(operation.getString("compare")))) {
                    return "Compare failed: " + key;
                }
                parent.put(key, value(operation.getString("swap")));
                break;
            case "list.insert":
            case "list.remove":
                if (present && !(current instanceof JSONArray)) {
                    return "Not a list: " + key;
                }
                JSONArray list = present ? (JSONArray) current : new JSONArray();
                Object value = value(operation.getString("value"));
                int index = -1;
                for (int i = 0; i < list.length(); i++) {
                    index = index < 0 && same(list.get(i), value) ? i : index;
                }
                if (tag.equals("list.insert")) {
                    if (index >= 0 && operation.optBoolean("failIfValuePresent")) {
                        return "Value present: " + value;
                    }
                    parent.put(key, list.put(value));
                } else if (index >= 0) {
                    list.remove(index);
                } else if (present && operation.optBoolean("failIfValueMissing")) {
                    return "Value missing: " + value;
                }
                break;
            default:
                return "Unknown operation: " + tag;
        }
        return SUCCESS;
    }

    private static Object value(String json) throws JSONException {
        return new JSONTokener(json).nextValue();
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private List<Session> streamSessions(Session session) {
        List<Session> stream = new ArrayList<>();
        for (Session other : sessions) {
            if (other.app.equals(session.app) && other.streamName.equals(session.streamName)) {
                stream.add(other);
            }
        }
        return stream;
    }

    /** One open socket, a publisher's or a subscriber's, with what it received and was sent. */
    public class Session extends WebSocketListener {
        public final boolean publisher;
        public final String app;
        public final String streamName;
        /** A publisher's rendition, or the variant that a subscriber plays. */
        public volatile String rendition;
        /** The subscriber's validation_url, as it came in the query. */
        public final String validationUrl;
        public final String traceId = UUID.randomUUID().toString();
        public final String validationCookie = UUID.randomUUID().toString();
        public final List<JSONObject> received = new CopyOnWriteArrayList<>();
        public final List<JSONObject> sent = new CopyOnWriteArrayList<>();
        volatile boolean live;
        volatile long ingestStartedAt;
        volatile String offer;
        boolean authenticated;
        private WebSocket socket;

        Session(boolean publisher, String app, String streamName, String rendition, String validationUrl) {
            this.publisher = publisher;
            this.app = app;
            this.streamName = streamName;
            this.rendition = rendition;
            this.validationUrl = validationUrl;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            sessions.add(this);
            try {
                JSONObject init = new JSONObject().put("type", "init").put("traceId", traceId)
                        .put("validationCookie", validationCookie);
                if (!publisher) {
                    List<String> renditions = liveRenditions(app, streamName);
                    rendition = renditions.isEmpty() ? null : renditions.get(0);
                    send(init.put("activeVariant", rendition));
                    send(new JSONObject().put("type", "active-profiles").put("activeProfiles", new JSONArray(renditions)));
                } else {
                    send(init);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                received.add(message);
                handle(this, message);
            } catch (JSONException e) {
                webSocket.close(1003, "Not a JSON message");
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            closed();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            closed();
        }

        private void closed() {
            live = false;
            sessions.remove(this);
        }

        void send(JSONObject message) {
            sent.add(message);
            String text = message.toString();
            timer.schedule(() -> socket.send(text), LATENCY_MILLIS, TimeUnit.MILLISECONDS);
        }
    }
}
