package ai.jaldemex.mirasim;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Chat-attention notifications with tap-to-open.
 *
 * <p>Tapping a notification deep-links back to the chat via the
 * {@code mirasim.notify.sessionKey} extra; the tap survives process death because the
 * target rides the launch intent, not an in-memory listener.
 */
@CapacitorPlugin(name = "AttentionNotifier")
public class AttentionNotifierPlugin extends Plugin {

    /** The notification channel used for attention notifications. */
    static final String CHANNEL_ID = AttentionPoster.CHANNEL_ID;
    /** Intent extra carrying the notification's session key. */
    static final String EXTRA_SESSION_KEY = AttentionPoster.EXTRA_SESSION_KEY;

    /**
     * Post one notification. {@code {id, title, body, channelName, channelDesc, sessionKey?}}.
     * With no {@code sessionKey} the notification simply carries no deep link.
     */
    @PluginMethod
    public void post(final PluginCall call) {
        final Integer idObj = call.getInt("id");
        // getInt yields null when id is absent or not an integer.
        if (idObj == null) {
            call.reject("id required");
            return;
        }
        // Channel name/description are supplied by the caller.
        AttentionPoster.ensureChannel(this.getContext(),
                call.getString("channelName", "Attention"),
                call.getString("channelDesc", ""));
        // The id serves as both the notification id and the PendingIntent request code, so posting
        // the same id again replaces the earlier notification.
        AttentionPoster.post(
                this.getContext(),
                idObj,
                call.getString("title", ""),
                call.getString("body", ""),
                call.getString("sessionKey"));
        call.resolve();
    }

    /**
     * Opens the system settings screen for the {@link #CHANNEL_ID} notification channel so
     * the user can change its importance. The channel is ensured first so the screen exists.
     */
    @PluginMethod
    public void openChannelSettings(final PluginCall call) {
        // Only the first ensure in a process applies a name and description; the values passed
        // here may be ignored.
        AttentionPoster.ensureChannel(this.getContext(),
                call.getString("channelName", "Attention"),
                call.getString("channelDesc", ""));
        final Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, this.getContext().getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_ID);
        this.getActivity().startActivity(intent);
        call.resolve();
    }

    /** Device facts for the JS side — currently just the manufacturer string. */
    @PluginMethod
    public void deviceProfile(final PluginCall call) {
        final JSObject ret = new JSObject();
        // Guarded so the JS side always receives a string.
        ret.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
        call.resolve(ret);
    }

    // ---- tap delivery -------------------------------------------------------------

    @Override
    protected void handleOnNewIntent(final Intent intent) {
        super.handleOnNewIntent(intent);
        // Warm tap: SINGLE_TOP on the notification intent routes it here instead of starting a new
        // activity.
        deliverTap(intent);
    }

    @Override
    public void load() {
        // Cold start: the launching intent predates listener registration, so the event
        // is retained until the renderer subscribes.
        if (this.getActivity() != null) {
            deliverTap(this.getActivity().getIntent());
        }
    }

    private void deliverTap(final Intent intent) {
        if (intent == null) return;
        final String sessionKey = intent.getStringExtra(EXTRA_SESSION_KEY);
        if (sessionKey == null) return;
        intent.removeExtra(EXTRA_SESSION_KEY); // consume so the tap is delivered only once
        final JSObject data = new JSObject();
        data.put("sessionKey", sessionKey);
        // The final true keeps the event until a listener attaches, which is what lets a
        // cold-start tap outlast load running before the page subscribes.
        this.notifyListeners("attentionTap", data, true);
    }
}
