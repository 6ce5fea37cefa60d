/*
 * Drives MainActivity as its web page and the Android system would in a running process. Calls go
 * in as JSON through the bridge's message handler, and answers come back as scripts that
 * PageWebView records. Nothing advances except through pump, which idles the main looper, runs or
 * destroys the services Robolectric only records, and parses recorded scripts into received. call,
 * events, listen and waitFor all loop on pump. Construction resets shared static state before the
 * activity is built, and close tears down services before the activity.
 */
package ai.jaldemex.mirasim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the page's JS and Android's part around MainActivity: calls plugins through the bridge's MessageHandler as
 * native-bridge.js does, reads back what native sends to the page, and runs or destroys the services the app starts
 * or stops.
 */
final class Page implements AutoCloseable {

    /**
     * Native messages to the page are scripts of the form window.Capacitor.fromNative(JSON); pump
     * removes this prefix and the last character to get the JSON.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /** Called with "Plugin.event" and the data of each event a listener receives. */
    BiConsumer<String, JSONObject> onEvent;

    /**
     * Bridge's msgHandler, read by reflection in the constructor; post hands it the same JSON the
     * page's bridge script would.
     */
    private final MessageHandler handler;
    /**
     * Every fromNative message so far, never cleared, so call and events always scan from the
     * start and an answer stays findable after it arrives.
     */
    private final List<JSONObject> received = new ArrayList<>();
    /**
     * Maps a listener's callback id to "Plugin.event", which lets pump tell event messages apart
     * from call answers.
     */
    private final Map<String, String> listeners = new HashMap<>();
    /**
     * Running services keyed by class name, with at most one controller per class, so a second
     * start reuses the instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Pre-incremented from 0, so the first callback id is "1"; ids are unique only within one
     * Page.
     */
    private int nextCallbackId;
    /**
     * Start ids passed to onStartCommand, counting up from 1 across all services of this Page.
     */
    private int startId;

    private Page(Intent intent) throws Exception {
        StandIns.install();
        freshProcess();
        synchronized (PageWebView.SCRIPTS) {
            PageWebView.SCRIPTS.clear();
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        final Field field = Bridge.class.getDeclaredField("msgHandler");
        field.setAccessible(true);
        handler = (MessageHandler) field.get(activity.getBridge());
    }

    static Page start() throws Exception {
        return new Page(new Intent(Intent.ACTION_MAIN));
    }

    static Page start(Intent intent) throws Exception {
        return new Page(intent);
    }

    /** Calls a plugin method and returns native's answer: {success, data} or {success:false, error{message, code}}. */
    JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        final String callbackId = post(plugin, method, options);
        final JSONObject[] answer = new JSONObject[1];
        // Pumps every 10 ms for up to 30 s until a fromNative message carries this callback id;
        // the one-element array lets the lambda hand the match out.
        await(() -> (answer[0] = answer(callbackId)) != null, 30_000);
        if (answer[0] == null) throw new AssertionError(plugin + "." + method + " did not answer");
        return answer[0];
    }

    /** Resolved data of a call, failing on a reject. */
    JSONObject resolved(String plugin, String method, JSONObject options) throws Exception {
        final JSONObject answer = call(plugin, method, options);
        if (!answer.getBoolean("success")) throw new AssertionError(plugin + "." + method + " rejected: " + answer);
        // A resolve without data gives an empty object, so callers can read fields without a null
        // check.
        return answer.optJSONObject("data") != null ? answer.getJSONObject("data") : new JSONObject();
    }

    /** Subscribes to a plugin event as the page's addListener does; returns the listener's callback id. */
    String listen(String plugin, String event) throws Exception {
        final String callbackId = post(plugin, "addListener", new JSONObject().put("eventName", event));
        // Registered before the pump below, so events delivered during that pump already reach
        // onEvent.
        listeners.put(callbackId, plugin + "." + event);
        pump();
        return callbackId;
    }

    /** The data of each event the listener has received, waiting up to 10 s until there are at least that many. */
    List<JSONObject> events(String callbackId, int atLeast) throws InterruptedException {
        final List<JSONObject> out = new ArrayList<>();
        // Rebuilds the list from all of received on each pass, so it holds every matching event,
        // not just new ones. After 10 s it returns what it has, even if that is fewer than
        // atLeast.
        await(() -> {
            out.clear();
            for (JSONObject msg : received) {
                if (callbackId.equals(msg.optString("callbackId"))) out.add(msg.optJSONObject("data"));
            }
            return out.size() >= atLeast;
        }, 10_000);
        return out;
    }

