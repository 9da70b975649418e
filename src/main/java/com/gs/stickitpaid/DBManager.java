/*
 * Stores sticky notes, their trash copies and named labels in a three-table SQLite database
 * through one shared helper, and mirrors the live notes and labels in in-memory lists that screens
 * read. The first open of the database creates the tables and, when external storage is available,
 * fills them from a SQLite or JSON backup; a version change instead runs a chain of tolerant
 * schema alterations. loadNotes, called directly, through startLoading on a worker thread or
 * through loadSynchronous, fills mNotesList, mLockedList and mTagsList, and the note and label
 * write methods then change both a row and the matching list entry while holding mLock. Deleting a
 * note copies it into the trash table, undeleting copies it back, and deleting a label strips its
 * id from the pipe-joined id strings of note and trash rows. Adding, updating, deleting and
 * undeleting a note broadcast an action string so listeners can refresh.
 */
package com.gs.stickitpaid;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * As an SQLiteOpenHelper, onCreate or onUpgrade runs inside the first getReadableDatabase or
 * getWritableDatabase call that finds the file missing or at an older version, so backup import
 * and migrations happen on whichever thread first touches the database.
 */
public class DBManager extends SQLiteOpenHelper {

    /**
     * Sent by addNote, updateNote and undeleteNote through Context.sendBroadcast, restricted to
     * this app's package by setPackage.
     */
    public static final String ACTION_NOTES_ADDED = "com.gs.note.NOTES_ADDED";
    public static final String ACTION_NOTES_DELETED = "com.gs.note.NOTES_DELETED";
    public static final String ACTION_NOTES_CHANGED = "com.gs.note.NOTES_CHANGED";
    /**
     * Sent only at the end of loadNotes, and through LocalBroadcastManager rather than
     * Context.sendBroadcast, so a receiver must register with LocalBroadcastManager to hear it.
     */
    public static final String ACTION_NOTES_LOADED = "com.gs.note.NOTES_LOADED";

    public static final String DATABASE_NAME = "noteit";
    /**
     * Raising this number makes the helper call onUpgrade, which re-attempts every schema step
     * regardless of the old version.
     */
    private static final int DATABASE_VERSION = 7;
    public static final String TABLE_NOTES = "notes";
    public static final String TABLE_TRASH = "trash";

    public static final String TABLE_FOLDERS = "folders";

    /**
     * The _id key is shared by the notes, trash and folders tables; in folders it is the label id.
     */
    public static final String COLUMN_NOTE_ID = "_id";
    /**
     * In the notes and trash tables the column named customiconfilename holds Note.folderid as a
     * single integer.
     */
    public static final String COLUMN_FOLDER_ID = "customiconfilename";

    /**
     * The column named folderid holds the note's label ids as text joined by joinIds, for example
     * "4|9|", and is read back with splitIds.
     */
    public static final String COLUMN_REAL_FOLDER_ID = "folderid";
    public static final String COLUMN_NOTE_CONTENT = "content";
    /**
     * Same column name as COLUMN_NOTE_CONTENT: in the folders table the content column holds the
     * label name.
     */
    public static final String COLUMN_FOLDER_NAME = "content";
    public static final String COLUMN_NOTE_LOCKED = "locked";
    public static final String COLUMN_NOTE_CREATED = "createdtime";
    public static final String COLUMN_NOTE_MODIFIED = "lastmodified";
    public static final String COLUMN_NOTE_REMINDER_TIME = "remindertime";
    public static final String COLUMN_NOTE_REMINDER_ENABLED = "reminderenabled";
    public static final String COLUMN_NOTE_COLOR_ID = "colorid";
    public static final String COLUMN_NOTE_REMINDER_REPEAT = "alarm_repeat";

    /**
     * Monitor taken by every database method here, so reads, writes and the in-memory lists change
     * one at a time; Java monitors are reentrant, so startLoading can hold it while calling
     * loadNotes.
     */
    public Object mLock = new Object();

    /**
     * Unlocked notes as loaded by loadNotes; addNote, deleteNote and undeleteNote keep it in step
     * with the notes table.
     */
    public ArrayList<Note> mNotesList = new ArrayList<>();

    /**
     * Notes whose locked column is 1, kept apart from mNotesList by loadNotes and addNote; locked
     * notes added by addNote go to the front without sorting.
     */
    public ArrayList<Note> mLockedList = new ArrayList<>();

    /**
     * Entries are only removed here, by deleteTrashNote; loadTrash returns a separate new list and
     * does not fill this one.
     */
    public ArrayList<Note> mTrashList = new ArrayList<>();

    /**
     * Labels from the folders table, kept sorted by name through TagComparator after each add,
     * import or rename.
     */
    public ArrayList<Label> mTagsList = new ArrayList<>();
    private Context mContext;

    /**
     * The context is kept for reading sort preferences, checking storage permission in onCreate
     * and sending broadcasts.
     */
    private DBManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    private DBManager(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }

    static DBManager mDBManager;

    /**
     * Lazily creates the shared instance with the first context passed; later contexts are ignored
     * unless mContext has become null. It also restores an empty mNotesList if that field was set
     * to null.
     */
    public static DBManager getIntance(Context context) {
        if (mDBManager == null)
            mDBManager = new DBManager(context);
        if (mDBManager.mNotesList == null)
            mDBManager.mNotesList = new ArrayList<>();
        if (mDBManager.mContext == null)
            mDBManager.mContext = context;
        return mDBManager;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Full notes schema for a fresh install; customiconfilename is the integer Note.folderid
        // and folderid is the joined label-id text.
        db.execSQL("create table " + TABLE_NOTES +
                "(_id INTEGER PRIMARY KEY," +
                "content TEXT," +
                "folderid TEXT," +
                "lastmodified LONG," +
                "createdtime LONG," +
                "remindertime LONG," +
                "reminderenabled INTEGER," +
                "alarm_repeat TEXT," +
                "colorid INTEGER," +
                "locked INTEGER," +
                "customiconfilename INTEGER)");
        // Trash uses the same columns as notes, so deleteNote and undeleteNote can move a row
        // between them with the same ContentValues keys.
        db.execSQL("create table " + TABLE_TRASH +
                "(_id INTEGER PRIMARY KEY," +
                "content TEXT," +
                "folderid TEXT," +
                "lastmodified LONG," +
                "createdtime LONG," +
                "remindertime LONG," +
                "reminderenabled INTEGER," +
                "alarm_repeat TEXT," +
                "colorid INTEGER," +
                "locked INTEGER," +
                "customiconfilename INTEGER)");
        // AUTOINCREMENT makes each new label id larger than every id used before in this table,
        // which addTag relies on when it reads back the largest _id.
        db.execSQL("create table " + TABLE_FOLDERS +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "content TEXT)");
        // The SQLite backup is a single database file named noteit in StickyNotesPro/backup on
        // external storage; the JSON files are looked for in the same folder by importJsonBackup.
        File backupFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                "StickyNotesPro/backup/noteit");

        String mediaState = Environment.getExternalStorageState();

