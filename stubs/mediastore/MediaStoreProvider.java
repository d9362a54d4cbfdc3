// Stand-in for the device's MediaStore images provider (the "media" authority), which Robolectric
// does not have: a ContentProvider on SQLite holding the image columns GeoCam writes and reads.
// Tests register it for the "media" authority; like the device's scanner it fills in the width
// and height of the image file on insert.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "images";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "mediastore.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Only these columns exist, so asking for any other MediaStore column, such as
                // _display_name, fails in SQLite where the device provider has it.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, mime_type TEXT,"
                        + " datetaken INTEGER, latitude REAL, longitude REAL, description TEXT, width INTEGER, height INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The row id of content://media/external/images/media/ID, or -1 for the whole table. */
    private static long rowId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    /** The caller's selection, narrowed to the row that the Uri names. */
    private static String where(Uri uri, String selection) {
        if (rowId(uri) < 0) return selection;
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (rowId(uri) < 0) return selectionArgs;
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        if (n > 0) System.arraycopy(selectionArgs, 0, args, 0, n);
        args[n] = String.valueOf(rowId(uri));
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(TABLE, projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String path = values.getAsString(MediaStore.Images.Media.DATA);
        if (path != null && !row.containsKey(MediaStore.Images.Media.WIDTH)) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            row.put(MediaStore.Images.Media.WIDTH, bounds.outWidth);
            row.put(MediaStore.Images.Media.HEIGHT, bounds.outHeight);
        }
        long id = helper.getWritableDatabase().insert(TABLE, null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Every Uri, the whole-table one included, gets image/jpeg whatever the row's mime_type;
        // the device provider answers the table Uri with a directory type.
        return "image/jpeg";
    }
}