    /** Pumps until the condition holds or the time is up; returns the condition. */
    boolean await(BooleanSupplier condition, long ms) throws InterruptedException {
        // The condition is checked after each pump and before the clock, so a condition that is
        // already true is seen even with ms 0; the loop can overrun the deadline by about one
        // sleep.
        final long end = System.currentTimeMillis() + ms;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
    }

    void waitFor(long ms) throws InterruptedException {
        // A condition that never holds makes this pump for the full time, letting posted and
        // background work advance.
        await(() -> false, ms);
    }

    /** Runs what is due on the main thread, drives services, and collects what native sent to the page. */
    void pump() {
        // Runs what is due on the main looper first, so answers posted there reach
        // evaluateJavascript before SCRIPTS is drained.
        shadowOf(Looper.getMainLooper()).idle();
        driveServices();
        final List<String> scripts;
        // Copies and clears under the lock PageWebView adds with, so a script added meanwhile is
        // neither lost nor read twice.
        synchronized (PageWebView.SCRIPTS) {
            scripts = new ArrayList<>(PageWebView.SCRIPTS);
            PageWebView.SCRIPTS.clear();
        }
        for (String script : scripts) {
            if (!script.startsWith(FROM_NATIVE)) continue;
            try {
                // Strips the prefix and the trailing ')'; for
                // window.Capacitor.fromNative({"callbackId":"1"}) this parses {"callbackId":"1"}.
                // A script that does not parse is rethrown with its text.
                final JSONObject msg = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
                received.add(msg);
                final String event = listeners.get(msg.optString("callbackId"));
                // Only messages for a listen id reach onEvent; plain call answers stay in
                // received.
                if (event != null && onEvent != null) onEvent.accept(event, msg.optJSONObject("data"));
            } catch (Exception e) {
                throw new IllegalStateException(script, e);
            }
        }
    }

    /** The running service of that class, or null. */
    Service service(Class<? extends Service> cls) {
        final ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : controller.get();
    }

    @Override
    public void close() {
        // Services go first, then the activity steps down through pause, stop and destroy, since
        // setup left it resumed.
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        services.clear();
        controller.pause().stop().destroy();
    }

    private String post(String plugin, String method, JSONObject options) throws Exception {
        // Builds the message shape the handler takes: type message, callbackId, pluginId,
        // methodName and options.
        final String callbackId = String.valueOf(++nextCallbackId);
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", plugin).put("methodName", method).put("options", options).toString());
        return callbackId;
    }

    private JSONObject answer(String callbackId) {
        for (JSONObject msg : received) {
            if (callbackId.equals(msg.optString("callbackId"))) return msg;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void driveServices() {
        // Robolectric only records startService intents, so each is replayed here. The first start
        // of a class builds and creates its service; later starts reuse it and only deliver
        // onStartCommand.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            final Intent started = intent;
            final ServiceController<? extends Service> service = services.computeIfAbsent(
                    started.getComponent().getClassName(), name -> {
                        try {
                            return Robolectric.buildService((Class<? extends Service>) Class.forName(name), started)
                                    .create();
                        } catch (ClassNotFoundException e) {
                            throw new IllegalStateException(e);
                        }
                    });
            // Flags 0 and a start id one above the last; for example, the third start in this Page
            // gets 3.
            service.withIntent(started).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            // A stop for a class that is not running is ignored.
            final ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        // Services that stopped themselves are destroyed and forgotten, so a later start builds a
        // fresh instance.
        services.values().removeIf(service -> {
            if (!shadowOf(service.get()).isStoppedBySelf()) return false;
            service.destroy();
            return true;
        });
    }

    /** A test process shares static state; a new app process would start without it. */
    private static void freshProcess() throws Exception {
        // Resets AttentionPoster's static channelEnsured to false and ForegroundServicePlugin's
        // jsAliveAt to -1. If either field is renamed, every Page start throws
        // NoSuchFieldException.
        final Field ensured = AttentionPoster.class.getDeclaredField("channelEnsured");
        ensured.setAccessible(true);
        ensured.setBoolean(null, false);
        final Field jsAlive = ForegroundServicePlugin.class.getDeclaredField("jsAliveAt");
        jsAlive.setAccessible(true);
        jsAlive.setLong(null, -1);
    }
}
