/*
 * Runs as a foreground data-sync service that owns one NotifyChannel and one WakeSources, and
 * every nudge from WakeSources is forwarded to the channel with its reason. Each start command
 * posts the ongoing notification again, starts the channel on the credential the plugin stored if
 * there is one, and arms the wake sources. onDestroy disarms them before it closes the channel.
 * START_STICKY asks the system to recreate the service after it is killed, and because the
 * credential is read from the store, a recreated instance can reconnect without the page.
 */
package ai.jaldemex.mirasim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

/**
 * Foreground service that keeps the background notification path running: one
 * {@link NotifyChannel} on the stored credential, nudged by {@link WakeSources}.
 */
public class KeepaliveService extends Service {

    /** The keepalive notification's id; AttentionPoster never hands it out. */
    static final int NOTIFICATION_ID = AttentionPoster.KEEPALIVE_NOTIFICATION_ID;
    /**
     * The channel is created at low importance, so the ongoing notification stays quiet.
     */
    static final String CHANNEL_ID = "mirasim.keepalive";

    private NotifyChannel channel;
    private WakeSources wakeSources;

    @Override
    public void onCreate() {
        super.onCreate();
        channel = new NotifyChannel(this);
        // The lambda captures the field, so channel must be assigned before any nudge can fire;
        // that is why it is created first.
        wakeSources = new WakeSources(this, reason -> channel.nudge(reason));
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This must come first because the plugin starts the service with startForegroundService.
        final Notification notification = notification(getString(R.string.keepalive_channel_name), true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q the foreground type must be named; dataSync is also the type whose time limit
            // onTimeout handles.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        final JSONObject credential = ChannelCredentialStore.load(this);
        // This runs on every start command, repeat calls from the plugin included; with no stored
        // credential the service stays in the foreground with no channel running.
        if (credential != null) channel.ensureStarted(credential);
        wakeSources.arm();
        return START_STICKY;
    }

    /** The system's dataSync time limit ran out: stop, leaving a notification that says so. */
    @Override
    public void onTimeout(final int startId, final int fgsType) {
        // DETACH ends the foreground state but leaves the notification posted, so the notify below
        // replaces it under the same id.
        stopForeground(STOP_FOREGROUND_DETACH);
        final NotificationManager mgr = getSystemService(NotificationManager.class);
        // Posted as not ongoing, so the user can dismiss the notice.
        if (mgr != null) mgr.notify(NOTIFICATION_ID, notification(getString(R.string.keepalive_interrupted), false));
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Wake sources are disarmed first so no nudge reaches a channel that is already closed.
        wakeSources.disarm();
        channel.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // The service is only ever started, never bound.
        return null;
    }

    private Notification notification(final String text, final boolean ongoing) {
        final NotificationManager mgr = getSystemService(NotificationManager.class);
        if (mgr != null) {
            // Creating a channel that already exists only updates its name, so doing this for
            // every notification keeps the channel present.
            mgr.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.keepalive_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(ongoing)
                .build();
    }
}
