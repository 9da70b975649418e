/*
 * Stand-in for the free app's notes provider (content://com.gs.stickit.stickyprovider/notes), a
 * program this host lacks; NoteItActivity's Import reads it. Not in the app's manifest: the host
 * installs it for a run. Notes come from its own SQLite table; a host or test puts them in with insert.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class FreeAppNotesProvider extends ContentProvider {

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "standin_free_app_notes", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT, customiconfilename INTEGER,"
                        + " lastmodified INTEGER, remindertime INTEGER, reminderenabled INTEGER, colorid INTEGER, createdtime INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query("notes", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insert("notes", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
