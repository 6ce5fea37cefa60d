package ai.jaldemex.mirasim;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a base64-encoded file into the device's Download folder through
 * MediaStore. On API levels below 29 nothing is written and the call resolves
 * with {@code saved: false}.
 */
@CapacitorPlugin(name = "SaveFile")
public class SaveFilePlugin extends Plugin {

    @PluginMethod
    public void save(PluginCall call) {
        final String name = call.getString("name");
        final String data = call.getString("data");
        final String mime = call.getString("mime", "application/octet-stream");
        if (name == null || data == null) {
            call.reject("name and data are required", "input");
            return;
        }
        // MediaStore.Downloads needs API 29; the write itself runs off the calling thread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            JSObject out = new JSObject();
            out.put("saved", false);
            call.resolve(out);
            return;
        }
        // The call is resolved or rejected from this background thread.
        new Thread(() -> saveToDownloads(call, name, data, mime)).start();
    }

    private void saveToDownloads(PluginCall call, String name, String data, String mime) {
        ContentResolver resolver = getContext().getContentResolver();
        Uri entry = null;
        try {
            // Malformed base64 throws here. The catch rejects with "storage", and no entry exists
            // yet to delete.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            // Separators become underscores, so "a/b.txt" is stored flat as "a_b.txt" and cannot
            // name a subfolder.
            String safeName = freeName(resolver, name.replace('/', '_').replace('\\', '_'));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            // Pending = invisible to the user until the bytes are complete.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            entry = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (entry == null) {
                call.reject("the system refused a Downloads entry", "storage");
                return;
            }
            try (OutputStream stream = resolver.openOutputStream(entry)) {
                // Thrown into the catch, which deletes the pending entry.
                if (stream == null) throw new IOException("no output stream for " + entry);
                stream.write(bytes);
            }
            ContentValues done = new ContentValues();
            // Clearing the pending flag is what makes the finished file visible.
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(entry, done, null, null);
            JSObject out = new JSObject();
            out.put("saved", true);
            out.put("uri", entry.toString());
            out.put("folder", Environment.DIRECTORY_DOWNLOADS);
            out.put("name", safeName);
            call.resolve(out);
        } catch (Throwable failure) {
            // Any failure after insert removes the half-written entry, so no pending orphan stays
            // behind.
            if (entry != null) {
                try { resolver.delete(entry, null, null); } catch (Throwable ignore) {}
            }
            call.reject(failure.getMessage() != null ? failure.getMessage() : "could not save the file", "storage");
        }
    }

    /**
     * The first free name in the Download folder: <code>render.png</code>, then
     * <code>render (1).png</code>, <code>render (2).png</code> … Bounded: past
     * 999 the last candidate is used as is.
     */
    private String freeName(ContentResolver resolver, String name) {
        String candidate = name;
        // Example: render.png and render (1).png both taken → render (2).png. If render (999).png
        // is also taken, it is still returned.
        for (int n = 1; n <= 999 && nameTaken(resolver, candidate); n += 1) {
            candidate = indexedName(name, n);
        }
        return candidate;
    }

    /** <code>render (2).png</code> from <code>render.png</code>; dotless names get the suffix bare. */
    private static String indexedName(String name, int n) {
        int dot = name.lastIndexOf('.');
        // A leading dot counts as no extension: ".env" → ".env (1)". Only the last dot splits:
        // "a.tar.gz" → "a.tar (1).gz".
        return dot <= 0
            ? name + " (" + n + ")"
            : name.substring(0, dot) + " (" + n + ")" + name.substring(dot);
    }

    /** True when the Download folder already holds the name; query failures count as free. */
    private boolean nameTaken(ContentResolver resolver, String name) {
        String selection = MediaStore.MediaColumns.DISPLAY_NAME + " = ? AND " +
            MediaStore.MediaColumns.RELATIVE_PATH + " = ?";
        // The stored RELATIVE_PATH carries a trailing slash, so the match needs "Download/".
        String[] args = new String[] { name, Environment.DIRECTORY_DOWNLOADS + "/" };
        try (Cursor cursor = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            new String[] { MediaStore.MediaColumns._ID }, selection, args, null)) {
            // A query failure lands in the catch and counts as free, so freeName takes the
            // candidate.
            return cursor != null && cursor.getCount() > 0;
        } catch (Throwable ignore) {
            return false;
        }
    }
}
