/*
 * Checks that a started page has all five plugins registered with its bridge under these names,
 * and that the notify_done resource reads Done.
 */
package ai.jaldemex.mirasim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheFivePluginsAndTheLinkedResources() throws Exception {
        try (Page page = Page.start()) {
            for (String plugin : new String[] {"ApkUpdater", "AttentionNotifier", "EdgeGesture", "SaveFile",
                    "ForegroundService"}) {
                // The plugin name is the assertion message, so a failure names the missing plugin.
                assertNotNull(plugin, page.activity.getBridge().getPlugin(plugin));
            }
            assertEquals("Done", page.activity.getString(R.string.notify_done));
        }
    }
}
