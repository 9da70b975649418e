/*
 * Backs up the app's notes, trash and folders to Google Drive and then to Dropbox, as a foreground
 * service. onStartCommand loads the lists from the database and writes them as JSON files into the
 * files directory. If there are enough notes, it builds a Dropbox client and starts a silent
 * Google sign-in. Its result flows through handleSignIn to the Drive upload, and every Drive
 * outcome in the shown paths moves on to startDropboxUploader, whose end calls stopSelf. The
 * uploaders share mPrefs for last-backup times, mForceBackup to skip the hourly limit, and the
 * clients set up here.
 */
package com.gs.stickitpaid;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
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

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public class BackupService extends Service {

    /**
     * Null until onStartCommand finds a stored Dropbox access token; DropboxUploader skips the
     * upload while it is null.
     */
    private com.dropbox.core.v2.DbxClientV2 mDbxClient;
    /**
     * When true, both uploaders ignore their one-hour limit; it is set from the starting intent's
     * "backup" extra.
     */
    boolean mForceBackup = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service, and mForceBackup then keeps
        // its earlier value.
        if(intent != null){
            mForceBackup = intent.getBooleanExtra("backup", false);
        }
        // Must be set before the uploaders run, because both read and write their last-backup
        // times through this field.
        mPrefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);

        // Without the database nothing is loaded in this call, so the lists keep what they held,
        // which is null on a new instance.
        if(Utils.isDatabasePresent(this, "noteit")){
            try {
                DBManager db = DBManager.getIntance(this);
                notesList = db.getAllNotes();
                trashList = db.loadTrash();
                folderList = db.getFolders();
                // Writes the JSON files that both uploaders read from getFilesDir().
                Utils.convertDataToJson(this, getFilesDir());

            } catch (IOException e) {
                e.printStackTrace();
                // The JSON files were not all written, so nothing is uploaded.
                notesList = null;
            }
        }
        // Two or fewer notes count as nothing worth backing up, so the service stops without
        // uploading. This also covers an IOException while the lists or JSON files were made.
        if(notesList == null || notesList.size() <=2){
            stopSelf();
        }
        else {
            SharedPreferences prefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
            String accessToken = prefs.getString("ACCESS_TOKEN", "");
            if (!TextUtils.isEmpty(accessToken)) {
                // The client is only built when a token is present; the string is the client
                // identifier sent to Dropbox.
                DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("examples-v2-demo")
                        .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                        .build();
                mDbxClient = new DbxClientV2(requestConfig, accessToken);
            }
            // Drive runs first and Dropbox second, because each path out of the sign-in ends in
            // startDropboxUploader.
            googleSilentSignIn();
        }
        // The default Service result asks the system to restart the service if it is killed, which
        // is why the intent can arrive null.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        Utils.Log("Backup service start...");
        // The service goes to the foreground as soon as it is created, using notification id 1, so
        // the system allows it to keep running while the uploads run.
        startForeground(1, getNotification());
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Utils.Log("Backup service end...");
        // Removes the foreground notification when the service ends; the helper call is only made
        // on API 24 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            BackupServiceApiHelper.stopForeground(this, STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    void startGDriveUploader(){
        // A missing key reads as 0, so the first run is always past the limit. Example: with a
        // last backup 30 minutes ago, 1,800,000 ms is below INTERVAL_HOUR (3,600,000 ms), so Drive
        // is skipped unless forced.
        long lastBackup = mPrefs.getLong("DRIVE_LAST_BACKUP", 0l);
        if((System.currentTimeMillis() - lastBackup) > AlarmManager.INTERVAL_HOUR || mForceBackup) {
            DriveUploader uploader = new DriveUploader();
            uploader.execute();
        }
        else {
            // Skipping Drive still hands on to Dropbox so the chain reaches stopSelf.
            startDropboxUploader();
            Utils.Log("Google Drive uploaded recently. Not doing");
        }
    }

    void startDropboxUploader(){
        // Dropbox keeps its own timestamp under a separate key, so one service can be skipped as
        // recent while the other uploads.
        long lastDropbox = mPrefs.getLong("LAST_BACKUP", 0l);
        if((System.currentTimeMillis() - lastDropbox) > AlarmManager.INTERVAL_HOUR || mForceBackup) {
            DropboxUploader uploader = new DropboxUploader();
            uploader.execute();
        }
        else {
            Utils.Log("Dropbox uploaded recently. Not doing");
            // The end of the chain when Dropbox is skipped; no task will call stopSelf later.
            stopSelf();
        }
    }

    /**
     * Runs the Drive upload off the main thread, then starts the Dropbox step from onPostExecute
     * on the main thread.
     */
    class DriveUploader extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            Utils.Log("drive autobackup start...");
            Scope scopeFile = new Scope(DriveScopes.DRIVE_APPDATA);
            // Reads mGoogleAccount, which handleSignIn sets before this task starts.
            if(GoogleSignIn.hasPermissions(mGoogleAccount, scopeFile)) {
                try {
                    uploadToDrive();
                    // The time is saved only after all three uploads return without an
                    // IOException, so a failed run is tried again on the next start; commit writes
                    // at once, which is acceptable on this background thread.
                    mPrefs.edit().putLong("DRIVE_LAST_BACKUP", System.currentTimeMillis()).commit();
                    Utils.Log("drive autobackup complete...");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs whether or not the Drive upload worked.
            startDropboxUploader();
            super.onPostExecute(result);
        }
    }

    /**
     * Uploads to Dropbox in the background and ends the service when done, even if the upload
     * failed.
     */
    class DropboxUploader extends AsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... voids) {
            if(mDbxClient != null) {
                try {
                    uploadToDropbox();
                    // As with Drive, the timestamp moves only when every upload and the cleanup
                    // returned normally.
                    mPrefs.edit().putLong("LAST_BACKUP", System.currentTimeMillis()).commit();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (DbxException e) {
                    e.printStackTrace();
                }
            }
            else
                Utils.Log("dropbox not signed in...");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            stopSelf();
            super.onPostExecute(result);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    GoogleSignInClient mGoogleSignInClient;
    Drive googleDriveService;
    GoogleSignInAccount mGoogleAccount;
    public ArrayList<Note> notesList, trashList;
    public ArrayList<Label> folderList;
    SharedPreferences mPrefs;

    void uploadToDrive() throws IOException {
        File fileMetadata = new File();
        java.io.File filesDir = getFilesDir();
        // Lists only the hidden app-data space, asking for id and name only, in one page of up to
        // 100 files.
        FileList result = googleDriveService.files().list()
                .setSpaces("appDataFolder")
                .setFields("nextPageToken, files(id, name)")
                .setPageSize(100)
                .execute();
        Utils.Log("file count : "+result.getFiles().size());
        String notesFileId = null, trashFileId = null, folderFileId = null;
        // When several files share a name, the last one listed supplies the id; a name never found
        // leaves its id null, which leads to a create.
        for (File file : result.getFiles()) {
            if("notes.json".equals(file.getName()))
                notesFileId = file.getId();
            if("trash.json".equals(file.getName()))
                trashFileId = file.getId();
            if("folder.json".equals(file.getName()))
                folderFileId = file.getId();
            Utils.Log(String.format("Found file: %s (%s)\n",
                    file.getName(), file.getId()));
        }
        // One metadata object is reused for all three files: the parent is set once and only the
        // name changes, and it is used only when a file is created.
        fileMetadata.setName("notes.json");
        fileMetadata.setParents(Collections.singletonList("appDataFolder"));
        java.io.File filePath = new java.io.File(filesDir, "notes.json");
        Utils.Log("gdrive uploading notes...");
        createOrUpdateDriveFile(notesFileId, fileMetadata, filePath);

        Utils.Log("gdrive uploading trash...");
        fileMetadata.setName("trash.json");
        java.io.File trashFile = new java.io.File(filesDir, "trash.json");
        createOrUpdateDriveFile(trashFileId, fileMetadata, trashFile);

        Utils.Log("gdrive uploading folders...");
        fileMetadata.setName("folder.json");
        java.io.File folderFile = new java.io.File(filesDir, "folder.json");
        createOrUpdateDriveFile(folderFileId, fileMetadata, folderFile);

    }

    void createOrUpdateDriveFile(String fileId, File fileMetadata, java.io.File filePath) throws IOException {
        FileContent mediaContent = new FileContent("application/json", filePath);
        // A null or empty id means no remote copy was found, so a new file is created in
        // appDataFolder; otherwise the existing file's content is replaced.
        if(TextUtils.isEmpty(fileId)) {
            File file = googleDriveService.files().create(fileMetadata, mediaContent)
                    .setFields("id")
                    .execute();
            Utils.Log("File ID: " + file.getId());
        }
        else {
            // Empty metadata on update changes only the content and leaves the name and parent as
            // they are.
            File empty = new File();
            googleDriveService.files().update(fileId, empty, mediaContent).execute();
        }
    }

    /**
     * Signs in with the basic options and email only, without asking for the Drive scope, so
     * handleSignIn has to check that permission itself.
     */
    void googleSilentSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
        // The task may already be done, for example when a cached account is returned, and then it
        // is handled at once instead of through a listener.
        if (task.isComplete()) {
            // A task that already failed throws from getResult(), and the chain then moves on to
            // Dropbox, as in the listener below.
            try {
                handleSignIn(task.getResult());
            } catch (Exception e) {
                Utils.Log("exception : " + e.getMessage());
                startDropboxUploader();
            }
            Utils.Log("silent sign already complete");
        }
        else {
            Utils.Log("silent sign in not complete");
            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    try {
                        handleSignIn(task.getResult());
                    } catch (Exception e) {
                        Utils.Log("exception : " + e.getMessage());
                        Utils.Log("drive sign in failed..");
                        startDropboxUploader();
                    }
                }
            });
        }
    }

    /**
     * The parameter hides the field of the same name; the Drive client is left unchanged when the
     * account is null.
     */
    void buildDriveService(GoogleSignInAccount mGoogleAccount){
        if (mGoogleAccount != null) {
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(
                            this, Collections.singleton(DriveScopes.DRIVE_APPDATA));
            credential.setSelectedAccount(mGoogleAccount.getAccount());
            googleDriveService =
                    new com.google.api.services.drive.Drive.Builder(
                            AndroidHttp.newCompatibleTransport(),
                            new GsonFactory(),
                            credential)
                            .setApplicationName("AppName")
                            .build();
        }
    }

    /**
     * Stores the account in the field so DriveUploader can check its permissions, builds the Drive
     * client, then picks Drive or goes straight to Dropbox.
     */
    void handleSignIn(GoogleSignInAccount mGoogleAccount){
        if(mGoogleAccount != null) {
            this.mGoogleAccount = mGoogleAccount;
            buildDriveService(mGoogleAccount);
            Scope scopeFile = new Scope(DriveScopes.DRIVE_APPDATA);
            if(GoogleSignIn.hasPermissions(this.mGoogleAccount, scopeFile)) {
                startGDriveUploader();
            } else {
                Utils.Log("no drive upload... no permissions");
                startDropboxUploader();
            }
        }
        else {
            Utils.Log("no drive upload... sign in problem");
            startDropboxUploader();
        }
    }

    /**
     * Uploads the four JSON files to the Dropbox root, each to a fixed path. time.json goes only
     * to Dropbox, not to Drive. An exception thrown by any upload stops the later ones and skips
     * the cleanup.
     */
    void uploadToDropbox() throws IOException, DbxException{
        Utils.Log("dropbox autobackup start");
        java.io.File filesDir = getFilesDir();
        java.io.File filePath = new java.io.File(filesDir, "notes.json");
        java.io.File trashFile = new java.io.File(filesDir, "trash.json");
        java.io.File folderFile = new java.io.File(filesDir, "folder.json");
        java.io.File addInfoFile = new java.io.File(filesDir, "time.json");

        Utils.Log("dropbox uploading notes...");
        // try-with-resources closes each file stream even when its upload throws.
        try (InputStream mNotesFileStream = new FileInputStream(filePath)) {
            mDbxClient.files().uploadBuilder("/notes.json").withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(mNotesFileStream);
        }
        Utils.Log("dropbox uploading trash...");
        try (InputStream mTrashFileStream = new FileInputStream(trashFile)) {
            mDbxClient.files().uploadBuilder("/trash.json").withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(mTrashFileStream);
        }
        Utils.Log("dropbox uploading folders...");
        try (InputStream mFolderFileStream = new FileInputStream(folderFile)) {
            mDbxClient.files().uploadBuilder("/folder.json").withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(mFolderFileStream);
        }
        Utils.Log("dropbox uploading folders...");
        try (InputStream mTimeStream = new FileInputStream(addInfoFile)) {
            mDbxClient.files().uploadBuilder("/time.json").withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(mTimeStream);
        }
        // The uploads overwrite the old remote copies. The old-style "/noteit" backup is removed
        // only once they all succeeded; a failure to remove it is only logged.
        try{mDbxClient.files().delete("/noteit");}catch (DbxException e){
            Utils.Log(""+e.getMessage());
        }
        Utils.Log("dropbox autobackup complete");


    }

    /**
     * Builds the ongoing foreground notification on the "sticky_notes_sync" channel; the same id
     * is passed to the builder and again to setChannelId.
     */
    Notification getNotification() {
        return new NotificationCompat.Builder(this, "sticky_notes_sync")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.data_sync))
                .setSmallIcon(R.drawable.ic_backup_grey600_18dp)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setChannelId("sticky_notes_sync")
                .setColor(0xE15B55)
                .build();
    }
}
