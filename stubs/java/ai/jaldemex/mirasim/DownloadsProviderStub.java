/*
 * Keeps Download rows in an in-memory SQLite table whose _data column names a file under external
 * storage.
 */
package ai.jaldemex.mirasim;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for MediaStore's Downloads provider (authority {@code media}), which Robolectric lacks: rows in an
 * in-memory SQLite table (display name, mime type, relative path defaulting to {@code Download/}, pending flag),
 * each file kept on disk under external storage. Supports insert, query, and by entry openFile, update and delete.
 */
public class DownloadsProviderStub extends ContentProvider {

    private static final String TABLE = "downloads";
    private static final String DATA = "_data";

    /** The newest provider's rows; an earlier test's provider is dropped when a new one starts. */
    private static SQLiteDatabase open;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        if (open != null) open.close();
        db = open = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (" + MediaStore.MediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MediaStore.MediaColumns.DISPLAY_NAME + " TEXT, " + MediaStore.MediaColumns.MIME_TYPE + " TEXT, "
                + MediaStore.MediaColumns.RELATIVE_PATH + " TEXT, " + MediaStore.MediaColumns.IS_PENDING
                + " INTEGER DEFAULT 0, " + DATA + " TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.MediaColumns.RELATIVE_PATH)) {
            row.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/");
        }
        final File dir = new File(Environment.getExternalStorageDirectory(),
                row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        row.put(DATA, new File(dir, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        return ContentUris.withAppendedId(uri, db.insert(TABLE, null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return isItem(uri)
                ? db.query(TABLE, projection, MediaStore.MediaColumns._ID + " = ?", itemArgs(uri), null, null, sortOrder)
                : db.query(TABLE, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Selection and its arguments are ignored here, and only the row whose id ends the uri
        // changes; MediaStore also applies a selection on a collection uri.
        return db.update(TABLE, values, MediaStore.MediaColumns._ID + " = ?", itemArgs(uri));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        final File file = file(uri);
        if (file != null) file.delete();
        return db.delete(TABLE, MediaStore.MediaColumns._ID + " = ?", itemArgs(uri));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final File file = isItem(uri) ? file(uri) : null;
        if (file == null) throw new FileNotFoundException(uri.toString());
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, while MediaStore reports an entry's MIME type.
        return null;
    }

    private File file(Uri uri) {
        try (Cursor c = db.query(TABLE, new String[] {DATA}, MediaStore.MediaColumns._ID + " = ?", itemArgs(uri),
                null, null, null)) {
            return c.moveToFirst() ? new File(c.getString(0)) : null;
        }
    }

    private static boolean isItem(Uri uri) {
        return TextUtils.isDigitsOnly(uri.getLastPathSegment());
    }

    private static String[] itemArgs(Uri uri) {
        return new String[] {uri.getLastPathSegment()};
    }
}
