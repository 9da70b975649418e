package com.gs.stickitpaid;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Uploads the given lists to Dropbox in the backup format that Utils.convertDataToJson writes:
 * notes.json (unlocked and locked notes), trash.json, folder.json and time.json, each replacing
 * the remote copy under the given path. LAST_BACKUP is stamped only when all four uploads finish.
 */
public class AutoBackupTask extends AsyncTask<Void, Void, Boolean> {

	public ArrayList<Label> folderList;
	public ArrayList<Note> lockedList;
	public ArrayList<Note> notesList;
	public ArrayList<Note> trashList;

	private final DbxClientV2 mClient;
	private final String mPath;
	private final Context mContext;

	/**
	 * The file is not used: the backup is uploaded from memory.
	 */
	public AutoBackupTask(DbxClientV2 client, String path, Context context, File file) {
		mClient = client;
		mPath = path;
		mContext = context;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		ArrayList<Note> notes = new ArrayList<>(notesList);
		notes.addAll(lockedList);
		Gson gson = new GsonBuilder().create();
		try {
			upload(Utils.NOTE_FILE, gson.toJson(notes));
			upload(Utils.TRASH_FILE, gson.toJson(trashList));
			upload(Utils.FOLDER_FILE, gson.toJson(folderList));
			upload(Utils.TIME_FILE, gson.toJson(new Utils.BackupTime(System.currentTimeMillis())));
			mContext.getSharedPreferences(Constants.PREFERENCE_FILE, Context.MODE_PRIVATE).edit()
					.putLong("LAST_BACKUP", System.currentTimeMillis()).commit();
			return true;
		} catch (IOException | DbxException e) {
			Utils.Log("auto backup failed : " + e.getMessage());
		}
		return false;
	}

	private void upload(String name, String json) throws IOException, DbxException {
		mClient.files().uploadBuilder(mPath + "/" + name)
				.withMode(WriteMode.OVERWRITE)
				.uploadAndFinish(new ByteArrayInputStream(json.getBytes("UTF-8")));
	}
}
