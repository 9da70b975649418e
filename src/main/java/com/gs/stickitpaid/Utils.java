/*
 * Collects static helpers used across the app: ad unit lookup by store code, theme cycling and
 * resolution, icon thumbnail rendering, file copying, logging, toasts, widget reload broadcasts,
 * and a Gson-based JSON backup of notes, trash and folders. It also sizes grid columns from the
 * screen width and renders and saves QR codes. Most methods stand alone. createIconThumbnail keeps
 * its size cache, canvas and bounds rectangle in static fields guarded by sCanvas.
 * convertDataToJson writes the files that readJsonStream and readJsonStreamFolders parse back, and
 * the Log helper prints only while LOG_ENABLED is true.
 */
package com.gs.stickitpaid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;

public class Utils {

    /**
     * Gates the Log helper; as a static boolean it starts false, so nothing goes through Log until
     * some code sets it.
     */
    public static boolean LOG_ENABLED;

    public static final boolean AD_ENABLED = false;
    public static final boolean IS_EMULATOR = false;

    public static final String NOTI_CHANNEL_REMINDERS = "sticky_notes";
    public static final String NOTI_CHANNEL_BACKUP = "sticky_notes_sync";

    /**
     * Milliseconds in 24 hours: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    public static final long ONE_DAY = 86400000L;

    /**
     * Names of the files convertDataToJson writes into a backup folder.
     */
    public static final String FOLDER_FILE = "folder.json";
    public static final String NOTE_FILE = "notes.json";
    public static final String TRASH_FILE = "trash.json";
    public static final String TIME_FILE = "time.json";
    public static final String PREFS_FILE_NAME = "sticky_prefs";

    private static final String BANNER_ADMOB_GOOGLEPLAY_ID = "";
    private static final String INTER_ADMOB_GOOGLEPLAY_ID = "";

    private static final String BANNER_ADMOB_AMAZON_ID = "";

    private static final String INTER_ADMOB_AMAZON_ID = "";

    private static final String BANNER_ADMOB_SAMSUNG_ID = "";
    private static final String INTER_ADMOB_SAMSUNG_ID = "";

    private static final String BANNER_ADMOB_GENERIC_ID = "";
    private static final String INTER_ADMOB_GENERIC_ID = "";


    /**
     * Picks the banner unit by the store_code string resource: "am", "gp" and "ss" select their
     * own constants, and any other value falls back to the generic one. The literal is the
     * receiver of equals, so a null store value cannot throw.
     */
    public static String getBannerId(Context context) {
        String store = context.getString(R.string.store_code);

        if ("am".equals(store)) return BANNER_ADMOB_AMAZON_ID;
        if ("gp".equals(store)) return BANNER_ADMOB_GOOGLEPLAY_ID;
        if ("ss".equals(store)) return BANNER_ADMOB_SAMSUNG_ID;

        return BANNER_ADMOB_GENERIC_ID;
    }

    /**
     * Same store_code mapping as getBannerId, applied to the interstitial units.
     */
    public static String getInterstitialId(Context context) {
        String store = context.getString(R.string.store_code);

        if ("am".equals(store)) return INTER_ADMOB_AMAZON_ID;
        if ("gp".equals(store)) return INTER_ADMOB_GOOGLEPLAY_ID;
        if ("ss".equals(store)) return INTER_ADMOB_SAMSUNG_ID;

        return INTER_ADMOB_GENERIC_ID;
    }

    /**
     * Used by every thumbnail draw and also as the lock that serializes access to sIconWidth,
     * sIconHeight and sOldBounds.
     */
    private static final Canvas sCanvas = new Canvas();

    /**
     * Advances the stored "theme" by one step and persists it synchronously with commit. The
     * stored value may be a plain index 0–3 or a style resource id; both forms map to the next
     * index. Anything else, including index 4 or Theme_4, wraps to 0. Example: stored 2 or
     * R.style.Theme_2 gives 3. The result is always a plain index, which getTheme turns into a
     * style id.
     */
    public static int moveNextTheme(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();

        int theme = preferences.getInt("theme",0);

        int nextTheme;

        if( theme==0 || theme==R.style.Theme_0){
            nextTheme = 1;
        } else if( theme == 1 || theme==R.style.Theme_1){
            nextTheme = 2;
        } else if( theme == 2 || theme==R.style.Theme_2){
            nextTheme = 3;
        } else if( theme == 3 || theme==R.style.Theme_3){
            nextTheme = 4;
        } else {
            nextTheme = 0;
        }

        editor.putInt("theme", nextTheme);
        editor.commit();
        return nextTheme;
    }

