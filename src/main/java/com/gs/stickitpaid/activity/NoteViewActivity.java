/*
 * Shows one stored note, picked by the "id" int extra, and lets the user edit it, recolor it, set
 * its reminder, labels, lock and font, read it aloud or share it. onCreate cancels the
 * notification with that id, registers the font-size listener and calls loadNote, which reads the
 * note on a worker thread and posts UPDATE_NOTE to OptionHandler; that message renders the note
 * and its lock state on the main thread. The StickyView is handed the same handler and posts
 * numbered messages to it for edits, saving, sharing, speech and the options dialog. Changes live
 * in mNote until saveNote or updateDB write them on background threads synchronized on mDbManager,
 * and onPause always calls saveNote. Reminder edits share mRepeatDays as a scratch copy of the
 * seven repeat flags between the reminder dialog, its date/time pickers and the repeat picker.
 */
package com.gs.stickitpaid.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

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
import java.util.Iterator;
import java.util.Locale;

/**
 * The date and time callbacks are forwarded to the SetReminderView currently shown, so they assume
 * showReminderDialog has run first.
 */
public class NoteViewActivity extends BaseActivity implements
		View.OnClickListener, TextToSpeech.OnInitListener,
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	/**
	 * Request codes are matched in onActivityResult, so each must stay distinct from the others.
	 */
	private static final int MENU_REMINDER = 10;
	private static final int MENU_COLOR_PICKER = 11;
	private static final int ACTIVITY_FONT_SIZE = 12;
	private static final int ACTIVITY_TTS_CHECK = 13;
	private static final int ACTIVITY_AUTHENTICATE = 14;
	private static final int ACTIVITY_AUTHENTICATE_UNLOCK = 15;

	/**
	 * Ids passed to showDialog/removeDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_FONT_SIZE = 103;
	private static final int DIALOG_FONT_STYLE = 102;
	private static final int DIALOG_MORE_OPTIONS = 104;

	View mColorPicker;
	StickyView nv;
	/**
	 * Message "what" value kept apart from 1–10, which handleMessage reads as view actions.
	 */
	private static final int UPDATE_NOTE = 1000;

	DBManager mDbManager;
	SharedPreferences mPrefs;
	
	/**
	 * Created during field initialization on the main thread, so the no-argument Handler binds to
	 * the main looper; that is what lets loadNote's worker thread hand results back to UI code.
	 */
	OptionHandler mOptionHandler = new OptionHandler();

	/**
	 * Stays null until loadNote's thread returns; if the database has no note for the id,
	 * UPDATE_NOTE finishes the activity.
	 */
	Note mNote = null;

	private TextToSpeech mTts;

	/**
	 * True after a successful authentication; lets a locked note stay visible for the rest of this
	 * activity instance without clearing its locked flag.
	 */
	boolean mUnlocked = false;

	LinearLayout mAdHolder;

	AlertDialog mColorPickerDialog,mOptionsDialog;

	DatePickerDialog mDatePickerDialog;
	TimePickerDialog mTimePickerDialog;
	SetReminderView mRemindersView;
	/**
	 * Scratch copy of the seven repeat-day flags, indexed like the R.array.days entries; copied
	 * back into mNote.repeatDays only when the repeat picker's OK is pressed.
	 */
	boolean[] mRepeatDays = new boolean[7];
	AlertDialog mRepeatDialog,mReminderDialog;
	private TextView mAlarmRepeatDaysIndicator;
	SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener;
	OptionsView mOptionsView;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
		setContentView(R.layout.new_note);
		nv = (StickyView) findViewById(R.id.note_view);
		nv.setHandler(mOptionHandler);
		mColorPicker = findViewById(R.id.color_picker);
		mDbManager = DBManager.getIntance(this);
		// Called before the note is read, on every launch of this activity.
		BaseActivity.sendAlarmStopIntent(this);
		// A missing extra gives 0, so notification 0 is cancelled and the later lookup is for note
		// 0.
		int noteid = getIntent().getIntExtra("id", 0);
		
		// The notification id equals the note id, so cancelling by noteid removes the notification
		// that opened this screen.
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(noteid);
		nv.mNoteEditContent.setTextColor(Color.BLACK);
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		// A shared plain-text payload is put straight into the edit field; other MIME types, or a
		// null type, leave the field untouched.
		if (Intent.ACTION_SEND.equals(action)) {
			if (type != null) {
				String data = null;
				if ("text/plain".equals(type) || "text/*".equals(type)) {
					data = intent.getStringExtra(Intent.EXTRA_TEXT);
					nv.mNoteEditContent.setText(data);
				}
			}
		}
		mAdHolder = (LinearLayout) findViewById(R.id.ad_holder);
		// With text-to-speech turned off in the settings no engine is created, so mTts stays null
		// and message 9 shows the tts_init_failed toast instead of speaking.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefs_tts", true)) {
			checkForTts();
		}
		setupSharedPrefsListener();
		// Runs last, after the views, prefs listener and TTS engine exist, because UPDATE_NOTE
		// touches all of them.
		loadNote();
	}

	/**
	 * The database read runs off the main thread; the result is published by assigning mNote and
	 * then sending UPDATE_NOTE, so handler code sees the note only after this assignment.
	 */
	private void loadNote() {
		new Thread(){
			@Override
			public void run() {
				int noteid = getIntent().getIntExtra("id", 0);
				mNote = mDbManager.getNote(noteid);
				mOptionHandler.sendEmptyMessage(UPDATE_NOTE);
				super.run();
			}
		}.start();
	}

	void checkForTts() {
		mTts = new TextToSpeech(this, this);
	}

	/**
	 * The listener is kept in a field so onDestroy can unregister the very same instance; only the
	 * "fontsizevalue" key reacts, applying its value (default 18) in dip to both the edit and
	 * read-only text views.
	 */
	private void setupSharedPrefsListener() {
		SharedPreferences pref = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
		mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
											   String key) {
				if ("fontsizevalue".equals(key)) {
						nv.mNoteEditContent.setTextSize(
							TypedValue.COMPLEX_UNIT_DIP,
							sharedPreferences.getInt(key, 18));
						nv.mNoteView.setTextSize(
							TypedValue.COMPLEX_UNIT_DIP,
							sharedPreferences.getInt(key, 18));
				}
			}
		};
		pref.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

			// Stores the chosen row index as "fontstyle"; calculateFontPrefs then looks that index
			// up in Constants.FONTS, so the adapter's rows must follow the same order.
			case DIALOG_FONT_STYLE:
				AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);

				SharedPreferences pref = getSharedPreferences(
						"sticky_prefs", MODE_PRIVATE);
				// Preselects the stored style, row 0 when nothing is saved yet.
				int currentFont = pref.getInt("fontstyle", 0);

				builder.setTitle(R.string.font_style);
				FontStyleAdapter adapter = new FontStyleAdapter(
						getApplicationContext());

				builder.setSingleChoiceItems(adapter, currentFont,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								SharedPreferences pref = getSharedPreferences(
										"sticky_prefs", MODE_PRIVATE);
								pref.edit().putInt("fontstyle", which)
										.commit();
								calculateFontPrefs();
							}
						});
				return builder.create();

			// Four fixed choices whose row index (0–3) is written as "fontsize";
			// calculateFontPrefs itself reads "fontsizevalue" for the actual text size.
			case DIALOG_FONT_SIZE:
				builder = new MaterialAlertDialogBuilder(this);
				
				String fontsizeArray[] = new String[] {
						getString(R.string.font_size_small),
						getString(R.string.font_size_medium),
						getString(R.string.font_size_large),
						getString(R.string.font_size_xlarge) };

				pref = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
				int currentFontValue = pref.getInt("fontsize", 0);

				builder.setTitle(R.string.font_size).setSingleChoiceItems(
						fontsizeArray, currentFontValue,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								SharedPreferences pref = getSharedPreferences(
										"sticky_prefs", MODE_PRIVATE);
								pref.edit().putInt("fontsize", which)
										.commit();
								calculateFontPrefs();
							}
						});
				return builder.create();
			// Built from the current mNote, so mNote must be loaded; it is removed (not just
			// dismissed) on a choice or a cancel so the next showDialog rebuilds it with fresh
			// title and icon.
			case DIALOG_MORE_OPTIONS:
				builder = new MaterialAlertDialogBuilder(this);
				builder.setTitle(mNote.content);
				
				int colorid = mNote.colorid;
				// Only color ids 0–3 get an icon; higher ids leave the dialog without one.
				if(colorid == 0){
					builder.setIcon(Utils.createIconThumbnail(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.post_note_1)),this));
				}else if(colorid == 1){
					builder.setIcon(Utils.createIconThumbnail(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.post_note_2)),this));
				}else if(colorid == 2){
					builder.setIcon(Utils.createIconThumbnail(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.post_note_3)),this));
				}else if(colorid == 3){
					builder.setIcon(Utils.createIconThumbnail(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.post_note_4)),this));
				}
				builder.setAdapter(new OptionsAdapter(), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d("StickyNotes", "option: " + which);
						removeDialog(DIALOG_MORE_OPTIONS);
						
						
						// These cases map row positions to actions and must follow the row order
						// in OptionsAdapter.getView, e.g. row 3 is "export as image".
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
							// An empty or null content is sent as "" so the export screen always
							// gets a non-null string.
							String content = mNote.content;
							if (TextUtils.isEmpty(content)) {
								content = "";
							}
							Intent intent=new Intent(NoteViewActivity.this, ExportStickyToImageActivity.class);
							intent.putExtra("data", content);
							intent.putExtra("colorid", mNote.colorid);
							startActivity(intent);
							break;
						case 4:
							startActivityForResult(new Intent(
									NoteViewActivity.this,
									FontSizeSelectionActivity.class),
									ACTIVITY_FONT_SIZE);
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
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(DIALOG_MORE_OPTIONS);
					}
				});
				Dialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Applies the stored size (default 18 dip) and typeface to both text views and re-applies
	 * mNote's color; a null entry in Constants.FONTS means the platform default typeface.
	 * "fontstyle" must be a valid index into FONTS and mNote must be non-null.
	 */
	private void calculateFontPrefs() {
		int fontid = mPrefs.getInt("fontstyle", 0);
		int fontsize = mPrefs.getInt("fontsizevalue", 18);
		nv.mNoteEditContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
		nv.mNoteView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);

		nv.updateColor(mNote.colorid);

		if (Constants.FONTS[fontid] != null) {
			nv.mNoteEditContent.setTypeface(Typeface
					.createFromAsset(this.getAssets(), Constants.FONTS[fontid]));
			nv.mNoteView.setTypeface(Typeface
					.createFromAsset(this.getAssets(), Constants.FONTS[fontid]));
		} else {
			nv.mNoteEditContent.setTypeface(null);
			nv.mNoteView.setTypeface(null);
		}

	}

	/**
	 * The reminder dialog is what the user sees; it is passed the note's stored values directly.
	 */
	private void launchReminder() {
		Intent intent = new Intent(NoteViewActivity.this, ReminderActivity.class);
		if (mNote.remindertime == -1) {
			intent.putExtra("reminder", System.currentTimeMillis() + (10 * 60 * 1000));
		} else {
			intent.putExtra("reminder", mNote.remindertime);
		}
		intent.putExtra("reminderenabled", mNote.reminderenabled);
		// The dialog starts from the same time as the intent: ten minutes ahead when no reminder is
		// set yet; reminderenabled 1 becomes true and any other value false.
		showReminderDialog(intent.getLongExtra("reminder", -1), mNote.reminderenabled == 1 ? true : false, mNote.repeatDays);
	}

	/**
	 * Reached through handler message 2 and the ConfirmUnLock "yes" button; it always finishes the
	 * activity, saving only when content is non-empty and otherwise showing empty_note_discarded.
	 */
	private void saveAndQuit(String content) {
		if (!TextUtils.isEmpty(content)) {
			mNote.content = content;
			// The note shown here is already stored, so its own row is updated under its id.
			mDbManager.updateNote(NoteViewActivity.this, mNote);

			// sending broadcast to reset the reminders
			Intent mintent = new Intent("com.gs.stickitpaid.SET_REMINDERS");
			// Restricting the broadcast to this package keeps other apps from receiving the
			// reminder-reset request.
			mintent.setPackage(this.getPackageName());
			sendBroadcast(mintent);

			Intent intent = new Intent();
			intent.putExtra("addednoteid", mNote.noteid.intValue());
			setResult(RESULT_OK, intent);
			// Maps the widget that opened this screen to the note's id.
			updateAppWidgetPrefs();
		} else {
			Toast.makeText(NoteViewActivity.this,
					getString(R.string.empty_note_discarded),
					Toast.LENGTH_SHORT).show();
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
		case ACTIVITY_FONT_SIZE:
			break;
		case ACTIVITY_TTS_CHECK:
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				mTts = new TextToSpeech(this, this);
			} else {
				Intent installIntent = new Intent();
				installIntent
						.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
			break;
		case MENU_REMINDER:
			if (resultCode == RESULT_OK) {
				// Assumes a non-null result intent whenever RESULT_OK; a missing "reminderenabled"
				// extra counts as enabled (1).
				long reminderTime = intent.getLongExtra("reminder", 0);
				mNote.reminderenabled = intent.getIntExtra("reminderenabled",
						1);
				mNote.remindertime = reminderTime;
				if (mNote.reminderenabled == 1) {
					nv.setAlarmIndicator(true);
				} else {
					nv.setAlarmIndicator(false);
				}
				// Saving also broadcasts SET_REMINDERS so the new time is picked up.
				saveNote();
			}
			break;
		case MENU_COLOR_PICKER:
			if (resultCode == RESULT_OK) {
				// -1 marks a missing extra; in that case the view keeps its current color while
				// the field is still assigned.
				int colorid = intent.getIntExtra("colorid", -1);
				if (colorid != -1) {
					nv.updateColor(colorid);
				}
				mNote.colorid = colorid;
			}
			break;
		// Plain authentication only reveals the note for this session; the UNLOCK variant below
		// also clears the note's locked flag through unLockNote.
		case ACTIVITY_AUTHENTICATE:
			if (resultCode == RESULT_OK) {
				mUnlocked = true;
				Toast.makeText(
						NoteViewActivity.this,
						NoteViewActivity.this
								.getString(R.string.authentication_success),
						Toast.LENGTH_SHORT).show();
				mOptionHandler.sendEmptyMessage(UPDATE_NOTE);
			} else {
				Toast.makeText(
						NoteViewActivity.this,
						NoteViewActivity.this
								.getString(R.string.authentication_failed),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case ACTIVITY_AUTHENTICATE_UNLOCK:
			if (resultCode == RESULT_OK) {
				mUnlocked = true;
				unLockNote();
				Toast.makeText(
						NoteViewActivity.this,
						NoteViewActivity.this
								.getString(R.string.authentication_success),
						Toast.LENGTH_SHORT).show();
				mOptionHandler.sendEmptyMessage(UPDATE_NOTE);
			} else {
				Toast.makeText(
						NoteViewActivity.this,
						NoteViewActivity.this
								.getString(R.string.authentication_failed),
						Toast.LENGTH_SHORT).show();
			}
			break;
		}

		// Called after handling so the superclass still sees every result, including the request
		// codes ignored here.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The dialog is rebuilt on every call; its background follows COLOR_PICK_BG[mNote.colorid], so
	 * the stored color id must index that array.
	 */
	void showColorPicker() {
		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
		ColorPickerView colorPickerView = (ColorPickerView) getLayoutInflater().inflate(R.layout.color_picker_new, null);
		if (mNote != null) {
			View colorBg = colorPickerView.findViewById(R.id.color_bg);
			colorBg.setBackgroundColor(NoteViewActivity.this.getResources().getColor(NoteItActivity.COLOR_PICK_BG[mNote.colorid]));
		}
		colorPickerView.setClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismisses first, then maps the swatch ids color2–color8 to 1–7; any other id,
				// such as the first swatch, keeps the default 0.
				mColorPickerDialog.dismiss();
				int id = v.getId();
				int colorid = 0;
				switch (id) {
					case R.id.color2:
						colorid = 1;
						break;
					case R.id.color3:
						colorid = 2;
						break;
					case R.id.color4:
						colorid = 3;
						break;
					case R.id.color5:
						colorid = 4;
						break;
					case R.id.color6:
						colorid = 5;
						break;
					case R.id.color7:
						colorid = 6;
						break;
					case R.id.color8:
						colorid = 7;
						break;
				}
				// Only the view and mNote change here; the color reaches the database on the next
				// saveNote, e.g. from onPause.
				updateColor(colorid);
			}
		});
		builder.setView(colorPickerView);
		mColorPickerDialog = builder.create();
		mColorPickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mColorPickerDialog.show();
	}

	/**
	 * Shows the inline picker and fades its eight swatches in four pairs at 400, 700, 1000 and
	 * 1300 ms, so they appear one row after another.
	 */
	private void showColorPickerOld() {
		mColorPicker.setVisibility(View.VISIBLE);
		View yellow = findViewById(R.id.yellow);
		View green = findViewById(R.id.green);
		View blue = findViewById(R.id.blue);
		View pink = findViewById(R.id.pink);
		View note5 = findViewById(R.id.note5);
		View note6 = findViewById(R.id.note6);
		View note7 = findViewById(R.id.note7);
		View note8 = findViewById(R.id.note8);
		Animation animBG1 = new AlphaAnimation(0.0f, 1.0f);
		animBG1.setDuration(400);
		Animation animBG2 = new AlphaAnimation(0.0f, 1.0f);
		animBG2.setDuration(700);
		Animation animBG3 = new AlphaAnimation(0.0f, 1.0f);
		animBG3.setDuration(1000);
		Animation animBG4 = new AlphaAnimation(0.0f, 1.0f);
		animBG4.setDuration(1300);
		yellow.startAnimation(animBG1);
		note5.startAnimation(animBG1);
		green.startAnimation(animBG2);
		note6.startAnimation(animBG2);
		blue.startAnimation(animBG3);
		note7.startAnimation(animBG3);
		pink.startAnimation(animBG4);
		note8.startAnimation(animBG4);

	}

	/**
	 * Hides the text, tags and buttons and shows only the lock indicator, whose click starts
	 * authentication; a successful result comes back as ACTIVITY_AUTHENTICATE and re-renders
	 * through UPDATE_NOTE.
	 */
	void hideLockedContents() {
		nv.mLockIndicator.setAlpha(1f);
		nv.mButtonHolder.setVisibility(View.INVISIBLE);
		nv.mNoteView.setVisibility(View.VISIBLE);
		nv.mTags.setVisibility(View.GONE);
		nv.mNoteViewHolder.setVisibility(View.GONE);
		nv.mNoteEditContent.setVisibility(View.GONE);
		nv.mLockIndicator.setVisibility(View.VISIBLE);
		nv.mLockIndicator.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startAuthentication();
			}
		});
		// The second line is underlined and enlarged through Html.fromHtml to look like a link.
		String hideMsg = getString(R.string.locked_note) + "<br/><br/><u><big>"
				+ getString(R.string.view_note) + "</big></u>";
		nv.mLockIndicator.setText(Html.fromHtml(hideMsg));
	}

	private void startAuthentication() {
		Intent intent = new Intent(this, AuthenticationActivity.class);
		startActivityForResult(intent, ACTIVITY_AUTHENTICATE);
	}

	@Override
	protected void onPause() {
		// saveNote only starts a thread, so the write may finish after the activity has paused.
		Utils.reloadWidgets(this);
		saveNote();
		super.onPause();
	}

	/**
	 * Writes mNote and then broadcasts SET_REMINDERS from a worker thread; locking on mDbManager
	 * keeps it from running at the same time as updateDB's write. A null mNote (still loading) is
	 * skipped.
	 */
	private void saveNote() {
		new Thread() {
			public void run() {
				synchronized (mDbManager) {
					if (mNote != null) {
						mDbManager.updateNote(NoteViewActivity.this, mNote);
						// sending broadcast to reset the reminders
						Intent intent = new Intent(
								"com.gs.stickitpaid.SET_REMINDERS");
						intent.setPackage(NoteViewActivity.this.getPackageName());
						sendBroadcast(intent);
					}
					super.run();
				}
			};
		}.start();
	}

	/**
	 * Handles the numbered actions posted through the handler given to StickyView, plus
	 * UPDATE_NOTE from loads, authentication and lock changes; all run on the main thread.
	 */
	class OptionHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 stores the text and writes it at once, while message 7 below only updates
			// memory and relies on onPause to save.
			case 1:
				// updating note
				String content = (String) msg.obj;
				mNote.content = content;
				saveNote();
				break;
			case 2:
				content = (String) msg.obj;
				saveAndQuit(content);
				break;
			case 3:
				// copying to clipboard.
				copyNotetoClipBoard();
				break;
			// Same empty-text check and chooser as shareNote, but using the text carried by the
			// message rather than mNote.content.
			case 4:
				// sharing
				content = (String) msg.obj;
				if (TextUtils.isEmpty(content)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.empty_text), Toast.LENGTH_SHORT)
							.show();
				} else {
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/*");
					i.putExtra(Intent.EXTRA_TEXT, content);
					startActivity(Intent.createChooser(i,
							getText(R.string.share_using)));
				}
				break;
			case 5:
				// launch reminder
					launchReminder();
				break;
			case 6:
				// color picker
				showColorPicker();
				break;
			case 7:
				// updating note
				content = (String) msg.obj;
				mNote.content = content;
				break;

			case 8:
				// launch iconed choices dialog
				showOptionsDialog();
				break;
			// Acts as a toggle: if speech is running it stops, otherwise it speaks the text with
			// QUEUE_FLUSH, which drops anything still queued.
			case 9:
				// text reading
				String text = (String) msg.obj;
				if (mTts != null) {
					if (mTts.isSpeaking()) {
						mTts.stop();
					} else {
						mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
					}
				} else {
					Toast.makeText(NoteViewActivity.this, NoteViewActivity.this.getString(R.string.tts_init_failed), Toast.LENGTH_SHORT).show();
				}
				break;
			case 10:
				labelsDialog();
				break;
			// Renders the note, fonts, labels and color; a null mNote means the id was not found
			// and the activity closes.
			case UPDATE_NOTE:
				if (mNote != null) {
					nv.updateNote(mNote, 0, 0);
					calculateFontPrefs();
					nv.mTags.setText(getNoteLabels(mNote));
					nv.updateColor(mNote.colorid);
					// Three states: locked and not yet authenticated hides the content; locked but
					// unlocked this session shows content with a blank indicator at 0.2 alpha;
					// unlocked removes the indicator.
					if (mNote.locked && !mUnlocked) {
						hideLockedContents();
					} else {
						if (mNote.locked) {
							nv.mLockIndicator.setText("");
							nv.mLockIndicator.setAlpha(.2f);
						} else {
							nv.mLockIndicator.setVisibility(View.GONE);
						}
						nv.mButtonHolder.setVisibility(View.VISIBLE);
						nv.mTags.setVisibility(View.VISIBLE);
						nv.mNoteViewHolder.setVisibility(View.VISIBLE);
						nv.mNoteEditContent.setVisibility(View.VISIBLE);
					}
					Utils.Log("labels count : " + mNote.folders.size());
					Utils.Log("note labels : " + getNoteLabels(mNote));
				}else{
					finish();
				}
				break;
			}
			super.handleMessage(msg);
		};
	}

	/**
	 * Handles the inline picker's swatches: yellow 0, green 1, blue 2, pink 3, note5–note8 4–7,
	 * also storing the choice as "colorid" in sticky_prefs and hiding the picker. commit() runs
	 * even for an unmatched view id, writing nothing new.
	 */
	@Override
	public void onClick(View view) {
		SharedPreferences.Editor editor = getSharedPreferences("sticky_prefs", MODE_PRIVATE).edit();
		switch (view.getId()) {
		case R.id.blue:
			updateColor(2);
			editor.putInt("colorid", 2);
			mColorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.green:
			updateColor(1);
			editor.putInt("colorid", 1);
			mColorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.note5:
			updateColor(4);
			editor.putInt("colorid", 4);
			mColorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.note6:
			updateColor(5);
			editor.putInt("colorid", 5);
			mColorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.note7:
			updateColor(6);
			editor.putInt("colorid", 6);
			mColorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.note8:
			updateColor(7);
			editor.putInt("colorid", 7);
			mColorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.pink:
			updateColor(3);
			editor.putInt("colorid", 3);
			mColorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.yellow:
			updateColor(0);
			editor.putInt("colorid", 0);
			mColorPicker.setVisibility(View.INVISIBLE);
			break;
		}
		editor.commit();
	}

	private void copyNotetoClipBoard() {
		if (mNote != null) {
			// Copies the edit field's current text, which can include edits not yet saved to
			// mNote.
			String content = nv.mNoteEditContent.getText().toString();
			ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			Toast.makeText(this, getString(R.string.text_copied),
					Toast.LENGTH_SHORT).show();
			clip.setText(content);
		}
	}

	/**
	 * Only when launched with an "appwidgetid" extra: maps that widget id (as a string key) to
	 * this note's id in "widget_mappings" and empties DBManager's in-memory mNotesList. Needs
	 * mNote.noteid to be set, as the loaded note has it.
	 */
	private void updateAppWidgetPrefs() {
		// if the intent has an appwidgetid, then update the prefs
		int appWidgetId = -1;
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			appWidgetId = extras.getInt("appwidgetid", -1);
		}
		
		if(appWidgetId != -1){
			SharedPreferences prefs = getSharedPreferences("widget_mappings",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("" + appWidgetId, mNote.noteid);
			editor.commit();
			mDbManager.mNotesList.clear();
		}
		
	}

	private void updateColor(int colorid) {
		if (colorid != -1) {
			nv.updateColor(colorid);
		}
		mNote.colorid = colorid;
	}

	/**
	 * Stops and releases the TTS engine, and unregisters the same listener instance registered in
	 * setupSharedPrefsListener.
	 */
	@Override
	protected void onDestroy() {
		// Don't forget to shutdown tts!
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}
		// Clears the view's handler reference so the view no longer posts messages to this
		// activity once it is gone.
		nv.mHandler = null;
		SharedPreferences pref = getSharedPreferences("sticky_prefs", MODE_PRIVATE);      
        pref.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
		super.onDestroy();
	}

	/**
	 * On success the device locale is applied only if the engine reports it available, otherwise
	 * the engine keeps its own default; on failure mTts becomes null so message 9 shows a toast.
	 */
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			Locale locale = Locale.getDefault();

			int result = mTts.isLanguageAvailable(locale);

			if (result != TextToSpeech.LANG_MISSING_DATA
					&& result != TextToSpeech.LANG_NOT_SUPPORTED) {
				mTts.setLanguage(locale);
			}

		} else {
			// Initialization failed.
			mTts = null;
		}
	}

	/**
	 * Lists every known label with the ones in mNote.folders pre-checked; each toggle updates
	 * mNote.folders and writes the tags to the database right away, so the Done button only closes
	 * the dialog. On dismiss the tag line is rebuilt.
	 */
	private void labelsDialog() {
		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
		final int size = mDbManager.mTagsList.size();
		final String[] labels = new String[size];
		final boolean[] checked = new boolean[size];
		// labels and checked are parallel arrays indexed like mTagsList, which is why the click
		// handler can use "which" as an index into mTagsList.
		for (int i = 0; i < size; i++) {
			Label label = mDbManager.mTagsList.get(i);
			labels[i] = label.name;
			checked[i] = false;
			for (Integer labelid : mNote.folders) {
				if (labelid.equals(label.id)) {
					checked[i] = true;
					break;
				}
			}
		}

		builder.setTitle(R.string.labels)
				.setCancelable(true)
				.setMultiChoiceItems(labels, checked,
						new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								// getting the corresponding label

								Label label = mDbManager.mTagsList.get(which);
								// toggle the check state
								if (isChecked) {
									mNote.folders.add(label.id);
									mDbManager.updateNoteTag(
											NoteViewActivity.this, mNote);
								} else {
									mNote.folders.remove(label.id);
									mDbManager.updateNoteTag(
											NoteViewActivity.this, mNote);
								}
							};
						})
				.setPositiveButton(getString(R.string.done), new Dialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}

					
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				nv.mTags.setText(getNoteLabels(mNote));
			}
		});
		alertDialog.show();
	}

	/**
	 * Builds the tag line in mTagsList order, e.g. labels "work" and "home" with only work's id in
	 * note.folders give "#work "; no matches give an empty string.
	 */
	private String getNoteLabels(Note note) {
		String labels = "";
		for (Label label : mDbManager.mTagsList) {
			if (note.folders.contains(label.id)) {
				labels += "#" + label.name + " ";
			}
		}
		return labels;
	}

	/**
	 * Inflates a fresh reminder view each time; updateDisplay must run before the date and time
	 * pickers are created because they are seeded from the view's mYear…mMinute fields.
	 */
	void showReminderDialog(long time, boolean reminderEnabled, boolean[] repeatDays) {
		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
		mRemindersView = (SetReminderView) getLayoutInflater().inflate(R.layout.set_reminder_view, null);
		View colorBg = mRemindersView.findViewById(R.id.color_bg);
		colorBg.setBackgroundColor(getResources().getColor(NoteItActivity.COLOR_PICK_BG[mNote.colorid]));
		mRemindersView.updateDisplay(time, reminderEnabled, repeatDays);
		mAlarmRepeatDaysIndicator = mRemindersView.mRepeatDays;
		// Seeds the scratch repeat flags from mNote rather than the repeatDays parameter;
		// launchReminder passes the same array, so both agree.
		for (int j = 0; j < 7; j++) {
			mRepeatDays[j] = mNote.repeatDays[j];
		}
		mDatePickerDialog = new DatePickerDialog(this, R.style.DialogTheme1, this, mRemindersView.mYear, mRemindersView.mMonth, mRemindersView.mDay);
		mTimePickerDialog = new TimePickerDialog(this, R.style.DialogTheme1, this, mRemindersView.mHour, mRemindersView.mMinute, false);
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
		// Cancel leaves mNote's time and enabled flag alone; repeat days, however, are written to
		// mNote as soon as the repeat picker's OK is pressed.
		mRemindersView.mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mReminderDialog.dismiss();
			}
		});
		mRemindersView.mSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Save reads the view's state and hands it to updateReminders before closing.
				boolean reminderEnabled = mRemindersView.isReminderEnabled();
				long time = mRemindersView.getTime();
				updateReminders(reminderEnabled, time);
				mReminderDialog.dismiss();
			}
		});
		mRemindersView.mRepeatDays.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRepeatPicker();
			}
		});
		TextView titleText = (TextView) mRemindersView.findViewById(R.id.title_text);
		titleText.setTypeface(null);
		builder.setView(mRemindersView);
		mReminderDialog = builder.create();
		mReminderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mReminderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		mReminderDialog.show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
						  int dayOfMonth) {
		// The current scratch repeat flags go along so the view can take the chosen days into
		// account when it updates.
		mRemindersView.onDateSet(view, year, monthOfYear, dayOfMonth, mRepeatDays);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		mRemindersView.onTimeSet(view, hourOfDay, minute, mRepeatDays);
	}

	/**
	 * Stores the time and enabled flag, shows or hides the alarm indicator, starts the async save
	 * and then schedules through ReminderHelper with the same mNote.
	 */
	private void updateReminders(boolean reminderEnabled, long time) {
		mNote.remindertime = time;
		if (reminderEnabled) {
			mNote.reminderenabled = 1;
			nv.setAlarmIndicator(true);
		} else {
			mNote.reminderenabled = 0;
			nv.setAlarmIndicator(false);
		}
		saveNote();
		ReminderHelper.addReminder(this, mNote);
	}

	/**
	 * The options view and dialog are created once and reused; each call refreshes the title,
	 * background color and lock label from mNote. Without a stored "pin" the lock row and its
	 * divider are hidden.
	 */
	void showOptionsDialog() {
		if (mNote == null) return;
		if (mOptionsView == null) {
			mOptionsView = (OptionsView) getLayoutInflater().inflate(R.layout.options_view, null);
			mOptionsView.hideQrOptions();
			mOptionsView.setClickHandler(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mOptionsDialog.dismiss();
					int id = v.getId();
					switch (id) {
						case R.id.color:
							showColorPicker();
							break;
						case R.id.copy:
							copyNotetoClipBoard();
							break;
						case R.id.text_size:
							startActivityForResult(new Intent(NoteViewActivity.this, FontSizeSelectionActivity.class), ACTIVITY_FONT_SIZE);
							break;
						case R.id.font:
							showDialog(DIALOG_FONT_STYLE);
							break;
						case R.id.alarm:
							launchReminder();
							break;

						case R.id.labels:
							labelsDialog();
							break;
						case R.id.share:
							shareNote();
							break;
						// A locked note opened this session unlocks directly; otherwise it asks
						// for authentication with the UNLOCK code, whose success calls unLockNote.
						// An unlocked note is locked at once.
						case R.id.lock:
							if (mNote.locked) {
								if (mUnlocked){
									unLockNote();
								} else {
									Intent intent = new Intent(NoteViewActivity.this, AuthenticationActivity.class);
									startActivityForResult(intent, ACTIVITY_AUTHENTICATE_UNLOCK);
								}
							} else {
								lockNote();
							}

							break;

					}
				}

			});
		}
		mOptionsView.detailedView();
		mOptionsView.mColorBg.setBackgroundColor(NoteViewActivity.this.getResources().getColor(NoteItActivity.COLOR_PICK_BG[mNote.colorid]));
		mOptionsView.setTitle(mNote.content);
		if(mNote.locked){
			mOptionsView.mLockStatus.setText(R.string.un_lock_note);
		}else{
			mOptionsView.mLockStatus.setText(R.string.lock_note);
		}
		if (TextUtils.isEmpty(mPrefs.getString("pin", null))){
			mOptionsView.findViewById(R.id.lock).setVisibility(View.GONE);
			mOptionsView.findViewById(R.id.lock_line).setVisibility(View.GONE);
		}
		if (mOptionsDialog == null) {
			AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
			builder.setView(mOptionsView);
			mOptionsDialog = builder.create();
			mOptionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		}
		mOptionsDialog.show();
	}

	/**
	 * Fixed seven-row adapter for DIALOG_MORE_OPTIONS; observers are ignored because the rows
	 * never change, and position is the only key used by the click switch.
	 */
	class OptionsAdapter implements ListAdapter {

		@Override
		public boolean areAllItemsEnabled() {
			
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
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
		public Object getItem(int position) {
			
			return null;
		}

		@Override
		public long getItemId(int position) {
			
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout layout;
			// Reuses convertView when given, so every branch below must set both icon and text.
			if(convertView == null){
				layout = (LinearLayout) getLayoutInflater().inflate(R.layout.option_list_item, null);
			}else {
				layout = (LinearLayout)convertView;
			}
			
			ImageView icon = (ImageView)layout.findViewById(R.id.icon);
			TextView option = (TextView)layout.findViewById(R.id.option);
			if(position == 0){
				icon.setImageResource(R.drawable.clipboard_copy3);
				option.setText(R.string.copy_to_clip);
			}else if(position == 1){
				icon.setImageResource(R.drawable.ic_lock_idle_alarm_saver);
				option.setText(R.string.reminder);
			}else if (position == 2) {
				icon.setImageResource(R.drawable.color_selection);
				option.setText(R.string.color);
			}else if (position == 3) {
				icon.setImageResource(R.drawable.sticky_to_image);
				option.setText(R.string.export_as_image);
			}else if (position == 4) {
				icon.setImageResource(R.drawable.text_size);
				option.setText(R.string.font_size);
			}else if (position == 5) {
				icon.setImageResource(R.drawable.font_style);
				option.setText(R.string.font_style);
			}else if (position == 6) {
				icon.setImageResource(R.drawable.labels);
				option.setText(R.string.labels);
			}
			return layout;
		}

		@Override
		public int getItemViewType(int position) {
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
	 * Shares the saved mNote.content (not the edit field) through a chooser; empty text shows a
	 * toast instead.
	 */
	void shareNote() {
		if (mNote != null) {
			String content = mNote.content;
			if (TextUtils.isEmpty(content)) {
				Toast.makeText(getApplicationContext(), getString(R.string.empty_text),
						Toast.LENGTH_SHORT).show();
			} else {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/*");
				i.putExtra(Intent.EXTRA_TEXT, content);
				startActivity(Intent.createChooser(i,
						getText(R.string.share_using)));
			}
		}
	}

	/**
	 * Moves the matching note from DBManager's mNotesList to mLockedList with its flag set, then
	 * marks mNote locked, writes it and re-renders.
	 */
	private void lockNote() {
		if (mDbManager.mNotesList != null) {
			Iterator<Note> iterator = mDbManager.mNotesList.iterator();
			while (iterator.hasNext()) {
				Note note = iterator.next();
				if (mNote.noteid.equals(note.noteid)) {
					// The list is modified outside the iterator, so the loop must break
					// immediately; continuing to iterate would throw
					// ConcurrentModificationException.
					mDbManager.mNotesList.remove(note);
					note.locked = true;
					mDbManager.mLockedList.add(note);
					break;
				}
			}
		}
		mNote.locked = true;
		updateDB();
		mOptionHandler.sendEmptyMessage(UPDATE_NOTE);
	}

	/**
	 * Mirror of lockNote: moves the matching note from mLockedList back to mNotesList, clears the
	 * flag, writes and re-renders.
	 */
	private void unLockNote() {
		Iterator<Note> iterator = mDbManager.mLockedList.iterator();
		while (iterator.hasNext()) {
			Note note = iterator.next();
			if (mNote.noteid.equals(note.noteid)) {
				mDbManager.mLockedList.remove(note);
				note.locked = false;
				mDbManager.mNotesList.add(note);
				break;
			}
		}
		mNote.locked = false;
		updateDB();
		mOptionHandler.sendEmptyMessage(UPDATE_NOTE);
	}

	/**
	 * The write runs on a worker thread under the same mDbManager lock as saveNote, while the
	 * result with "updatednoteid" is set right away, before the write completes.
	 */
	private void updateDB() {
		new Thread() {
			public void run() {

				synchronized (mDbManager) {
					mDbManager.updateNote(NoteViewActivity.this, mNote);
					super.run();
				}

			};
		}.start();
		Intent intent = new Intent();
		intent.putExtra("updatednoteid", mNote.noteid.intValue());
		setResult(RESULT_OK, intent);
		
	}

	/**
	 * Each opening resets the scratch flags from mNote, dropping toggles made in an earlier picker
	 * that was cancelled.
	 */
	void showRepeatPicker() {

		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle(R.string.repeat);
		String[] days = getResources().getStringArray(R.array.days);
		boolean[] checkedItems = new boolean[] { false, false, false, false,
				false, false, false };
		builder.setMultiChoiceItems(days, checkedItems, null);
		builder.create();
		for (int j = 0; j < 7; j++) {
			checkedItems[j] = mNote.repeatDays[j];
			mRepeatDays[j] = mNote.repeatDays[j];
		}
		// The second call replaces the first item list, now with checkedItems filled from mNote;
		// each toggle updates the scratch flags and the reminder view immediately.
		builder.setMultiChoiceItems(days, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				mRepeatDays[which] = isChecked;
				mRemindersView.updateDate(mRepeatDays);
			}
		});
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// Only OK copies the scratch flags into mNote and refreshes the indicator;
						// Cancel leaves mNote unchanged.
						for (int j = 0; j < 7; j++) {
							mNote.repeatDays[j] = mRepeatDays[j];
						}
						updateReminderDays(mAlarmRepeatDaysIndicator,
								mNote.repeatDays);
					}

				});
		builder.setNegativeButton(R.string.cancel, null);
		mRepeatDialog = builder.show();
	}

	/**
	 * Joins short day names for the set flags, e.g. flags true at 0 and 2 give daysShort[0] + " "
	 * + daysShort[2] + " "; no flags give alarm_no_repeat. days must not be longer than the
	 * days_short array.
	 */
	void updateReminderDays(TextView repeatDays, boolean[] days) {
		String[] daysShort = getResources().getStringArray(R.array.days_short);
		String repeatIn = "";
		for (int i = 0; i < days.length; i++) {
			if (days[i]) {
				repeatIn += daysShort[i] + " ";
			}
		}

		if (TextUtils.isEmpty(repeatIn)) {
			repeatIn = getString(R.string.alarm_no_repeat);
		}

		repeatDays.setText(repeatIn);
	}
	/**
	 * Asks whether to save before leaving; mActivity must be assigned before the dialog is created
	 * because get() is called on it, and a cleared reference falls back to the default dialog.
	 */
	public static class ConfirmUnLock extends DialogFragment{
		WeakReference<NoteViewActivity> mActivity;
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			NoteViewActivity activity = mActivity.get();
			if (null != activity) {
				String message = getString(R.string.confirm_save);
				AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
				builder.setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.yes, new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						NoteViewActivity nma = mActivity.get();
						String content = nma.nv.mNoteEditContent
								.getText().toString();
						// "Yes" saves the edit field's text through saveAndQuit, which discards an
						// empty note; "no" just finishes without calling it.
						nma.saveAndQuit(content);
					}
				})
				.setNegativeButton(R.string.no, new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						NoteViewActivity nma = mActivity.get();
						nma.finish();
					}
				});
				return builder.create();
			}
			return super.onCreateDialog(savedInstanceState);
		}
	}
	
}
