/*
 * Drives the ApkUpdater plugin through the page harness under Robolectric, with MockWebServer
 * serving the update file. The tests check the install-permission query and its settings intent.
 * They check that a download lands in the cache's updates directory under a name built from the
 * version, matches the served bytes and reports progress ending at 1.0. They check that install
 * hands the file to the package installer through the FileProvider with read permission. They also
 * check that bad checksums, HTTP errors, a missing version and missing paths all reject.
 */
package ai.jaldemex.mirasim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {

    /**
     * The file is large enough that the test expects more than one progress event.
     */
    private static final byte[] APK = new byte[150_000];

    static {
        // A repeating pattern that is mostly non-zero, so a truncated or shifted copy fails the
        // byte comparison.
        for (int i = 0; i < APK.length; i++) APK[i] = (byte) (i * 31);
    }

    private final MockWebServer server = new MockWebServer();
    private Page page;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh page; tearDown closes it before shutting the server down.
        page = Page.start();
    }

    @After
    public void tearDown() throws Exception {
        page.close();
        server.shutdown();
    }

    @Test
    public void canInstallReportsTheInstallGrant() throws Exception {
        // The query reports false until the shadow package manager grants the install permission.
        assertFalse(page.resolved("ApkUpdater", "canInstall", new JSONObject()).getBoolean("allowed"));
        shadowOf(page.app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(page.resolved("ApkUpdater", "canInstall", new JSONObject()).getBoolean("allowed"));
    }

    @Test
    public void requestInstallPermissionOpensThisAppsPage() throws Exception {
        page.resolved("ApkUpdater", "requestInstallPermission", new JSONObject());
        final Intent started = shadowOf(page.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        // The data URI names this app's package, so settings open this app's own page.
        assertEquals("package:ai.jaldemex.mirasim", started.getDataString());
    }

    @Test
    public void downloadVerifiesTheApkAndReportsProgress() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(APK)));
        final String listener = page.listen("ApkUpdater", "downloadProgress");
        // The expected hash is sent as uppercase hex, and the saved file is named from version
        // 2.0.
        final String path = page.resolved("ApkUpdater", "download", download(sha256(APK), "2.0")).getString("path");
        assertEquals(new File(page.app.getCacheDir(), "updates/mirasim-2.0.apk").getAbsolutePath(), path);
        assertArrayEquals(APK, Files.readAllBytes(new File(path).toPath()));
        final List<JSONObject> ticks = page.events(listener, 1);
        assertTrue(ticks.size() > 1);
        // The last tick must be exactly 1.0, which marks a complete download.
        assertEquals(1.0, ticks.get(ticks.size() - 1).getDouble("progress"), 0.0);
    }

    @Test
    public void installHandsTheApkToTheInstallerThroughTheFileProvider() throws Exception {
        final File apk = new File(page.app.getCacheDir(), "updates/mirasim-2.0.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), APK);
        page.resolved("ApkUpdater", "install", new JSONObject().put("path", apk.getAbsolutePath()));
        final Intent started = shadowOf(page.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content", started.getData().getScheme());
        assertEquals("ai.jaldemex.mirasim.fileprovider", started.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void badDownloadsAndInstallsReject() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(APK)));
        // The hash of a different one-byte array cannot match the 150 000-byte body, so the
        // download rejects with checksum and leaves no file behind.
        assertEquals("checksum", code(page.call("ApkUpdater", "download", download(sha256(new byte[1]), "3.0"))));
        assertFalse(new File(page.app.getCacheDir(), "updates/mirasim-3.0.apk").exists());

        // A 404 with the correct hash rejects with network.
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals("network", code(page.call("ApkUpdater", "download", download(sha256(APK), "3.0"))));

        final JSONObject noVersion = download(sha256(APK), "3.0");
        noVersion.remove("version");
        // Without a version the call only has to fail; no error code is checked.
        assertFalse(page.call("ApkUpdater", "download", noVersion).getBoolean("success"));

        // A missing path and a path to a file that does not exist both reject with install.
        assertEquals("install", code(page.call("ApkUpdater", "install", new JSONObject())));
        assertEquals("install", code(page.call("ApkUpdater", "install",
                new JSONObject().put("path", new File(page.app.getCacheDir(), "updates/none.apk").getPath()))));
    }

    private JSONObject download(String sha256, String version) throws Exception {
        // The URL points at the mock server, so each download gets the response enqueued just
        // before it.
        return new JSONObject().put("url", server.url("/app.apk").toString()).put("sha256", sha256)
                .put("version", version);
    }

    /**
     * Asserts that the call failed and returns its error code, or an empty string if the error has
     * none.
     */
    static String code(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").optString("code");
    }

    private static String sha256(byte[] bytes) throws Exception {
        final StringBuilder hex = new StringBuilder();
        // %02X on a negative byte prints its unsigned value, so -1 becomes FF and every byte gives
        // exactly two uppercase hex digits.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02X", b));
        return hex.toString();
    }
}