    /**
     * Returns a Drawable representing the thumbnail of the specified Drawable.
     * The size of the thumbnail is 35dp square.
     *
     * @param icon The icon to get a thumbnail of.
     *
     * @return A thumbnail for the specified icon or the icon itself if the
     *         thumbnail could not be created.
     */
    public static Drawable createIconThumbnail(Drawable icon, Context context) {
        synchronized (sCanvas) { // we share the statics :-(
            if (sIconWidth == -1) {
                // Computes the 35dp size once, rounding to the nearest pixel: at density 2.0, 35 ×
                // 2 + 0.5 = 70.5, cast to 70. Later calls reuse it whatever context they pass.
                sIconHeight = sIconWidth = (int) (35 * context.getResources().getDisplayMetrics().density + 0.5f);
            }

            int width = sIconWidth;
            int height = sIconHeight;

            // A PaintDrawable is given exactly the thumbnail size, so neither scaling branch below
            // applies and it is returned as is.
            if (icon instanceof PaintDrawable) {
                PaintDrawable painter = (PaintDrawable) icon;
                painter.setIntrinsicWidth(width);
                painter.setIntrinsicHeight(height);
            } else if (icon instanceof BitmapDrawable) {
                // Ensure the bitmap has a density.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                    bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
                }
            }
            int iconWidth = icon.getIntrinsicWidth();
            int iconHeight = icon.getIntrinsicHeight();

            // Drawables that report no intrinsic size (0 or negative) are returned unchanged.
            if (iconWidth > 0 && iconHeight > 0) {
                // Shrinking case: at least one side exceeds the target, so the longer side is
                // fitted and the other is scaled by the aspect ratio. Example: target 70×70 and
                // icon 140×70 give ratio 2.0 and height 35, so the icon is drawn 70×35, centred at
                // y = 17.
                if (width < iconWidth || height < iconHeight) {
                    final float ratio = (float) iconWidth / iconHeight;

                    if (iconWidth > iconHeight) {
                        height = (int) (width / ratio);
                    } else if (iconHeight > iconWidth) {
                        width = (int) (height * ratio);
                    }

                    // Opaque drawables use the 16-bit RGB_565 config; anything with transparency
                    // needs ARGB_8888 to keep its alpha.
                    final Bitmap.Config c =
                        icon.getOpacity() != PixelFormat.OPAQUE ?
                            Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                    // The bitmap always has the full cached size; width and height only decide
                    // where the icon is drawn inside it.
                    final Bitmap thumb = Bitmap.createBitmap(sIconWidth, sIconHeight, c);
                    final Canvas canvas = sCanvas;
                    canvas.setBitmap(thumb);
                    // Copy the old bounds to restore them later
                    // If we were to do oldBounds = icon.getBounds(),
                    // the call to setBounds() that follows would
                    // change the same instance and we would lose the
                    // old bounds
                    sOldBounds.set(icon.getBounds());
                    final int x = (sIconWidth - width) / 2;
                    final int y = (sIconHeight - height) / 2;
                    icon.setBounds(x, y, x + width, y + height);
                    icon.draw(canvas);
                    // Puts the caller's bounds back so the passed drawable lays out as before.
                    icon.setBounds(sOldBounds);
                    icon = new FastBitmapDrawable(thumb);
                } else if (iconWidth < width && iconHeight < height) {
                    final Bitmap.Config c = Bitmap.Config.ARGB_8888;
                    final Bitmap thumb = Bitmap.createBitmap(sIconWidth, sIconHeight, c);
                    final Canvas canvas = sCanvas;
                    canvas.setBitmap(thumb);
                    sOldBounds.set(icon.getBounds());
                    final int x = (width - iconWidth) / 2;
                    final int y = (height - iconHeight) / 2;
                    icon.setBounds(x, y, x + iconWidth, y + iconHeight);
                    icon.draw(canvas);
                    icon.setBounds(sOldBounds);
                    icon = new FastBitmapDrawable(thumb);
                }
            }
            return icon;
        }
    }

    /**
     * -1 means not computed yet; the first createIconThumbnail call sets both values.
     */
    private static int sIconWidth = -1;
    private static int sIconHeight = -1;

    /**
     * Overwrites the target file. Both streams are closed, also when the copy throws.
     */
    public static void copyFile(String quelleDateiName, String zielDateiName) throws IOException {
        final int BUFFER = 512;

        // Quelldatei und Zieldatei erzeugen
        try (FileInputStream quelle = new FileInputStream(quelleDateiName);
             FileOutputStream ziel = new FileOutputStream(zielDateiName, false)) {

            // Bis zum Ende der Datei
            int len = BUFFER;
            byte[] buffer = new byte[BUFFER];
            // read returns -1 at end of file, which ends the loop; each pass writes only the bytes
            // actually read.
            while ((len = quelle.read(buffer, 0, BUFFER)) > 0) {
                    // aus Quelle lesen
                ziel.write(buffer, 0, len);    // in Ziel schreiben
            }
        } // Input- und Outputstreams schließen
    }

    /**
     * Scratch rectangle holding a drawable's bounds while it is drawn into a thumbnail; touched
     * only under the sCanvas lock.
     */
    private static final Rect sOldBounds = new Rect();

    /**
     * Logs under the tag "sticky" whatever LOG_ENABLED says, unlike Log below.
     */
    public static final void cLog(String text){
        Log.d("sticky", text);
    }

    public static final void Log(String text){
        if( LOG_ENABLED ) {
            Log.d("sticky", text);
        }
    }

    public static void showToast(Context context, int res){
        Toast.makeText(context, context.getString(res), Toast.LENGTH_SHORT).show();
    }


    /**
     * Sends RELOAD_ALL_NOTES as two explicit broadcasts, one per widget provider class, so both
     * the large and the standard widget refresh. Because each intent names its class, only that
     * receiver gets it.
     */
    public static void reloadWidgets(Context context) {

        Intent wIntent = new Intent();
        wIntent.setClass(context, LargeStickyWidgetProvider.class);
        wIntent.setAction("com.gs.stickitpaid.RELOAD_ALL_NOTES");
        context.sendBroadcast(wIntent);

        wIntent = new Intent();
        wIntent.setClass(context, StickyWidgetProvider.class);
        wIntent.setAction("com.gs.stickitpaid.RELOAD_ALL_NOTES");
        context.sendBroadcast(wIntent);

    }

    /**
     * Wrapper that makes the backup timestamp serialize as an object with one "time" field instead
     * of a bare number.
     */
    static class BackupTime{
        public long time;

        BackupTime(long time){
            this.time = time;
        }
    }


    /**
     * Parses a top-level JSON array element by element, converting each with Gson into a Note.
     * Input that does not start with an array throws from beginArray, and an empty array yields an
     * empty list. Closing the reader also closes the supplied stream.
     */
    public static ArrayList<Note> readJsonStream(InputStream in) throws IOException {

        Gson gson = new GsonBuilder().create();

        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        ArrayList<Note> objs = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Note obj = gson.fromJson(reader, Note.class);
            objs.add(obj);
        }
        reader.endArray();
        reader.close();

        return objs;
    }

    /**
     * Same array parsing as readJsonStream, producing Label objects for the folder file.
     */
    public static ArrayList<Label> readJsonStreamFolders(InputStream in) throws IOException {

        Gson gson = new GsonBuilder().create();

        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        ArrayList<Label> objs = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Label obj = gson.fromJson(reader, Label.class);
            objs.add(obj);
        }
        reader.endArray();
        reader.close();

        return objs;
    }

    /**
     * Snapshots the database into four files in backupFolder: notes, trash, folders, and a
     * BackupTime holding the current epoch milliseconds. Existing files are overwritten. Each file
     * is written separately, so a failure partway leaves the earlier files written and the later
     * ones as they were.
     */
    public static void convertDataToJson(Context context, File backupFolder)throws IOException{

        File jsonFile = new File(backupFolder, Utils.NOTE_FILE);
        File jsonTrashFile = new File(backupFolder, Utils.TRASH_FILE);
        File jsonFolderFile = new File(backupFolder, Utils.FOLDER_FILE);
        File timeFile = new File(backupFolder, Utils.TIME_FILE);

        DBManager dbManager = DBManager.getIntance(context);

        Gson gson = new GsonBuilder().create();

        // FileWriter uses the platform default charset, while the readers decode as UTF-8. Each
        // writer is closed, also when loading or writing throws.
        try (Writer jsonWriter = new FileWriter(jsonFile.getAbsolutePath())) {
            gson.toJson(dbManager.getAllNotes(), jsonWriter);
        }

        try (Writer jsonWriter = new FileWriter(jsonTrashFile.getAbsolutePath())) {
            gson.toJson(dbManager.loadTrash(), jsonWriter);
        }

        try (Writer jsonWriter = new FileWriter(jsonFolderFile.getAbsolutePath())) {
            gson.toJson(dbManager.getFolders(), jsonWriter);
        }

        try (Writer jsonWriter = new FileWriter(timeFile.getAbsolutePath())) {
            gson.toJson(new BackupTime(System.currentTimeMillis()), jsonWriter);
        }

    }

    /**
     * Only checks that a file exists at the app's path for that database name; it does not open
     * it.
     */
    public static boolean isDatabasePresent(Context context, String databaseName){
        final File databasePath = context.getDatabasePath(databaseName);
        Utils.Log("path " + databasePath.getAbsolutePath() + " exists : " + databasePath.exists());
        return databasePath.exists();
    }

    /**
     * Counts how many columns at least minWidth pixels wide fit across the screen, truncating and
     * never returning less than one. Example: 1080 px wide with minWidth 300 gives 3.6, so 3.
     */
    public static int calculateColumnCount(Context context, int minWidth){

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        float dpWidth  = ((float)dm.widthPixels)/minWidth;

        int no = (int) dpWidth;

        if( no == 0 ) no = 1;

        return no;
    }

    /**
     * Splits the full screen width evenly among the same column count that calculateColumnCount
     * gives, keeping the remainder as a fraction. Example: 1000 px with minWidth 300 gives 3
     * columns, so 333 + 1/3 = 333.33.
     */
    public static float calculateItemsWidth(Context context, int minWidth){

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        float dpWidth  = ((float)dm.widthPixels)/minWidth;

        int no = (int) dpWidth;

        if( no == 0 ) no = 1;

        Log("no. " + no +" minwidth : " + minWidth + " dpw");

        int widthPerItem = dm.widthPixels / no;

        return widthPerItem + ((float)(dm.widthPixels % no))/no;
    }

    /**
     * Encodes the text as a 400×400 QR code. On any encoding failure it prints the stack trace and
     * returns null.
     */
    public static Bitmap convertQR(String text){
        Bitmap bitmap = null;
        MultiFormatWriter writer = new MultiFormatWriter();
        final int WIDTH = 400;
        final int HEIGHT = 400;

        try {
            BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, WIDTH, HEIGHT);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            bitmap = barcodeEncoder.createBitmap(bitMatrix);

            return bitmap;
        } catch (Exception e){
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Returns the active network's info, which the platform gives as null when no default network
     * is connected.
     */
    public static NetworkInfo getNetworkInfo(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Writes the bitmap as JPEG at quality 90 to share/qr.jpg under the app's internal files
     * directory and returns that path. Every call reuses the same file name, deleting any earlier
     * file first.
     */
    public static String saveImageToExternalStorage(Context context, Bitmap image) {

        File mediaStorageDir = new File(context.getFilesDir(), "share");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()){
            mediaStorageDir.mkdirs();
        }

        File mediaFile = new File(mediaStorageDir, "qr.jpg");
        if( mediaFile.exists() )
            mediaFile.delete();

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(mediaFile);
            image.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mediaFile.getAbsolutePath();

    }

    /**
     * Maps either a plain index 0–4 or the matching style resource id to that style id, defaulting
     * to Theme_0. This accepts both the indexes moveNextTheme stores and raw style ids. Example: 4
     * or R.style.Theme_4 gives Theme_4, and an unrelated value gives Theme_0.
     */
    public static int getTheme(int originalTheme){

        if( originalTheme==0 || originalTheme==R.style.Theme_0){
            return R.style.Theme_0;
        } else if( originalTheme == 1 || originalTheme==R.style.Theme_1){
            return R.style.Theme_1;
        } else if( originalTheme == 2 || originalTheme==R.style.Theme_2){
            return R.style.Theme_2;
        } else if( originalTheme == 3 || originalTheme==R.style.Theme_3){
            return R.style.Theme_3;
        } else if( originalTheme == 4 || originalTheme==R.style.Theme_4){
            return R.style.Theme_4;
        } else {
            return R.style.Theme_0;
        }
    }
}
