package ai.jaldemex.mirasim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveFileTest {

    /**
     * The text goes in as UTF-8 bytes in unwrapped Base64; for example, "hello" becomes aGVsbG8=.
     */
    private static JSONObject save(String name, String text) throws Exception {
        return new JSONObject().put("name", name).put("mime", "text/plain")
                .put("data", Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    @Test
    public void saveWritesTheFileIntoDownloads() throws Exception {
        try (Page page = Page.start()) {
            final JSONObject saved = page.resolved("SaveFile", "save", save("report.txt", "hello"));
            assertTrue(saved.getBoolean("saved"));
            assertEquals("Download", saved.getString("folder"));
            assertEquals("report.txt", saved.getString("name"));
            final Uri uri = Uri.parse(saved.getString("uri"));
            try (InputStream in = page.app.getContentResolver().openInputStream(uri)) {
                assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            try (Cursor row = page.app.getContentResolver().query(uri,
                    new String[] {MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
                // IS_PENDING 0 means the row was either never marked pending or was cleared once
                // writing finished.
                assertTrue(row.moveToFirst());
                assertEquals(0, row.getInt(0));
            }
        }
    }

    @Test
    public void takenNamesGetANumberAndBadInputRejects() throws Exception {
        try (Page page = Page.start()) {
            page.resolved("SaveFile", "save", save("report.txt", "1"));
            // Each repeat of a name takes the next free number: the second report.txt comes back
            // as report (1).txt and the third as report (2).txt.
            assertEquals("report (1).txt", page.resolved("SaveFile", "save", save("report.txt", "2")).getString("name"));
            assertEquals("report (2).txt", page.resolved("SaveFile", "save", save("report.txt", "3")).getString("name"));
            assertEquals("a_b.txt", page.resolved("SaveFile", "save", save("a/b.txt", "4")).getString("name"));

            // JSONObject.put with null removes the key, so these calls send no name and no data at
            // all.
            assertEquals("input", ApkUpdaterTest.code(page.call("SaveFile", "save", save("x.txt", "5").put("name", null))));
            assertEquals("input", ApkUpdaterTest.code(page.call("SaveFile", "save", save("x.txt", "6").put("data", null))));
            // "=A" does not decode as Base64, and the test expects storage rather than input for
            // it; the query below checks that no bad.txt row was left behind.
            assertEquals("storage", ApkUpdaterTest.code(page.call("SaveFile", "save", save("bad.txt", "7").put("data", "=A"))));
            try (Cursor rows = page.app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null,
                    MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[] {"bad.txt"}, null)) {
                assertEquals(0, rows.getCount());
            }
        }
    }
}
