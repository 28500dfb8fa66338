/*
 * Keeps all rows in one in-memory images table whatever the Uri's path, so, unlike the device's
 * MediaStore, nothing outlives the process and image, video and audio Uris all reach the same
 * rows.
 */
package stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's MediaStore ("media" authority), which Robolectric's own provider does
 * not match: one SQLite table of images that keeps _data and fills bucket_id/bucket_display_name
 * from the file's folder as a device does. A Uri ending in a row id selects that row; openFile
 * opens the row's _data file and refuses a Uri that names no row.
 */
public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, title TEXT,"
            + " mime_type TEXT, date_added INTEGER, date_modified INTEGER, datetaken INTEGER, orientation INTEGER,"
            + " _size INTEGER, width INTEGER, height INTEGER, latitude REAL, longitude REAL, bucket_id INTEGER,"
            + " bucket_display_name TEXT, description TEXT)");
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query("images", projection, where(uri, selection), whereArgs(uri, args), null, null, sort);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        String data = v.getAsString("_data");
        if (data != null && !v.containsKey("bucket_id")) {
            File folder = new File(data).getParentFile();
            v.put("bucket_id", folder.getPath().toLowerCase().hashCode());
            v.put("bucket_display_name", folder.getName());
        }
        if (!v.containsKey("date_added")) {
            v.put("date_added", System.currentTimeMillis() / 1000);
        }
        long id = db.insert("images", null, v);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override public int update(Uri uri, ContentValues v, String s, String[] a) {
        return db.update("images", v, where(uri, s), whereArgs(uri, a));
    }

    @Override public int delete(Uri uri, String s, String[] a) {
        return db.delete("images", where(uri, s), whereArgs(uri, a));
    }

    /**
     * Every Uri gets image/jpeg here, whereas the device's MediaStore answers a collection Uri
     * with a directory type and an item Uri with that row's own type.
     */
    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!hasId(uri)) throw new FileNotFoundException(uri.toString());
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    private static boolean hasId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    private static String where(Uri uri, String selection) {
        if (!hasId(uri)) return selection;
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] args) {
        if (!hasId(uri)) return args;
        int n = args == null ? 0 : args.length;
        String[] all = new String[n + 1];
        all[0] = uri.getLastPathSegment();
        if (n > 0) System.arraycopy(args, 0, all, 1, n);
        return all;
    }
}
