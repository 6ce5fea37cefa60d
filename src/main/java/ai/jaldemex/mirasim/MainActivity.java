/*
 * Hosts the page in Capacitor's bridge and registers the app's native plugins before the bridge is
 * built.
 */
package ai.jaldemex.mirasim;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's one activity: hosts the page in Capacitor's bridge and registers the native plugins. */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Plugins must be registered before the bridge is built in super.onCreate.
        registerPlugin(ApkUpdaterPlugin.class);
        registerPlugin(AttentionNotifierPlugin.class);
        registerPlugin(EdgeGesturePlugin.class);
        registerPlugin(SaveFilePlugin.class);
        // Registering this plugin is what lets the page start and stop KeepaliveService.
        registerPlugin(ForegroundServicePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
