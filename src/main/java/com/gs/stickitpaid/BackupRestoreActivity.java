/*
 * Checks for a local backup first, then shows a confirmation dialog that can't be cancelled. Only
 * the positive button calls restore, which deletes the stored notes through DBManager and then
 * imports. The database copy is used over the JSON files when both exist.
 */
package com.gs.stickitpaid;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.gs.stickitpaid.activity.BaseActivity;

import java.io.File;

/**
 * Restores the notes from the local backup in StickyNotesPro/backup on external storage once the
 * user confirms: the database copy (noteit) that NoteItActivity.startBackUp writes, else the JSON
 * files. Returns RESULT_OK after a restore, and tells the user when no backup is found.
 */
public class BackupRestoreActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "StickyNotesPro/backup");
		final File database = new File(folder, DBManager.DATABASE_NAME);
		// Either form of backup is enough to continue. With neither, the activity closes before
		// any dialog is built.
		if (!database.exists() && !new File(folder, Utils.NOTE_FILE).exists()) {
			Toast.makeText(this, R.string.backup_not_found_generic, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		new MaterialAlertDialogBuilder(this)
				.setTitle(R.string.confirm_restore_title)
				.setMessage(R.string.restore_local_confirm)
				.setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						restore(database);
						Toast.makeText(BackupRestoreActivity.this, R.string.import_successful, Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setCancelable(false)
				.show();
	}

	private void restore(File database) {
		DBManager dbManager = DBManager.getIntance(this);
		dbManager.deleteAllAnotes();
		if (database.exists()) {
			SQLiteDatabase db = dbManager.getWritableDatabase();
			// The backup is opened read-only, so the restore never writes to it. Only the writable
			// handle is closed here, after importBackup returns.
			dbManager.importBackup(SQLiteDatabase.openDatabase(database.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY), db);
			db.close();
		} else {
			// Reached only when onCreate's check found no database copy, so the JSON notes file
			// was present at that point.
			dbManager.importJsonBackup(null);
		}
	}
}
