/*
 * Runs the keepalive path end to end under Robolectric against RelayStub, which records the frames
 * it receives in its seen queue and serves attention edges added with addEdge. Each test starts
 * the service through the ForegroundService plugin with a credential that names the relay, the
 * node and the token, sometimes adding the e2e master secret. It then waits for seen frames or
 * posted notifications. The tests cover start and stop, sealed and plain channels, a refused
 * token, the page-alive window, wake-driven pings and redials, credential changes, the dataSync
 * timeout, tampered frames, the edge checkpoint, notification titles, and a tampered stored
 * credential.
 */
package ai.jaldemex.mirasim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.util.Base64;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    /**
     * Used both as the relay's secret and as the credential's e2e value; the two must match for
     * sealed frames to open.
     */
    private static final String SECRET = "master-secret";

    private RelayStub relay;
    private Page page;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        page = Page.start();
        notifications = page.app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() throws Exception {
        page.close();
        // The relay is null when a test never started one; stop gets 1 s to close.
        if (relay != null) relay.stop(1000);
    }

    /** Starts the relay stand-in, sealing inner frames when it has the secret. */
    private void startRelay(String secret) throws Exception {
        // The credentials below reuse node-1 and token-1, so the relay accepts them unless a test
        // passes another token.
        relay = new RelayStub(0, "node-1", "token-1", secret).listen();
    }

    private JSONObject credential(String token, boolean e2e) throws Exception {
        final JSONObject credential = new JSONObject().put("rendezvous", relay.url()).put("nodeId", "node-1")
                .put("token", token);
        // Only credentials with the e2e field expect sealed frames; plain ones run the channel
        // unsealed.
        return e2e ? credential.put("e2e", SECRET) : credential;
    }

    private void start(JSONObject credential) throws Exception {
        page.resolved("ForegroundService", "start", new JSONObject().put("credential", credential));
    }

    private static JSONObject edge(String sessionKey, String kind, String status) throws Exception {
        return new JSONObject().put("sessionKey", sessionKey).put("kind", kind).put("status", status)
                .put("prompt", "Deploy " + sessionKey).put("askTitle", "Approve?");
    }

    /** The attention notification of that session, waiting up to 10 s for it. */
    private Notification posted(String sessionKey) throws Exception {
        // The id comes from the same mapping the poster uses, so the lookup finds that session's
        // notification.
        final int id = AttentionPoster.notificationId(sessionKey);
        // The channel posts from other threads, so the lookup polls for up to 10 s.
        page.await(() -> shadowOf(notifications).getNotification(id) != null, 10_000);
        return shadowOf(notifications).getNotification(id);
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Waits for the relay to see that frame, skipping others. */
    private void awaitSeen(String what, long ms) throws Exception {
        final long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // poll waits only for the time left, so non-matching frames are drained without
            // passing the deadline; a null result just loops until the while check ends it.
            if (what.equals(relay.seen.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS))) return;
        }
        throw new AssertionError("relay never saw " + what);
    }

    private boolean relaySees(String what, long ms) throws Exception {
        // Only the very next frame counts, unlike awaitSeen, so any other frame arriving first
        // fails the check.
        final String next = relay.seen.poll(ms, TimeUnit.MILLISECONDS);
        return what.equals(next);
    }

    @Test
    public void startRunsTheKeepaliveOnTheStoredCredentialAndStopEndsIt() throws Exception {
        startRelay(null);
        start(credential("token-1", false));
        final KeepaliveService service = (KeepaliveService) page.service(KeepaliveService.class);
        assertNotNull(service);
        // 1001 is the keepalive id, which KeepaliveService takes from AttentionPoster.
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(page.app.getString(R.string.keepalive_channel_name),
                notifications.getNotificationChannel(shadowOf(service).getLastForegroundNotification().getChannelId())
                        .getName().toString());
        // watchAttention reaching the relay shows that the stored credential was used to set up
        // the link.
        awaitSeen("watchAttention", 10_000);
        page.resolved("ForegroundService", "stop", new JSONObject());
        // stop ends the service and also erases the stored credential.
        assertNull(page.service(KeepaliveService.class));
        assertNull(ChannelCredentialStore.load(page.app));
    }

    @Test
    public void edgesBecomeNotificationsOverTheE2eChannel() throws Exception {
        startRelay(SECRET);
        // The edge is added before start, so it is already waiting when the channel begins to
        // watch.
        relay.addEdge(edge("s-1", "settled", "done"));
        start(credential("token-1", true));
        final Notification first = posted("s-1");
        assertNotNull(first);
        assertEquals("Done", title(first));
        assertEquals("Deploy s-1", text(first));
        // The tap intent carries the session key, so a tap opens that session.
        assertEquals("s-1", shadowOf(first.contentIntent).getSavedIntent()
                .getStringExtra(AttentionPoster.EXTRA_SESSION_KEY));
        relay.addEdge(edge("s-2", "settled", "failed"));
        assertEquals("Failed", title(posted("s-2")));
        // No frame was dropped on the sealed path.
        assertFalse(relay.seen.contains("dropped"));
    }

    @Test
    public void aWrongTokenStopsTheChannelUntilANewCredential() throws Exception {
        startRelay(SECRET);
        relay.addEdge(edge("s-1", "settled", "done"));
        start(credential("wrong", true));
        // hello arrives even with a wrong token; only after it does the relay refuse.
        awaitSeen("hello", 10_000);
        // The refused channel closes its link.
        assertTrue(page.await(() -> relay.getConnections().isEmpty(), 5_000));
        page.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        page.pump();
        // A screen-on wake after the refusal produces no frame within 500 ms, so the refused
        // channel does not redial.
        assertNull(relay.seen.poll(500, TimeUnit.MILLISECONDS));
        start(credential("token-1", true));
        // A new credential with the right token revives the channel, and the pending edge posts.
        assertNotNull(posted("s-1"));
    }

    @Test
    public void whileThePageIsAliveNothingIsPostedButTheCheckpointMoves() throws Exception {
        startRelay(null);
        // jsAlive is called before start, so the page counts as alive when the first edge arrives.
        page.resolved("ForegroundService", "jsAlive", new JSONObject());
        relay.addEdge(edge("s-1", "settled", "done"));
        start(credential("token-1", false));
        // The checkpoint reaches edgeSeq 1 even though nothing is posted, so that edge will not
        // post later either.
        assertTrue(page.await(() -> ChannelCredentialStore.lastEdgeSeq(page.app) == 1, 10_000));
        assertNull(shadowOf(notifications).getNotification(AttentionPoster.notificationId("s-1")));
        // Moving the clock 46 s makes jsAliveAgoMs 46 000, enough for native code to treat the
        // page as gone, so the next edge posts.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(46));
        relay.addEdge(edge("s-2", "settled", "done"));
        assertNotNull(posted("s-2"));
    }

    @Test
    public void wakeBeatsPingALiveLinkAndRedialADeadOne() throws Exception {
        startRelay(null);
        start(credential("token-1", false));
        awaitSeen("watchAttention", 10_000);
        page.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        page.pump();
        // A screen-on broadcast is one wake source, and on a live link it produces a ping.
        assertTrue(relaySees("ping", 5_000));
        final ConnectivityManager connectivity = page.app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            // A network becoming available is the second wake source.
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        assertTrue(relaySees("ping", 5_000));
        final AlarmManager alarms = page.app.getSystemService(AlarmManager.class);
        // Firing the scheduled alarm is the third; after it fires, the next alarm sits 600 000 ms
        // (10 min) after the current clock.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        page.pump();
        assertTrue(relaySees("ping", 5_000));
        assertEquals(SystemClock.elapsedRealtime() + 600_000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

        // Once the link is seen dead, a nudge dials at once; the backoff alone would wait 3 s.
        relay.dropLinks();
        final long end = System.currentTimeMillis() + 2_500;
        boolean dialed = false;
        // Nudges every 200 ms for 2.5 s, short of the 3 s backoff, so a dial inside this window
        // must come from a nudge.
        while (!dialed && System.currentTimeMillis() < end) {
            page.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            page.pump();
            // contains scans the whole queue, so other frames queued ahead of dial do not hide it.
            dialed = relay.seen.contains("dial");
            Thread.sleep(200);
        }
        assertTrue(dialed);
    }

    @Test
    public void aNewCredentialRedialsOnceAndKeepsTheNewLink() throws Exception {
        startRelay(null);
        start(credential("token-1", false));
        awaitSeen("watchAttention", 10_000);
        // The same relay written with a trailing slash is a new credential; the old link's late close must not
        // drop the new one.
        start(credential("token-1", false).put("rendezvous", relay.url() + "/"));
        // Exactly one dial follows, then hello and watchAttention on the new link.
        assertTrue(relaySees("dial", 5_000));
        assertTrue(relaySees("hello", 2_000));
        awaitSeen("watchAttention", 5_000);
        page.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        page.pump();
        // The ping shows the new link is still live after the old link closed.
        assertTrue(relaySees("ping", 5_000));
    }

    @Test
    public void openAutostartSettingsOpensTheMakersScreenWhenTheDeviceHasOne() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        // Without the maker's activity installed, nothing resolves and opened is false.
        assertFalse(page.resolved("ForegroundService", "openAutostartSettings", new JSONObject()).getBoolean("opened"));
        final ComponentName screen = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Registering the activity lets the resolve step find it on the second call.
        shadowOf(page.app.getPackageManager()).addActivityIfNotPresent(screen);
        assertTrue(page.resolved("ForegroundService", "openAutostartSettings", new JSONObject()).getBoolean("opened"));
        assertEquals(screen, shadowOf(page.app).getNextStartedActivity().getComponent());
    }

    @Test
    public void theDataSyncTimeoutStopsTheServiceAndSaysSo() throws Exception {
        startRelay(null);
        start(credential("token-1", false));
        // Calls onTimeout directly, as the system would when the dataSync limit runs out.
        page.service(KeepaliveService.class).onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        page.pump();
        assertNull(page.service(KeepaliveService.class));
        // The interrupted text replaces the keepalive notification under the same id, 1001.
        assertEquals(page.app.getString(R.string.keepalive_interrupted), text(shadowOf(notifications).getNotification(1001)));
    }

    @Test
    public void tamperedAndUnsealedFramesAreDropped() throws Exception {
        startRelay(SECRET);
        final MirachannelE2e client = new MirachannelE2e();
        final MirachannelE2e host = new MirachannelE2e(true);
        final JSONObject clientKey = new JSONObject(client.sec1());
        final JSONObject hostKey = new JSONObject(host.sec1());
        // Each side reads the other's sec1 frame as its sec2, so the pair ends up with matching
        // keys.
        host.onSec2(clientKey, SECRET);
        client.onSec2(hostKey, SECRET);
        final JSONObject sealed = new JSONObject(host.seal("{\"type\":\"welcome\"}"));
        assertEquals("{\"type\":\"welcome\"}", client.open(sealed));
        final byte[] ct = Base64.decode(sealed.getString("ct"), Base64.NO_WRAP);
        // Flipping one ciphertext bit must make the GCM tag check fail.
        ct[0] ^= 1;
        sealed.put("ct", Base64.encodeToString(ct, Base64.NO_WRAP));
        assertThrows(Exception.class, () -> client.open(sealed));

        start(credential("token-1", true));
        awaitSeen("watchAttention", 10_000);
        // The payload carries latest and a list of edges, each with its own edgeSeq.
        final JSONObject payload = new JSONObject().put("type", "attention").put("latest", 1)
                .put("edges", new JSONArray().put(edge("s-plain", "settled", "done").put("edgeSeq", 1)));
        relay.sendPlain(new JSONObject().put("type", "host").put("payload", payload));
        page.waitFor(500);
        // An unsealed attention payload on an e2e channel is ignored: nothing posts and the
        // checkpoint stays at 0.
        assertNull(shadowOf(notifications).getNotification(AttentionPoster.notificationId("s-plain")));
        assertEquals(0, ChannelCredentialStore.lastEdgeSeq(page.app));
    }

    @Test
    public void theCheckpointNeverRepostsAnEdgeAfterARedial() throws Exception {
        startRelay(null);
        relay.addEdge(edge("s-1", "settled", "done"));
        start(credential("token-1", false));
        assertNotNull(posted("s-1"));
        // Clearing the notifications makes any repost visible.
        notifications.cancelAll();
        // Dropping the links forces a redial and a fresh watchAttention.
        relay.dropLinks();
        awaitSeen("watchAttention", 10_000);
        page.waitFor(500);
        // The checkpoint from the first delivery keeps s-1 from posting again after the redial.
        assertNull(shadowOf(notifications).getNotification(AttentionPoster.notificationId("s-1")));
    }

    @Test
    public void titlesFollowWaitingThenFailedThenStalledThenDone() throws Exception {
        startRelay(null);
        // A waiting kind outranks a failed status; titles go waiting, failed, stalled, and Done
        // for any other status.
        relay.addEdge(edge("s-wait", "waiting", "failed"));
        relay.addEdge(edge("s-fail", "settled", "failed"));
        relay.addEdge(edge("s-stall", "settled", "stalled"));
        relay.addEdge(edge("s-other", "settled", "cancelled"));
        start(credential("token-1", false));
        assertEquals("Waiting for you", title(posted("s-wait")));
        // A waiting edge's text appends its ask title after " | ".
        assertEquals("Deploy s-wait | Approve?", text(posted("s-wait")));
        assertEquals("Failed", title(posted("s-fail")));
        assertEquals("Deploy s-fail", text(posted("s-fail")));
        assertEquals("Stalled", title(posted("s-stall")));
        assertEquals("Done", title(posted("s-other")));
    }

    @Test
    public void aTamperedStoredCredentialLoadsAsNull() throws Exception {
        final JSONObject credential = new JSONObject().put("nodeId", "node-1").put("token", "token-1");
        ChannelCredentialStore.save(page.app, credential);
        assertEquals(credential.toString(), ChannelCredentialStore.load(page.app).toString());
        final SharedPreferences prefs = page.app.getSharedPreferences("mirasim.channel", Context.MODE_PRIVATE);
        // The stored value is two Base64 parts joined by a colon; the Base64 alphabet has no
        // colon, so the split always yields exactly these parts.
        final String[] stored = prefs.getString("credential.v1", "").split(":");
        final byte[] ciphertext = Base64.decode(stored[1], Base64.NO_WRAP);
        ciphertext[0] ^= 1;
        prefs.edit().putString("credential.v1",
                stored[0] + ":" + Base64.encodeToString(ciphertext, Base64.NO_WRAP)).commit();
        // One flipped ciphertext bit makes load return null rather than a garbled credential.
        assertNull(ChannelCredentialStore.load(page.app));
    }
}
