/*
 * Composes a new sticky note on one screen. It shows a StickyView editor, applies the stored font
 * and color preferences, and offers reminder, color, font, label, copy, share, speech and
 * export-to-image actions. StickyView posts most user actions as Message objects to OptionHandler,
 * which dispatches them to dialog builders. Those dialogs all change the shared mNote field.
 * saveAndQuit then writes mNote through DBManager, schedules its reminder, maps it to a launching
 * widget and finishes. The "sticky_prefs" preferences are shared state: color and font choices are
 * written there and read back by calculateFontPrefs, so the next new note starts with the same
 * look.
 */
package com.gs.stickitpaid.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.gs.stickitpaid.Constants;
import com.gs.stickitpaid.DBManager;
import com.gs.stickitpaid.FontSizeSelectionActivity;
import com.gs.stickitpaid.FontStyleAdapter;
import com.gs.stickitpaid.Label;
import com.gs.stickitpaid.Note;
import com.gs.stickitpaid.NoteItActivity;
import com.gs.stickitpaid.R;
import com.gs.stickitpaid.ReminderHelper;
import com.gs.stickitpaid.StickyView;
import com.gs.stickitpaid.Utils;
import com.gs.stickitpaid.views.ColorPickerView;
import com.gs.stickitpaid.views.OptionsView;
import com.gs.stickitpaid.views.SetReminderView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The activity is its own TextToSpeech init callback and its own date and time picker callback,
 * because it passes itself as the listener when it builds the engine and both picker dialogs.
 */
