/*
 * Bridges the page to the native keepalive path. start stores an optional channel credential
 * before it launches KeepaliveService in the foreground, because the service reads that credential
 * from the store when it starts; stop undoes both steps. jsAlive writes a monotonic timestamp into
 * a static field, and native code reads it through jsAliveAgoMs to judge whether the page is still
 * listening. openAutostartSettings launches a maker-specific settings screen when one resolves and
 * reports whether it did.
 */
package ai.jaldemex.mirasim;

import android.content.Intent;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Keeps the background notification path alive: starts and stops {@link KeepaliveService},
 * stores the channel credential, and records when the page's JS last reported alive.
 */
@CapacitorPlugin(name = "ForegroundService")
public class ForegroundServicePlugin extends Plugin {

    /** elapsedRealtime of the page's last jsAlive; -1 until it first calls. */
    private static volatile long jsAliveAt = -1;

    /** Milliseconds since the page last called jsAlive; Long.MAX_VALUE before it ever did. */
    static long jsAliveAgoMs() {
        // The volatile field is read once, so the sign check and the subtraction use the same
        // value even if jsAlive writes in between.
        final long at = jsAliveAt;
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes; for
        // example, a call at 10 000 ms read at 55 000 ms gives 45 000.
        return at < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() - at;
    }

    /** Saves {@code credential} when given, then starts the keepalive service in the foreground. */
    @PluginMethod
    public void start(final PluginCall call) {
        final JSONObject credential = call.getObject("credential");
        // The credential is saved before the service starts because onStartCommand loads it from
        // the store; with no credential in the call, the one already stored is kept.
        if (credential != null) ChannelCredentialStore.save(getContext(), credential);
        // startForegroundService obliges the service to call startForeground soon, and
        // onStartCommand does that before anything else.
        ContextCompat.startForegroundService(getContext(), new Intent(getContext(), KeepaliveService.class));
        call.resolve();
    }

    /** Stops the keepalive service and forgets the credential. */
    @PluginMethod
    public void stop(final PluginCall call) {
        // Stopping runs onDestroy, which disarms the wake sources and closes the channel.
        getContext().stopService(new Intent(getContext(), KeepaliveService.class));
        ChannelCredentialStore.clear(getContext());
        call.resolve();
    }

    /** The page reports it is alive; while it is, native posts no attention notifications. */
    @PluginMethod
    public void jsAlive(final PluginCall call) {
        jsAliveAt = SystemClock.elapsedRealtime();
        call.resolve();
    }

    /** Opens this maker's autostart settings screen when the device has one: {@code {opened}}. */
    @PluginMethod
    public void openAutostartSettings(final PluginCall call) {
        // Null when the device has no matching screen; then nothing is started and the reply says
        // opened false.
        final Intent intent = VendorAutostart.resolve(getContext());
        if (intent != null) {
            // Starting an activity from a Context that is not an activity needs NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
        final JSObject ret = new JSObject();
        ret.put("opened", intent != null);
        call.resolve(ret);
    }
}
