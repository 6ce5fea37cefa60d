package ai.jaldemex.mirasim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Native attention-notification poster: the channel, id scheme, and tap intent for
 * chat-attention notifications.
 */
final class AttentionPoster {

    /** Channel for chat-attention notifications. */
    static final String CHANNEL_ID = "mirasim.attention.v2";
    /** Intent extra carrying the session key. */
    static final String EXTRA_SESSION_KEY = "mirasim.notify.sessionKey";
    /** Older channel ids deleted when the current channel is ensured. */
    private static final String[] OBSOLETE_CHANNEL_IDS = { "mirasim.attention" };
    /** The keepalive notification id — the one id the hash must never produce. */
    static final int KEEPALIVE_NOTIFICATION_ID = 1001;

    /** Set once the channel has been ensured in this process. */
    private static volatile boolean channelEnsured = false;

    private AttentionPoster() {}

    /** Stable per-session notification id: FNV-1a over the key's UTF-16 units, mapped to a
     *  positive id that is never the keepalive id. */
    static int notificationId(final String sessionKey) {
        int hash = 0x811C9DC5; // FNV-1a 32-bit offset basis
        for (int i = 0; i < sessionKey.length(); i++) {
            hash = (hash ^ sessionKey.charAt(i)) * 0x01000193; // deliberately modular 32-bit
        }
        // hash >>> 1 spans 0..2147483647. The modulo gives 0..2147483643 and +3 yields
        // 3..2147483646, so ids stay positive and never overflow. Example: 2147483647 % 2147483644
        // = 3, giving id 6.
        final int id = ((hash >>> 1) % 2147483644) + 3;
        // A key landing on 1001 is shifted to 1002, so 1002 can come from two different keys.
        return id == KEEPALIVE_NOTIFICATION_ID ? KEEPALIVE_NOTIFICATION_ID + 1 : id;
    }

    /** Ensure the current channel exists and delete obsolete channels. Runs once per process. */
    static void ensureChannel(final Context context, final String name, final String description) {
        // Later calls return here, so the name and description from the first successful call win
        // for the rest of the process.
        if (channelEnsured) return;

        final NotificationManager mgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr == null) return;

        // Set only once a NotificationManager is available, so a null manager leaves later calls
        // free to retry.
        channelEnsured = true;

        final NotificationChannel channel =
                new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);
        channel.enableVibration(true);
        // PRIVATE hides the content on a secure lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        mgr.createNotificationChannel(channel);

        for (final String obsoleteId : OBSOLETE_CHANNEL_IDS) {
            mgr.deleteNotificationChannel(obsoleteId);
        }
    }

    /** Post (or update in place) one chat-attention notification. Tapping it opens
     *  {@link MainActivity} with {@link #EXTRA_SESSION_KEY}. A {@link SecurityException}
     *  (notification permission denied) is swallowed. */
    static void post(
            final Context context,
            final int id,
            final String title,
            final String body,
            final String sessionKey) {
        final Intent intent = new Intent(context, MainActivity.class);
        // Reuse the existing task root and route the tap in via onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (sessionKey != null) {
            intent.putExtra(EXTRA_SESSION_KEY, sessionKey);
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the same
        // request code, so a reposted id carries the newest sessionKey.
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                id, // distinct requestCode per notification so each extra is independent
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setOnlyAlertOnce(false) makes every update of the same id alert again, and setAutoCancel
        // dismisses it on tap.
        final NotificationCompat.Builder b =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title == null ? "" : title)
                        .setContentText(body == null ? "" : body)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(false)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

        try {
            NotificationManagerCompat.from(context).notify(id, b.build());
        } catch (final SecurityException ignored) {
            // Notification permission not granted — silence is the fallback.
        }
    }
}
