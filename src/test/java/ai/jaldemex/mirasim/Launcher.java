/*
 * Replays a calls script against a freshly started app page and prints each answer. Afterwards it
 * prints the notifications still posted and the activities the app started. The first word of each
 * line chooses listen, wait or a plugin call. The path that a resolved call returns carries into
 * later call lines. One more pump runs after the script, so work queued by the last call still
 * gets reported.
 */
package ai.jaldemex.mirasim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and plays the page from a calls file, one line each:
 * {@code Plugin.method {json}}, {@code listen Plugin event}, {@code wait MS}. In the json, {@code $path} stands for the
 * {@code path} that the last call resolved (ApkUpdater.download's file, for install).
 * Run: {@code mvn -q test -Dtest=Launcher -Dcalls=FILE}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        // Holds the latest path that a resolved call returned; until one does, $path is replaced
        // by nothing.
        String path = "";
        try (Page page = Page.start()) {
            page.onEvent = (event, data) -> System.out.println("event " + event + " " + data);
            // The file name comes from the calls system property; without it, Paths.get receives
            // null and throws.
            for (String raw : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                final String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Splits into at most three words so a listen line keeps its event name whole;
                // call lines take their json from the raw line instead, since json may hold
                // spaces.
                final String[] words = line.split("\\s+", 3);
                if ("listen".equals(words[0])) {
                    page.listen(words[1], words[2]);
                    System.out.println(line);
                } else if ("wait".equals(words[0])) {
                    page.waitFor(Long.parseLong(words[1]));
                } else {
                    // Splits only at the first dot, so a target without a dot leaves target[1]
                    // missing and the line throws.
                    final String[] target = words[0].split("\\.", 2);
                    // If an earlier call resolved with data.path, every "$path" in this line's
                    // json becomes that text; a call line with no json sends an empty object.
                    final String options = line.substring(words[0].length()).trim().replace("$path", path);
                    final JSONObject answer = page.call(target[0], target[1],
                            new JSONObject(options.isEmpty() ? "{}" : options));
                    final JSONObject error = answer.optJSONObject("error");
                    // Keeps the previous path when the answer has no data or its data has no path,
                    // so one path survives calls that return none.
                    path = answer.has("data") ? answer.getJSONObject("data").optString("path", path) : path;
                    // A reject prints its error code, or "-" when the error has none, followed by
                    // its message.
                    System.out.println(line + "\n  -> " + (answer.getBoolean("success")
                            ? "resolve " + (answer.has("data") ? answer.get("data") : "{}")
                            : "reject " + error.optString("code", "-") + " " + error.optString("message")));
                }
            }
            // Runs work queued by the final call before the notification and activity lists are
            // read.
            page.pump();
            final NotificationManager notifications = page.app.getSystemService(NotificationManager.class);
            for (StatusBarNotification posted : notifications.getActiveNotifications()) {
                final Notification n = posted.getNotification();
                System.out.println("notification " + posted.getId() + " channel=" + n.getChannelId()
                        + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            final List<Intent> activities = new ArrayList<>();
            // Each call consumes the most recently started intent, so inserting at index 0 leaves
            // the list in start order.
            for (Intent started; (started = shadowOf(page.app).getNextStartedActivity()) != null; ) {
                activities.add(0, started);
            }
            for (Intent started : activities) {
                System.out.println("activity " + started.getAction() + " " + started.getData()
                        + (started.getComponent() != null ? " " + started.getComponent().flattenToShortString() : ""));
            }
        }
    }
}
