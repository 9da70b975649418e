/*
 * Backs up the notes, trash and folder data to the hidden Drive app-data folder as three JSON
 * files, and restores them by downloading, parsing and importing them into the local database.
 * Google sign-in runs silently at start or through the sign-in screen. That leads to a request for
 * the DRIVE_APPDATA scope, and then to building the Drive client that every later call uses.
 * Uploader and Downloader first list the app-data folder to fill the shared file-ID fields. Upload
 * uses those IDs to choose between create and update. Downloader also fills the three lists that
 * the replace and merge actions import.
 */
package com.gs.stickitpaid.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.gs.stickitpaid.DBManager;
import com.gs.stickitpaid.Label;
import com.gs.stickitpaid.Note;
import com.gs.stickitpaid.R;
import com.gs.stickitpaid.Utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class GDriveBackupActivity extends BaseActivity {

	/**
	 * Request codes that onActivityResult uses to tell the sign-in screen's result from the
	 * permission prompt's.
	 */
	private static final int RC_SIGN_IN = 1;
	private static final int RC_PERMISSION = 2;
	Button mLogin;
	Button mBackup;
	Button mRestore;

	TextView mUserName;
	/**
	 * Preference key for the time of the last successful upload; it is written by Uploader and
	 * removed on logout.
	 */
	public final static String LAST_BACKUP = "DRIVE_LAST_BACKUP";
	/**
	 * Preference key recording that the Drive app-data scope was granted; it is set after the
	 * scope check passes and removed on logout.
	 */
	public final static String GDRIVE_WRITE_PERMISSION = "DRIVE_WRITE_PERMISSION";

	GoogleSignInClient mGoogleSignInClient;
	GoogleSignInAccount mGoogleAccount;
	/**
	 * Stays null until buildDriveService runs with a non-null account; every Drive call in the
	 * tasks below goes through it.
	 */
	Drive googleDriveService;

	SharedPreferences prefs;

	/**
	 * Drive IDs of the three backup files, filled by listing the app-data folder; a null or empty
	 * ID makes createOrUpdateDriveFile create a new file instead of updating.
	 */
	String mNoteFileId;
	String mTrashFileIdId;
	String mFolderFileId;
	/**
	 * Parsed contents of the downloaded backup, set by Downloader and read by startReplace and
	 * startMerge after the user confirms.
	 */
	ArrayList<Note> notesList;
	ArrayList<Note> trashList;

	ArrayList<Label> folderList;

	/**
	 * Counts taps on the Drive logo; it is never reset, so only the fifth tap enables logging, and
	 * every other tap, including the sixth and later, disables it again.
	 */
	int mLogClick = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gdrivebackup);
		init();
	}

	@Override
	protected void onDestroy() {
		// Async callbacks check mUserName for null before touching views, so clearing it here
		// stops them from updating a destroyed screen.
		mUserName = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	void init() {
		findViewById(R.id.drive_logo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mLogClick++;
				if (mLogClick == 5) {
					mSP.edit().putBoolean("log_enabled", true).apply();
					Utils.LOG_ENABLED = true;

				} else {
					mSP.edit().putBoolean("log_enabled", false).apply();
					Utils.LOG_ENABLED = false;
				}

				Utils.cLog("Enabled " + Utils.LOG_ENABLED);
			}
		});

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		prefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);

		mUserName = findViewById(R.id.username);
		mLogin = findViewById(R.id.authorize);
		mBackup = findViewById(R.id.backup);
		mRestore = findViewById(R.id.restore);
		mLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same button signs in or out, depending on whether an account is currently
				// held.
				if (mGoogleAccount == null)
					login();
				else
					logout();

			}
		});

		mBackup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Re-reads the signed-in account on each tap, so a sign-out made elsewhere is
				// caught before any Drive call.
				mGoogleAccount = GoogleSignIn.getLastSignedInAccount(GDriveBackupActivity.this);
				if (mGoogleAccount == null) {
					showError(getString(R.string.drive_login_incomplete), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							logout();
						}
					});
					return;
				}
				// Builds the client only once; a client built earlier is reused.
				if(googleDriveService==null)
					buildDriveService(mGoogleAccount);
				Scope STORAGE_SCOPE = new Scope(DriveScopes.DRIVE_APPDATA);
				// Without the app-data scope, the error's OK button starts the permission prompt
				// instead of the upload.
				if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(GDriveBackupActivity.this), STORAGE_SCOPE)) {
					showError(getString(R.string.drive_login_incomplete), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestPermission();
						}
					});

				} else {
					showError(getString(R.string.confirm_backup_title), getString(R.string.confirm_backup), getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									new Uploader().execute();

								}
							}, getString(R.string.cancel), null);

				}
			}
		});

		mRestore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new Downloader().execute();

			}
		});

		// Only email is requested here; the Drive scope is asked for separately in
		// requestPermission.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
		mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
		// silentSignIn may finish at once from cached credentials, so the completed case is
		// handled inline and the pending case through a listener; both build the client before
		// searchForBackup, which needs it.
		Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
		if (task.isComplete()) {

			// A task that already failed throws from getResult(); that counts as signed out.
			try {
				mGoogleAccount = task.getResult();
			} catch (Exception e) {
				Utils.Log("exception : " + e.getMessage());
			}
			if (mGoogleAccount != null) {
				buildDriveService(mGoogleAccount);
				updateUI(mGoogleAccount);
				searchForBackup();
			} else {
				updateUI(null);
			}
			Utils.Log("silent sign already complete");
			return;
		}
		Utils.Log("silent sign in not complete");
		task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {

			@Override
			public void onComplete(Task<GoogleSignInAccount> task) {
				try {
					// getResult throws if the task failed, and that case is treated the same as no
					// account.
					mGoogleAccount = task.getResult();
					if (mGoogleAccount != null) {
						buildDriveService(mGoogleAccount);
						updateUI(mGoogleAccount);
						searchForBackup();
						Utils.Log("silent sign complete. success");
					} else {
						Utils.Log("silent sign complete. fail");
						updateUI(null);
					}
				} catch (Exception e) {
					updateUI(null);
					Utils.Log("exception : " + e.getMessage());
				}
			}
		});

	}

	void logout() {
		mLogin.setText(R.string.login);
		// Clearing the stored flags keeps a later account from seeing the previous account's
		// permission or last-backup time.
		mGoogleSignInClient.signOut();
		mGoogleAccount = null;
		updateUI(null);
		SharedPreferences prefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
		prefs.edit().remove(GDRIVE_WRITE_PERMISSION).commit();
		prefs.edit().remove(LAST_BACKUP).commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Utils.Log("onActivityResult : requestCode " + requestCode + " result code : " + resultCode);
		switch (requestCode) {
			case RC_SIGN_IN:
				// getSignedInAccountFromIntent turns the returned intent into a task that
				// handleSignInResult unpacks.
				handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(intent));
				return;
			case RC_PERMISSION:
				// Checks the scope again after the prompt returns, because the user may have
				// denied it; on denial the account is signed out.
				Scope STORAGE_SCOPE = new Scope(DriveScopes.DRIVE_APPDATA);
				if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(this), STORAGE_SCOPE)) {
					showError(getString(R.string.provide_drive_permission), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							logout();
						}
					});

				} else {
					buildDriveService(mGoogleAccount);

					updateUI(mGoogleAccount);
					prefs.edit().putBoolean(GDRIVE_WRITE_PERMISSION, true).commit();
				}
				return;

		}
	}

	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			// getResult with ApiException.class throws that exception type when sign-in failed, so
			// the catch handles every failure.
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			mGoogleAccount = account;
			// Signed in successfully, show authenticated UI.
			updateUI(account);
			// Sign-in is only the first step; the Drive scope prompt follows at once.
			requestPermission();
		} catch (ApiException e) {
			// The ApiException status code indicates the detailed failure reason.
			Utils.cLog("signInResult:failed code=" + e.getStatusCode());
			updateUI(null);
		}
	}

	void buildDriveService(GoogleSignInAccount account) {
		if (account != null) {
			// The credential is limited to the hidden app-data space, so the client can reach only
			// files this app stored there.
			GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE_APPDATA));
			credential.setSelectedAccount(account.getAccount());
			googleDriveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
					.setApplicationName("AppName").build();
		}
	}

	void updateUI(GoogleSignInAccount account) {
		// The view checks let this run safely from async callbacks after onDestroy has cleared
		// mUserName.
		if (account != null) {
			if(mUserName!=null) {
				mUserName.setText(account.getDisplayName() + "\n" + account.getEmail());
				mLogin.setText(R.string.logout);
				mBackup.setEnabled(true);
				mRestore.setEnabled(true);

			}
			Utils.Log("name " + account.getDisplayName());
			Utils.Log("email " + account.getEmail());
		} else {
			if(mUserName!=null) {
				mUserName.setText("");
				mBackup.setEnabled(false);
				mRestore.setEnabled(false);

			}

		}
	}

	void login() {
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	void requestPermission() {
		Scope STORAGE_SCOPE = new Scope(DriveScopes.DRIVE_APPDATA);
		// When the scope is already granted, the prompt is skipped and the client is built
		// straight away, followed by the backup lookup.
		if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(this), STORAGE_SCOPE)) {
			GoogleSignIn.requestPermissions(this, RC_PERMISSION, GoogleSignIn.getLastSignedInAccount(this), STORAGE_SCOPE);
		} else {
			buildDriveService(GoogleSignIn.getLastSignedInAccount(this));
			searchForBackup();
			prefs.edit().putBoolean(GDRIVE_WRITE_PERMISSION, true).commit();
			Toast.makeText(GDriveBackupActivity.this, "Already has permissions", Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * Appends a last-backup line under the name and email, so it has to run after updateUI has set
	 * that text.
	 */
	void searchForBackup() {
		class LastBackupTimeLoader extends AsyncTask<Void, Void, Long> {

			String fileID = null;

			@Override
			protected Long doInBackground(Void... params) {
				long timestamp = 0;
				try {
					// Reads only this first page of up to 10 files; nextPageToken is requested but
					// not followed.
					FileList list = googleDriveService.files().list().setSpaces("appDataFolder").setFields("nextPageToken, files(id, name, modifiedTime)")
							.setPageSize(10).execute();
					Utils.Log("file count : " + list.getFiles().size());

					// If more than one file is named notes.json, the last one listed supplies the
					// timestamp.
					for (File file : list.getFiles()) {
						if ("notes.json".equals(file.getName())) {
							fileID = file.getId();
							timestamp = file.getModifiedTime().getValue();
							Utils.Log("modified time : " + file.getModifiedTime().toString());
						}
						Utils.Log(String.format("Found file: %s (%s)\n", file.getName(), file.getId()));
					}
				} catch (IOException e) {
					Utils.Log("exception " + e.getMessage());
					e.printStackTrace();
				}
				// Stays 0 when notes.json is missing or listing throws, and onPostExecute then
				// shows NA.
				return timestamp;
			}

			@Override
			protected void onPostExecute(Long result) {
				if(mUserName!=null) {
					if (result != 0) {
						Date date = new Date(result);
						SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a, MMM d yyyy");
						mUserName.setText(mUserName.getText() + "\n" + String.format(getString(R.string.last_backup), timeFormat.format(date)));
					} else
						mUserName.setText(mUserName.getText() + "\n" + String.format(getString(R.string.last_backup), "NA"));
				}
				super.onPostExecute(result);
			}

		}

		new LastBackupTimeLoader().execute();

		final Thread tread = new Thread() {
			@Override
			public void run() {

				super.run();
			}

		};
		tread.start();
	}

	/**
	 * One metadata object is reused for all three files; only the name changes, so each created
	 * file also gets appDataFolder as its parent.
	 */
	void upload() throws IOException {

		File metadata = new File();

		// Runs before any file is read from getFilesDir, so all three uploads read the JSON that
		// this call produces.
		Utils.convertDataToJson(this, getFilesDir());

		java.io.File folder = getFilesDir();
		metadata.setName("notes.json");
		metadata.setParents(Collections.singletonList("appDataFolder"));
		java.io.File filePath = new java.io.File(folder, "notes.json");
		// The IDs were filled by Uploader's listing just before, so existing backups are
		// overwritten in place rather than duplicated.
		createOrUpdateDriveFile(mNoteFileId, metadata, filePath);
		metadata.setName("trash.json");
		filePath = new java.io.File(folder, "trash.json");
		createOrUpdateDriveFile(mTrashFileIdId, metadata, filePath);

		metadata.setName("folder.json");
		filePath = new java.io.File(folder, "folder.json");
		createOrUpdateDriveFile(mFolderFileId, metadata, filePath);

	}

	void createOrUpdateDriveFile(String fileID, File metadata, java.io.File filePath) throws IOException {
		FileContent mediaContent = new FileContent("application/json", filePath);

		// TextUtils.isEmpty treats both null and an empty string as no existing file.
		if (TextUtils.isEmpty(fileID)) {
			// Only the new file's id is asked for in the response.
			File file = googleDriveService.files().create(metadata, mediaContent).setFields("id").execute();
			Utils.Log("File ID: " + file.getId());
		} else {
			// An update is sent with fresh empty metadata, so the name and parents are left alone
			// and only the content is replaced.
			metadata = new File();
			metadata = googleDriveService.files().update(fileID, metadata, mediaContent).execute();
		}
	}

	private void confirmRestore() {
		MaterialAlertDialogBuilder ab = new MaterialAlertDialogBuilder(this);
		ab.setTitle(R.string.confirm_restore_title);
		ab.setMessage(getString(R.string.confirm_restore_action));
		ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing

			}
		});
		// Replace and Merge differ only in whether local notes are deleted before the import; both
		// then show the relaunch notice.
		ab.setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int button) {
				startReplace();
				showError(getString(R.string.app_relaunch), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The intent is limited to this package, so the QUIT broadcast reaches
						// only this app's receivers.
						Intent in = new Intent("com.gs.stickitpaid.QUIT");
						in.setPackage(getPackageName());
						sendBroadcast(in);
						Toast.makeText(GDriveBackupActivity.this, getString(R.string.import_successful), Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();

					}
				}, false);
			}

		});

		ab.setNeutralButton(R.string.merge, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int button) {
				startMerge();
				showError(getString(R.string.app_relaunch), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent in = new Intent("com.gs.stickitpaid.QUIT");
						in.setPackage(getPackageName());
						sendBroadcast(in);
						Toast.makeText(GDriveBackupActivity.this, getString(R.string.import_successful), Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();

					}
				}, false);
			}

		});

		ab.show();

	}

	/**
	 * Imports notes, then folders, then trash, on top of the existing local data; the lists must
	 * already be filled by a successful Downloader run.
	 */
	void startMerge() {
		DBManager dbMgr = DBManager.getIntance(GDriveBackupActivity.this);

		dbMgr.importNotes(null, notesList, "notes");
		dbMgr.importFolder(null, folderList);
		dbMgr.importNotes(null, trashList, "trash");

	}

	void startReplace() {
		DBManager dbMgr = DBManager.getIntance(GDriveBackupActivity.this);

		// Clears the existing notes before importing, so the local data ends up matching the
		// backup instead of being merged with it.
		dbMgr.deleteAllAnotes();

		dbMgr.importNotes(null, notesList, "notes");
		dbMgr.importFolder(null, folderList);
		dbMgr.importNotes(null, trashList, "trash");

	}

	/**
	 * Downloads all three backup files into internal storage and parses them. It returns false
	 * when notes.json is absent or any step throws, and onPostExecute uses mNoteFileId to choose
	 * which error to show.
	 */
	class Downloader extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {

			// The progress dialog is created once and shared with Uploader; each task sets its
			// own message.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(GDriveBackupActivity.this);
			}
			mProgressDialog.setMessage(getString(R.string.download_progress));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {

				FileList list = googleDriveService.files().list().setSpaces("appDataFolder").setFields("nextPageToken, files(id, name)").setPageSize(100)
						.execute();
				Utils.Log("file count : " + list.getFiles().size());
				// Reset before the loop so a missing notes.json leaves it null; the null check and
				// onPostExecute both rely on that.
				mNoteFileId = null;
				for (File file : list.getFiles()) {
					if ("notes.json".equals(file.getName()))
						mNoteFileId = file.getId();
					if ("trash.json".equals(file.getName()))
						mTrashFileIdId = file.getId();
					if ("folder.json".equals(file.getName()))
						mFolderFileId = file.getId();
					Utils.Log(String.format("Found file: %s (%s)\n", file.getName(), file.getId()));
				}
				// Without notes.json no restore is attempted, even if the trash or folder files
				// exist.
				if (mNoteFileId == null)
					return false;

				java.io.File storageDir = getFilesDir();
				Utils.Log("storage folder " + storageDir.getAbsolutePath());
				if (!storageDir.exists())
					storageDir.mkdirs();
				java.io.File filePath = new java.io.File(storageDir, "notes.json");

				java.io.File filePathTrash = new java.io.File(storageDir, "trash.json");

				java.io.File filePathFolder = new java.io.File(storageDir, "folder.json");

				// Each stream is handed to the download call and closed after it.
				try (FileOutputStream outputStream = new FileOutputStream(filePath)) {
					// Each download overwrites the local file of the same name that upload reads
					// from.
					googleDriveService.files().get(mNoteFileId).executeMediaAndDownloadTo(outputStream);
				}

				try (FileOutputStream outputStream = new FileOutputStream(filePathTrash)) {
					googleDriveService.files().get(mTrashFileIdId).executeMediaAndDownloadTo(outputStream);
				}

				try (FileOutputStream outputStream = new FileOutputStream(filePathFolder)) {
					googleDriveService.files().get(mFolderFileId).executeMediaAndDownloadTo(outputStream);
				}

				// Parsing runs only after all three downloads have finished, so a failed download
				// leaves the lists from any earlier run unchanged.
				notesList = Utils.readJsonStream(new FileInputStream(filePath));
				Utils.Log("no. of notes in downloaded file : " + notesList.size());
				trashList = Utils.readJsonStream(new FileInputStream(filePathTrash));
				Utils.Log("no. of notes in downloaded trash file : " + trashList.size());

				folderList = Utils.readJsonStreamFolders(new FileInputStream(filePathFolder));
				Utils.Log("no. of folders in downloaded file : " + folderList.size());

			} catch (Exception e) {
				Utils.Log("exception : " + e.getMessage());
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mProgressDialog.dismiss();
			if (result.booleanValue()) {
				confirmRestore();
			} else if (mNoteFileId == null) {
				showError(getString(R.string.backup_not_found_generic), null);
			} else {
				showError(getString(R.string.problem_download), null);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Lists the app-data folder to learn the existing file IDs, then uploads. The last-backup time
	 * is stored only when upload finishes without an IOException.
	 */
	class Uploader extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(GDriveBackupActivity.this);
			}
			mProgressDialog.setMessage(getString(R.string.uploading_progress));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {

				FileList list = googleDriveService.files().list().setSpaces("appDataFolder").setFields("nextPageToken, files(id, name)").setPageSize(100)
						.execute();
				Utils.Log("file count : " + list.getFiles().size());

				// Refreshing the IDs before upload means files that already exist on Drive are
				// updated instead of created again.
				for (File file : list.getFiles()) {
					if ("notes.json".equals(file.getName()))
						mNoteFileId = file.getId();
					if ("trash.json".equals(file.getName()))
						mTrashFileIdId = file.getId();
					if ("folder.json".equals(file.getName()))
						mFolderFileId = file.getId();
					Utils.Log(String.format("Found file: %s (%s)\n", file.getName(), file.getId()));
				}
				upload();
				// Written only after all three files uploaded, since any IOException skips this
				// line.
				getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).edit().putLong(LAST_BACKUP, System.currentTimeMillis()).commit();
			} catch (IOException e) {
				Utils.Log("exception : " + e.getMessage());
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mProgressDialog.dismiss();
			// A successful upload shows no message; only a failure is reported.
			if (!result.booleanValue()) {
				showError(getString(R.string.problem_backup), null);
			}
			super.onPostExecute(result);
		}

	}

}
