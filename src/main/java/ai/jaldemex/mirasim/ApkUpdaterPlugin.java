package ai.jaldemex.mirasim;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * In-app APK updater: download, SHA-256 verify, then hand off to the package installer.
 *
 * <p>A digest mismatch is a hard failure: the downloaded file is deleted and never
 * handed to the installer.
 */
@CapacitorPlugin(name = "ApkUpdater")
public class ApkUpdaterPlugin extends Plugin {

    /** Cache subdirectory the downloaded APKs are written to. */
    private static final String UPDATES_DIR = "updates";
    /**
     * Each read takes at most this many bytes, so the file, the digest and the progress tick
     * advance in steps of up to 64 KiB.
     */
    private static final int BUFFER = 64 * 1024;
    /** Sanity ceiling for an APK download (512 MB). */
    private static final long MAX_APK_BYTES = 512L * 1024 * 1024;

    /** Whether this app may launch a package installer (Android's per-app "install unknown apps" gate). */
    @PluginMethod
    public void canInstall(final PluginCall call) {
        final JSObject ret = new JSObject();
        // Reports only the current grant and never prompts; use requestInstallPermission to ask.
        ret.put("allowed", getContext().getPackageManager().canRequestPackageInstalls());
        call.resolve(ret);
    }

    /**
     * Open the system settings page where the user grants "install unknown apps" to this
     * app. The call resolves as soon as the page is launched.
     */
    @PluginMethod
    public void requestInstallPermission(final PluginCall call) {
        final Intent intent =
                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        // The package: URI opens the page for this app alone instead of the list of all apps.
        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
        getActivity().startActivity(intent);
        // Resolving here says nothing about the user's choice, so call canInstall again after
        // returning to learn it.
        call.resolve();
    }

    /**
     * Download + verify. Emits {@code downloadProgress} ticks ({@code {progress}},
     * 0–1). Resolves {@code {path}} — an absolute on-device file path.
     */
    @PluginMethod
    public void download(final PluginCall call) {
        final String urlStr = call.getString("url");
        final String expectedSha256 = call.getString("sha256");
        final String version = call.getString("version");
        // All three are needed: version names the output file and sha256 decides whether the file
        // is kept.
        if (urlStr == null || expectedSha256 == null || version == null) {
            call.reject("url, sha256 and version are required", "storage");
            return;
        }

        // Background thread: HttpURLConnection blocks.
        new Thread(() -> {
            HttpURLConnection conn = null;
            final File dir = new File(getContext().getCacheDir(), UPDATES_DIR);
            // The version is part of the file name, so each version maps to one fixed file in the
            // cache.
            final File dst = new File(dir, "mirasim-" + version + ".apk");
            try {
                if (!dir.exists() && !dir.mkdirs()) {
                    call.reject("cannot create update cache dir", "storage");
                    return;
                }
                // Drop anything older so the cache cannot accumulate across runs.
                purge(dir);

                conn = (HttpURLConnection) new URL(urlStr).openConnection();
                conn.setConnectTimeout(30_000);
                conn.setReadTimeout(60_000);
                conn.setInstanceFollowRedirects(true);
                final int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    call.reject("update download failed: HTTP " + code, "network");
                    return;
                }
                // This is -1 when the server sends no length. That skips this pre-check and the
                // progress ticks, so the mid-stream ceiling is the only size limit.
                final long total = conn.getContentLengthLong();
                if (total > MAX_APK_BYTES) {
                    call.reject("refusing an implausibly large APK", "storage");
                    return;
                }

                final MessageDigest md = MessageDigest.getInstance("SHA-256");
                final byte[] buf = new byte[BUFFER];
                long done = 0L;
                try (InputStream in = conn.getInputStream()) {
                    try (FileOutputStream out = new FileOutputStream(dst)) {
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            md.update(buf, 0, n);
                            done += n;
                            // The check runs after the write, so a partial file up to one buffer
                            // past the ceiling exists until the catch below deletes it.
                            if (done > MAX_APK_BYTES) {
                                throw new IllegalStateException("APK exceeded the size ceiling mid-stream");
                            }
                            // Without a known total no ratio exists, so no downloadProgress events
                            // fire. Example: 32 MiB done of a 64 MiB body gives 0.5.
                            if (total > 0) {
                                JSObject tick = new JSObject();
                                tick.put("progress", (double) done / total);
                                notifyListeners("downloadProgress", tick);
                            }
                        }
                    }
                }

                // A mismatch never reaches the installer.
                final String gotSha256 = hex(md.digest());
                // The expected hex may be in either case, while hex() always emits lowercase.
                if (!gotSha256.equalsIgnoreCase(expectedSha256)) {
                    deleteQuietly(dst);
                    call.reject("checksum mismatch", "checksum");
                    return;
                }

                JSObject ret = new JSObject();
                ret.put("path", dst.getAbsolutePath());
                call.resolve(ret);
            } catch (final IOException e) {
                // Any failure after the file is opened leaves a partial or unverified file, so it
                // is removed before rejecting.
                deleteQuietly(dst);
                call.reject(String.valueOf(e.getMessage()), "network");
            } catch (final Exception e) {
                deleteQuietly(dst);
                call.reject(String.valueOf(e.getMessage()), "storage");
            } finally {
                // Runs on every exit, including the early rejects that return after the connection
                // was opened.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Hand a verified APK to the package installer. Resolves once the installer UI is
     * launched, not once the install completes.
     */
    @PluginMethod
    public void install(final PluginCall call) {
        final String path = call.getString("path");
        if (path == null) {
            call.reject("path is required", "install");
            return;
        }
        // No digest is recomputed here; the path is expected to be one that download resolved.
        final File apk = new File(path);
        if (!apk.isFile()) {
            call.reject("no such APK", "install");
            return;
        }
        // The authority must match the FileProvider this app declares. A file outside its
        // configured paths makes getUriForFile throw, which is rejected as "install".
        try {
            // The installer cannot read app-private storage through a file:// URI, so the
            // APK is exposed as a content:// URI through the app's FileProvider.
            final Uri uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    apk);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Grants the installer read access to this one content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            call.resolve();
        } catch (final Exception e) {
            call.reject(String.valueOf(e.getMessage()), "install");
        }
    }

    // ---------------------------------------------------------------- helpers

    private static void purge(final File dir) {
        // listFiles returns null when dir is not a readable directory, and purge then does
        // nothing.
        final File[] kids = dir.listFiles();
        if (kids == null) return;
        for (final File k : kids) deleteQuietly(k);
    }

    private static void deleteQuietly(final File f) {
        // A failed delete is ignored and callers carry on regardless.
        if (f != null && f.exists()) //noinspection ResultOfMethodCallIgnored
            f.delete();
    }

    private static String hex(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        // %02x prints a byte's unsigned value as two digits, e.g. -1 becomes "ff", so 32 digest
        // bytes give 64 characters.
        for (final byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