public class NewNoteActivity extends BaseActivity implements View.OnClickListener,
        TextToSpeech.OnInitListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {


    /**
     * Managed dialog ids, passed to showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_FONT_STYLE = 102;
    private static final int DIALOG_FONT_SIZE = 103;
    private static final int DIALOG_MORE_OPTIONS = 104;
    /**
     * Request codes for startActivityForResult. Each is matched against the requestCode in
     * onActivityResult.
     */
    private static final int ACTIVITY_FONT_SIZE = 12;
    private static final int ACTIVITY_TTS_CHECK = 13;
    /**
     * Request codes that only onActivityResult looks at, for reminder and color results sent back
     * as extras.
     */
    private static final int MENU_REMINDER = 10;
    private static final int MENU_COLOR_PICKER = 11;
    /**
     * PERMISSION_FILE_ACCESS and ACTIVITY_TOS share the value 14. One is matched only in
     * onRequestPermissionsResult and the other only in onActivityResult, so each callback sees
     * just one of them.
     */
    private static final int PERMISSION_FILE_ACCESS = 14;
    private static final int ACTIVITY_TOS = 14;


    /**
     * The editor view. Its mNoteEditContent holds the text that is saved, and mTags shows the
     * label line.
     */
    StickyView stickyView;
    /**
     * The inline color picker panel. onClick hides it after any color button is pressed.
     */
    View mColorPicker;


    DBManager mDbManager;
    /**
     * Both picker dialogs are rebuilt on every showReminderDialog call and seeded from that call's
     * mRemindersView fields.
     */
    DatePickerDialog mDatePickerDialog;
    TimePickerDialog mTimePickerDialog;
    /**
     * Assigned only in showReminderDialog. onDateSet, onTimeSet and showRepeatPicker all use it,
     * so they depend on the reminder dialog having been opened.
     */
    SetReminderView mRemindersView;

    /**
     * The repeat-days TextView of the current reminder view. updateReminderDays rewrites it when
     * the repeat picker is confirmed.
     */
    private TextView mAlarmRepeatDaysIndicator;
    /**
     * Working copy of the seven repeat flags, indexed in the same order as R.array.days. Picker
     * edits land here and are copied into mNote.repeatDays only when OK is pressed.
     */
    boolean[] mRepeatDays = new boolean[7];

    /**
     * Null when the speech preference is off, when initialization fails, or when setting the
     * language throws. Handler case 9 checks for null before speaking.
     */
    private TextToSpeech mTts;

    /**
     * Built at construction so it already exists when init hands it to stickyView.
     */
    OptionHandler mOptionHandler = new OptionHandler();

    /**
     * The note being composed. Folders, color, reminder fields and content build up here until
     * saveAndQuit persists it.
     */
    Note mNote = new Note();

    SharedPreferences mPrefs;
    AlertDialog mReminderDialog;
    AlertDialog mColorPickerDialog;
    AlertDialog mOptionsDialog;
    AlertDialog mRepeatDialog;


    /**
     * Kept as a field so onDestroy can unregister exactly the instance that was registered.
     */
    SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup is delegated to init.
        super.onCreate(savedInstanceState);
        init();
    }

    void init(){
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.new_note);
        // mPrefs and mDbManager must be assigned before getDefaultLabels runs, because it reads
        // both.
        mPrefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
        mDbManager = DBManager.getIntance(this);
        mNote.folders = getDefaultLabels();
        stickyView = findViewById(R.id.note_view);
        stickyView.setHandler(mOptionHandler);
        mColorPicker = findViewById(R.id.color_picker);
        // A new note has nothing to share or edit yet, so only the save control is shown.
        findViewById(R.id.share).setVisibility(View.GONE);
        findViewById(R.id.edit).setVisibility(View.GONE);
        findViewById(R.id.save).setVisibility(View.VISIBLE);
        // Besides the font, this copies the stored colorid into mNote and recolors the view, so a
        // new note starts in the last chosen color.
        calculateFontPrefs();
        stickyView.mNoteEditContent.setTextColor(Color.BLACK);
        stickyView.mNoteEditContent.requestFocus();
        // Shows the default labels as "#name " entries, or an empty line when there are none.
        stickyView.mTags.setText(getNoteLabels(mNote));

        Intent intent = getIntent();
        intent.getAction();
        intent.getType();
        // Text sent in as EXTRA_TEXT, for example from a share action, prefills the editor. A null
        // or empty extra leaves it blank.
        String title = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (!TextUtils.isEmpty(title)) {
            stickyView.mNoteEditContent.setText(title);
        }
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The speech engine is created only when "prefs_tts" is true, which is also the default.
        boolean checkTts = defaultPrefs.getBoolean("prefs_tts", true);
        if (checkTts) {
            checkForTts();
        }
        setupSharedPrefsListener();

        // Traced outcomes: when the flag is unset and the "noteit" database exists, the flag is
        // stored and firstTimeRun is true. When the flag is unset and there is no database,
        // firstTimeRun is false. When the flag is already stored, firstTimeRun is true.
        boolean permRequested = mPrefs.getBoolean("permissionrequested", false);
        boolean firstTimeRun = false;
        if (!permRequested && Utils.isDatabasePresent(this, "noteit")) {
            mPrefs.edit().putBoolean("permissionrequested", true).apply();
            firstTimeRun = true;
        } else {
            firstTimeRun = permRequested;
        }

        // Shown when the terms are not accepted or firstTimeRun is false. This seven-argument call
        // goes to the BaseActivity overload, not the six-argument override below. Its OK button
        // always finishes the activity.
        if (!WebViewActivity.isTOSAccepted(this) || !firstTimeRun) {

            showError(getString(R.string.app_name), getString(R.string.accept_tos_main),
                    getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, null, null, false);
        }
        // ShortcutManager exists only from API 25, so the usage report is skipped on older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = (ShortcutManager) getSystemService(
                    Context.SHORTCUT_SERVICE);
            if (shortcutManager != null) {
                shortcutManager.reportShortcutUsed("new_note");
            }
        }
    }

    @Override
    protected void onResume(){
        // No extra work on resume; fonts and colors are applied once in init and then through the
        // listeners.
        super.onResume();
    }



    /**
     * The dialog gets its values through fields rather than arguments. It holds the activity only
     * weakly so the fragment does not keep a destroyed activity alive. ErrorDialog extends the
     * framework DialogFragment, so the framework fragment manager is used.
     */
    @Override
    public void showError(String title, String message, String btnText,
                          DialogInterface.OnClickListener clickListener,
                          String negText, DialogInterface.OnClickListener negClickListener) {
        ErrorDialog errorDialog = new ErrorDialog();
        errorDialog.mMessage = message;
        errorDialog.mTitle = title;
        errorDialog.mActivity = new WeakReference<NewNoteActivity>(this);
        errorDialog.mClickListener = clickListener;
        errorDialog.mPosText = btnText;
        errorDialog.mNegText = negText;
        errorDialog.mNegClickListener = negClickListener;
        errorDialog.show(getFragmentManager(), "");
    }

    @Override
    public void onBackPressed() {

        // With an empty editor there is nothing to lose, so back behaves normally.
        if(TextUtils.isEmpty(stickyView.mNoteEditContent.getText().toString())){
            super.onBackPressed();
            return;
        }

        // For non-empty text, ConfirmUnLock asks whether to save. It is an androidx fragment,
        // which is why the support manager shows it.
        ConfirmUnLock unLock = new ConfirmUnLock();

        unLock.mActivity = new WeakReference<NewNoteActivity>(this);
        unLock.show(getSupportFragmentManager(), "");


    }
    /**
     * Returns true when a request for both storage permissions was sent because either one was
     * missing. Returns false when both are already granted. The answer arrives in
     * onRequestPermissionsResult.
     */
    private boolean requestPermission(int requestCode) {
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this,
                    new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    },
                    requestCode);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == PERMISSION_FILE_ACCESS) {
            // Only the first result, the write permission, is checked. An empty result array, as
            // when the request is interrupted, also ends the activity.
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(this, getString(R.string.provide_permission_bye),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }


    void checkForTts() {
        // Construction is asynchronous; onInit later reports whether the engine is usable.
        mTts = new TextToSpeech(this, this);
    }

    private void setupSharedPrefsListener() {
        SharedPreferences prefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
        mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Only "fontsizevalue" is handled, defaulting to 18 dip. Any write of that key to
                // sticky_prefs resizes the editor at once, without waiting for an activity result.
                if ("fontsizevalue".equals(key)) {
                    stickyView.mNoteEditContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getInt(key,
                            18));
                }
            }

        };
        prefs.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        // These are legacy managed dialogs. They are created once per id and reused until
        // removeDialog, which is why the more-options dialog removes itself on every choice and
        // cancel so its title and icon are rebuilt from mNote.
        switch (id) {
            case DIALOG_FONT_STYLE:
                builder = new MaterialAlertDialogBuilder(this);
                SharedPreferences prefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
                // Stored style index, preselected in the list; defaults to the first style.
                int value = prefs.getInt("fontstyle", 0);
                builder.setTitle(R.string.font_style);
                builder.setSingleChoiceItems(new FontStyleAdapter(getApplicationContext()), value,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                SharedPreferences prefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
                                // commit is synchronous, so calculateFontPrefs right after it
                                // reads the new style.
                                prefs.edit().putInt("fontstyle", which).commit();
                                calculateFontPrefs();
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_FONT_SIZE:
                builder = new MaterialAlertDialogBuilder(this);
                final CharSequence[] items = { getString(R.string.font_size_small),
                        getString(R.string.font_size_medium),
                        getString(R.string.font_size_large),
                        getString(R.string.font_size_xlarge) };
                SharedPreferences fontPrefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
                // "fontsize" stores only the chosen row index, 0 to 3 for small through extra
                // large. calculateFontPrefs sizes the text from "fontsizevalue", so this choice
                // does not by itself change the editor size.
                int fontsizeKey = fontPrefs.getInt("fontsize", 0);
                builder.setTitle(R.string.font_size);
                builder.setSingleChoiceItems(items, fontsizeKey, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        SharedPreferences prefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
                        prefs.edit().putInt("fontsize", item).commit();
                        calculateFontPrefs();
                    }
                });

                dialog = builder.create();
                break;

            case DIALOG_MORE_OPTIONS:
                builder = new MaterialAlertDialogBuilder(this);
                int colorid = 0;
                // The title is the current note text. The icon follows colorid 0 to 3, one
                // drawable each. Colors 4 to 7 get no icon.
                if (mNote != null) {
                    builder.setTitle(mNote.content);
                    colorid = mNote.colorid;
                }
                if (colorid==0) {
                    Drawable yellowStickyBg = Utils.createIconThumbnail(new
                            BitmapDrawable(BitmapFactory
                            .decodeResource(getResources(), R.drawable.post_note_1)), this);
                    builder.setIcon(yellowStickyBg);
                } else if (colorid == 1) {
                    Drawable yellowStickyBg = Utils.createIconThumbnail(new
                            BitmapDrawable(BitmapFactory
                            .decodeResource(getResources(), R.drawable.post_note_2)), this);
                    builder.setIcon(yellowStickyBg);
                }else if (colorid == 2) {
                    Drawable yellowStickyBg = Utils.createIconThumbnail(new
                            BitmapDrawable(BitmapFactory
                            .decodeResource(getResources(), R.drawable.post_note_3)), this);
                    builder.setIcon(yellowStickyBg);
                }else if (colorid==3) {
                    Drawable yellowStickyBg = Utils.createIconThumbnail(new
                            BitmapDrawable(BitmapFactory
                            .decodeResource(getResources(), R.drawable.post_note_4)), this);
                    builder.setIcon(yellowStickyBg);
                }
                builder.setAdapter(new OptionsAdapter(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("StickyNotes", "option: " + which);
                        removeDialog(DIALOG_MORE_OPTIONS);
                        // The positions match the rows that OptionsAdapter.getView draws: 0 copy,
                        // 1 reminder, 2 color, 3 export, 4 font size, 5 font style, 6 labels.
                        switch (which) {
                            case 0:
                                copyNotetoClipBoard();
                                break;
                            case 1:
                                launchReminder();
                                break;
                            case 2:
                                showColorPicker();
                                break;
                            case 3:
                                String content = mNote.content;
                                // A null or empty note exports as "", so the image activity never
                                // receives a null "data" extra.
                                if (TextUtils.isEmpty(content)) {
                                    content = "";
                                }
                                Intent intent = new Intent(NewNoteActivity.this,
                                        ExportStickyToImageActivity.class);
                                intent.putExtra("data", content);
                                intent.putExtra("colorid", mNote.colorid);
                                startActivity(intent);
                                break;
                            case 4:
                                // onActivityResult has no case for ACTIVITY_FONT_SIZE, so a size
                                // change reaches the editor only through the "fontsizevalue"
                                // preference listener.
                                startActivityForResult(new Intent(NewNoteActivity.this,
                                        FontSizeSelectionActivity.class), ACTIVITY_FONT_SIZE);
                                break;
                            case 5:
                                showDialog(DIALOG_FONT_STYLE);
                                break;
                            case 6:
                                labelsDialog();
                                break;
                        }
                    }
                });

                // Cancelling also removes the dialog, so the next showDialog builds it again with
                // fresh content.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        removeDialog(DIALOG_MORE_OPTIONS);
                    }
                });
                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Reads the style index (default 0), the size in dip (default 18) and the color (default 0).
     * It applies all three to the editor and mNote. A null entry in Constants.FONTS means the
     * platform default typeface.
     */
    private void calculateFontPrefs() {
        SharedPreferences prefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);

        int fontstyle = prefs.getInt("fontstyle", 0);
        int fontsize = prefs.getInt("fontsizevalue", 18);
        stickyView.mNoteEditContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
        mNote.colorid = prefs.getInt("colorid", 0);
        stickyView.updateColor(mNote.colorid);
        if (Constants.FONTS[fontstyle] != null) {
            stickyView.mNoteEditContent.setTypeface(Typeface.createFromAsset(getAssets(), Constants.FONTS[fontstyle]));
        } else { // default font
            stickyView.mNoteEditContent.setTypeface(null);
        }
    }

    /**
     * The checks run in order: notification permission first, then exact-alarm ability. A missing
     * one triggers its own prompt and stops here, so the dialog opens only when both are present.
     */
    private void launchReminder() {
        if (!canshowNotification(this)) {
            requestNotificationPermission();
            return;
        }
        if (!canScheduleAlarms()) {
            informRemindersPermission();
            return;
        }
        if (mNote != null) {
            // A remindertime of -1 means no reminder is set. The dialog then proposes now plus
            // 3600000 ms, exactly one hour ahead.
            showReminderDialog(mNote.remindertime == -1 ? System.currentTimeMillis() + 3600000
                    : mNote.remindertime, mNote.reminderenabled == 1);
        } else {
            showReminderDialog(System.currentTimeMillis() + 3600000, true );
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MENU_REMINDER:
                if (resultCode == RESULT_OK) {
                    // Missing extras give time 0 and enabled 1.
                    long reminderTime = data.getLongExtra("reminder", 0);
                    mNote.reminderenabled = data.getIntExtra("reminderenabled", 1);
                    mNote.remindertime = reminderTime;
                    if (mNote.reminderenabled == 1) {
                        stickyView.setAlarmIndicator(true);
                    } else {
                        stickyView.setAlarmIndicator(false);
                    }
                }
                break;
            case MENU_COLOR_PICKER:
                if (resultCode == RESULT_OK) {
                    int colorid = data.getIntExtra("colorid", -1);
                    // The view is recolored only for a real color id.
                    if (colorid != -1) {
                        stickyView.updateColor(colorid);
                    }
                    mNote.colorid = colorid;
                }
                break;
            case ACTIVITY_TTS_CHECK:
                // A passing voice check rebuilds the engine. Otherwise the user is sent to install
                // voice data, and mTts keeps its current value.
                if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                    // Success! Reinitialize TTS with the context.
                    mTts = new TextToSpeech(this, this);
                } else {
                    // Missing data, install it
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                }
                break;
            case ACTIVITY_TOS:
                // Declining the terms closes the screen after a toast.
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, getString(R.string.accept_tos), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void saveAndQuit(String text) {
        // Empty text is never saved, but the activity still finishes below.
        if (!TextUtils.isEmpty(text)) {
            mNote.content = text;
            // The id is the millisecond clock cast to int, which keeps only the low 32 bits. Once
            // the value passes 2147483647 it wraps, and the id can be negative.
            mNote.noteid = (int)(System.currentTimeMillis());
            // ReminderHelper makes the alarm's request code from created, so it is set before
            // scheduling; left at -1, every new note would share one code and replace the other.
            mNote.created = System.currentTimeMillis();
            if (mNote.reminderenabled == 1) {
                // When scheduling fails, the note is stored with its reminder disabled instead of
                // claiming an alarm that does not exist.
                if (!ReminderHelper.addReminder(this, mNote)) {
                    mNote.reminderenabled= 0;
                }
            }
            mDbManager.addNote(mNote);
            Intent reminderResult = new Intent();
            // Returns the new id so the caller can find the added note.
            reminderResult.putExtra("addednoteid", (int) mNote.noteid);
            setResult(RESULT_OK, reminderResult);
            // The widget mapping is written before the reload so the launching widget picks up
            // this note.
            updateAppWidgetPrefs();
            Utils.reloadWidgets(this);
            String msg = getString(R.string.note_added);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } else {
            String msg = getString(R.string.empty_note_discarded);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        SharedPreferences prefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Button ids map to color indices: yellow 0, green 1, blue 2, pink 3, note5 to note8 map
        // to 4 to 7. updateColor already commits colorid, and this editor commits the same value
        // again. An unknown id commits an empty edit.
        switch (v.getId()) {
            case R.id.yellow:
                updateColor(0);
                edit.putInt("colorid", 0);
                mColorPicker.setVisibility(View.INVISIBLE);
                break;
            case R.id.green:
                updateColor(1);
                edit.putInt("colorid", 1);
                mColorPicker.setVisibility(View.INVISIBLE);
                break;
            case R.id.pink:
                updateColor(3);
                edit.putInt("colorid", 3);
                mColorPicker.setVisibility(View.INVISIBLE);
                break;
            case R.id.blue:
                updateColor(2);
                edit.putInt("colorid", 2);
                mColorPicker.setVisibility(View.INVISIBLE);
                break;
            case R.id.note5:
                updateColor(4);
                edit.putInt("colorid", 4);
                mColorPicker.setVisibility(View.INVISIBLE);
                break;
            case R.id.note6:
                updateColor(5);
                edit.putInt("colorid", 5);
                mColorPicker.setVisibility(View.INVISIBLE);
                break;
            case R.id.note7:
                updateColor(6);
                edit.putInt("colorid", 6);
                mColorPicker.setVisibility(View.INVISIBLE);
                break;
            case R.id.note8:
                updateColor(7);
                edit.putInt("colorid", 7);
                mColorPicker.setVisibility(View.INVISIBLE);
                break;

        }
        edit.commit();
    }

    private void copyNotetoClipBoard() {
        if (mNote != null) {
            // Copies the live editor text, not mNote.content, so the clipboard gets exactly what
            // is on screen even before a text-changed message arrives.
            String text = stickyView.mNoteEditContent.getText().toString();

            ClipboardManager clipboard =
                    (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            Toast.makeText(this, getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
            clipboard.setText(text);
        }

    }

    private void updateAppWidgetPrefs() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        int appWidgetId = -1;
        if (extras != null) {
            // The widget id comes from the launch extras; -1 means the screen was not opened from
            // a widget.
            appWidgetId = extras.getInt("appwidgetid", -1);
        }

        if (appWidgetId != -1) {
            SharedPreferences pref = getSharedPreferences("widget_mappings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // The "widget_mappings" key is the widget id as a string, for example "42", and the
            // value is the new note id. The notes list in DBManager is then emptied.
            editor.putInt(appWidgetId + "", mNote.noteid);
            editor.commit();
            mDbManager.mNotesList.clear();
        }
    }

    private void updateColor(int id) {
        int colorId = id;
        // A -1 skips the repaint but is still stored in both the preference and mNote.
        if (colorId != -1) {
            stickyView.updateColor(colorId);
        }
        SharedPreferences prefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Persisting the color makes it the starting color of the next new note, through
        // calculateFontPrefs.
        edit.putInt("colorid", id);
        edit.commit();
        mNote.colorid = colorId;
    }

    @Override
    protected void onDestroy() {
        // Don't forget to shutdown mTts!
        if (mTts != null) {
            // Stop ends any speech in progress; shutdown then releases the engine.
            mTts.stop();
            mTts.shutdown();
        }
        // Detaches the handler from stickyView so its messages no longer reach this activity.
        stickyView.mHandler = null;
        getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // The language is set only when the device locale is available. Otherwise the engine keeps
        // its own language. Any exception, or a failed init, sets mTts to null so speak requests
        // show a toast instead.
        if (status == TextToSpeech.SUCCESS) {
            try {
                Locale loc = Locale.getDefault();
                int result = mTts.isLanguageAvailable(loc);
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // Language data is missing or the language is not supported.
                } else {
                    mTts.setLanguage(loc);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mTts = null;
            }
        } else {
            // Initialization failed.
            mTts = null;
        }
    }

    void shareNote() {
        // Uses mNote.content, which handler message 7 keeps in step with the editor. An empty note
        // shows a toast and nothing is sent.
        String noteText = mNote.content;
        if (TextUtils.isEmpty(noteText)) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.empty_text),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/*");
        sendIntent.putExtra(Intent.EXTRA_TEXT, noteText);
        startActivity(Intent.createChooser(sendIntent, getText(R.string.share_using)));
    }
    /**
     * Builds one checkbox per label, in mTagsList order. A box is checked when mNote.folders
     * contains that label's id. Toggles edit mNote.folders directly, so there is nothing to apply
     * on Done.
     */
    private void labelsDialog() {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        int count  = mDbManager.mTagsList.size();
        String[] items = new String[count];
        boolean[] checks = new boolean[count];

        for (int i = 0; i < count; i++) {
            Label folder = mDbManager.mTagsList.get(i);
            items[i] = folder.name;
            checks[i] = false;
            for (Integer folderNote : mNote.folders) {
                if (folderNote.equals(folder.id)) {
                    checks[i] = true;
                    break;
                }
            }
        }
        builder.setTitle(R.string.labels).setCancelable(true)
                .setMultiChoiceItems(items, checks, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        Label folder = mDbManager.mTagsList.get(which);
                        if (isChecked) {
                            mNote.folders.add(folder.id);
                        } else {
                            mNote.folders.remove(folder.id);
                        }
                    }
                }).setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        // Any dismissal, whether Done, back or tapping outside, refreshes the label line from the
        // folders edited so far.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stickyView.mTags.setText(getNoteLabels(mNote));
            }
        });
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alertDialog.show();
    }

    /**
     * Example: folders [2] with labels 1 "work" and 2 "home" gives "#home ". Entries follow
     * mTagsList order, and no match gives "".
     */
    private String getNoteLabels(Note item) {
        String tags = "";
        for (Label tag : mDbManager.mTagsList) {
            if (item.folders.contains((int)tag.id)) {
                tags += "#"+tag.name+" ";
            }
        }
        return tags;
    }

    /**
     * Only a note not launched from a widget gets a default label. The stored "label" id (default
     * 0) is used only if a label with that id exists. Example: stored 3 with labels 1 and 3 gives
     * [3]; stored 5 gives [].
     */
    private ArrayList<Integer> getDefaultLabels() {
        Intent intent = getIntent();
        int appWidgetId = intent.getIntExtra("appwidgetid", -1);
        ArrayList<Integer> tags = new ArrayList<>();

        if (appWidgetId == -1
            && mDbManager.mTagsList != null
         ) {
            Integer folderid = mPrefs.getInt("label", 0);
            for (Label folder : mDbManager.mTagsList) {
                if (folder.id.equals(folderid)) {
                    tags.add(folder.id);
                    break;
                }
            }
        }
        return tags;
    }

    /**
     * Handles the message codes StickyView posts in m.what: 2 save, 3 copy, 4 share, 5 reminder, 6
     * color, 7 text changed, 8 menu, 9 speak, 10 labels. Save, speak, text changed and share read
     * a String from m.obj.
     */
    class OptionHandler extends Handler {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {

                case 5: // reminder
                    launchReminder();
                    break;
                case 6: // color picker
                    showColorPicker();
                    break;
                case 2: // save note
                    String noteContent = (String) m.obj;
                    saveAndQuit(noteContent);
                    break;
                case 8: // note menu
                    showOptionsDialog();
                    break;
                case 9: // speak text
                    String text = (String)m.obj;
                    // Speak acts as a toggle. A second request while the engine is speaking stops
                    // it instead of restarting, and QUEUE_FLUSH drops anything queued before.
                    if (mTts != null) {
                        if (mTts.isSpeaking()) {
                            mTts.stop();
                            break;
                        }
                        mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                    } else {
                        Toast.makeText(NewNoteActivity.this, getString(R.string.tts_init_failed),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 7: // text changed
                    String content = (String)m.obj;
                    // Keeps mNote.content in step with the editor, which shareNote and the options
                    // dialog title rely on.
                    mNote.content = content;
                    break;
                case 3: // copy
                    copyNotetoClipBoard();
                    break;
                case 10: // labels
                    labelsDialog();
                    break;
                case 4: // share
                    String shareText = (String)m.obj;
                    if (TextUtils.isEmpty(shareText)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.empty_text),
                                Toast.LENGTH_SHORT).show();
                        // Returning here skips super.handleMessage; every other path reaches it.
                        return;
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/*");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(Intent.createChooser(sendIntent, getText(R.string.share_using)));
                    break;
            }
            super.handleMessage(m);
        }
    }
    /**
     * A simple alert built from fields the activity set before showing it. If the weak reference
     * has already cleared, or was lost when the fragment was recreated, the base DialogFragment
     * dialog is returned instead.
     */
    public static class ErrorDialog extends DialogFragment {
        WeakReference<NewNoteActivity> mActivity;

        String mMessage;
        String mTitle;
        DialogInterface.OnClickListener mClickListener = null;
        String mPosText;
        String mNegText;
        DialogInterface.OnClickListener mNegClickListener = null;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            NewNoteActivity activity = mActivity != null ? mActivity.get() : null;
            if (activity != null) {
                // An empty positive label falls back to the platform "OK". The title and negative
                // button appear only when their texts are non-empty.
                if (TextUtils.isEmpty(mPosText)) {
                    mPosText = getString(android.R.string.ok);
                }
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setMessage(mMessage).setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(mPosText, mClickListener);
                if (!TextUtils.isEmpty(mTitle)) {
                    builder.setTitle(mTitle);
                }
                if (!TextUtils.isEmpty(mNegText)) {
                    builder.setNegativeButton(mNegText, mNegClickListener);
                }
                return builder.create();
            }
            return super.onCreateDialog(savedInstanceState);
        }

    }

    /**
     * Asks whether to keep the typed note when leaving. Yes saves the current editor text through
     * saveAndQuit, which finishes either way. No finishes without saving.
     */
    public static class ConfirmUnLock extends androidx.fragment.app.DialogFragment {
        WeakReference<NewNoteActivity> mActivity;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Without a live activity there is nothing to save, so the default dialog is returned.
            if (mActivity == null || mActivity.get() == null) {
                return super.onCreateDialog(savedInstanceState);
            }
            NewNoteActivity activity = mActivity.get();
            String mMessage = getString(R.string.confirm_save);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setMessage(mMessage).setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NewNoteActivity activity = mActivity.get();
                            activity.saveAndQuit(activity.stickyView.mNoteEditContent.getText().toString());
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NewNoteActivity activity = mActivity.get();
                    activity.finish();
                }
            });
            return builder.create();
        }
    }

    /**
     * A fixed, unchanging list of seven options for the more-options dialog. It never notifies
     * anyone, so the observer methods have nothing to do, and item data comes only from getView by
     * position.
     */
    class OptionsAdapter implements ListAdapter {

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int index) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public long getItemId(int index) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup viewGroup) {
            LinearLayout ll;
            // A convertView passed back in is reused and only its icon and text are reset, which
            // is safe because all rows share the one view type.
            if (convertView == null) {
                ll = (LinearLayout) getLayoutInflater().inflate(R.layout.option_list_item, null);
            } else {
                ll = (LinearLayout) convertView;
            }

            ImageView icon = (ImageView) ll.findViewById(R.id.icon);
            TextView optionText = (TextView) ll.findViewById(R.id.option);
            if (index == 0) {
                icon.setImageResource(R.drawable.clipboard_copy3);
                optionText.setText(R.string.copy_to_clip);
            } else if (index == 1) {
                icon.setImageResource(R.drawable.ic_lock_idle_alarm_saver);
                optionText.setText(R.string.reminder);
            } else if (index == 2) {
                icon.setImageResource(R.drawable.color_selection);
                optionText.setText(R.string.color);
            } else if (index == 3) {
                icon.setImageResource(R.drawable.sticky_to_image);
                optionText.setText(R.string.export_as_image);
            } else if (index == 4) {
                icon.setImageResource(R.drawable.text_size);
                optionText.setText(R.string.font_size);
            } else if (index == 5) {
                icon.setImageResource(R.drawable.font_style);
                optionText.setText(R.string.font_style);
            } else if (index == 6) {
                icon.setImageResource(R.drawable.labels);
                optionText.setText(R.string.labels);
            }
            return ll;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }

    /**
     * The date and time callbacks forward to the reminder view together with the working repeat
     * flags, so it can recompute the next trigger.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        mRemindersView.onDateSet(view, year, monthOfYear, dayOfMonth, mRepeatDays);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        mRemindersView.onTimeSet(view, hourOfDay, minute, mRepeatDays);
    }

    /**
     * Builds a fresh reminder view and dialog on each call. The note's repeat flags are copied
     * into mRepeatDays first, so the view and the repeat picker start from saved state.
     */
    void showReminderDialog(long reminderTime, boolean enabled) {

        AlertDialog.Builder ra = new MaterialAlertDialogBuilder(this);

        mRemindersView = (SetReminderView)getLayoutInflater().inflate(
                R.layout.set_reminder_view, null);

        mAlarmRepeatDaysIndicator = mRemindersView.mRepeatDays;
        if (mNote != null) {
            View cbg = mRemindersView.findViewById(R.id.color_bg);
            cbg.setBackgroundColor(getResources()
                    .getColor(NoteItActivity.COLOR_PICK_BG[mNote.colorid]));
            for (int i = 0; i < 7; i++) {
                mRepeatDays[i] = mNote.repeatDays[i];
            }
        }

        // Must run before the pickers are built, because they are seeded from the mYear, mMonth,
        // mDay, mHour and mMinute fields this fills in. The time picker uses a 12-hour clock.
        mRemindersView.updateDisplay(reminderTime, enabled, mRepeatDays);

        mDatePickerDialog = new DatePickerDialog(this, R.style.DialogTheme1,
                                             this, mRemindersView.mYear,
                mRemindersView.mMonth, mRemindersView.mDay);
        mTimePickerDialog = new TimePickerDialog(this, R.style.DialogTheme1,
                                             this, mRemindersView.mHour,
                                             mRemindersView.mMinute, false);

        mRemindersView.mTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTimePickerDialog.show();
            }
        });
        mRemindersView.mDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDatePickerDialog.show();
            }
        });
        mRemindersView.mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReminderDialog.dismiss();
            }
        });
        mRemindersView.mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only Save copies the view's enabled flag and time into mNote; Cancel just
                // closes.
                boolean enabled = mRemindersView.isReminderEnabled();
                long remindertime = mRemindersView.getTime();
                updateReminders(enabled, remindertime);
                mReminderDialog.dismiss();
            }
        });
        mRemindersView.mRepeatDays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepeatPicker();
            }
        });
        TextView titleText = ((TextView)mRemindersView.findViewById(R.id.title_text));
        titleText.setTypeface(null);
        ra.setView(mRemindersView);
        mReminderDialog = ra.create();
        mReminderDialog.getWindow().
                setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mReminderDialog.show();
    }

    /**
     * Stores the flag as 1 or 0, as saveAndQuit expects, and mirrors it on the alarm indicator.
     */
    private void updateReminders(boolean enabled, long remindertime) {
        mNote.reminderenabled = enabled ? 1 : 0;
        mNote.remindertime = remindertime;
        if (mNote.reminderenabled == 1) {
            stickyView.setAlarmIndicator(true);
        } else {
            stickyView.setAlarmIndicator(false);
        }
    }
    /**
     * Opens the color picker tinted with the note's current color. The chosen button maps to index
     * 1 to 7 for color2 to color8, and any other id, including the first swatch, maps to 0. The
     * dialog closes before updateColor applies and stores the choice.
     */
    void showColorPicker() {
        AlertDialog.Builder cpb = new MaterialAlertDialogBuilder(this);
        ColorPickerView cpv = (ColorPickerView)getLayoutInflater()
                                                    .inflate(R.layout.color_picker_new, null);
        if (mNote != null) {
            cpv.findViewById(R.id.color_bg)
                    .setBackgroundColor(getResources().getColor(NoteItActivity.
                                                    COLOR_PICK_BG[mNote.colorid]));
        }

        cpv.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mColorPickerDialog.dismiss();
                int color = 0;
                switch (v.getId()) {
                    case R.id.color2:
                        color = 1;
                        break;
                    case R.id.color3:
                        color = 2;
                        break;
                    case R.id.color4:
                        color = 3;
                        break;
                    case R.id.color5:
                        color = 4;
                        break;
                    case R.id.color6:
                        color = 5;
                        break;
                    case R.id.color7:
                        color = 6;
                        break;
                    case R.id.color8:
                        color = 7;
                        break;
                }
                updateColor(color);
            }
        });

        cpb.setView(cpv);
        mColorPickerDialog = cpb.create();
        mColorPickerDialog.getWindow().
                setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mColorPickerDialog.show();
    }

    /**
     * A popup of note actions tinted with the note color. The lock row and its divider are hidden
     * because a new note offers no locking. Each choice closes the popup before starting its
     * action.
     */
    void showOptionsDialog() {
        AlertDialog.Builder ob = new MaterialAlertDialogBuilder(this);
        OptionsView ov = (OptionsView)getLayoutInflater()
                .inflate(R.layout.options_view, null);
        ov.detailedView();
        View cbg = ov.findViewById(R.id.color_bg);
        cbg.setBackgroundColor(getResources()
                .getColor(NoteItActivity.COLOR_PICK_BG[mNote.colorid]));
        ov.setClickHandler(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOptionsDialog.dismiss();
                switch(v.getId()) {
                    case R.id.alarm:
                        launchReminder();
                        break;
                    case R.id.color:
                        showColorPicker();
                        break;
                    case R.id.copy:
                        copyNotetoClipBoard();
                        break;
                    case R.id.font:
                        showDialog(DIALOG_FONT_STYLE);
                        break;
                    case R.id.labels:
                        labelsDialog();
                        break;
                    case R.id.share:
                        shareNote();
                        break;
                    case R.id.text_size:
                        startActivityForResult(new Intent(NewNoteActivity.this,
                                FontSizeSelectionActivity.class), ACTIVITY_FONT_SIZE);
                        break;

                }
            }
        });
        ob.setView(ov);
        ov.findViewById(R.id.lock).setVisibility(View.GONE);
        ov.findViewById(R.id.lock_line).setVisibility(View.GONE);

        mOptionsDialog = ob.create();
        mOptionsDialog.getWindow().
                setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mOptionsDialog.show();
    }

    /**
     * Each opening reloads both the shown checks and mRepeatDays from mNote.repeatDays, so edits
     * from a cancelled picker are dropped. Toggles update the reminder view at once. Only OK
     * copies the flags into mNote and refreshes the repeat indicator.
     */
    void showRepeatPicker() {
        AlertDialog.Builder ab = new MaterialAlertDialogBuilder(this);
        ab.setTitle(R.string.repeat);

        String[] days_of_week = getResources().getStringArray(R.array.days);
        boolean[] selected = new boolean[7];
        for (int i = 0 ; i < 7; i++) {
            selected[i] = false;
        }
        ab.setMultiChoiceItems(days_of_week, selected, null);
        ab.create();
        for (int i = 0 ; i < 7; i++) {
            selected[i] = mNote.repeatDays[i];
        }
        for (int i = 0; i < 7; i++) {
            mRepeatDays[i] = mNote.repeatDays[i];
        }
        ab.setMultiChoiceItems(days_of_week, selected,
                new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        mRepeatDays[which] = isChecked;
                        mRemindersView.updateDate(mRepeatDays);
                    }
                });
        ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < 7; i++) {
                    mNote.repeatDays[i] = mRepeatDays[i];
                }
                updateReminderDays(mAlarmRepeatDaysIndicator, mNote.repeatDays);
            }
        });
        ab.setNegativeButton(R.string.cancel, null);
        mRepeatDialog = ab.show();
    }

    /**
     * Joins the short day names whose flag is set, each followed by a space. With only the first
     * and third flags set, the text is the first and third short names, space-separated. With no
     * flags set, it shows the no-repeat string instead.
     */
    void updateReminderDays(TextView tv, boolean[] days) {
        String[] days_of_week = getResources().getStringArray(R.array.days_short);

        String repeatDays = "";
        for(int i = 0; i < days.length; i++) {
            if(days[i]) {
                repeatDays += days_of_week[i] + " ";
            }
        }
        tv.setText(TextUtils.isEmpty(repeatDays) ?
                getString(R.string.alarm_no_repeat) : repeatDays);
    }
}