        // Backup import only happens when the app reports storage permission and external storage
        // is mounted; otherwise the state is logged and the new database stays empty.
        if (NoteItActivity.hasStoragePermission(mContext) && Environment.MEDIA_MOUNTED.equals(mediaState)) {
            if (backupFile.exists()) {
                try {
                    // Opened read-only so the import cannot change the backup file. If opening
                    // fails, the exception is logged here and the JSON backup is not tried,
                    // because that branch only runs when the file is absent.
                    SQLiteDatabase backup = SQLiteDatabase.openDatabase(backupFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                    importBackup(backup, db);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without a SQLite backup file the JSON files are tried; the database being
                // created is passed in so the rows land in it.
                importJsonBackup(db);
            }
        } else {
            Utils.Log("Creating DB*** storage permission : " + NoteItActivity.hasStoragePermission(mContext) + " media state : " + mediaState);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each statement sits in its own try block, so a step that fails, such as adding a column
        // that already exists, is logged and the later steps still run. Upgrading from 6 to 7, for
        // example, re-attempts every ALTER and ignores those that fail.
        try {
            db.execSQL("alter table " + TABLE_NOTES + " add column " + COLUMN_NOTE_CREATED + " LONG");
            // Runs only when the ALTER above succeeded, since an exception skips it, so created
            // times are seeded from modified times just once, right after the column appears.
            copyModifiedDates(db);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("alter table " + TABLE_NOTES + " add column " + COLUMN_NOTE_REMINDER_TIME + " LONG");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            db.execSQL("alter table " + TABLE_NOTES + " add column " + COLUMN_NOTE_REMINDER_ENABLED + " INTEGER");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            db.execSQL("alter table " + TABLE_NOTES + " add column " + COLUMN_NOTE_COLOR_ID + " INTEGER");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The trash table is created here with an older column set; folderid, locked and
            // alarm_repeat are added to it by the later ALTER statements, so those must stay after
            // this one.
            db.execSQL("create table " + TABLE_TRASH +
                    "(_id INTEGER PRIMARY KEY," +
                    "content TEXT," +
                    "lastmodified LONG," +
                    "createdtime LONG," +
                    "remindertime LONG," +
                    "reminderenabled INTEGER," +
                    "colorid INTEGER," +
                    "customiconfilename INTEGER)");
        } catch (Exception e) {
            Utils.Log(e.getMessage());
            e.printStackTrace();
        }
        try {
            db.execSQL("alter table " + TABLE_NOTES + " add column folderid TEXT");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            db.execSQL("alter table " + TABLE_TRASH + " add column folderid TEXT");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only an upgrade from version 4 drops the folders table and refills it with four default
        // labels; other old versions keep their labels.
        if (oldVersion == 4) {
            try {
                db.execSQL("drop table " + TABLE_FOLDERS);
                db.execSQL("create table " + TABLE_FOLDERS +
                        "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "content TEXT)");
                // One ContentValues is reused: each put replaces the content value, so every
                // insert carries just one name and _id is assigned by the table.
                ContentValues values = new ContentValues();
                values.put(COLUMN_FOLDER_NAME, "Work");
                db.insert(TABLE_FOLDERS, null, values);
                values.put(COLUMN_FOLDER_NAME, "Personal");
                db.insert(TABLE_FOLDERS, null, values);
                values.put(COLUMN_FOLDER_NAME, "ToDo");
                db.insert(TABLE_FOLDERS, null, values);
                values.put(COLUMN_FOLDER_NAME, "Inspiration");
                db.insert(TABLE_FOLDERS, null, values);
            } catch (Exception e) {
                Utils.Log(e.getMessage());
                e.printStackTrace();
            }

        }

        try {
            db.execSQL("alter table " + TABLE_NOTES + " add column " + COLUMN_NOTE_LOCKED + " INTEGER");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("alter table " + TABLE_TRASH + " add column " + COLUMN_NOTE_LOCKED + " INTEGER");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("alter table " + TABLE_NOTES + " add column " + COLUMN_NOTE_REMINDER_REPEAT + " TEXT");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("alter table " + TABLE_TRASH + " add column " + COLUMN_NOTE_REMINDER_REPEAT + " TEXT");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies notes, trash and labels from an open backup database into db, keeping their original
     * ids. A notes table missing a required column throws at getColumnIndexOrThrow and aborts the
     * whole import, including trash and labels, while trash and folder failures are contained in
     * their own try blocks. The finally block closes backupDb however the import ends.
     */
    public void importBackup(SQLiteDatabase backupDb, SQLiteDatabase db) {
        try {
            Cursor cursor = backupDb.query(TABLE_NOTES,
                    null, null, null, null, null, "createdtime DESC");

            // These columns must exist in the backup; getColumnIndexOrThrow throws
            // IllegalArgumentException otherwise, which the outer catch logs.
            int idColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
            int noteContentIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
            int folderTitleIndex = cursor.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
            int lastmodifiedIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
            int reminderTimeIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
            int reminderEnabledIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
            int colorIdIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
            int createdTimeIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);

            // Columns added by later schema versions are looked up with getColumnIndex, which
            // returns -1 when the backup predates them, and are then simply not copied.
            int foldersIndex = cursor.getColumnIndex(COLUMN_REAL_FOLDER_ID);
            int lockIndex = cursor.getColumnIndex(COLUMN_NOTE_LOCKED);
            int alarm_repeatIndex = cursor.getColumnIndex(COLUMN_NOTE_REMINDER_REPEAT);

            Log.d("987", " note count: " + cursor.getCount());

            if (cursor.moveToFirst())
                do {

                    ContentValues values = new ContentValues();

                    // The backup's _id is written explicitly, so label ids stored in other rows
                    // keep pointing at the same notes.
                    values.put(COLUMN_NOTE_ID, cursor.getInt(idColumnIndex));
                    values.put(COLUMN_NOTE_CONTENT, cursor.getString(noteContentIndex));
                    values.put(COLUMN_FOLDER_ID, cursor.getInt(folderTitleIndex));
                    values.put(COLUMN_NOTE_MODIFIED, cursor.getLong(lastmodifiedIndex));
                    values.put(COLUMN_NOTE_REMINDER_TIME, cursor.getLong(reminderTimeIndex));
                    values.put(COLUMN_NOTE_REMINDER_ENABLED, cursor.getInt(reminderEnabledIndex));
                    values.put(COLUMN_NOTE_COLOR_ID, cursor.getInt(colorIdIndex));
                    values.put(COLUMN_NOTE_CREATED, cursor.getLong(createdTimeIndex));
                    if (foldersIndex != -1) {
                        values.put(COLUMN_REAL_FOLDER_ID, cursor.getString(foldersIndex));
                    }
                    if (lockIndex != -1) {
                        values.put(COLUMN_NOTE_LOCKED, cursor.getString(lockIndex));
                    }
                    if (alarm_repeatIndex != -1) {
                        values.put(COLUMN_NOTE_REMINDER_REPEAT, cursor.getString(alarm_repeatIndex));
                    }

                    // A row that conflicts, for example an _id already present, makes insert
                    // return -1 and that row is skipped; the loop continues with the next row.
                    try {
                        db.insert(TABLE_NOTES, null, values);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            cursor.close();

            // Trash import of the optional columns takes only folderid; locked and alarm_repeat
            // are not copied for trash rows.
            try {
                cursor = backupDb.query(TABLE_TRASH,
                        null, null, null, null, null, "createdtime DESC");

                idColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
                noteContentIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
                folderTitleIndex = cursor.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
                lastmodifiedIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
                reminderTimeIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
                reminderEnabledIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
                colorIdIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
                createdTimeIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
                foldersIndex = cursor.getColumnIndex(COLUMN_REAL_FOLDER_ID);
                if (cursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();

                        values.put(COLUMN_NOTE_ID, cursor.getInt(idColumnIndex));
                        values.put(COLUMN_NOTE_CONTENT, cursor.getString(noteContentIndex));
                        values.put(COLUMN_FOLDER_ID, cursor.getInt(folderTitleIndex));
                        values.put(COLUMN_NOTE_MODIFIED, cursor.getLong(lastmodifiedIndex));
                        values.put(COLUMN_NOTE_REMINDER_TIME, cursor.getLong(reminderTimeIndex));
                        values.put(COLUMN_NOTE_REMINDER_ENABLED, cursor.getInt(reminderEnabledIndex));
                        values.put(COLUMN_NOTE_COLOR_ID, cursor.getInt(colorIdIndex));
                        values.put(COLUMN_NOTE_CREATED, cursor.getLong(createdTimeIndex));
                        if (foldersIndex != -1) {
                            values.put(COLUMN_REAL_FOLDER_ID, cursor.getString(foldersIndex));
                        }
                        try {
                            db.insert(TABLE_TRASH, null, values);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();

            } catch (Exception e) {
                Utils.Log(e.getMessage());
                e.printStackTrace();
            }


            // Labels are copied with their ids so the pipe-joined id strings in the imported notes
            // still match the right names.
            try {
                cursor = backupDb.query(TABLE_FOLDERS,
                        null, null, null, null, null, null);

                idColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
                folderTitleIndex = cursor.getColumnIndexOrThrow(COLUMN_FOLDER_NAME);
                if (cursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();

                        values.put(COLUMN_NOTE_ID, cursor.getInt(idColumnIndex));
                        values.put(COLUMN_FOLDER_NAME, cursor.getString(folderTitleIndex));

                        try {
                            db.insert(TABLE_FOLDERS, null, values);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();

            } catch (Exception e) {
                Utils.Log(e.getMessage());
                e.printStackTrace();
            }

        } catch (Exception e) {
            Utils.Log(e.getMessage());
            e.printStackTrace();
        } finally {
            // Closing here releases the backup file whether the import succeeded or threw.
            backupDb.close();
        }
    }

    /**
     * Runs loadNotes on a new thread and returns at once; completion is signalled by the
     * ACTION_NOTES_LOADED local broadcast that loadNotes sends.
     */
    public void startLoading() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Clearing and loading happen under one hold of mLock, so other methods of this
                // class that take mLock wait until the lists are rebuilt rather than seeing them
                // half filled.
                synchronized (mLock) {
                    if (mNotesList != null)
                        mNotesList.clear();
                    loadNotes();
                }
            }
        }).start();
    }

    /**
     * Loads on the calling thread only when mNotesList is null or empty. An empty notes table, or
     * one where every note is locked, leaves mNotesList empty and so triggers a new load on every
     * call.
     */
    public void loadSynchronous() {
        synchronized (mLock) {
            if (mNotesList == null || mNotesList.size() == 0)
                loadNotes();
        }
    }

    /**
     * Reads one note by id straight from the database, returning null when no row matches; _id is
     * the primary key, so the loop body runs at most once. Unlike getNote it does not touch
     * mTagsList or close the database, and it reads alarm_repeat only if that column exists.
     */
    public Note findNote(int id) {
        synchronized (mLock) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(TABLE_NOTES, null, COLUMN_NOTE_ID + " = ?", new String[]{id + ""}, null, null, null);

            int noteContentIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
            int folderTitleIndex = cursor.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
            int foldersIndex = cursor.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);
            int lastmodifiedIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
            int reminderTimeIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
            int reminderEnabledIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
            int colorIdIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
            int createdTimeIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
            int lockedIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_LOCKED);
            int alarmRepeatIndex = cursor.getColumnIndex(COLUMN_NOTE_REMINDER_REPEAT);

            Note note = null;

            if (cursor.moveToFirst()) {
                note = new Note();
                do {
                    note.noteid = id;
                    note.content = cursor.getString(noteContentIndex);
                    note.folderid = cursor.getInt(folderTitleIndex);
                    note.lastmodified = cursor.getLong(lastmodifiedIndex);
                    note.remindertime = cursor.getLong(reminderTimeIndex);
                    note.reminderenabled = cursor.getInt(reminderEnabledIndex);
                    note.colorid = cursor.getInt(colorIdIndex);
                    note.created = cursor.getLong(createdTimeIndex);
                    note.locked = (cursor.getInt(lockedIndex) == 1);
                    note.folders = splitIds(cursor.getString(foldersIndex));
                    if (alarmRepeatIndex != -1) {
                        note.loadReminderRepeat(cursor.getString(alarmRepeatIndex));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return note;
        }
    }

    /**
     * Copies each note's lastmodified into createdtime, so rows that predate the created column
     * sort by their last edit. For example, a row with lastmodified 1500 gets createdtime 1500.
     */
    public void copyModifiedDates(SQLiteDatabase db) {
        Cursor cursor = db.query(TABLE_NOTES, null, null, null, null, null, COLUMN_NOTE_MODIFIED + " DESC");

        int idColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
        int lastmodifiedIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);

        Log.d("", " note count: " + cursor.getCount());

        if (cursor.moveToFirst())
            do {

                ContentValues values = new ContentValues();
                int id = cursor.getInt(idColumnIndex);
                values.put(COLUMN_NOTE_ID, id);
                values.put(COLUMN_NOTE_CREATED, cursor.getLong(lastmodifiedIndex));
                db.update(TABLE_NOTES, values, COLUMN_NOTE_ID + " = ? ", new String[]{"" + id});

            } while (cursor.moveToNext());
        cursor.close();
    }

    /**
     * Notes are split into mLockedList and mNotesList by their locked flag. The order comes from
     * the SQL ORDER BY, which matches sortNotes for options 1, 2 and 3.
     */
    public void loadNotes() {
        // The Javadoc above covers ordering; besides notes, this method also rebuilds mTagsList
        // and always ends by closing the database.
        synchronized (mLock) {
            SQLiteDatabase db = getReadableDatabase();

            // Existing lists are cleared in place rather than replaced, so any caller holding a
            // reference to them sees the new contents.
            if (mNotesList == null)
                mNotesList = new ArrayList<Note>();
            else
                mNotesList.clear();

            if (mLockedList == null)
                mLockedList = new ArrayList<Note>();
            else
                mLockedList.clear();

            String orderByClause = null;

            if (mContext != null) {
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
                // The preference default of 1 means creation time, newest first; without a context
                // orderByClause stays null and rows come back in SQLite's own order.
                int sort = sharedPreferences.getInt("sort_option", 1);
                if (sort == 0) {
                    orderByClause = COLUMN_NOTE_COLOR_ID + " ASC";
                } else if (sort == 1) {
                    orderByClause = COLUMN_NOTE_CREATED + " DESC";
                } else if (sort == 2) {
                    orderByClause = COLUMN_NOTE_MODIFIED + " DESC";
                } else if (sort == 3) {
                    orderByClause = COLUMN_NOTE_CONTENT + " ASC";
                }
            }
            Cursor cursor = db.query(TABLE_NOTES,
                    null, null, null, null, null, orderByClause);

            int idColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
            int noteContentIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
            int folderTitleIndex = cursor.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
            int foldersIndex = cursor.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);
            int lastmodifiedIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
            int reminderTimeIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
            int reminderEnabledIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
            int colorIdIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
            int createdTimeIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
            int lockedIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_LOCKED);
            int alarmRepeatColumn = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_REPEAT);

            Log.d("", " note count: " + cursor.getCount());

            if (cursor.moveToFirst())
                do {

                    Note note = null;

                    note = new Note();

                    note.noteid = cursor.getInt(idColumnIndex);
                    note.content = cursor.getString(noteContentIndex);
                    note.folderid = cursor.getInt(folderTitleIndex);
                    note.lastmodified = cursor.getLong(lastmodifiedIndex);
                    note.remindertime = cursor.getLong(reminderTimeIndex);
                    note.reminderenabled = cursor.getInt(reminderEnabledIndex);
                    note.colorid = cursor.getInt(colorIdIndex);
                    note.created = cursor.getLong(createdTimeIndex);
                    // Only a stored 1 counts as locked; any other value reads as unlocked.
                    note.locked = (cursor.getInt(lockedIndex) == 1);
                    note.folders = splitIds(cursor.getString(foldersIndex));
                    note.loadReminderRepeat(cursor.getString(alarmRepeatColumn));
                    // Each note goes into exactly one of the two lists according to its locked
                    // flag.
                    if (note.locked) mLockedList.add(note);
                    else mNotesList.add(note);

                } while (cursor.moveToNext());
            cursor.close();


            if (mTagsList == null) mTagsList = new ArrayList<>();
            else mTagsList.clear();

            Cursor tagcursor = db.query(TABLE_FOLDERS, null, null, null, null, null, COLUMN_FOLDER_NAME + " ASC");

            idColumnIndex = tagcursor.getColumnIndex(COLUMN_NOTE_ID);
            int nameIndex = tagcursor.getColumnIndex(COLUMN_FOLDER_NAME);

            Log.d("ABCD", " tag count: " + tagcursor.getCount());

            // If the folders table lacks the _id or content column, it is dropped and recreated
            // empty instead of being read, so mTagsList stays empty and existing labels are gone.
            if (idColumnIndex != -1 && nameIndex != -1) {
                if (tagcursor.moveToFirst())
                    do {
                        Label label = new Label(tagcursor.getInt(idColumnIndex), tagcursor.getString(nameIndex));
                        mTagsList.add(label);
                    } while (tagcursor.moveToNext());
                tagcursor.close();
            } else {
                // Folders table has an unexpected layout; recreate it
                try {
                    db.execSQL("drop table " + TABLE_FOLDERS);
                    db.execSQL("create table " + TABLE_FOLDERS +
                            "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                            "content TEXT)");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Closing the helper's database means the next getReadableDatabase or
            // getWritableDatabase call opens it again.
            db.close();
            if (mContext != null) {
                Intent intent = new Intent(ACTION_NOTES_LOADED);
                intent.setPackage(mContext.getPackageName());
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        }
    }

    /**
     * Returns the note with this id, or null when absent, and as a side effect rebuilds mTagsList
     * from the folders table sorted by name. Here a missing folders column throws instead of
     * recreating the table as loadNotes does.
     */
    public Note getNote(int id) {
        synchronized (mLock) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(TABLE_NOTES, null, COLUMN_NOTE_ID + " = ?", new String[]{id + ""}, null, null, null);

            int noteContentIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
            int folderTitleIndex = cursor.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
            int foldersIndex = cursor.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);
            int lastmodifiedIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
            int reminderTimeIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
            int reminderEnabledIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
            int colorIdIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
            int createdTimeIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
            int lockedIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_LOCKED);
            int alarmRepeatIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_REPEAT);

            Note note = null;

            if (cursor.moveToFirst()) {
                note = new Note();
                note.noteid = id;
                note.content = cursor.getString(noteContentIndex);
                note.folderid = cursor.getInt(folderTitleIndex);
                note.lastmodified = cursor.getLong(lastmodifiedIndex);
                note.remindertime = cursor.getLong(reminderTimeIndex);
                note.reminderenabled = cursor.getInt(reminderEnabledIndex);
                note.colorid = cursor.getInt(colorIdIndex);
                note.created = cursor.getLong(createdTimeIndex);
                note.folders = splitIds(cursor.getString(foldersIndex));
                note.locked = (cursor.getInt(lockedIndex) == 1);
                note.loadReminderRepeat(cursor.getString(alarmRepeatIndex));
            }
            cursor.close();


            if (mTagsList == null) mTagsList = new ArrayList<>();
            else mTagsList.clear();

            Cursor tagcursor = db.query(TABLE_FOLDERS, null, null, null, null, null, COLUMN_FOLDER_NAME + " ASC");

            int idColumnIndex = tagcursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
            int nameIndex = tagcursor.getColumnIndexOrThrow(COLUMN_FOLDER_NAME);

            Log.d("ABCD", " tag count: " + tagcursor.getCount());

            if (tagcursor.moveToFirst())
                do {
                    Label label = new Label(tagcursor.getInt(idColumnIndex), tagcursor.getString(nameIndex));
                    mTagsList.add(label);
                } while (tagcursor.moveToNext());
            tagcursor.close();

            db.close();
            return note;
        }
    }


    /**
     * Inserts a note, stores the id it receives back on the note object, and puts the note at the
     * front of mLockedList or into mNotesList, which is then re-sorted. The broadcast is sent
     * after mLock is released.
     */
    public void addNote(Note note) {
        synchronized (mLock) {
            ContentValues values = new ContentValues();
            // A noteid of 0 leaves _id out, so SQLite assigns the next rowid; any other value is
            // inserted as given.
            if (note.noteid != 0)
                values.put(COLUMN_NOTE_ID, note.noteid);

            values.put(COLUMN_NOTE_CONTENT, note.content);
            values.put(COLUMN_FOLDER_ID, note.folderid);
            values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.folders));
            values.put(COLUMN_NOTE_REMINDER_TIME, note.remindertime);
            values.put(COLUMN_NOTE_REMINDER_ENABLED, note.reminderenabled);
            values.put(COLUMN_NOTE_COLOR_ID, note.colorid);
            values.put(COLUMN_NOTE_LOCKED, note.locked);
            values.put(COLUMN_NOTE_REMINDER_REPEAT, note.getReminderRepeatString());
            long currentTime = System.currentTimeMillis();
            // A value of -1 stores the current time; any other value, such as 1000, is stored as
            // is, although the next lines set the in-memory note to the current time either way.
            values.put(COLUMN_NOTE_MODIFIED, (note.lastmodified == -1 ? currentTime : note.lastmodified));
            values.put(COLUMN_NOTE_CREATED, (note.created == -1 ? currentTime : note.created));
            note.lastmodified = currentTime;
            note.created = currentTime;

            int id = 0;
            SQLiteDatabase db = getWritableDatabase();

            // insert returns the new rowid, or -1 when the row cannot be inserted, for example an
            // explicit noteid that already exists; the value is cast to int and kept in
            // note.noteid in both cases.
            id = (int) db.insert(TABLE_NOTES, null, values);
            db.close();

            note.noteid = id;

            // Locked notes are only prepended, while unlocked ones are re-sorted by the saved sort
            // option so the list matches what loadNotes would produce.
            if (note.locked && mLockedList != null) {
                mLockedList.add(0, note);
            } else if (mNotesList != null) {
                mNotesList.add(0, note);
                sortNotes(mNotesList);
            }
        }
        if (mContext != null) {
            Intent intent = new Intent(ACTION_NOTES_ADDED);
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
        }
    }


    public void importNotes(SQLiteDatabase db, ArrayList<Note> notes, String TABLE) {
        synchronized (mLock) {
            // When db is null, a writable database is opened here and closed at the end; a
            // database passed in, as importJsonBackup passes the one being created, is left open
            // for its owner.
            boolean ownDb = db == null;
            if (ownDb)
                db = getWritableDatabase();

            for (Note note : notes) {
                ContentValues values = new ContentValues();
                if (note.noteid != 0)
                    values.put(COLUMN_NOTE_ID, note.noteid);

                values.put(COLUMN_NOTE_CONTENT, note.content);
                values.put(COLUMN_FOLDER_ID, note.folderid);
                values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.folders));
                values.put(COLUMN_NOTE_REMINDER_TIME, note.remindertime);
                values.put(COLUMN_NOTE_REMINDER_ENABLED, note.reminderenabled);
                values.put(COLUMN_NOTE_COLOR_ID, note.colorid);
                values.put(COLUMN_NOTE_LOCKED, note.locked);
                values.put(COLUMN_NOTE_REMINDER_REPEAT, note.getReminderRepeatString());
                long currentTime = System.currentTimeMillis();
                // As in addNote, -1 timestamps become the current time and other values are kept,
                // so imported notes keep their original dates.
                values.put(COLUMN_NOTE_MODIFIED, (note.lastmodified == -1 ? currentTime : note.lastmodified));
                values.put(COLUMN_NOTE_CREATED, (note.created == -1 ? currentTime : note.created));
                note.lastmodified = currentTime;
                note.created = currentTime;

                // A failing note is logged with its id and the loop goes on with the rest.
                try {
                    db.insert(TABLE, null, values);
                } catch (Exception e) {
                    Utils.Log("problem adding note : " + note.noteid + " " + e.getMessage());
                }
            }

            if (ownDb)
                db.close();
        }
    }

    /**
     * Writes every editable field of the note by its id and sets lastmodified to now; createdtime
     * is not touched. The in-memory list matching note.locked is re-sorted, but the note is not
     * moved between mNotesList and mLockedList when its locked flag changes.
     */
    public void updateNote(Context context, Note note) {
        synchronized (mLock) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NOTE_CONTENT, note.content);
            values.put(COLUMN_FOLDER_ID, note.folderid);
            values.put(COLUMN_NOTE_REMINDER_TIME, note.remindertime);
            values.put(COLUMN_NOTE_REMINDER_ENABLED, note.reminderenabled);
            values.put(COLUMN_NOTE_REMINDER_REPEAT, note.getReminderRepeatString());
            values.put(COLUMN_NOTE_COLOR_ID, note.colorid);
            values.put(COLUMN_NOTE_LOCKED, note.locked);
            values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.folders));
            values.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
            note.lastmodified = System.currentTimeMillis();

            SQLiteDatabase db = getWritableDatabase();
            // result is the number of rows changed, 0 when no note has this id; it is only logged.
            int result = db.update(TABLE_NOTES, values, COLUMN_NOTE_ID + " = ? ", new String[]{note.noteid + ""});
            Log.d("", "UN: " + result);
            db.close();

            if (note.locked) {
                sortNotes(mLockedList);
            } else {
                sortNotes(mNotesList);
            }
        }
        // Broadcasts through the context passed in, not mContext, and sends ACTION_NOTES_ADDED for
        // an update as well.
        if (context != null) {
            Intent intent = new Intent(ACTION_NOTES_ADDED);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }


    /**
     * Inserts a label by name and returns its new id, which is also written into label.id. The
     * label is then added to mTagsList and the list re-sorted by name.
     */
    public int addTag(Label label) {
        synchronized (mLock) {
            ContentValues values = new ContentValues();
            SQLiteDatabase db = getWritableDatabase();
            values.put(COLUMN_FOLDER_NAME, label.name);
            db.insert(TABLE_FOLDERS, null, values);
            // The new id is read back as the largest _id in the table; with AUTOINCREMENT a new
            // row gets an id above all earlier ones, and mLock keeps other inserts from this class
            // out in between.
            Cursor cursor = db.query(TABLE_FOLDERS, new String[]{COLUMN_NOTE_ID},
                    null, null, null, null, COLUMN_NOTE_ID + " DESC");
            int idcolumnIndex = cursor.getColumnIndex(COLUMN_NOTE_ID);
            if (cursor.moveToFirst()) {
                label.id = cursor.getInt(idcolumnIndex);
            }
            cursor.close();
            db.close();
            mTagsList.add(label);
            Collections.sort(mTagsList, new TagComparator());
        }
        return label.id;
    }

    /**
     * Unlike addTag, the label's own id is written as _id, so restored labels keep the ids that
     * notes refer to.
     */
    public int importTag(Label label) {
        synchronized (mLock) {
            ContentValues values = new ContentValues();
            SQLiteDatabase db = getWritableDatabase();
            values.put(COLUMN_NOTE_ID, label.id);
            values.put(COLUMN_FOLDER_NAME, label.name);
            db.insert(TABLE_FOLDERS, null, values);
            db.close();
            mTagsList.add(label);
            Collections.sort(mTagsList, new TagComparator());
        }
        return label.id;
    }

    /**
     * Renames the label row with the same id, then the matching mTagsList entry, and re-sorts the
     * list because the new name can change its place.
     */
    public void updateTag(Label label) {
        synchronized (mLock) {
            ContentValues values = new ContentValues();
            SQLiteDatabase db = getWritableDatabase();
            values.put(COLUMN_FOLDER_NAME, label.name);
            db.update(TABLE_FOLDERS, values, COLUMN_NOTE_ID + " = ?", new String[]{label.id + ""});
            db.close();

            // Label ids are compared with equals, as objects; only the first matching entry is
            // renamed.
            for (Label l : mTagsList) {
                if (l.id.equals(label.id)) {
                    l.name = label.name;
                    break;
                }
            }
            Collections.sort(mTagsList, new TagComparator());
        }
    }

    /**
     * Removes the label row, strips its id from notes and trash through cleanLabelId on the same
     * open database, and drops it from mTagsList. Returns the number of folders rows deleted, 0
     * when none matched.
     */
    public int deleteTag(Label label) {
        int status = 0;
        synchronized (mLock) {
            SQLiteDatabase db = getWritableDatabase();

            status = db.delete(TABLE_FOLDERS,
                    COLUMN_NOTE_ID + " = ? ", new String[]{label.id + ""});
            cleanLabelId(label, db);

            db.close();
            // The loop breaks right after remove; continuing a for-each over a list it has just
            // changed would throw ConcurrentModificationException.
            for (Label l : mTagsList) {
                if (l.id.equals(label.id)) {
                    mTagsList.remove(l);
                    break;
                }
            }
        }
        return status;
    }

    /**
     * Uses mNotesList, with the locked notes of mLockedList, when it exists. The
     * fallback path reads the notes table directly and leaves lastmodified unchanged.
     */
    private void cleanLabelId(Label label, SQLiteDatabase db) {
        if (mNotesList != null) {
            // Iterating a copy that joins both lists covers locked and unlocked notes in one pass.
            ArrayList<Note> loaded = new ArrayList<>(mNotesList);
            loaded.addAll(mLockedList);
            for (Note note : loaded) {
                // label.id is an Integer object, so this is List.remove(Object): it removes the
                // first matching value, not an index, and returns whether one was found. For
                // example folders [4, 9] with label 9 becomes [4] and is stored as "4|".
                boolean modified = note.folders.remove(label.id);
                if (modified) {
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.folders));
                    // On this path a changed note also gets a new lastmodified, both in the row
                    // and on the in-memory note.
                    values.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
                    note.lastmodified = System.currentTimeMillis();
                    db.update(TABLE_NOTES, values, COLUMN_NOTE_ID + " = ? ", new String[]{note.noteid + ""});
                }
            }
        } else {
            // Fallback path: reads only _id and folderid from every note row and writes back just
            // the folderid column for rows that held the label.
            Cursor cursor = db.query(TABLE_NOTES, null, null, null, null, null, null);
            int idColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
            int foldersIndex = cursor.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);

            ArrayList<Note> notes = new ArrayList<>();
            if (cursor.moveToFirst())
                do {

                    Note note = null;

                    note = new Note();

                    note.noteid = cursor.getInt(idColumnIndex);
                    note.folders = splitIds(cursor.getString(foldersIndex));
                    notes.add(note);
                } while (cursor.moveToNext());
            cursor.close();

            for (Note note : notes) {
                boolean modified = note.folders.remove(label.id);
                if (modified) {
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.folders));
                    db.update(TABLE_NOTES, values, COLUMN_NOTE_ID + " = ? ", new String[]{note.noteid + ""});
                }
            }

        }

        // Trash rows are always read from the database, since no list here holds them; only their
        // folderid is rewritten, so lastmodified, which loadTrash uses for purging, is left alone.
        ArrayList<Note> trashNotes = new ArrayList<>();
        Cursor cursor = db.query(TABLE_TRASH,
                null, null, null, null, null, "createdtime DESC");

        int idColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
        int foldersIndex = cursor.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);

        if (cursor.moveToFirst())
            do {

                Note note = null;
                note = new Note();

                note.noteid = cursor.getInt(idColumnIndex);
                note.folders = splitIds(cursor.getString(foldersIndex));
                trashNotes.add(note);
            } while (cursor.moveToNext());
        cursor.close();

        for (Note note : trashNotes) {
            boolean modified = note.folders.remove(label.id);
            if (modified) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.folders));
                db.update(TABLE_TRASH, values, COLUMN_NOTE_ID + " = ? ", new String[]{note.noteid + ""});
            }
        }

    }


    /**
     * Joins label ids with a trailing separator after each one, so [5, 12] becomes "5|12|" and an
     * empty list becomes an empty string; a null list throws.
     */
    public static String joinIds(ArrayList<Integer> folders) {
        String fold = "";
        for (Integer i : folders) {
            fold += i + "|";
        }
        return fold;
    }

    /**
     * Reverses joinIds: "5|12|" gives [5, 12], because String.split drops trailing empty strings
     * and the empty pieces from a leading or doubled separator are skipped. A null string gives an
     * empty list, and a piece that is not a number throws NumberFormatException.
     */
    public static ArrayList<Integer> splitIds(String nameList) {
        ArrayList<Integer> folders = new ArrayList<Integer>();
        if (nameList != null) {
            String[] temp = nameList.split("\\|");
            for (String t : temp) {
                if (!TextUtils.isEmpty(t))
                    if (!TextUtils.equals(t, "|"))
                        folders.add(Integer.parseInt(t));
            }
        }
        return folders;
    }

    /**
     * Writes only the label-id column and a new lastmodified for the note; it does not re-sort any
     * list or send a broadcast.
     */
    public void updateNoteTag(Context context, Note note) {
        synchronized (mLock) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.folders));
            values.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
            note.lastmodified = System.currentTimeMillis();

            SQLiteDatabase db = getWritableDatabase();
            db.update(TABLE_NOTES, values, COLUMN_NOTE_ID + " = ? ", new String[]{note.noteid + ""});
            db.close();
        }
    }

    /**
     * Clears reminderenabled in the database only; the note object's own reminderenabled is left
     * as it was.
     */
    public void disableReminder(Note note) {
        synchronized (mLock) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NOTE_REMINDER_ENABLED, 0);

            SQLiteDatabase db = getWritableDatabase();
            int result = db.update(TABLE_NOTES, values, COLUMN_NOTE_ID + " = ? ", new String[]{note.noteid + ""});
            Log.d("", "DR: " + result);
            db.close();
        }
    }

    /**
     * Removes the note row and its in-memory entry, then inserts a trash copy built from the note
     * object passed in, so that object must carry the fields to keep. Returns the number of note
     * rows deleted.
     */
    public int deleteNote(Note note) {
        int status = 0;
        synchronized (mLock) {
            SQLiteDatabase db = getWritableDatabase();

            status = db.delete(TABLE_NOTES,
                    COLUMN_NOTE_ID + " = ? ", new String[]{note.noteid + ""});
            // Both lists are searched because the caller may pass a locked or unlocked note; each
            // search stops at the first id match.
            if (mNotesList != null)
                for (int i = 0; i < mNotesList.size(); i++) {
                    if (mNotesList.get(i).noteid == note.noteid) {
                        mNotesList.remove(i);
                        break;
                    }
                }
            if (mLockedList != null)
                for (int i = 0; i < mLockedList.size(); i++) {
                    if (mLockedList.get(i).noteid == note.noteid) {
                        mLockedList.remove(i);
                        break;
                    }
                }

            ContentValues values = new ContentValues();
            values.put(COLUMN_NOTE_ID, note.noteid);
            values.put(COLUMN_NOTE_CONTENT, note.content);
            values.put(COLUMN_FOLDER_ID, note.folderid);
            values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.folders));
            values.put(COLUMN_NOTE_REMINDER_TIME, note.remindertime);
            // The trash copy always has its reminder switched off.
            values.put(COLUMN_NOTE_REMINDER_ENABLED, 0);
            values.put(COLUMN_NOTE_COLOR_ID, note.colorid);
            // lastmodified becomes the deletion time, which starts the retention period loadTrash
            // checks before purging.
            values.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
            values.put(COLUMN_NOTE_CREATED, note.created);
            values.put(COLUMN_NOTE_REMINDER_REPEAT, note.getReminderRepeatString());
            // Trash copies are stored unlocked; undeleteNote does not write the locked column
            // either, so a restored note comes back unlocked.
            values.put(COLUMN_NOTE_LOCKED, false);
            // Trash may still hold an earlier copy under this id (a restored backup brings the
            // note back); the note then takes a new trash id instead of being lost.
            if (db.insert(TABLE_TRASH, null, values) == -1) {
                values.remove(COLUMN_NOTE_ID);
                db.insert(TABLE_TRASH, null, values);
            }
            db.close();
        }

        if (mContext != null) {
            Intent intent = new Intent(ACTION_NOTES_DELETED);
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
        }

        return status;
    }

    /**
     * Deletes the trash row with the note's id and the matching entry of mTrashList, if there is
     * one; returns the number of trash rows removed.
     */
    public int deleteTrashNote(Note note) {
        synchronized (mLock) {
            SQLiteDatabase db = getWritableDatabase();
            int status = db.delete(TABLE_TRASH,
                    COLUMN_NOTE_ID + " = ? ", new String[]{note.noteid + ""});
            for (int i = 0; i < mTrashList.size(); i++) {
                if (mTrashList.get(i).noteid == note.noteid) {
                    mTrashList.remove(i);
                    break;
                }
            }
            db.close();
            return status;
        }
    }

    /**
     * The trash row is deleted after the insert, using the trash id; the note goes back unlocked
     * because the locked column is not written.
     */
    public void undeleteNote(Note note) {
        synchronized (mLock) {

            ContentValues values = new ContentValues();
            // A noteid of 0 lets SQLite choose the id; otherwise the trash id is tried first as
            // the note id.
            if (note.noteid != 0)
                values.put(COLUMN_NOTE_ID, note.noteid);

            values.put(COLUMN_NOTE_CONTENT, note.content);
            values.put(COLUMN_FOLDER_ID, note.folderid);
            values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.folders));
            values.put(COLUMN_NOTE_REMINDER_TIME, note.remindertime);
            values.put(COLUMN_NOTE_REMINDER_ENABLED, note.reminderenabled);
            values.put(COLUMN_NOTE_COLOR_ID, note.colorid);
            // The stored timestamps are written back unchanged; for a note read by loadTrash,
            // lastmodified is the deletion time set by deleteNote.
            values.put(COLUMN_NOTE_MODIFIED, note.lastmodified);
            values.put(COLUMN_NOTE_CREATED, note.created);
            values.put(COLUMN_NOTE_REMINDER_REPEAT, note.getReminderRepeatString());
            values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.folders));

            SQLiteDatabase db = getWritableDatabase();
            // The trash id is captured before the insert because the fallback below can overwrite
            // note.noteid, while the delete must still target the old trash row.
            String[] trashId = new String[]{note.noteid + ""};
            // A note restored from a backup may hold this id already; the trashed copy then comes
            // back under a new id instead of being lost.
            if (db.insert(TABLE_NOTES, null, values) == -1) {
                values.remove(COLUMN_NOTE_ID);
                note.noteid = (int) db.insert(TABLE_NOTES, null, values);
            }
            db.delete(TABLE_TRASH, COLUMN_NOTE_ID + " = ? ", trashId);
            db.close();
            // The restored note is always added to mNotesList and then moved into place by
            // sortNotes.
            mNotesList.add(0, note);
            sortNotes(mNotesList);
        }

        // Unlike the other note methods, this broadcast uses mContext without checking it for
        // null.
        Intent intent = new Intent(ACTION_NOTES_ADDED);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }


    /**
     * Drops the shared instance so the next getIntance call builds a new helper with a new
     * context. A reference to the old instance kept elsewhere is left with mContext and mNotesList
     * set to null.
     */
    public void flush() {
        if (mNotesList != null)
            mNotesList.clear();
        mContext = null;
        mNotesList = null;
        mDBManager = null;
    }

    /**
     * Searches note content for a substring and returns matches newest-created first, whatever the
     * saved sort option; a null query returns every note. Locked notes appear only while
     * NoteItActivity.sUnlocked is set.
     */
    public ArrayList<Note> query(String query) {
        ArrayList<Note> list = new ArrayList();
        synchronized (mLock) {
            SQLiteDatabase db = getReadableDatabase();
            String selection = null;
            String[] sArgs = null;
            if (query != null) {
                selection = COLUMN_NOTE_CONTENT + " like ?";
                sArgs = new String[1];
                // The term is wrapped in % for LIKE, so "milk" matches anywhere in the text;
                // SQLite's LIKE ignores case for ASCII letters, and a % or _ typed in the term
                // acts as a wildcard.
                sArgs[0] = "%" + query + "%";

            }

            Cursor cursor = db.query(TABLE_NOTES, null,
                    selection, sArgs, null, null, COLUMN_NOTE_CREATED + " DESC");

            int idColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
            int noteContentIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
            int folderTitleIndex = cursor.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
            int lastmodifiedIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
            int reminderTimeIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
            int reminderEnabledIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
            int colorIdIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
            int createdTimeIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
            int lockedIndex = cursor.getColumnIndex(COLUMN_NOTE_LOCKED);
            int alarmRepeatIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_REPEAT);

            Log.d("", " note count: " + cursor.getCount());

            if (cursor.moveToFirst())
                do {
                    Note note = null;
                    note = new Note();

                    // note.folders is not filled from the folderid column here, unlike loadNotes
                    // and getAllNotes.
                    note.noteid = cursor.getInt(idColumnIndex);
                    note.content = cursor.getString(noteContentIndex);
                    note.folderid = cursor.getInt(folderTitleIndex);
                    note.lastmodified = cursor.getLong(lastmodifiedIndex);
                    note.remindertime = cursor.getLong(reminderTimeIndex);
                    note.reminderenabled = cursor.getInt(reminderEnabledIndex);
                    note.colorid = cursor.getInt(colorIdIndex);
                    note.created = cursor.getLong(createdTimeIndex);
                    note.loadReminderRepeat(cursor.getString(alarmRepeatIndex));

                    note.locked = (cursor.getInt(lockedIndex) == 1);
                    // Locked notes are only returned while the app is unlocked
                    if (note.locked && NoteItActivity.sUnlocked) {
                        list.add(note);
                    } else if (!note.locked) {
                        list.add(note);
                    }
                } while (cursor.moveToNext());
            cursor.close();
            db.close();
        }
        return list;
    }

    /**
     * Returns every trash row as a new list of notes marked deleted, newest-created first, after
     * first purging old rows.
     */
    public ArrayList<Note> loadTrash() {
        ArrayList<Note> list = new ArrayList<>();
        synchronized (mLock) {
            // The delete below removes trash rows whose lastmodified is older than the current
            // time minus a fixed interval, so every call to this method purges before it reads.
            SQLiteDatabase db = getReadableDatabase();

            // Purge trash entries older than the retention period
            db.delete(TABLE_TRASH,
                    COLUMN_NOTE_MODIFIED + " < ?",
                    new String[]{(System.currentTimeMillis() - 889032704L) + ""});
            Cursor cursor = db.query(TABLE_TRASH,
                    null, null, null, null, null, "createdtime DESC");

            int idColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
            int noteContentIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
            int folderTitleIndex = cursor.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
            int foldersIndex = cursor.getColumnIndex(COLUMN_REAL_FOLDER_ID);
            int lastmodifiedIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
            int reminderTimeIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
            int reminderEnabledIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
            int colorIdIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
            int createdTimeIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
            int lockedIndex = cursor.getColumnIndex(COLUMN_NOTE_LOCKED);
            int alarmRepeatIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_REPEAT);

            Log.d("", " note count: " + cursor.getCount());

            if (cursor.moveToFirst()) {
                do {
                    Note note = null;
                    note = new Note();

                    note.noteid = cursor.getInt(idColumnIndex);
                    note.content = cursor.getString(noteContentIndex);
                    note.folderid = cursor.getInt(folderTitleIndex);
                    note.lastmodified = cursor.getLong(lastmodifiedIndex);
                    note.remindertime = cursor.getLong(reminderTimeIndex);
                    note.reminderenabled = cursor.getInt(reminderEnabledIndex);
                    note.colorid = cursor.getInt(colorIdIndex);
                    note.created = cursor.getLong(createdTimeIndex);
                    note.locked = (cursor.getInt(lockedIndex) == 1);
                    note.loadReminderRepeat(cursor.getString(alarmRepeatIndex));
                    // Trash rows from tables without the folderid column get an empty label list
                    // instead of null.
                    if (foldersIndex != -1)
                        note.folders = splitIds(cursor.getString(foldersIndex));
                    else
                        note.folders = new ArrayList<>();
                    // The deleted flag marks notes that come from the trash table for the code
                    // that shows or restores them.
                    note.deleted = true;
                    list.add(note);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }

        return list;
    }

    /**
     * Orders labels by name with String.compareTo, so the comparison is case-sensitive and a null
     * name throws.
     */
    class TagComparator implements Comparator<Label> {

        @Override
        public int compare(Label label1, Label label2) {
            return label1.name.compareTo(label2.name);
        }
    }

    /**
     * Newest first: a note created at 200 sorts before one created at 100, and equal times compare
     * as 0.
     */
    class CreationDateComparator implements Comparator<Note> {

        @Override
        public int compare(Note note1, Note note2) {
            if (note1.created < note2.created) {
                return 1;
            } else if (note1.created > note2.created) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Lower colorid values come first, with equal colors comparing as 0 so a stable sort keeps
     * their earlier order.
     */
    class ColorComparator implements Comparator<Note> {

        @Override
        public int compare(Note note1, Note note2) {
            if (note1.colorid < note2.colorid) {
                return -1;
            } else if (note1.colorid > note2.colorid) {
                return 1;
            } else {
                return 0;
            }
        }

    }

    /**
     * Most recently modified first: lastmodified 300 sorts before 100.
     */
    class ModifiedDateComparator implements Comparator<Note> {

        @Override
        public int compare(Note note1, Note note2) {
            if (note1.lastmodified < note2.lastmodified) {
                return 1;
            } else if (note1.lastmodified > note2.lastmodified) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * String.compareTo orders by UTF-16 code unit, so "Zebra" sorts before "apple"; a note with
     * null content throws.
     */
    class AlphaComparator implements Comparator<Note> {

        @Override
        public int compare(Note note1, Note note2) {
            return note1.content.compareTo(note2.content);
        }

    }

    /**
     * Stores the next reminder time and the note's current enabled flag; the in-memory
     * note.remindertime is not changed here.
     */
    public void snoozeNote(Note note, long nextTime) {
        synchronized (mLock) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NOTE_REMINDER_TIME, nextTime);
            values.put(COLUMN_NOTE_REMINDER_ENABLED, note.reminderenabled);

            SQLiteDatabase db = getWritableDatabase();
            int status = db.update(TABLE_NOTES,
                    values, COLUMN_NOTE_ID + " = ? ", new String[]{"" + note.noteid});
            Utils.Log("snooze notes: " + status);
            db.close();
        }
    }

    /**
     * Sets reminderenabled for the note with this id to the given value without loading the note
     * or touching any list.
     */
    public void updateNoteReminder(int id, int status) {
        synchronized (mLock) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NOTE_REMINDER_ENABLED, status);

            SQLiteDatabase db = getWritableDatabase();
            db.update(TABLE_NOTES,
                    values, COLUMN_NOTE_ID + " = ? ", new String[]{"" + id});
            db.close();
        }
    }

    /**
     * Schedules again, or cancels, every note's reminder from the stored notes.
     */
    public void updateReminders(Context context) {
        // getAllNotes holds mLock only while reading, so the reminder calls run outside the lock
        // on a snapshot that includes locked notes.
        for (Note note : getAllNotes()) {
            ReminderHelper.addReminder(context, note);
        }
    }

    /**
     * Sorts the given list in place by the saved sort option and, as a side effect, re-sorts
     * mTagsList by name. A null list is ignored.
     */
    public void sortNotes(ArrayList<Note> list) {
        if (list != null) {
            if (mTagsList != null)
                Collections.sort(mTagsList, new TagComparator());
            // Starts at 0, so without a context the color order applies, while the stored
            // preference defaults to 1, creation time.
            int orderType = 0;

            if (mContext != null) {
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
                orderType = sharedPreferences.getInt("sort_option", 1);
            }

            // Collections.sort is stable, so sorting by creation and then by color gives color
            // groups with the newest note first in each. Example: A(color 2, created 5), B(color
            // 1, created 3), C(color 2, created 9) become C, A, B, then B, C, A. An option outside
            // 0 to 3 leaves the list as it was.
            if (orderType == 0) {
                Collections.sort(list, new CreationDateComparator());
                Collections.sort(list, new ColorComparator());
            } else if (orderType == 1) {
                Collections.sort(list, new CreationDateComparator());
            } else if (orderType == 2) {
                Collections.sort(list, new ModifiedDateComparator());
            } else if (orderType == 3) {
                Collections.sort(list, new AlphaComparator());
            }
        }
    }

    /**
     * Empties the notes and folders tables and both note lists; trash rows and mTagsList are left
     * as they are, and no broadcast is sent.
     */
    public void deleteAllAnotes() {
        synchronized (mLock) {
            SQLiteDatabase db = getWritableDatabase();

            db.delete(TABLE_NOTES, null, null);
            db.delete(TABLE_FOLDERS, null, null);
            mNotesList.clear();
            mLockedList.clear();
            db.close();

        }
    }

    /**
     * Reads every note row, locked ones included, with folders and repeat settings, in SQLite's
     * own order since no ORDER BY is given; the shared lists are not changed.
     */
    public ArrayList<Note> getAllNotes() {
        ArrayList<Note> list = new ArrayList();
        synchronized (mLock) {
            SQLiteDatabase db = getReadableDatabase();

            Cursor cursor = db.query(TABLE_NOTES, null,
                    null, null, null, null, null);

            int idColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
            int noteContentIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
            int folderTitleIndex = cursor.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
            int foldersIndex = cursor.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);
            int lastmodifiedIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
            int reminderTimeIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
            int reminderEnabledIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
            int colorIdIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
            int createdTimeIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
            int lockedIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_LOCKED);
            int alarmRepeatIndex = cursor.getColumnIndex(COLUMN_NOTE_REMINDER_REPEAT);

            Log.d("ABCD", " note count: " + cursor.getCount());

            if (cursor.moveToFirst())
                do {
                    Note note = null;
                    note = new Note();

                    note.noteid = cursor.getInt(idColumnIndex);
                    note.content = cursor.getString(noteContentIndex);
                    note.folderid = cursor.getInt(folderTitleIndex);
                    note.lastmodified = cursor.getLong(lastmodifiedIndex);
                    note.remindertime = cursor.getLong(reminderTimeIndex);
                    note.reminderenabled = cursor.getInt(reminderEnabledIndex);
                    note.colorid = cursor.getInt(colorIdIndex);
                    note.created = cursor.getLong(createdTimeIndex);
                    note.locked = (cursor.getInt(lockedIndex) == 1);
                    note.folders = splitIds(cursor.getString(foldersIndex));
                    if (alarmRepeatIndex != -1)
                        note.loadReminderRepeat(cursor.getString(alarmRepeatIndex));

                    list.add(note);

                } while (cursor.moveToNext());
            cursor.close();
        }

        return list;
    }

    /**
     * Reads labels sorted by name into a new list without changing mTagsList; if the table lacks
     * the expected columns the list comes back empty and nothing is recreated.
     */
    public ArrayList<Label> getFolders() {
        ArrayList<Label> list = new ArrayList<>();
        synchronized (mLock) {
            SQLiteDatabase db = getReadableDatabase();

            Cursor cursor = db.query(TABLE_FOLDERS, null,
                    null, null, null, null, COLUMN_FOLDER_NAME + " ASC");
            int indexId = cursor.getColumnIndex(COLUMN_NOTE_ID);
            int indexTitle = cursor.getColumnIndex(COLUMN_FOLDER_NAME);


            Utils.Log("tag count: " + cursor.getCount());

            if (indexId != -1 && indexTitle != -1) {
                if (cursor.moveToFirst())
                    do {
                        list.add(new Label(cursor.getInt(indexId), cursor.getString(indexTitle)));
                    } while (cursor.moveToNext());
                cursor.close();
            }

        }
        return list;
    }

    /**
     * Inserts labels with their ids, using the same own-or-borrowed database rule as importNotes;
     * a failing label is logged by name and the rest continue.
     */
    public void importFolder(SQLiteDatabase db, ArrayList<Label> folders) {
        synchronized (mLock) {
            boolean ownDb = db == null;
            if (ownDb)
                db = getWritableDatabase();

            for (Label label : folders) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_NOTE_ID, label.id);
                values.put(COLUMN_FOLDER_NAME, label.name);

                try {
                    db.insert(TABLE_FOLDERS, null, values);
                } catch (Exception e) {
                    Utils.Log("problem adding note : " + label.name + " " + e.getMessage());
                }
            }
            if (ownDb)
                db.close();
        }
    }

    /**
     * Restores notes, trash and labels from notes.json, trash.json and folder.json in the backup
     * folder, writing into the database passed from onCreate. Each file is handled on its own, so
     * a missing or unreadable file is skipped or logged and the others are still imported.
     */
    void importJsonBackup(SQLiteDatabase db) {
        File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                "StickyNotesPro/backup");
        File notesFile = new File(path, "notes.json");
        File trashFile = new File(path, "trash.json");
        File foldersFile = new File(path, "folder.json");

        ArrayList<Note> notes = null;

        // Notes go to the notes table; the same list variable is reused below for trash.json,
        // whose notes go to the trash table.
        if (notesFile.exists())
            try {
                notes = Utils.readJsonStream(new FileInputStream(notesFile));
                if (notes != null)
                    importNotes(db, notes, TABLE_NOTES);
            } catch (Exception e) {
                e.printStackTrace();
            }

        if (trashFile.exists())
            try {
                notes = Utils.readJsonStream(new FileInputStream(trashFile));
                if (notes != null)
                    importNotes(db, notes, TABLE_TRASH);
            } catch (Exception e) {
                e.printStackTrace();
            }

        ArrayList<Label> folders = null;
        // Labels are restored last with their ids, which the label-id strings of the notes
        // imported above refer to.
        if (foldersFile.exists())
            try {
                folders = Utils.readJsonStreamFolders(new FileInputStream(foldersFile));
                if (folders != null)
                    importFolder(db, folders);
            } catch (Exception e) {
                e.printStackTrace();
            }

    }
}
