/*
 * Runs a local WebSocket server that plays both relay and host, for tests or from the command
 * line. A dial frame attaches a Link to its socket, and later relay frames with that session id go
 * to Link.onInner. With a secret, onInner first completes the sec1/sec2 exchange and unseals
 * frames; send seals replies once the peer is ready. The edges list is shared between addEdge and
 * watchAttention replies, and synchronized methods keep both on the server's lock. seen records
 * what arrived, in order, for tests to poll.
 */
package ai.jaldemex.mirasim;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the mirachannel rendezvous relay and the host node behind it (a server of the product's maker, not
 * available here): a WebSocket server on 127.0.0.1. Relay frames use {@code t}: {@code dial} for its own node id is
 * answered {@code dialed} with a session id (else {@code end}); {@code relay} carries the inner frames both ways.
 * The host answers {@code sec1} with {@code sec2} (its {@link MirachannelE2e} peer, same secret), {@code hello}
 * with {@code welcome} for the right token and {@code error} otherwise, {@code ping} with {@code pong}, and
 * {@code watchAttention} with its edges above {@code sinceEdgeSeq}; each edge added later is pushed to every
 * watcher. With a secret, inner frames are sealed both ways and unsealed ones are dropped.
 *
 * <p>Program: {@code PORT NODE_ID TOKEN [SECRET|-] [EDGES_FILE]}; each line of the edges file and of stdin is one
 * edge (JSON; {@code edgeSeq} defaults to the next number).
 */
public final class RelayStub extends WebSocketServer {

    private final String nodeId;
    private final String token;
    private final String secret;
    private final List<JSONObject> edges = new ArrayList<>();
    private final CountDownLatch listening = new CountDownLatch(1);
    /** What the relay and host received, in order: "dial", then each inner frame's type ("dropped" if unsealed). */
    public final BlockingQueue<String> seen = new LinkedBlockingQueue<>();

    public RelayStub(int port, String nodeId, String token, String secret) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        this.nodeId = nodeId;
        this.token = token;
        this.secret = secret;
    }

    public static void main(String[] args) throws Exception {
        final RelayStub relay = new RelayStub(Integer.parseInt(args[0]), args[1], args[2],
                args.length > 3 && !"-".equals(args[3]) ? args[3] : null);
        if (args.length > 4) {
            for (String line : Files.readAllLines(Paths.get(args[4]))) {
                if (!line.isBlank()) relay.addEdge(new JSONObject(line));
            }
        }
        relay.listen();
        System.out.println("relay stand-in on " + relay.url() + ", node " + args[1]);
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) relay.addEdge(new JSONObject(line));
        }
        Thread.currentThread().join();
    }

    /** Starts the server and waits until it accepts connections. */
    public RelayStub listen() throws InterruptedException {
        start();
        listening.await();
        return this;
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    /** Adds one edge and pushes it to every watcher. */
    public synchronized void addEdge(JSONObject edge) throws Exception {
        if (!edge.has("edgeSeq")) edge.put("edgeSeq", latest() + 1);
        edges.add(edge);
        for (WebSocket socket : getConnections()) {
            final Link link = socket.getAttachment();
            if (link != null && link.watching) link.send(attention(List.of(edge)));
        }
    }

    /** Sends an inner frame unsealed on every dialed link, whatever the secret. */
    public synchronized void sendPlain(JSONObject inner) throws Exception {
        for (WebSocket socket : getConnections()) {
            final Link link = socket.getAttachment();
            if (link != null) link.relay(inner.toString());
        }
    }

    /** Cuts every live link without a closing handshake, as a lost connection would. */
    public void dropLinks() {
        for (WebSocket socket : getConnections()) socket.closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped");
    }

    @Override
    public void onStart() {
        listening.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        note("error: " + e);
    }

    @Override
    public synchronized void onMessage(WebSocket socket, String text) {
        try {
            final JSONObject frame = new JSONObject(text);
            final Link link = socket.getAttachment();
            if ("dial".equals(frame.optString("t"))) {
                note("dial");
                if (!nodeId.equals(frame.optString("nodeId"))) {
                    socket.send(new JSONObject().put("t", "end").toString());
                    return;
                }
                final Link dialed = new Link(socket, UUID.randomUUID().toString());
                socket.setAttachment(dialed);
                socket.send(new JSONObject().put("t", "dialed").put("sessionId", dialed.sessionId).toString());
            } else if (link != null && "relay".equals(frame.optString("t"))
                    && link.sessionId.equals(frame.optString("sessionId"))) {
                link.onInner(new JSONObject(frame.getString("d")));
            }
        } catch (Exception e) {
            note("bad frame: " + e);
        }
    }

    private long latest() {
        long latest = 0;
        for (JSONObject edge : edges) latest = Math.max(latest, edge.optLong("edgeSeq"));
        return latest;
    }

    private JSONObject attention(List<JSONObject> batch) throws Exception {
        final JSONObject payload = new JSONObject().put("type", "attention")
                .put("edges", new JSONArray(batch)).put("latest", latest());
        return new JSONObject().put("type", "host").put("payload", payload);
    }

    private void note(String what) {
        System.out.println("relay <- " + what);
        seen.add(what);
    }

    /** One dialed session: its socket and, once the handshake ran, the host's e2e peer. */
    private final class Link {
        final WebSocket socket;
        final String sessionId;
        MirachannelE2e peer;
        boolean watching;

        Link(WebSocket socket, String sessionId) {
            this.socket = socket;
            this.sessionId = sessionId;
        }

        void onInner(JSONObject msg) throws Exception {
            if (secret != null) {
                if ("sec1".equals(msg.optString("type"))) {
                    note("sec1");
                    peer = new MirachannelE2e(true);
                    final String sec2 = new JSONObject(peer.sec1()).put("type", "sec2").toString();
                    peer.onSec2(msg, secret);
                    relay(sec2);
                    return;
                }
                if (!"sec".equals(msg.optString("type")) || peer == null || !peer.ready()) {
                    note("dropped");
                    return;
                }
                msg = new JSONObject(peer.open(msg));
            }
            final String type = msg.optString("type");
            final JSONObject payload = msg.optJSONObject("payload");
            note("host".equals(type) && payload != null ? payload.optString("type") : type);
            if ("hello".equals(type)) {
                send(new JSONObject().put("type", token.equals(msg.optString("token")) ? "welcome" : "error"));
            } else if ("ping".equals(type)) {
                send(new JSONObject().put("type", "pong"));
            } else if (payload != null && "watchAttention".equals(payload.optString("type"))) {
                final List<JSONObject> batch = new ArrayList<>();
                for (JSONObject edge : edges) {
                    if (edge.optLong("edgeSeq") > payload.optLong("sinceEdgeSeq")) batch.add(edge);
                }
                watching = true;
                send(attention(batch));
            }
        }

        void send(JSONObject msg) throws Exception {
            relay(peer != null && peer.ready() ? peer.seal(msg.toString()) : msg.toString());
        }

        void relay(String inner) throws Exception {
            socket.send(new JSONObject().put("t", "relay").put("sessionId", sessionId).put("d", inner).toString());
        }
    }
}
