package ai.jaldemex.mirasim;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background notification path: holds one mirachannel link over the rendezvous
 * relay, subscribes to the attention edge feed and posts a system notification
 * for each new edge while the page's JS is not alive.
 *
 * <p>When the stored credential carries an {@code e2e} secret, the channel
 * handshakes through {@link MirachannelE2e} and seals every message after that;
 * without one the channel runs in plaintext. A channel error marks the
 * credential as rejected and stops the channel until a new credential arrives.
 */
final class NotifyChannel {

    private static final String TAG = "mirasim.notify-channel";
    /** The page's JS counts as dormant once it has not reported alive for this long. */
    private static final long JS_ALIVE_MS = 45_000L;
    /** Inbound silence this long means the socket is dead - redial instead of pinging forever. */
    private static final long DEAD_AFTER_MS = 120_000L;
    /**
     * Keepalive runs only after welcome. Against DEAD_AFTER_MS this is about four unanswered
     * intervals before a redial.
     */
    private static final long PING_MS = 30_000L;
    /**
     * Redial waits double after each drop: 3s, 6s, 12s, 24s, 48s, 96s, then stay at 120s. Welcome,
     * start and nudge reset the wait to 3s.
     */
    private static final long BACKOFF_MIN_MS = 3_000L;
    private static final long BACKOFF_MAX_MS = 120_000L;

    private final Context context;
    /**
     * One thread runs every ping and redial task in turn. Each task still takes this object's
     * monitor.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final OkHttpClient http = new OkHttpClient();

    // All fields below are guarded by this object's monitor.
    private boolean closed;
    private boolean stopped;
    private boolean authRejected; // terminal until a fresh credential arrives
    private JSONObject credential;
    private String startedWith; // signature of the last credential we started on
    private WebSocket socket;
    private String sessionId;
    private MirachannelE2e e2e;
    private boolean authed;
    private long lastInboundAt;
    private long backoffMs = BACKOFF_MIN_MS;
    private ScheduledFuture<?> reconnectTimer;
    private ScheduledFuture<?> pingTimer;

    NotifyChannel(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Ensure the channel runs for this credential: (re)start only when the
     * credential actually changed, the channel had stopped, or its credential
     * was rejected.
     */
    synchronized void ensureStarted(JSONObject cred) {
        String signature = cred.toString();
        // The signature is the credential's JSON text. An unchanged credential on a live channel
        // is a no-op. A stopped or rejected channel restarts even with the same credential.
        if (signature.equals(startedWith) && !stopped && !authRejected) return;
        startedWith = signature;
        start(cred);
    }

    /** (Re)start with this credential: drop any existing link and auth fresh. */
    synchronized void start(JSONObject cred) {
        if (closed) return;
        credential = cred;
        authRejected = false; // a fresh credential may succeed where the last one was refused
        stopped = false;
        // Reset the wait so the first drop on a new credential retries after 3s.
        backoffMs = BACKOFF_MIN_MS;
        reconnectNow();
    }

    synchronized void stop() {
        stopped = true;
        teardown();
        // Only stop cancels the ping timer. teardown leaves it, because redials reuse it.
        if (pingTimer != null) {
            pingTimer.cancel(false);
            pingTimer = null;
        }
    }

    synchronized void close() {
        stop();
        // Set after stop, so from now on start returns early and nothing restarts the socket.
        closed = true;
        timer.shutdown();
    }

    /** Wake hint: a live socket gets a refresh ping, a dead one a clean redial. */
    synchronized void nudge(String reason) {
        if (stopped || authRejected || credential == null) return;
        // No socket, or at least 120s of inbound silence, counts as dead: redial at once with the
        // wait reset. Otherwise a ping refreshes the link. The ping is dropped if no session is
        // dialed yet.
        if (socket == null || System.currentTimeMillis() - lastInboundAt >= DEAD_AFTER_MS) {
            backoffMs = BACKOFF_MIN_MS;
            reconnectNow();
        } else {
            sendMirachannel("{\"type\":\"ping\"}");
        }
    }

