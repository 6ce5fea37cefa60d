/*
 * Exercises the AttentionNotifier and EdgeGesture plugins through the page harness. The tests
 * cover posting and replacing notifications on the attention channel, opening that channel's
 * settings, and the device profile. They also cover delivering notification taps to the page on a
 * cold start and on a later intent, the exclusion rectangle for the left-edge gesture, and the id
 * mapping in AttentionPoster. The last test builds a session key whose hash falls on the keepalive
 * id, to show that the mapping steers around it.
 */
package ai.jaldemex.mirasim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.View;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AttentionNotifierTest {

    private static JSONObject post(int id, String title, String sessionKey) throws Exception {
        // The body is built from the title, so assertions can check both fields from one argument.
        return new JSONObject().put("id", id).put("title", title).put("body", "body of " + title)
                .put("channelName", "Chats").put("channelDesc", "Chat attention").put("sessionKey", sessionKey);
    }

    @Test
    public void postShowsTheNotificationAndTheSameIdReplacesIt() throws Exception {
        try (Page page = Page.start()) {
            final NotificationManager manager = page.app.getSystemService(NotificationManager.class);
            page.resolved("AttentionNotifier", "post", post(7, "First", "s-1"));
            page.resolved("AttentionNotifier", "post", post(7, "Second", "s-1"));
            // Two posts with id 7 leave a single notification that shows the second post's
            // content.
            assertEquals(1, shadowOf(manager).size());
            final Notification shown = shadowOf(manager).getNotification(7);
            assertEquals("mirasim.attention.v2", shown.getChannelId());
            assertEquals("Second", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("body of Second", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // In org.json, putting null removes the key, so this post has no id at all and must
            // fail.
            assertFalse(page.call("AttentionNotifier", "post", post(8, "No id", "s-2").put("id", null))
                    .getBoolean("success"));
        }
    }

    @Test
    public void openChannelSettingsOpensTheAttentionChannel() throws Exception {
        try (Page page = Page.start()) {
            page.resolved("AttentionNotifier", "openChannelSettings", new JSONObject());
            final Intent started = shadowOf(page.app).getNextStartedActivity();
            assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, started.getAction());
            assertEquals("ai.jaldemex.mirasim", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
            assertEquals("mirasim.attention.v2", started.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        }
    }

    @Test
    public void deviceProfileGivesTheManufacturer() throws Exception {
        // ShadowBuild overrides Build.MANUFACTURER for this test only.
        ShadowBuild.setManufacturer("Acme");
        try (Page page = Page.start()) {
            assertEquals("Acme", page.resolved("AttentionNotifier", "deviceProfile", new JSONObject())
                    .getString("manufacturer"));
        }
    }

    @Test
    public void tapOpensTheAppWithTheSessionKeyColdAndWarmOnce() throws Exception {
        final Intent tap;
        try (Page page = Page.start()) {
            page.resolved("AttentionNotifier", "post", post(5, "Done", "s-cold"));
            final NotificationManager manager = page.app.getSystemService(NotificationManager.class);
            // The intent saved in the notification's PendingIntent is what a tap would launch.
            tap = shadowOf(shadowOf(manager).getNotification(5).contentIntent).getSavedIntent();
        }
        // Starting a new page with that intent plays the part of a cold launch from the tap.
        try (Page page = Page.start(tap)) {
            final String listener = page.listen("AttentionNotifier", "attentionTap");
            assertEquals("s-cold", page.events(listener, 1).get(0).getString("sessionKey"));
            // newIntent delivers a warm tap with a different session key to the activity that is
            // already running.
            page.controller.newIntent(new Intent(tap).putExtra(AttentionPoster.EXTRA_SESSION_KEY, "s-warm"));
            // Exactly two events means the cold tap was not replayed when the warm one arrived.
            final List<JSONObject> taps = page.events(listener, 2);
            assertEquals(2, taps.size());
            assertEquals("s-warm", taps.get(1).getString("sessionKey")); // the cold tap came once
        }
    }

    @Test
    public void leftEdgeClaimExcludesTheBottomOfTheLeftEdge() throws Exception {
        try (Page page = Page.start()) {
            final View webView = page.activity.getBridge().getWebView();
            final int height = webView.getHeight();
            // A height of zero would mean layout has not run, and the rectangle check below would
            // be meaningless.
            assertTrue(height > 0);
            final float density = webView.getResources().getDisplayMetrics().density;
            page.resolved("EdgeGesture", "setLeftEdgeClaimed", new JSONObject().put("claimed", true));
            // The left edge is 24 dp wide, and the excluded bottom part is 200 dp or the full
            // height if that is shorter; for example, at density 2 and height 1000 the rectangle
            // is Rect(0, 600, 48, 1000).
            assertEquals(Collections.singletonList(new Rect(0, height - Math.min(Math.round(200 * density), height),
                    Math.round(24 * density), height)), webView.getSystemGestureExclusionRects());
            page.resolved("EdgeGesture", "setLeftEdgeClaimed", new JSONObject().put("claimed", false));
            // Releasing the claim clears every exclusion rectangle.
            assertTrue(webView.getSystemGestureExclusionRects().isEmpty());
        }
    }

    @Test
    public void notificationIdIsStablePerKeyAndNeverTheKeepaliveId() {
        assertEquals(AttentionPoster.notificationId("s-1"), AttentionPoster.notificationId("s-1"));
        // The same key gives the same id every time, and different keys give different ids.
        assertNotEquals(AttentionPoster.notificationId("s-1"), AttentionPoster.notificationId("s-2"));
        // A key whose FNV-1a hash is 1996 maps to 1001 before the keepalive guard: solve its last char.
        int inverse = 0x01000193;
        // This is a Newton iteration for the inverse of the odd FNV prime mod 2^32. The prime
        // squared is 1 mod 8, so the starting value is correct in 3 bits, and the correct bits
        // then double as 6, 12, 24 and 48, which covers all 32 after five steps.
        for (int i = 0; i < 5; i++) inverse *= 2 - 0x01000193 * inverse;
        // The hash before the last multiply must equal 1996 times the inverse, so that multiplying
        // by the prime gives 1996.
        final int beforeLast = 1996 * inverse;
        // Tries base-36 prefixes until one leaves a hash whose XOR with the needed value fits in
        // 16 bits, which is one Java char.
        for (int prefix = 0; ; prefix++) {
            final String head = Integer.toString(prefix, 36);
            int hash = 0x811C9DC5;
            for (int i = 0; i < head.length(); i++) hash = (hash ^ head.charAt(i)) * 0x01000193;
            // When the top 16 bits agree, the missing char is hash ^ beforeLast, and XORing it
            // back in yields beforeLast exactly.
            if (((hash ^ beforeLast) & 0xFFFF0000) == 0) {
                // The full key hashes to 1996, which would give the keepalive id 1001 without the
                // guard; the guard moves it to 1002.
                assertEquals(1002, AttentionPoster.notificationId(head + (char) (hash ^ beforeLast)));
                return;
            }
        }
    }
}
