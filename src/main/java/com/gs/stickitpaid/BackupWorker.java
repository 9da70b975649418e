/*
 * Backs up the user's notes in the background by writing them as JSON files and uploading them
 * first to the Google Drive app data folder and then to Dropbox. startWork returns a future whose
 * completer is kept in mCompleter. onStartCommand loads the data, writes the JSON files and starts
 * a silent Google sign-in. From there callbacks chain the steps: sign-in leads to DriveUploader or
 * straight to Dropbox, DriveUploader always hands on to DropboxUploader, and DropboxUploader ends
 * in stopSelf, which resolves the future. Each service skips its upload if its own last-backup
 * time is under an hour old, unless the "backup" input flag is set.
 */
package com.gs.stickitpaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxRefreshResult;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class BackupWorker extends ListenableWorker {

    public BackupWorker(Context c, WorkerParameters params) {
        super(c, params);
    }

    /**
     * Set by handleSignIn and read again by DriveUploader on its background thread to recheck the
     * Drive permission.
     */
    GoogleSignInAccount mGoogleAccount;
    GoogleSignInClient mGoogleSignInClient;

    /**
     * Built in buildDriveService(). It stays null until a signed-in account has been handled, so
     * uploadToDrive is reached only after a successful sign-in.
     */
    Drive googleDriveService;

    /**
     * Assigned in startBackup. stopSelf is the only place it is resolved, so every branch of the
     * backup chain has to end in stopSelf, or the work never finishes.
     */
    CallbackToFutureAdapter.Completer<ListenableWorker.Result> mCompleter;

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return startBackup();
    }

    /**
     * Always reports success, because upload errors are caught and logged further up the chain
     * rather than passed here.
     */
    void stopSelf() {
        Utils.Log("Backupworker complete!");
        mCompleter.set(Result.success());
    }

    ListenableFuture<Result> startBackup() {
        // getFuture calls the lambda at once, so mCompleter is set before onStartCommand runs. The
        // returned string only labels the future for debugging.
        return CallbackToFutureAdapter.getFuture(
            (CallbackToFutureAdapter.Completer<Result> completer) -> {
                mCompleter = completer;
                onStartCommand();
                return "AsyncApi.load operation";
            }
        );
    }

    SharedPreferences mPrefs;
    public void onStartCommand() {

        Context context = getApplicationContext();

        // A missing "backup" key gives false, so the one-hour throttles apply.
        if (getInputData() != null) {
            mForceBackup = getInputData().getBoolean("backup", false);
        }

        mPrefs = getApplicationContext().getSharedPreferences(
            "sticky_prefs", Context.MODE_PRIVATE);

        // The lists are loaded only when the "noteit" database exists. Otherwise notesList stays
        // null and the size check below ends the run. convertDataToJson is given the files
        // directory, and the uploaders later read their JSON files from that same directory.
        if (Utils.isDatabasePresent(context, "noteit")) {
            try {
                DBManager dbManager = DBManager.getIntance(context);
                notesList = dbManager.getAllNotes();
                trashList = dbManager.loadTrash();
                folderList = dbManager.getFolders();
                Utils.convertDataToJson(context, context.getFilesDir());
            } catch (IOException e) {
                e.printStackTrace();
                // The JSON files were not all written, so the size check below ends the run.
                notesList = null;
            }
        }

        // No upload happens when there are two or fewer notes. For example, 2 notes ends the run
        // here, while 3 notes carries on.
        if (notesList == null || notesList.size() <= 2) {
            stopSelf();
            return;
        }


        // This client uses the bare access token only. DropboxUploader.validateAccessToken
        // rebuilds it from the same "sticky_prefs" file, which Constants.PREFERENCE_FILE also
        // names. With an empty token, mDbxClient stays null and Dropbox is skipped.
        String token = context.getSharedPreferences(Constants.PREFERENCE_FILE, Context.MODE_PRIVATE).
            getString("ACCESS_TOKEN", "");
        if (!TextUtils.isEmpty(token)) {
            DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                .build();
            mDbxClient = new DbxClientV2(config, token);
        }

        // Drive comes next; every sign-in outcome eventually reaches startDropboxUploader.
        googleSilentSignIn();
    }

    void startGDriveUploader() {
        // The default of 0 makes the time difference huge, so a first run always uploads. If the
        // last backup was 30 minutes ago, 1,800,000 ms is at most 3,600,000 ms, so Drive is
        // skipped.
        long lastBackup = mPrefs.getLong("DRIVE_LAST_BACKUP", 0);

        // Backed up within the last hour, skip unless forced
        if (System.currentTimeMillis() - lastBackup <= DateUtils.HOUR_IN_MILLIS && !mForceBackup) {
            Utils.Log("Google Drive uploaded recently. Not doing");
            startDropboxUploader();
        } else {
            // The upload runs off the main thread, and the task's onPostExecute continues the
            // chain to Dropbox.
            new DriveUploader().execute();
        }
    }

    void startDropboxUploader() {
        // Dropbox uses its own "LAST_BACKUP" key, so the Drive and Dropbox throttles run
        // independently. A skip here goes straight to stopSelf.
        long lastBackup = mPrefs.getLong("LAST_BACKUP", 0);

        // Backed up within the last hour, skip unless forced
        if (System.currentTimeMillis() - lastBackup <= DateUtils.HOUR_IN_MILLIS && !mForceBackup) {
            Utils.Log("Dropbox uploaded recently. Not doing");
            stopSelf();
        } else {
            new DropboxUploader().execute();
        }
    }

    /**
     * First finds the ids of any notes.json, trash.json and folder.json already in appDataFolder,
     * then creates or updates each file. If a name is listed more than once, the last id seen
     * wins. One metadata object is reused, so the parents stay appDataFolder and only the name
     * changes.
     */
    void uploadToDrive() throws IOException {

        File metadata;

        metadata = new File();
        java.io.File fileRoot = getApplicationContext().getFilesDir();

        String notesId = null;
        String trashId = null;
        String folderId = null;

        // Only this first page of up to 100 files is examined.
        FileList result = googleDriveService.files().list()
            .setSpaces("appDataFolder")
            .setFields("nextPageToken, files(id, name)")
            .setPageSize(100)
            .execute();

        Utils.Log("file count : "+result.getFiles().size());

        for (File file : result.getFiles()) {

            if("notes.json".equals(file.getName())) {
                notesId = file.getId();
            }

            if("trash.json".equals(file.getName())) {
                trashId = file.getId();
            }

            if("folder.json".equals(file.getName())) {
                folderId = file.getId();
            }

            Utils.Log(String.format("Found file: %s (%s)\n",
                file.getName(), file.getId()));
        }

        metadata.setName("notes.json");
        metadata.setParents(Collections.singletonList("appDataFolder"));

        java.io.File filePath = new java.io.File(fileRoot, "notes.json");

        Utils.Log("gdrive uploading notes...");
        createOrUpdateDriveFile(notesId, metadata, filePath);

        Utils.Log("gdrive uploading trash...");
        metadata.setName("trash.json");
        filePath = new java.io.File(fileRoot, "trash.json");
        createOrUpdateDriveFile(trashId, metadata, filePath);

        Utils.Log("gdrive uploading folders...");
        metadata.setName("folder.json");
        filePath = new java.io.File(fileRoot, "folder.json");
        createOrUpdateDriveFile(folderId, metadata, filePath);
    }

    /**
     * A null or empty id creates a new file using the name and appDataFolder parent in metadata,
     * and asks only for the id back. Otherwise only the content of the existing file is replaced;
     * the empty metadata leaves its name and parent as they are.
     */
    void createOrUpdateDriveFile(String id, File metadata, java.io.File filePath) throws IOException {
        FileContent fc = new FileContent("application/json", filePath);
        File file;
        if (TextUtils.isEmpty(id)) {
            file = googleDriveService.files().create(metadata, fc)
                .setFields("id")
                .execute();
            Utils.Log("File ID: " + file.getId());
        } else {
            File updateMetadata = new File();
            file = googleDriveService.files().update(id, updateMetadata, fc)
                .execute();
        }
    }

    /**
     * Sign-in asks for email only. The Drive app data scope is checked separately in handleSignIn.
     * The task may already be complete and is then handled at once; otherwise the listener runs
     * later. Either way, if getResult throws, the chain falls back to Dropbox.
     */
    void googleSilentSignIn() {

        GoogleSignInOptions signInOptions =
            new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(getApplicationContext(), signInOptions);
        Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
        if (task.isComplete()) {
            Utils.Log("silent sign already complete");
            try {
                handleSignIn(task.getResult());
            } catch (Exception e) {
                Utils.Log("exception : "+e.getMessage());
                startDropboxUploader();
            }
        } else {
            Utils.Log("silent sign in not complete");
            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    try {
                        handleSignIn(task.getResult());
                    } catch (Exception e) {
                        Utils.Log("exception : "+e.getMessage());
                        Utils.Log("drive sign in failed..");
                        startDropboxUploader();
                    }
                }
            });
        }
    }

    /**
     * The credential is limited to the DRIVE_APPDATA scope for this account. A null account leaves
     * googleDriveService unchanged.
     */
    void buildDriveService(GoogleSignInAccount googleSignInAccount) {
        if (googleSignInAccount != null) {

            GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                    getApplicationContext(), Collections.singleton(DriveScopes.DRIVE_APPDATA));
            credential.setSelectedAccount(googleSignInAccount.getAccount());
            googleDriveService =
                new Drive.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),
                    credential)
                    .setApplicationName("AppName")
                    .build();
        }
    }

    /**
     * Drive is used only when the account holds DRIVE_APPDATA permission. Every other outcome goes
     * to Dropbox, so the chain always continues.
     */
    void handleSignIn(GoogleSignInAccount googleSignInAccount) {
        if (googleSignInAccount != null) {
            mGoogleAccount = googleSignInAccount;

            buildDriveService(googleSignInAccount);

            Scope scope = new Scope(DriveScopes.DRIVE_APPDATA);
            if (GoogleSignIn.hasPermissions(mGoogleAccount, scope)) {
                startGDriveUploader();
            } else {
                Utils.Log("no drive upload... no permissions");
                startDropboxUploader();
            }
        } else {

            Utils.Log("no drive upload... sign in problem");
            startDropboxUploader();
        }
    }

    /**
     * When true, both one-hour throttles are bypassed.
     */
    boolean mForceBackup = false;
    /**
     * Null means Dropbox is not signed in, and DropboxUploader then skips the upload.
     */
    private DbxClientV2 mDbxClient;

    /**
     * The permission is checked again in the background. DRIVE_LAST_BACKUP is written only after
     * all three files upload without an IOException, so a failed run is retried on the next run
     * without waiting out the hour.
     */
    class DriveUploader extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            Utils.Log("drive autobackup start...");
            Scope scope = new Scope(DriveScopes.DRIVE_APPDATA);
            if (GoogleSignIn.hasPermissions(mGoogleAccount, scope)) {
                try {
                    uploadToDrive();
                    mPrefs.edit().putLong("DRIVE_LAST_BACKUP", System.currentTimeMillis()).commit();
                    Utils.Log("drive autobackup complete...");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Dropbox always follows, whether or not the Drive upload succeeded.
            startDropboxUploader();
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Each upload overwrites the remote file of its name. "/noteit" is deleted, after the uploads,
     * but not uploaded again. An exception from any upload propagates to DropboxUploader, so the
     * files after it keep their older remote copies until a later run.
     */
    void uploadToDropbox() throws IOException, DbxException {

        Utils.Log("dropbox autobackup start");
        java.io.File fileRoot = getApplicationContext().getFilesDir();
        java.io.File fileNotes = new java.io.File(fileRoot, "notes.json");
        java.io.File fileTrash = new java.io.File(fileRoot, "trash.json");
        java.io.File fileFolder = new java.io.File(fileRoot, "folder.json");
        java.io.File fileTime = new java.io.File(fileRoot, "time.json");

        Utils.Log("dropbox uploading notes...");
        // Throws FileNotFoundException, an IOException, if the JSON file was not written in
        // onStartCommand.
        try (FileInputStream inputStream = new FileInputStream(fileNotes)) {
            mDbxClient.files().uploadBuilder("/notes.json")
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(inputStream);
        }

        Utils.Log("dropbox uploading trash...");
        try (FileInputStream inputStream = new FileInputStream(fileTrash)) {
            mDbxClient.files().uploadBuilder("/trash.json")
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(inputStream);
        }

        Utils.Log("dropbox uploading folders...");
        try (FileInputStream inputStream = new FileInputStream(fileFolder)) {
            mDbxClient.files().uploadBuilder("/folder.json")
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(inputStream);
        }

        Utils.Log("dropbox uploading time file...");
        try (FileInputStream inputStream = new FileInputStream(fileTime)) {
            mDbxClient.files().uploadBuilder("/time.json")
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(inputStream);
        }

        // The uploads overwrite the old remote copies. The old-style "/noteit" backup is removed
        // only once they all succeeded; a failure to remove it is only logged.
        try {
            mDbxClient.files().delete("/noteit");
        } catch (DbxException e) {
            Utils.Log(" 2 " + e.getMessage());
        }

        Utils.Log("dropbox autobackup complete");
    }

    public ArrayList<Note> notesList;
    public ArrayList<Label> folderList;
    public ArrayList<Note> trashList;

    class DropboxUploader extends AsyncTask<Void, Void, Void> {

        /**
         * Set on the background thread and read in onPostExecute on the main thread. It triggers
         * removal of the stored Dropbox tokens.
         */
        boolean mLogout = false;

        @Override
        protected Void doInBackground(Void... voids) {

            validateAccessToken();
            if (mDbxClient != null) {
                try {
                    uploadToDropbox();
                    // LAST_BACKUP is written only when all four uploads finish.
                    mPrefs.edit().putLong("LAST_BACKUP", System.currentTimeMillis()).commit();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (DbxException e) {
                    e.printStackTrace();
                    String errorMessage = e.getMessage();
                    if (errorMessage != null && errorMessage.contains("expired_access_token")) {
                        mLogout = true;
                    }
                }
            } else {
                Utils.Log("dropbox not signed in...");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // After the tokens are cleared, later runs build no Dropbox client and skip Dropbox
            // until tokens are stored again.
            if (mLogout) {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.remove("ACCESS_TOKEN");
                editor.remove("REFRESH_TOKEN");
                editor.remove("EXPIRES_AT");
                editor.apply();
            }
            // Ends the whole chain and resolves the worker's future.
            stopSelf();
            super.onPostExecute(aVoid);
        }

        /**
         * Handles three cases. With no access token, mDbxClient is left as onStartCommand set it.
         * With no expiry or no refresh token, it builds a plain-token client. Otherwise it builds
         * a credential client and, once the expiry time has passed, refreshes the token and stores
         * the new access token and expiry. If the refresh fails, the failure is only logged and
         * the client built from the old credential stays in place.
         */
        void validateAccessToken() {
            // Checking if Access Token is expired.
            String accessToken = mPrefs.getString("ACCESS_TOKEN", null);
            String refreshToken = mPrefs.getString("REFRESH_TOKEN", null);
            // -1 marks that no expiry time is stored.
            long expiresAt = mPrefs.getLong("EXPIRES_AT", -1);
            if (!TextUtils.isEmpty(accessToken)) {
                DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();

                // If Expire at is not set, we have
                // old style Access Token. Use it as is
                if (expiresAt == -1 || TextUtils.isEmpty(refreshToken)) {
                    Utils.Log("Old Style access token - No refresh token and expires at");
                    mDbxClient = new DbxClientV2(config, accessToken);
                } else {
                    // We have new Style Access and Refresh Token, use them
                    DateFormat format = new SimpleDateFormat("h:mm a dd MMM yyyy");
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(expiresAt);
                    Utils.Log("Access token expires at : " + format.format(calendar.getTime()));
                    DbxCredential credential = new DbxCredential(accessToken,
                        expiresAt, refreshToken, "YOUR_DROPBOX_APP_KEY");
                    mDbxClient = new DbxClientV2(config, credential);

                    // If not expired, we are all set
                    if (System.currentTimeMillis() > expiresAt) {
                        Utils.Log("Access token expired. Attempting to refresh...");
                        try {
                            DbxRefreshResult result = mDbxClient.refreshAccessToken();
                            SharedPreferences.Editor editor = mPrefs.edit();
                            editor.putLong("EXPIRES_AT", result.getExpiresAt());
                            editor.putString("ACCESS_TOKEN", result.getAccessToken());
                            editor.apply();
                            credential = new DbxCredential(result.getAccessToken(),
                                result.getExpiresAt(), refreshToken, "YOUR_DROPBOX_APP_KEY");
                            mDbxClient = new DbxClientV2(config, credential);
                            Utils.Log("Token refresh success!");
                        } catch (DbxException exception) {
                            Utils.Log("Exception refreshing access token... " + exception.getMessage());
                            exception.printStackTrace();
                        }
                    } else {
                        Utils.Log("Have valid refresh token");
                    }
                }
            }
        }
    }
}