    private synchronized void reconnectNow() {
        // Any previous link and pending redial go first, so at most one socket is live.
        teardown();
        if (stopped || authRejected || credential == null) return;
        String rendezvous = credential.optString("rendezvous", "");
        String nodeId = credential.optString("nodeId", "");
        // Without both fields the channel stays idle with no retry timer. Only another start or
        // nudge tries again.
        if (rendezvous.isEmpty() || nodeId.isEmpty()) return;
        Request request = new Request.Builder().url(rendezvous).build();
        // A fresh socket starts its silence clock now, so silence on the old link does not mark it
        // dead.
        lastInboundAt = System.currentTimeMillis();
        socket = http.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                try {
                    // The first frame asks the relay for the node. The relay answers with "dialed"
                    // and a sessionId.
                    ws.send(new JSONObject()
                            .put("t", "dial")
                            .put("nodeId", nodeId)
                            .put("transport", "relay")
                            .toString());
                } catch (Exception e) {
                    Log.w(TAG, "dial failed", e);
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                onWire(text);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                // A normal close and a failure both redial, but only for the live socket: one that
                // teardown already replaced reports its close late. scheduleRedial ignores repeats
                // while a redial is pending.
                synchronized (NotifyChannel.this) {
                    if (ws == socket) scheduleRedial();
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable error, Response response) {
                synchronized (NotifyChannel.this) {
                    if (ws == socket) scheduleRedial();
                }
            }
        });
        // Created once and kept across redials.
        if (pingTimer == null) {
            pingTimer = timer.scheduleWithFixedDelay(this::pingTick, PING_MS, PING_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** Drop the live link (timers other than ping included). Caller owns stopped/authRejected. */
    private synchronized void teardown() {
        if (socket != null) {
            try {
                // 1000 is the WebSocket normal-closure code.
                socket.close(1000, null);
            } catch (Exception ignored) {
            }
            socket = null;
        }
        // Session state belongs to the socket. Until the next "dialed", sendRelay drops every
        // outbound frame.
        sessionId = null;
        e2e = null;
        authed = false;
        if (reconnectTimer != null) {
            reconnectTimer.cancel(false);
            reconnectTimer = null;
        }
    }

    private synchronized void scheduleRedial() {
        // After a ping timeout or "end" the socket is still open, so it is closed before state is
        // cleared. Closing one that already closed or failed does nothing.
        if (socket != null) socket.close(1000, null);
        socket = null;
        sessionId = null;
        e2e = null;
        authed = false;
        // A pending reconnectTimer absorbs duplicate triggers, for example "end" followed by
        // onClosed.
        if (stopped || authRejected || reconnectTimer != null) return;
        long wait = backoffMs;
        backoffMs = Math.min(BACKOFF_MAX_MS, backoffMs * 2);
        reconnectTimer = timer.schedule(() -> {
            // This runs on the timer thread, so it takes the monitor itself.
            synchronized (NotifyChannel.this) {
                reconnectTimer = null;
                reconnectNow();
            }
        }, wait, TimeUnit.MILLISECONDS);
    }

    private synchronized void pingTick() {
        if (socket == null) return;
        // Strictly over 120s here, while nudge redials at exactly 120s. Checked before welcome too,
        // so a dial or handshake that is never answered is redialed.
        if (System.currentTimeMillis() - lastInboundAt > DEAD_AFTER_MS) {
            // A socket that stopped answering is dead weight - time it out
            // here and redial.
            scheduleRedial();
            return;
        }
        // No pings before welcome, so unauthenticated links are never kept alive.
        if (!authed) return;
        sendMirachannel("{\"type\":\"ping\"}");
    }

    // ── mirachannel wire ──────────────────────────────────────────────────────

    private synchronized void onWire(String text) {
        // Every inbound frame resets the silence clock, even one dropped below.
        lastInboundAt = System.currentTimeMillis();
        try {
            JSONObject msg = new JSONObject(text);
            String type = msg.optString("t", "");
            if ("dialed".equals(type)) {
                // getString throws when sessionId is missing. The catch logs the frame and drops
                // it.
                sessionId = msg.getString("sessionId");
                // With a secret, the handshake runs first and hello is sent sealed after sec2.
                // Without one, hello goes out in plaintext right away.
                String masterSecret = credential.optString("e2e", "");
                if (!masterSecret.isEmpty()) {
                    e2e = new MirachannelE2e();
                    sendRelay(e2e.sec1());
                } else {
                    // A credential without an e2e secret runs the channel in
                    // plaintext.
                    sendRelay(helloFrame());
                }
            } else if ("relay".equals(type)) {
                // Relay frames for any other session, such as a stale one, are ignored.
                if (sessionId != null && sessionId.equals(msg.optString("sessionId"))) {
                    onInner(msg.getString("d"));
                }
            } else if ("end".equals(type)) {
                scheduleRedial();
            }
        } catch (Exception e) {
            Log.w(TAG, "wire frame dropped", e);
        }
    }

    /**
     * Called only from onWire, so it runs under the monitor. So do onMirachannel, onAttention and
     * postEdge.
     */
    private void onInner(String inner) throws Exception {
        JSONObject frame = new JSONObject(inner);
        String type = frame.optString("type", "");
        // Without an e2e secret no handshake was started, so e2e stays null
        // and the sec2 branch never fires.
        String masterSecret = credential.optString("e2e", "");
        if ("sec2".equals(type) && e2e != null) {
            e2e.onSec2(frame, masterSecret);
            // The token in hello is sent only after sec2, sealed with the new session.
            sendRelay(e2e.seal(helloFrame()));
        } else if ("sec".equals(type) && e2e != null && e2e.ready()) {
            // A "sec" frame that arrives before the handshake is ready falls through. It is
            // dropped below when a secret is set.
            onMirachannel(new JSONObject(e2e.open(frame)));
        } else if (masterSecret.isEmpty()) {
            // An unencrypted mirachannel message; only a credential without an
            // e2e secret runs the channel in plaintext.
            onMirachannel(frame);
        } else {
            // With a secret set, plaintext frames are never acted on.
            Log.w(TAG, "unsealed frame dropped");
        }
    }

    private void onMirachannel(JSONObject msg) throws Exception {
        String type = msg.optString("type", "");
        if ("welcome".equals(type)) {
            // authed enables pings. The reset gives the next drop after a good session a 3s retry.
            authed = true;
            backoffMs = BACKOFF_MIN_MS;
            // Report this client as not visible, then subscribe to the
            // attention stream from the saved checkpoint.
            sendHostEnvelope(new JSONObject().put("type", "clientVisibility").put("visible", false));
            long lastEdgeSeq = ChannelCredentialStore.lastEdgeSeq(context);
            sendHostEnvelope(new JSONObject().put("type", "watchAttention").put("on", true).put("sinceEdgeSeq", lastEdgeSeq));
        } else if ("error".equals(type)) {
            // Stop retrying with a rejected credential; ensureStarted with a
            // new one restarts the channel.
            Log.w(TAG, "channel error: " + msg);
            // authRejected blocks nudge, reconnectNow and scheduleRedial. The onClosed that
            // teardown triggers therefore does not redial.
            authRejected = true;
            teardown();
        } else if ("host".equals(type)) {
            JSONObject payload = msg.optJSONObject("payload");
            if (payload != null && "attention".equals(payload.optString("type"))) onAttention(payload);
        }
    }

    private void onAttention(JSONObject payload) {
        // The checkpoint always advances; edges are only posted here while the
        // page's JS is dormant, since live JS posts its own notifications.
        long lastEdgeSeq = ChannelCredentialStore.lastEdgeSeq(context);
        // Checked once per batch, at least 45s since JS last reported alive.
        boolean jsDormant = ForegroundServicePlugin.jsAliveAgoMs() >= JS_ALIVE_MS;
        JSONArray edges = payload.optJSONArray("edges");
        if (edges != null) {
            for (int i = 0; i < edges.length(); i++) {
                JSONObject edge = edges.optJSONObject(i);
                if (edge == null) continue;
                long seq = edge.optLong("edgeSeq", 0);
                // Edges at or below the checkpoint were already seen, so the replay after a redial
                // posts nothing twice. A missing edgeSeq reads as 0 and is skipped.
                if (seq <= lastEdgeSeq) continue;
                lastEdgeSeq = Math.max(lastEdgeSeq, seq);
                if (jsDormant) postEdge(edge);
            }
        }
        // The checkpoint never moves back. Example: checkpoint 10, edges 11 and 12, latest 15 → 15
        // is saved, and 13 to 15 are never posted.
        long feedLatest = payload.optLong("latest", lastEdgeSeq);
        ChannelCredentialStore.saveLastEdgeSeq(context, Math.max(lastEdgeSeq, feedLatest));
    }

    /** Post one edge as a system notification (a waiting edge wins over its status). */
    private void postEdge(JSONObject edge) {
        String sessionKey = edge.optString("sessionKey", "");
        String kind = edge.optString("kind", "settled");
        String status = edge.optString("status", "done");
        String prompt = edge.optString("prompt", "");
        if (prompt.isEmpty()) prompt = edge.optString("title", "");
        String askTitle = edge.optString("askTitle", "");
        // Precedence: a waiting kind wins, then failed, then stalled, and anything else reads as
        // done.
        String title = "waiting".equals(kind) ? context.getString(R.string.notify_waiting)
                : "failed".equals(status) ? context.getString(R.string.notify_failed)
                : "stalled".equals(status) ? context.getString(R.string.notify_stalled)
                : context.getString(R.string.notify_done);
        // Example: prompt "Deploy", askTitle "Approve?" → body "Deploy | Approve?". Other kinds
        // show the prompt alone.
        String body = "waiting".equals(kind) && !askTitle.isEmpty() ? prompt + " | " + askTitle : prompt;
        AttentionPoster.ensureChannel(context, context.getString(R.string.notify_channel_name),
                context.getString(R.string.notify_channel_desc));
        AttentionPoster.post(context, AttentionPoster.notificationId(sessionKey), title, body, sessionKey);
    }

    // ── outbound helpers ──────────────────────────────────────────────────────

    private String helloFrame() throws Exception {
        return new JSONObject()
                .put("type", "hello")
                .put("v", 1)
                .put("client", new JSONObject()
                        .put("name", "mirasim-notify")
                        .put("platform", "android-native"))
                .put("token", credential.optString("token", ""))
                .toString();
    }

    private void sendHostEnvelope(JSONObject payload) throws Exception {
        sendMirachannel(new JSONObject().put("type", "host").put("payload", payload).toString());
    }

    private void sendMirachannel(String json) {
        try {
            // Sealed only once the handshake is ready.
            sendRelay(e2e != null && e2e.ready() ? e2e.seal(json) : json);
        } catch (Exception e) {
            Log.w(TAG, "send failed", e);
        }
    }

    private void sendRelay(String d) throws Exception {
        // Fields are read once. With no socket or no session the frame is dropped without an
        // error.
        WebSocket ws = socket;
        String sid = sessionId;
        if (ws == null || sid == null) return;
        ws.send(new JSONObject().put("t", "relay").put("sessionId", sid).put("d", d).toString());
    }
}
