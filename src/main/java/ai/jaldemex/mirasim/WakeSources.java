package ai.jaldemex.mirasim;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

/**
 * Reports wake beats to a {@link Listener}: screen-on, network (re)gained and
 * the periodic WAKE_TICK alarm. The constructor stores the application context
 * only; the receiver and the network callback are registered by {@link #arm()}
 * and dropped by {@link #disarm()}.
 */
final class WakeSources {

    /** Broadcast action of the periodic wake alarm; each tick re-arms the next one. */
    static final String ACTION_WAKE_TICK = "ai.jaldemex.mirasim.WAKE_TICK";
    /**
     * 10 minutes, which is 600,000 ms.
     */
    static final long WAKE_TICK_INTERVAL_MS = 10L * 60L * 1000L;

    /** Called once per beat with its source ("alarm", "screenOn" or "network"). */
    interface Listener {
        void onWake(String reason);
    }

    private final Context context;
    private final Listener listener;
    private BroadcastReceiver receiver;
    private ConnectivityManager.NetworkCallback networkCallback;

    WakeSources(Context appContext, Listener listener) {
        this.context = appContext.getApplicationContext();
        this.listener = listener;
    }

    /** Register the receiver + callback and schedule the first WAKE_TICK. Idempotent. */
    void arm() {
        // A non-null receiver marks the sources as armed, so a second arm does nothing.
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                if (ACTION_WAKE_TICK.equals(action)) {
                    // Re-arm before notifying, so the next tick is already set whatever the
                    // listener does.
                    scheduleWakeTick(ctx);
                    listener.onWake("alarm");
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    listener.onWake("screenOn");
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        // Not exported: SCREEN_ON is a system broadcast and the WAKE_TICK alarm
        // intent is pinned to this package via setPackage().
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(ACTION_WAKE_TICK);
        // SCREEN_ON reaches only receivers registered at runtime, which is why this registration
        // is dynamic.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Report a wake whenever a default network becomes available.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    listener.onWake("network");
                }
            };
            // If a default network already exists, onAvailable soon reports it, so arming while
            // online gives one "network" beat.
            connectivity.registerDefaultNetworkCallback(networkCallback);
        }

        // First tick ten minutes out; every tick re-arms its successor.
        scheduleWakeTick(context);
    }

    /** Unregister both registrations and cancel the pending alarm. Idempotent. */
    void disarm() {
        if (receiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
            receiver = null;
        }
        if (networkCallback != null) {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) connectivity.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling works because wakeTickIntent rebuilds a PendingIntent that matches the
        // scheduled one: same action, package and request code 0.
        if (alarmManager != null) alarmManager.cancel(wakeTickIntent(context));
    }

    /** The one WAKE_TICK PendingIntent, shared by scheduling and cancelling. */
    private static PendingIntent wakeTickIntent(Context context) {
        // The package pin makes the broadcast reach the not-exported receiver of this app.
        Intent intent = new Intent(ACTION_WAKE_TICK).setPackage(context.getPackageName());
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent. FLAG_IMMUTABLE is required for apps
        // targeting API 31 and later.
        return PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Schedule the next WAKE_TICK, allowed to fire while the device idles. */
    private static void scheduleWakeTick(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        // Elapsed time is immune to wall-clock changes, and WAKEUP wakes the device. The alarm is
        // inexact, and the system may defer it further while idle.
        alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + WAKE_TICK_INTERVAL_MS,
            wakeTickIntent(context));
    }
}
