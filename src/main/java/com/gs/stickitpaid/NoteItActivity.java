/*
 * Main screen of a sticky-notes app: it shows notes in a grid, a drawer of labels with note
 * counts, and a long-press options panel for copying, sharing, reminders, colour, locking,
 * deleting and export. It also handles sorting, import from another package's content provider,
 * and backup scheduling. loadData registers an in-process broadcast receiver and asks the shared
 * DBManager to load. When NOTES_LOADED arrives, updateGridAdapter and updateLabelsAdapter rebuild
 * the grid and drawer from mDbManager's unlocked and locked lists. A long press stores
 * mLongPressedNote and its index, and every option handler reads them later. The terms must be
 * accepted and the permission flag set before loading; onDestroy flushes the data and queues
 * backups.
 */
package com.gs.stickitpaid;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.gs.stickitpaid.activity.AboutActivity;
import com.gs.stickitpaid.activity.AuthenticationActivity;
import com.gs.stickitpaid.activity.BaseActivity;
import com.gs.stickitpaid.activity.ColorPickerActivity;
import com.gs.stickitpaid.activity.EmailSetupActivity;
import com.gs.stickitpaid.activity.ExportStickyToImageActivity;
import com.gs.stickitpaid.activity.GDriveBackupActivity;
import com.gs.stickitpaid.activity.ManageLabelsActivity;
import com.gs.stickitpaid.activity.NewNoteActivity;
import com.gs.stickitpaid.activity.NewSettingsActivity;
import com.gs.stickitpaid.activity.NoteViewActivity;
import com.gs.stickitpaid.activity.QrScannerActivity;
import com.gs.stickitpaid.activity.ReminderActivity;
import com.gs.stickitpaid.activity.TrashActivity;
import com.gs.stickitpaid.activity.WebViewActivity;
import com.gs.stickitpaid.views.ColorPickerView;
import com.gs.stickitpaid.views.OptionsView;
import com.gs.stickitpaid.views.SetReminderView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Acts as the click listener for the drawer and floating buttons. It also receives the date and
 * time picker callbacks, which it forwards to the reminder view that is open.
 */
public class NoteItActivity extends BaseActivity implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	/**
	 * Dialog ids for the managed showDialog/onCreateDialog pair. Some share numbers with the
	 * ACTIVITY_* request codes, but the two are matched in separate callbacks, so they never meet.
	 */
	private static final int DIALOG_NO_STICKY_FOUND = 105;
	private static final int DIALOG_CONFIRM_DELETE = 102;
	private static final int PERMISSION_FILE_ACCESS = 106;
	private static final int ACTIVITY_PIN_SETUP = 109;
	private TextView mAlarmRepeatDaysIndicator;
	private static final int ACTIVITY_QR_SCANNER = 114;
	private static final int DIALOG_CONFIRM_REPLACE = 107;
	private static final int DIALOG_UPGRADE_OLD_STICKY = 106;
	public static final int MENU_ABOUT = 2;
	public static final int CONTEXT_MENU_SHARE = 1;
	public static final int CONTEXT_MENU_COLOR = 3;
	public static final int CONTEXT_MENU_DELETE = 4;
	public static final int CONTEXT_MENU_SET_REMINDER = 2;
	public static final int MENU_ADD_NOTE = 1;
	private static final int ACTIVITY_ABOUT = 111;
	private static final int ACTIVITY_SETTINGS = 115;
	private static final int ACTIVITY_AUTHENTICATE = 108;
	private static final int ACTIVITY_AUTHENTICATE_LP_UNLOCK = 110;
	private static final int DIALOG_IMPORTING = 108;
	public static final int DIALOG_OPTION = 101;
	private static final int DIALOG_IMPORT_SUCCESSS = 109;
	private static final int DIALOG_SORT_OPTION = 103;
	private static final int ACTIVITY_TOS = 112;
	private static final int DIALOG_IMPORT = 104;
	private static final int ACTIVITY_IAP = 113;
	/**
	 * When true, locked notes show their text and their lock badge is dimmed to half alpha.
	 * checkPIN and onDestroy clear it; a successful authentication sets it.
	 */
	public static boolean sUnlocked = false;
	private static final int DIALOG_LINK_DROPBOX = 112;
	private static final int DIALOG_UPGRADE = 123423;
	private static final int ACTIVITY_MANAGE_TAGS = 107;
	/**
	 * Indexed by a note's colorid, 0 to 7, to tint the header of the options, reminder and colour
	 * dialogs. It follows the same order as the post_note_1..8 backgrounds.
	 */
	public static int COLOR_PICK_BG[] = new int[]{R.color.color_1, R.color.color_2,
			R.color.color_3, R.color.color_4, R.color.color_5, R.color.color_6, R.color.color_7, R.color.color_8};
	/**
	 * Holds the install time in milliseconds. remindDropboxBackup measures its 48-hour grace
	 * period from it, and it is written on first launch or whenever the key is missing.
	 */
	public static String PREFS_INSTALL = "install_date";
	/**
	 * Holds the time the link-backup prompt was last created. remindDropboxBackup compares it
	 * against a 15-day interval before showing the prompt again.
	 */
	public static String PREFS_DROPBOX_REMINDER = "dropbox_reminder";
	public static boolean USAGE_TRACKING = false;
	public static final int ACTIVITY_NOTE_VIEW = 100;
	public static final int ACTIVITY_NEW_STICKY = 105;
	private static final int ACTIVITY_COLOR_PICKER = 102;
	private static final int ACTIVITY_REMINDER = 101;

	/**
	 * Shared data source. mNotesList holds unlocked notes and mLockedList holds locked ones, kept
	 * apart. The adapters and label counts read both while holding mDbManager.mLock.
	 */
	static DBManager mDbManager;
	String mNoOfStickies;
	float mItemWidth;
	float mItemHeight;
	TagAdapter mTagAdapter;
	FloatingActionButton mSort;
	RelativeLayout mSortHolder1;
	RelativeLayout mSortHolder2;

	OptionsView mOptionsView;
	AlertDialog mOptionsDialog;
	AlertDialog mColorPickerDialog;
	AlertDialog mReminderDialog;
	TimePickerDialog mTimePickerDialog;
	DatePickerDialog mDatePickerDialog;
	ActionBarDrawerToggle toggle;
	SetReminderView mRemindersView;
	DrawerLayout drawer;
	LinearLayout mAdHolder;
	LinearLayout mAdHolder1;
	ListView mTagsListView;
	RecyclerView mNotesRecycler;
	GridLayoutAnimationController mGridLayoutAnimationController;
	View mTemporaryAnimatedView;
	boolean mReadyForEntryAnimation;
	/**
	 * Index of the last long-pressed note inside mRecyclerAdapter.mLocalList. onLongClick sets it
	 * from the note's id, and the delete, reminder and colour handlers read it.
	 */
	int mLongPressedNotePosition;
	Label mCurrentTag;
	/**
	 * Grid position the user last tapped; -1 means none. An updated-note result clears it again
	 * two seconds later.
	 */
	int mCurrentSelectionPos = -1;
	/**
	 * Id returned by the note view after a deletion. While it is not -1, the next onResume skips
	 * the full reload, because the item was already removed from the grid, and resets it to -1.
	 */
	int mDeletedNoteId = -1;
	/**
	 * True while a screen launched from here is in front, or while the activity is being recreated
	 * for a theme change. It is saved in the instance state, and onDestroy skips the database
	 * flush while it is set.
	 */
	boolean mPaused = false;
	NewNoteAdapter mRecyclerAdapter;
	boolean mFirstLaunch = false;
	Note mLongPressedNote = null;
	public ArrayList<Note> mImportedNotesList = new ArrayList<Note>();
	/**
	 * Set whenever a note is added, updated or deleted, or labels are managed. In onDestroy it
	 * forces backup work and is passed on as the worker's "backup" input.
	 */
	boolean mBackupRequired = false;
	SharedPreferences mPrefs;
	BroadcastReceiver mBroadcastReceiver;
	ReviewManager mReviewManager;
	ReviewInfo mReviewInfo;
	boolean mGoogleSignedIn = false;
	boolean mDropboxSignedIn = false;
	/**
	 * True when neither a Dropbox token nor a Drive account with write access is present. It shows
	 * the warning menu item and stops onDestroy from queuing backup workers.
	 */
	boolean mShowWarning = false;
	AlertDialog mRepeatDialog;
	/**
	 * Working copy of the seven repeat-day flags while the reminder dialog is open. It is copied
	 * into the note only on OK or save, so a cancel can restore the note's own values.
	 */
	boolean[] mRepeatDays = new boolean[7];

	/**
	 * Note holder definition for our recycler view
	 */
	class NoteHolder extends RecyclerView.ViewHolder {

		NoteIconView mRoot;
		ImageView mLockIndicator;
		ImageView mReminderIndicator;
		TextView mNoteSnippet;
		TextView mTinySnippet;

		/**
		 * Caches the subviews of one note_iconview cell by id, so binding needs no lookups.
		 */
		public NoteHolder(View itemView) {
			super(itemView);
			mRoot = (NoteIconView) itemView.findViewById(R.id.root);
			mTinySnippet = (TextView) itemView.findViewById(R.id.tiny_snippet);
			mNoteSnippet = (TextView) itemView.findViewById(R.id.note_snippet);
			mLockIndicator = (ImageView) itemView.findViewById(R.id.lock_indicator);
			mReminderIndicator = (ImageView) itemView.findViewById(R.id.reminder_indicator);
		}

	}
	
	/**
	 * Adapter for our recycler view
	 */
	class NewNoteAdapter extends RecyclerView.Adapter<NoteHolder> {

		/**
		 * Notes shown in the grid. updateGridAdapter replaces the whole list after filtering and
		 * sorting. It stays null until the database has loaded, and getItemCount then reports 0.
		 */
		ArrayList<Note> mLocalList;
		
		/**
		 * ArrayList.clone is shallow. Removing items from the grid's list leaves the DBManager
		 * list intact, but both lists share the same Note objects, so edits to a note show in
		 * both.
		 */
		NewNoteAdapter() {
			if(mDbManager != null && mDbManager.mNotesList != null) {
				mLocalList = (ArrayList<Note>) mDbManager.mNotesList.clone();
			}
		}
		
		@Override
		public NoteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflated without a parent, so the layout's own root parameters are not applied; the
			// GridLayoutManager sizes the cell instead.
			View v = getLayoutInflater().inflate(R.layout.note_iconview, null);
			return new NoteHolder(v);
		}

		@Override
		public void onBindViewHolder(NoteHolder holder, int position) {
			final Note note = mLocalList.get(position);
			// The handler reads the note from the view tag set further down, not from the captured
			// variable. A recycled holder therefore opens whichever note is bound to it now.
			holder.mRoot.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Note note = (Note) v.getTag();
					// Marks this cell as the current selection. It also flags the screen as
					// paused, so that if the activity is destroyed underneath the note view, no
					// flush happens.
					mCurrentSelectionPos = position;
					mPaused = true;
					Intent intent = new Intent(NoteItActivity.this, NoteViewActivity.class);
					intent.putExtra("id", note.noteid);
					startActivityForResult(intent, ACTIVITY_NOTE_VIEW);
					
				}
			});
			holder.mRoot.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					Note note = (Note) v.getTag();
					// Looks up the note's current index by id, not by the bound position. The
					// position can be stale after notifyItemRemoved calls that were not followed
					// by a rebind.
					int position = 0;
					for (int index = 0; index < mRecyclerAdapter.getItemCount(); index++) {
						if(note.noteid == mRecyclerAdapter.mLocalList.get(index).noteid) {
							mLongPressedNote = note;
							position = index;
							break;
						}
					}

					mLongPressedNotePosition = position;
					if(mLongPressedNote != null) {
						showOptionsDialog();
					}
					
					return true;
				}
			});
			
			holder.mRoot.setTag(note);
			// A locked note shows its text only while the session is unlocked. Otherwise the cell
			// is blank and the lock badge is drawn fully opaque.
			if (note.locked) {
				holder.mLockIndicator.setVisibility(View.VISIBLE);
				if(sUnlocked) {
					holder.mRoot.setText(note.content);
					holder.mLockIndicator.setAlpha(0.5f);
				} else {
					holder.mRoot.setText("");
					holder.mLockIndicator.setAlpha(1.0f);
				}
			} else {
				holder.mRoot.setText(note.content);
				holder.mLockIndicator.setVisibility(View.GONE);
			}
			
			// reminderenabled 1 means the reminder is on. INVISIBLE rather than GONE keeps the
			// badge's space, so text does not shift between cells.
			if(note.reminderenabled == 1) {
				holder.mReminderIndicator.setVisibility(View.VISIBLE);
			} else {
				holder.mReminderIndicator.setVisibility(View.INVISIBLE);
			}

			// colorid 0 to 7 selects post_note_1 to post_note_8. Any other value sets nothing, so
			// the cell keeps whatever background it had last.
			int color = note.colorid;
			if (color == 0) {
				holder.mRoot.setBackgroundResource(R.drawable.post_note_1);
			} else if (color == 1) {
				holder.mRoot.setBackgroundResource(R.drawable.post_note_2);
			} else if (color == 2) {
				holder.mRoot.setBackgroundResource(R.drawable.post_note_3);
			} else if (color == 3) {
				holder.mRoot.setBackgroundResource(R.drawable.post_note_4);
			} else if (color == 4) {
				holder.mRoot.setBackgroundResource(R.drawable.post_note_5);
			} else if (color == 5) {
				holder.mRoot.setBackgroundResource(R.drawable.post_note_6);
			} else if (color == 6) {
				holder.mRoot.setBackgroundResource(R.drawable.post_note_7);
			} else if (color == 7) {
				holder.mRoot.setBackgroundResource(R.drawable.post_note_8);
			}
			
		}

		@Override
		public int getItemCount() {
			if(mLocalList == null) {
				return 0;
			}
			return mLocalList.size();
		}
		
	}
	
	/**
	 * Adapter for a list or grid widget, with the same lock, reminder and colour binding rules as
	 * NewNoteAdapter. Its tag holds the note id rather than the Note.
	 */
	class NoteAdapter extends BaseAdapter {

		ArrayList<Note> mLocalList;

		public NoteAdapter() {
			if(mDbManager != null && mDbManager.mNotesList != null) {
				mLocalList = (ArrayList<Note>) mDbManager.mNotesList.clone();
			}
		}
		
		@Override
		public int getCount() {
			if(mLocalList == null) {
				return 0;
			}
			return mLocalList.size();
		}

		@Override
		public Object getItem(int position) {
			return mLocalList.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Note note = mLocalList.get(position);

			NoteIconView v;
			if (convertView == null) {
				v = (NoteIconView) getLayoutInflater().inflate(R.layout.note_iconview, null);
			} else {
				v = (NoteIconView) convertView;
			}

			// The tag is the note's id here, while the recycler cell tags the Note itself. Code
			// that reads a tag has to know which adapter produced the view.
			v.setTag(note.noteid);
			if (note.locked) {
				v.mLockIndicator.setVisibility(View.VISIBLE);
				if (sUnlocked) {
					v.setText(note.content);
					v.mLockIndicator.setAlpha(0.5f);
				} else {
					v.setText("");
					v.mLockIndicator.setAlpha(1.0f);
				}
			} else {
				v.setText(note.content);
				v.mLockIndicator.setVisibility(View.GONE);
			}
			
			if (note.reminderenabled == 1) {
				v.mReminderIndicator.setVisibility(View.VISIBLE);
			} else {
				v.mReminderIndicator.setVisibility(View.INVISIBLE);
			}

			v.setBackgroundDrawable(null);
			
			// The tapped position starts the cell's entry animation. Every other cell clears any
			// animation left on a recycled view, so it does not replay while scrolling.
			if(position == mCurrentSelectionPos) {
				v.setBackgroundResource(R.drawable.btn_keyboard_key_light_pressed_holo);
				v.startEntryAnimation();
			} else {
				// clear the entry animation
				v.setAnimation(null);
			}
			
			int color = note.colorid;
			if (color == 0) {
				v.setBackgroundResource(R.drawable.post_note_1);
			} else if (color == 1) {
				v.setBackgroundResource(R.drawable.post_note_2);
			} else if (color == 2) {
				v.setBackgroundResource(R.drawable.post_note_3);
			} else if (color == 3) {
				v.setBackgroundResource(R.drawable.post_note_4);
			} else if (color == 4) {
				v.setBackgroundResource(R.drawable.post_note_5);
			} else if (color == 5) {
				v.setBackgroundResource(R.drawable.post_note_6);
			} else if (color == 6) {
				v.setBackgroundResource(R.drawable.post_note_7);
			} else if (color == 7) {
				v.setBackgroundResource(R.drawable.post_note_8);
			}

			return v;
		}
		
		/**
		 * Re-clones the DB list and redraws. mDbManager and its mNotesList must already be loaded,
		 * because this method has no null check.
		 */
		public void refreshNotes() {
			mLocalList = (ArrayList<Note>) mDbManager.mNotesList.clone();
			notifyDataSetChanged();
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme comes from preferences and is applied before super.onCreate and
		// setContentView. Views inflated afterwards pick it up.
		mPrefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
		setTheme(mPrefs);
		
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null) {
			mPaused = savedInstanceState.getBoolean("paused");
		}
		mFirstLaunch = mPrefs.getBoolean("firstlaunch", true);
		boolean permissionRequested = mPrefs.getBoolean("permissionrequested", false);
		// Until the terms are accepted, the terms screen runs first; a cancel there finishes this
		// activity in onActivityResult. Data loads here only when setup was done earlier.
		// Otherwise the first load happens through permissionPrompt in onResume.
		if(!WebViewActivity.isTOSAccepted(this)) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("url", "file:///android_asset/tos_sticky_pro.html");
			intent.putExtra("title", getString(R.string.tos_title));
			intent.putExtra("tos", true);
			startActivityForResult(intent, ACTIVITY_TOS);
		} else if(permissionRequested) {
			loadData();
		}
		sendAlarmStopIntent(this);
		setContentView(R.layout.main_holder);
		setUpViews();
		// Runs on every launch. Creating a channel whose id already exists leaves its importance
		// and sound as the user set them.
		createNotificationChannel(this);
		// The backup and terms screens send QUIT as a global broadcast, while this screen may be
		// stopped under them, so it listens for it from creation to destruction.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(mQuitReceiver, new IntentFilter("com.gs.stickitpaid.QUIT"), RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mQuitReceiver, new IntentFilter("com.gs.stickitpaid.QUIT"));
		}
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy. A QUIT broadcast closes this screen
	 * even while it is stopped behind another one.
	 */
	BroadcastReceiver mQuitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * Returns true only when this call did the first-time setup itself: it stored the flag, seeded
	 * the sample notes and started loading. If storage permission is granted, the flag is stored
	 * if missing and the method returns false. Without the terms accepted, it does nothing and
	 * returns false.
	 */
	boolean permissionPrompt() {
		boolean permissionRequested = mPrefs.getBoolean("permissionrequested", false);
		Utils.Log("Permission requested " + permissionRequested);
		if(hasStoragePermission(this)) {
			permissionRequested = true;
		}
		if(!mPrefs.contains("permissionrequested")) {
			if(permissionRequested) {
				mPrefs.edit().putBoolean("permissionrequested", true).commit();
			}
		}
		if(!permissionRequested) {
			if(WebViewActivity.isTOSAccepted(this)) {
				mPrefs.edit().putBoolean("permissionrequested", true).commit();
				addsampleNote();
				loadData();
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-registers the local receiver, which onStop removed. This does nothing until loadData
		// has created the receiver.
		registerNotesListener();
		Utils.Log("onresume");
		mPaused = false;
		
		// Recomputes the Dropbox and Drive sign-in state and mShowWarning. It may open the
		// link-backup or Drive-permission dialog.
		remindDropboxBackup();
		if(mAdHolder1 != null && mAdHolder1.getChildCount() > 0) {
		}
		// Skips the reload when first-time setup has just loaded the data, or when the note view
		// reported a deletion that is already reflected in the grid. Either way, mDeletedNoteId is
		// reset so the next resume reloads normally.
		if(!permissionPrompt() && mDeletedNoteId == -1) {
			loadData();
		} else {
			mDeletedNoteId = -1;
		}
	}
	
	@Override
	protected void onStop() {
		Utils.Log("onStop");
		super.onStop();
		// Pairs with registerNotesListener in onResume. Any failure here, such as the receiver
		// never having been registered, is only logged.
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
			Utils.Log("NoteItActivity : unregistered receiver");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first and only leaves the screen when the drawer is already
		// shut.
		if (drawer.isDrawerOpen(Gravity.START)) {
			drawer.closeDrawer(Gravity.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("paused", mPaused);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		Utils.reloadWidgets(this);
		super.onPause();
	}
	
	/**
	 * Creates two channels. "sticky_notes" has high importance for reminders. "sticky_notes_sync"
	 * has default importance and a custom sound for backup notices; its URI is built from the
	 * package name and the raw resource id.
	 */
	private void createNotificationChannel(Context context) {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = "Reminders";
			String description = "Alarm";
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel("sticky_notes", name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the
			// importance
			// or other notification behaviors after this
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);

			name = "Data Backup";
			description = "Data Sync Notification";
			importance = NotificationManager.IMPORTANCE_DEFAULT;
			channel = new NotificationChannel("sticky_notes_sync", name, importance);
			channel.setDescription(description);
			Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.backup_done);
			AudioAttributes attributes = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.build();
			channel.setSound(uri, attributes);
			// Register the channel with the system; you can't change the
			// importance
			// or other notification behaviors after this
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Records the install time on first launch or when it is missing. With a loaded database it
	 * seeds sample notes into an empty database. The firstlaunch flag is cleared only once the
	 * terms are accepted, so the help step runs after acceptance.
	 */
	private void checkForFirstLaunch(SharedPreferences prefs) {
		SharedPreferences.Editor edit = prefs.edit();
		boolean firstLaunch = prefs.getBoolean("firstlaunch", true);
		if (firstLaunch || !prefs.contains(PREFS_INSTALL)) {
			prefs.edit().putLong(PREFS_INSTALL, System.currentTimeMillis()).commit();
		}
		if (firstLaunch && mDbManager != null) {
			if (mDbManager.mNotesList.size() == 0) {
				addsampleNote();
				edit.commit();
			}
			if(WebViewActivity.isTOSAccepted(this)) {
				showHelp(prefs);
				edit.putBoolean("firstlaunch", false);
				edit.commit();
			}
			
		}
	}
	
	/**
	 * Checks only WRITE_EXTERNAL_STORAGE. loadData, permissionPrompt and startBackUp all treat a
	 * grant as proof that setup can go ahead.
	 */
	public static boolean hasStoragePermission(Context context) {
		if ((ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Theme indices 0 to 4 pick NewAppTheme1 to NewAppTheme5. The final Utils.getTheme(theme) call
	 * runs last, so its style is the one that takes effect. Theme 2 also restyles the action bar's
	 * popup context when an action bar already exists.
	 */
	private void setTheme(SharedPreferences prefs) {
		int theme = prefs.getInt("theme", 0);
		if(theme == 3) {
			setTheme(R.style.NewAppTheme4);
		}
		if(theme == 0) {
			setTheme(R.style.NewAppTheme1);
		}
		if(theme == 1) {
			setTheme(R.style.NewAppTheme2);
		}
		if(theme == 2) {
			setTheme(R.style.NewAppTheme3);
			ActionBar actionBar = getSupportActionBar();
			if(actionBar != null) {
				actionBar.getThemedContext().setTheme(R.style.PopupMenuStyle);
			}
		}
		if(theme == 4) {
			setTheme(R.style.NewAppTheme5);
		}
		setTheme(Utils.getTheme(theme));
	}
	
	/**
	 * Advances the stored theme through Utils, then restarts the screen by finishing this instance
	 * and starting a new one with "ad" set to false. mPaused is set first, so the closing
	 * instance's onDestroy skips the flush.
	 */
	public void changeTheme(View v) {
		int theme = Utils.moveNextTheme(mPrefs);
		if(theme == 3) {
			setTheme(R.style.NewAppTheme4);
		}
		if(theme == 0) {
			setTheme(R.style.NewAppTheme1);
		}
		if(theme == 1) {
			setTheme(R.style.NewAppTheme2);
		}
		if(theme == 2) {
			setTheme(R.style.NewAppTheme3);
		}
		if(theme == 3) {
			setTheme(R.style.NewAppTheme5);
		}
		mPaused = true;
		finish();
		Intent intent = new Intent(this, NoteItActivity.class);
		intent.putExtra("ad", false);
		startActivity(intent);
	}

	/**
	 * Loads data only when the terms are accepted, and when either the "noteit" database already
	 * exists or permission was granted or requested. The receiver is created once and then reused.
	 * DBManager loads asynchronously, and the UI is refreshed from the NOTES_LOADED broadcast.
	 */
	private void loadData() {

		boolean loadData = true;
		boolean permissionRequested = mPrefs.getBoolean("permissionrequested", false);

		boolean storagePermissionPresent = NoteItActivity.hasStoragePermission(this);
		if(storagePermissionPresent) {
			permissionRequested = true;
		}

		if(!Utils.isDatabasePresent(this, "noteit")) {
			loadData = permissionRequested;
		}

		if(loadData && WebViewActivity.isTOSAccepted(this)) {
			if(mBroadcastReceiver == null) {
				mBroadcastReceiver = new BroadcastReceiver() {
					
					@Override
					public void onReceive(Context context, Intent intent) {
						// Broadcasts can arrive after destruction, and touching views then would
						// act on a dead activity.
						if(isDestroyed()) {
							return;
						}
						if("com.gs.stickitpaid.REMINDER_PLAYING".equals(intent.getAction())) {
							sendAlarmStopIntent(NoteItActivity.this);
							return;
						}

						if("com.gs.stickitpaid.QUIT".equals(intent.getAction())) {
							finish();
							return;
						}
						
						if("com.gs.note.NOTES_ADDED".equals(intent.getAction())) {
							mCurrentSelectionPos = 0;
						}
						// Once notes are loaded, the grid and drawer are rebuilt, and the one-time
						// alarm rescheduling in loadNewAlarms gets its chance to run.
						if("com.gs.note.NOTES_LOADED".equals(intent.getAction())) {
							updateGridAdapter();
							updateLabelsAdapter();
							loadNewAlarms();
						}
					}
				};
				registerNotesListener();
			}
			mDbManager = DBManager.getIntance(this);
			mDbManager.startLoading();
		} else {
			Utils.Log("not loading data. " + loadData);
		}
	}

	/**
	 * Listens through LocalBroadcastManager, so only broadcasts from this process arrive. The
	 * filter covers note loading, a playing reminder and quit. Registration errors are ignored.
	 */
	void registerNotesListener() {
		if(mBroadcastReceiver != null) {
			IntentFilter filter = new IntentFilter("com.gs.note.NOTES_LOADED");
			filter.addAction("com.gs.stickitpaid.REMINDER_PLAYING");
			filter.addAction("com.gs.stickitpaid.QUIT");
			try {
				LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
			} catch (Exception e) {
			}
		}
	}
	
	private void setUpViews() {
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The seasonal animation plays only when the current month and day fall inside the range
		// checked below.
		Calendar now = Calendar.getInstance();
		int month = now.get(Calendar.MONTH);
		int day = now.get(Calendar.DAY_OF_MONTH);
		Log.d("ABCD", "day : " + day + " month: " + month);
		if(month == Calendar.DECEMBER) {
			if(day > 20 && day < 27) {
				startSantaAnim();
			}
		}
		
		mAdHolder = (LinearLayout) findViewById(R.id.ad_holder);
		mAdHolder1 = (LinearLayout) findViewById(R.id.ad_holder_1);
		
		mTagsListView = (ListView) findViewById(R.id.tags_list);
		
		// Fade-in for the grid, started after an import. The row delay of 0.5 and column delay of
		// 0.1 are fractions of the 400 ms duration, so each row starts 200 ms and each column 40
		// ms after the one before.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(400);
		mGridLayoutAnimationController = new GridLayoutAnimationController(alphaAnimation);
		mGridLayoutAnimationController.setRowDelay(0.5f);
		mGridLayoutAnimationController.setDirection(GridLayoutAnimationController.DIRECTION_LEFT_TO_RIGHT);
		mGridLayoutAnimationController.setColumnDelay(0.1f);
		
		mNotesRecycler = (RecyclerView) findViewById(R.id.recyclerview);
		// Keeps the layout's top padding, adds 5 dp on top of it and doubles it at the bottom,
		// with no side padding. For example, 16 px at a density of 2 gives a top of 26 px and a
		// bottom of 32 px.
		int padding = mNotesRecycler.getPaddingTop();
		mNotesRecycler.setPadding(0, (int)(padding + convertDpToPixel(5, this)), 0, padding * 2);
		
		mTagAdapter = new TagAdapter();
		// Null fonts make the drawer fall back to the default typeface. The highlighted row starts
		// from the label id stored in "label".
		mTagAdapter.mFont = null;
		mTagAdapter.mSelectedFont = null;
		TextView label = (TextView) findViewById(R.id.manage_tags_label);
		label.setTypeface(mTagAdapter.mFont);
		mTagAdapter.mLayoutInflater = getLayoutInflater();
		mTagAdapter.mCurrentSelection = mPrefs.getInt("label", 0);
		mTagsListView.setAdapter(mTagAdapter);
		mTagsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawer.closeDrawer(GravityCompat.START);
				// Position 0 is the synthetic "All" entry with id 0 that updateLabelsAdapter
				// prepends. Storing id 0 makes updateGridAdapter show every note.
				Label tag = mTagAdapter.mTags.get(position);
				mCurrentTag = tag;
				mTagAdapter.mCurrentSelection = tag.id;
				mPrefs.edit().putInt("label", tag.id).commit();
				updateGridAdapter();
				mTagAdapter.notifyDataSetChanged();
					
			}
		});
		
		findViewById(R.id.manage_tags).setOnClickListener(this);
		findViewById(R.id.add_note).setOnClickListener(this);
		findViewById(R.id.search_note).setOnClickListener(this);
		mSort = (FloatingActionButton) findViewById(R.id.sort_note);
		mSort.setOnClickListener(this);
		mSortHolder1 = (RelativeLayout) findViewById(R.id.sort_button_holder_1);
		mSortHolder2 = (RelativeLayout) findViewById(R.id.sort_button_holder_2);
		
		
		// The home button serves as the drawer toggle. onOptionsItemSelected passes items to the
		// toggle before anything else.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		toggle = new ActionBarDrawerToggle(this, drawer, R.string.open, R.string.close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};
		drawer.setDrawerListener(toggle);
		toggle.syncState();

		setSortIcon();
	}

	/**
	 * When "prefs_sort_swap" is set in the default preferences, the sort button becomes a QR-scan
	 * button. onClick and onPrepareOptionsMenu follow the same preference.
	 */
	void setSortIcon() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(prefs.getBoolean("prefs_sort_swap", false)) {
			mSort.setImageResource(R.drawable.round_qr_code_scanner_white_48);
		} else {
			mSort.setImageResource(R.drawable.ic_sort_white_48dp);
		}
	}

	/**
	 * Plays the santa animation together with a fade that starts after 3 s and lasts 1 s, so the
	 * image is gone about 4 s in. The view is hidden when the fade ends.
	 */
	private void startSantaAnim() {
		final View v = findViewById(R.id.spotlight_image);
		v.setVisibility(View.VISIBLE);
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(1000);
		alphaAnimation.setStartOffset(3000);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.INVISIBLE);
			}
		});
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(AnimationUtils.loadAnimation(this, R.anim.santa));
		set.addAnimation(alphaAnimation);
		v.startAnimation(set);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and cached until removeDialog. The options dialog
		// removes itself on every choice and on cancel, so the next long press rebuilds it with
		// that note's title and icon.
		switch (id) {
			case DIALOG_OPTION:
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
				builder.setTitle(mLongPressedNote.content);
				// Only colorid 0 to 3 get a thumbnail icon here; notes with other colours show the
				// dialog without one.
				if(mLongPressedNote.colorid == 0) {
					BitmapDrawable d = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.post_note_1));
					Drawable b = Utils.createIconThumbnail(d, this);
					builder.setIcon(b);
				} else if (mLongPressedNote.colorid == 1) {
					BitmapDrawable d = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.post_note_2));
					Drawable b = Utils.createIconThumbnail(d, this);
					builder.setIcon(b);
				} else if (mLongPressedNote.colorid == 2) {
					BitmapDrawable d = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.post_note_3));
					Drawable b = Utils.createIconThumbnail(d, this);
					builder.setIcon(b);
				} else if (mLongPressedNote.colorid == 3) {
					BitmapDrawable d = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.post_note_4));
					Drawable b = Utils.createIconThumbnail(d, this);
					builder.setIcon(b);
				}

				builder.setAdapter(new OptionsAdapter(), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d("StickyNotes", "option: " + which);
						removeDialog(DIALOG_OPTION);
						// The index follows the row order of OptionsAdapter: copy, share,
						// reminder, colour, delete, export.
						switch (which) {
							case 0 :
								copyNotetoClipBoard();
								break;
							case 1 :
								shareNote();
								break;
							case 2 :
								launchReminder();
								break;
							case 3 :
								startActivityForResult(new Intent(NoteItActivity.this, ColorPickerActivity.class),
										ACTIVITY_COLOR_PICKER);
								break;
							case 4 :
								deleteNote();
								break;
							case 5 :
								Note note = mLongPressedNote;
								String text = note.content;
								Intent intent = new Intent(NoteItActivity.this, ExportStickyToImageActivity.class);
								intent.putExtra("data", text);
								intent.putExtra("colorid", note.colorid);
								startActivity(intent);
								break;
							default :
								break;
						}

					}
				});
				
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(DIALOG_OPTION);
					}
				});
				return builder.create();

			case DIALOG_CONFIRM_DELETE :
				MaterialAlertDialogBuilder deleteBuilder = new MaterialAlertDialogBuilder(this);
				deleteBuilder.setTitle(R.string.confirm_delete)
						.setMessage(R.string.confirm_delete_msg)
						.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteNote();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dismissDialog(DIALOG_CONFIRM_DELETE);
							}
						});
				return deleteBuilder.create();

			case DIALOG_SORT_OPTION :
				MaterialAlertDialogBuilder sortBuilder = new MaterialAlertDialogBuilder(this);
				String sortChoices[] = new String[] {getString(R.string.color), getString(R.string.date_created),
						getString(R.string.date_modified), getString(R.string.alphabetical)};
				SharedPreferences prefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
				// The default index 1 is "date created". The current choice is read once, when the
				// cached dialog is first built.
				int sortOption = prefs.getInt("sort_option", 1);
				sortBuilder.setTitle(R.string.sort_by)
						.setSingleChoiceItems(sortChoices, sortOption, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// sort_option holds the chosen index 0..3 into sortChoices. Both lists
								// are re-sorted, so locked notes follow the same order.
								dialog.dismiss();
								SharedPreferences settings = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
								settings.edit().putInt("sort_option", which).commit();
								mDbManager.sortNotes(mDbManager.mNotesList);
								mDbManager.sortNotes(mDbManager.mLockedList);
								updateGridAdapter();
							}
						});
				return sortBuilder.create();

			case DIALOG_IMPORT :
				MaterialAlertDialogBuilder importBuilder = new MaterialAlertDialogBuilder(this);
				importBuilder.setTitle(R.string.menu_import)
						.setMessage(R.string.import_desc)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton(R.string.continue_option, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								readOldStickies();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				return importBuilder.create();

			case DIALOG_CONFIRM_REPLACE :
				MaterialAlertDialogBuilder replaceBuilder = new MaterialAlertDialogBuilder(this);
				// The message is the count string that readOldStickies prepared just before
				// showing this dialog.
				replaceBuilder.setTitle(R.string.menu_import).setMessage(mNoOfStickies)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								startImporting();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				return replaceBuilder.create();

			case DIALOG_UPGRADE_OLD_STICKY :
				MaterialAlertDialogBuilder upgradeOldStickyBuilder = new MaterialAlertDialogBuilder(this);
				upgradeOldStickyBuilder.setTitle(R.string.menu_import).setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(R.string.upgrade_old_sticky)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				return upgradeOldStickyBuilder.create();

			case DIALOG_NO_STICKY_FOUND :
				MaterialAlertDialogBuilder noStickyFoundBuilder = new MaterialAlertDialogBuilder(this);
				noStickyFoundBuilder.setTitle(R.string.import_failed).setMessage(R.string.no_stickies_found)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(R.string.ok, null);
				return noStickyFoundBuilder.create();

			case DIALOG_IMPORTING :
				// Cannot be cancelled by the user. startImporting dismisses it on the UI thread
				// once every note is written.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setCancelable(false);
				dialog.setMessage(getString(R.string.importing));
				return dialog;

			case DIALOG_IMPORT_SUCCESSS :
				MaterialAlertDialogBuilder importSuccessBuilder = new MaterialAlertDialogBuilder(this);
				importSuccessBuilder.setTitle(R.string.menu_import);
				importSuccessBuilder.setMessage(R.string.import_successful).setPositiveButton(R.string.ok, null);
				return importSuccessBuilder.create();
				
			case DIALOG_UPGRADE :
				MaterialAlertDialogBuilder upgradeBuilder = new MaterialAlertDialogBuilder(this);
				upgradeBuilder.setTitle(R.string.upgrade)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage(R.string.go_adfree_msg)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								launchMarketForUpgrade();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				return upgradeBuilder.create();
			case DIALOG_LINK_DROPBOX :
				// Creating this dialog stamps the reminder time. Managed dialogs are cached, so
				// this happens once per activity instance, not on every showDialog.
				mPrefs.edit().putLong(PREFS_DROPBOX_REMINDER, System.currentTimeMillis()).commit();
				MaterialAlertDialogBuilder linkDropboxBuilder = new MaterialAlertDialogBuilder(this);
				linkDropboxBuilder.setTitle(null)
						.setMessage(R.string.take_backup)
						.setPositiveButton(R.string.link, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(NoteItActivity.this, NewSettingsActivity.class);
								startActivity(intent);
							}
						})
						.setNegativeButton(R.string.cancel, null);
				 return linkDropboxBuilder.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Uses the older text ClipboardManager, which takes plain text only. The toast is shown before
	 * the copy.
	 */
	private void copyNotetoClipBoard() {
		Note note = mLongPressedNote;
		String text = note.content;
		ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		Toast.makeText(this, getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
		manager.setText(text);
	}

	private void shareNote() {
		Note note = mLongPressedNote;
		String text = note.content;
		// Empty notes are refused with a toast. Anything else goes to a chooser as plain text.
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(getApplicationContext(), getString(R.string.empty_text), Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/*");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent, getText(R.string.share_using)));
	}

	/**
	 * Removes the note from storage, then takes the same object out of the grid's list. The
	 * removal is animated at the index found on long press. Label counts are then refreshed and
	 * any scheduled reminder is cancelled.
	 */
	private void deleteNote() {

		Note note = mLongPressedNote;
		mDbManager.deleteNote(note);
		mRecyclerAdapter.mLocalList.remove(note);
		mRecyclerAdapter.notifyItemRemoved(mLongPressedNotePosition);
		Utils.Log("Position " + mLongPressedNotePosition + " title : " + note.content);
		updateLabelsAdapter();
		
		if (note.reminderenabled == 1) {
			ReminderHelper.removeReminder(this, note);
		}
		Toast.makeText(this, getString(R.string.notes_moved_to_trash), Toast.LENGTH_SHORT).show();
	}

	private void launchReminder() {
		// Two gates come first, the notification permission and then the ability to schedule
		// alarms, and each sends the user to its own prompt. The default time is now plus 600,000
		// ms (ten minutes), unless the note stores a time other than -1.
		if(!canshowNotification(this)) {
			requestNotificationPermission();
			return;
		}
		if(!canScheduleAlarms()) {
			informRemindersPermission();
			return;
		}
		long reminder = System.currentTimeMillis() + 10 * 60 * 1000;
		Intent intent = new Intent(this, ReminderActivity.class);
		Note note = mLongPressedNote;
		if (note != null) {
			if (note.remindertime != -1) {
				reminder = note.remindertime;
			}
			intent.putExtra("reminderenabled", note.reminderenabled);
			intent.putExtra("reminder", reminder);
		}
		showReminderDialog(reminder, note.reminderenabled == 1);
	}

	/**
	 * Touch feedback: the background shows on press and fades out over 500 ms on release. The
	 * listener returns false, so the view's own click handling still runs.
	 */
	private void setAnim(View v, final View background) {
		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN :
						background.setAnimation(null);
						background.setVisibility(View.VISIBLE);
						break;

					case MotionEvent.ACTION_UP :
						AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
						alphaAnimation.setDuration(500);
						alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								background.setVisibility(View.INVISIBLE);
							}
						});
						background.startAnimation(alphaAnimation);
						break;
				}
				return false;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result means the child screen has closed, so the screen is no longer counted as
		// paused.
		mPaused = false;
		Utils.Log("onActivityResult : " + requestCode);
		switch (requestCode) {
			case ACTIVITY_NOTE_VIEW :
				Utils.Log("onActivityResult");
				// The extras are checked in a fixed order: deletednoteid, then addednoteid, then
				// updatednoteid. Each defaults to -1 when absent, so only the first one present is
				// acted on.
				if (data != null) {
					mDeletedNoteId = data.getIntExtra("deletednoteid", -1);
					Utils.Log("data : " + data.toString() + " deleted : " + mDeletedNoteId);
					if (mDeletedNoteId != -1) {

						// Removes the deleted note from the grid by id, because positions may have
						// moved while the note view was open.
						for (int index = 0, count = mRecyclerAdapter.mLocalList.size(); index < count; index++) {
							if(mRecyclerAdapter.mLocalList.get(index).noteid == mDeletedNoteId) {
								mRecyclerAdapter.notifyItemRemoved(index);
								mRecyclerAdapter.mLocalList.remove(index);
								break;
							}
						}
						mBackupRequired = true;
					} else {
						int newnoteid = data.getIntExtra("addednoteid", -1);
						if (newnoteid != -1) {
							updateGridAdapter();
							mBackupRequired = true;
						} else {

							int updatednoteid = data.getIntExtra("updatednoteid", -1);
							// Rebuilds the grid, then clears the selection on a background thread
							// after two seconds. The field write happens off the UI thread.
							if (updatednoteid != -1) {
								updateGridAdapter();
								// clear the selection after a short delay
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										try {
											Thread.sleep(2000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										mCurrentSelectionPos = -1;
									}
								}).start();
								mBackupRequired = true;
							}
						}
					}
					invalidateOptionsMenu();
				} else {
					Utils.Log("data is null");
				}
				updateLabelsAdapter();
				break;

			case ACTIVITY_REMINDER :
				if (resultCode == Activity.RESULT_OK) {

					// Takes the note at the long-pressed index from the database's unlocked list
					// and stores the new time and flag. The SET_REMINDERS broadcast is limited to
					// this package by setPackage.
					long reminder = data.getLongExtra("reminder", 0);
					Note note = mDbManager.mNotesList.get(mLongPressedNotePosition);
					note.reminderenabled = data.getIntExtra("reminderenabled", 1);
					note.remindertime = reminder;
					mDbManager.updateNote(this, note);
					updateGridAdapter();
					
					Intent intent = new Intent("com.gs.stickitpaid.SET_REMINDERS");
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
					
				}

				break;

			case ACTIVITY_COLOR_PICKER :
				if (resultCode == Activity.RESULT_OK) {

					int colorid = data.getIntExtra("colorid", -1);
					Note note = mDbManager.mNotesList.get(mLongPressedNotePosition);
					note.colorid = colorid;
					mDbManager.updateNote(this, note);
					updateGridAdapter();
				}
				break;
				
			case ACTIVITY_NEW_STICKY:
				if(data != null) {
					int newnoteid = data.getIntExtra("addednoteid", -1);
					if (newnoteid != -1) {
						updateGridAdapter();
						mBackupRequired = true;
					}
					updateLabelsAdapter();
				}
				break;
				
			case ACTIVITY_MANAGE_TAGS:
				// If the stored label was deleted in the label manager, the view falls back to
				// "All" (id 0) and the grid is rebuilt. Otherwise only the counts and the subtitle
				// change.
				int selection = mPrefs.getInt("label", 0);
				boolean found = false;
				for (int j = 0; j < mDbManager.mTagsList.size(); j++) {
					Label folder = mDbManager.mTagsList.get(j);
					if (folder.id == selection) {
						found = true;
					}
				}
				if (!found) {
					mPrefs.edit().putInt("label", 0).commit();
					updateLabelsAdapter();
					updateGridAdapter();
				} else {
					updateLabelsAdapter();
					updateSubtitle();
				}
				mBackupRequired = true;
				break;

			case ACTIVITY_AUTHENTICATE :
				if (resultCode == Activity.RESULT_OK) {
					Toast.makeText(this, getString(R.string.authentication_success), Toast.LENGTH_SHORT).show();
					unlockSuccess();
				} else {
					Toast.makeText(this, getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
				}
				break;

			case ACTIVITY_AUTHENTICATE_LP_UNLOCK :
				if (resultCode == Activity.RESULT_OK) {
					Toast.makeText(this, getString(R.string.authentication_success), Toast.LENGTH_SHORT).show();
					unLockNote();
				} else {
					Toast.makeText(this, getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
				}
				break;

			case ACTIVITY_TOS :
				// Declining the terms closes this screen, because no data may load without them.
				if (resultCode == Activity.RESULT_CANCELED) {
					finish();
				}
				break;
			case ACTIVITY_IAP:
				if(resultCode == RESULT_OK) {
					finish();
				}
				break;
				
			case ACTIVITY_SETTINGS:
				// Settings can flip the sort/scan swap, so both the menu and the floating button
				// are refreshed.
				invalidateOptionsMenu();
				setSortIcon();
				break;
			
			case ACTIVITY_PIN_SETUP:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// Casting a null menuInfo does not throw, so Share is added for a null or adapter menu
		// info. Any other type returns early, without super.
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			MenuItem shareItem = menu.add(0, 0, 0, "Share");
			shareItem.setIcon(R.drawable.share_fly);
		} catch (ClassCastException e) {
			return;
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		return super.onContextItemSelected(item);
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The column count depends on the screen width, so a new layout manager is built after
		// rotation.
		setupAdapter();
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * Appends a fixed package name to the market link resource. A device with no handler gets a
	 * toast instead of a crash.
	 */
	private void launchMarketForUpgrade() {
		String uri = getString(R.string.market_link_upgrade);
		Uri marketUri = Uri.parse(uri + "com.gs.stickitpaid");
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		try {
			startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Couldn't launch the market", Toast.LENGTH_LONG).show();
		}
	}


	private void launchMarket() {
		String uri = getString(R.string.market_link);
		Uri marketUri = Uri.parse(uri + getPackageName());
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		try {
			startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Couldn't launch the market", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		// On a background thread, this makes the daily local copy, flushes the database unless a
		// child screen or theme restart is pending, and deletes the temp folder.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mDbManager != null) {
					startBackUp();
				}
				if (!mPaused && mDbManager != null) {
					mDbManager.flush();
				}

				String path =
						Environment.getExternalStorageDirectory().getAbsolutePath() + "/StickyNotes/temp";
				File temp = new File(path);
				deleteFiles(temp);
			}
		}).start();


		unregisterReceiver(mQuitReceiver);
		// Resetting the lock means locked notes are hidden again the next time the screen opens.
		sUnlocked = false;
		boolean backupNeeded = false;
		// A backup is due when a linked service's last backup is older than HOUR, which is
		// 3,600,000 ms. For example, 90 minutes gives 5,400,000 ms, which is over the limit. Local
		// edits also count, and nothing is queued while no service is linked.
		if (mDropboxSignedIn) {
			long elapsedTimeSinceLastBackup = 0;
			long currentTimeMillis = System.currentTimeMillis();
			long LAST_BACKUP = mPrefs.getLong("LAST_BACKUP", 0);
			elapsedTimeSinceLastBackup = currentTimeMillis - LAST_BACKUP;
			long HOUR = 60 * 60 * 1000;
			if (elapsedTimeSinceLastBackup > HOUR) {
				backupNeeded = true;
			}
		}
		if (mGoogleSignedIn) {
			long elapsedTimeSinceLastBackup = 0;
			long currentTimeMillis = System.currentTimeMillis();
			long LAST_BACKUP = mPrefs.getLong("DRIVE_LAST_BACKUP", 0);
			elapsedTimeSinceLastBackup = currentTimeMillis - LAST_BACKUP;
			long HOUR = 60 * 60 * 1000;
			if (elapsedTimeSinceLastBackup > HOUR) {
				backupNeeded = true;
			}
		}

		if (mBackupRequired) {
			backupNeeded = true;
		}
		if(backupNeeded) {
			if(!mShowWarning) {
				startBackupWorkers(mBackupRequired);
			}
		}

		super.onDestroy();
	}

	/**
	 * Does nothing when Utils reports no network. Unique work with REPLACE swaps any pending
	 * "sticky_backup" request for this one, and the worker only runs once the network is
	 * connected.
	 */
	void startBackupWorkers(boolean haveData) {
		if(Utils.getNetworkInfo(this) == null) {
			return;
		}
		Utils.Log("Requesting backup");
		Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();
		Data data = new Data.Builder().putBoolean("backup", haveData).build();
		OneTimeWorkRequest backUpRequest = new OneTimeWorkRequest.Builder(BackupWorker.class)
				.setInputData(data)
				.setConstraints(constraints)
				.build();

		WorkManager
				.getInstance(this)
				.enqueueUniqueWork("sticky_backup", ExistingWorkPolicy.REPLACE, backUpRequest);
	}
	
	/**
	 * Copies the database file to StickyNotesPro/backup on external storage. It skips without
	 * write permission, without mounted storage, without a DBManager, or with no notes, so an
	 * empty database never replaces a backup. It returns true when a copy exists or was just made.
	 */
	boolean startBackUp() {
		Utils.Log("startBackUp");
		boolean permissionGranted;
		permissionGranted = hasStoragePermission(this);
		if(!permissionGranted) {
			Utils.Log("no permission for external storage");
			return false;
		}
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Utils.Log("skip local backup : 1");
			return false;
		}
		if (mDbManager == null) {
			Utils.Log("skip local backup : 1");
			return false;
		}
		if(mDbManager.mNotesList == null || mDbManager.mNotesList.size() == 0) {
			Utils.Log("skip local backup : 2");
			Utils.Log("" + (mDbManager.mNotesList == null ? "notes list is null" : " notes list not null " + mDbManager.mNotesList.size()));
			return false;
		}

		// do not backup db with 0 notes
		File current = new File(mDbManager.getReadableDatabase().getPath());
		File backup = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "StickyNotesPro/backup");
		File backupfile = new File(backup, current.getName());

		try {
			if (backupfile.exists()) {
				long lastModified = backupfile.lastModified();
				long elapsed = (System.currentTimeMillis() - lastModified);
				// A copy less than Utils.ONE_DAY old is kept, so at most one copy is made per day.
				if (elapsed < Utils.ONE_DAY) {
					return true;
				}
			}
			if (!backup.exists()) {
				backup.mkdirs();
			}
			Utils.copyFile(mDbManager.getReadableDatabase().getPath(),
					backup.getAbsolutePath() + "/" + current.getName());
			Utils.Log("created a local backup");
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Asks for read and write together if either is missing, and returns true when a request was
	 * issued. The answer comes back in onRequestPermissionsResult.
	 */
	private boolean requestPermission(int reqcode) {
		boolean write = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		boolean read = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if (!write || !read) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE}, reqcode);
			return true;
		}

		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_FILE_ACCESS:
				// Setup goes ahead whether or not the user granted access. Only the fact that the
				// prompt was shown is recorded before the samples are seeded and the data loaded.
				mPrefs.edit().putBoolean("permissionrequested", true).commit();
				addsampleNote();
				loadData();
				break;

		}
	}

	/**
	 * Deletes only the folder's direct children and then the folder itself. File.delete fails on a
	 * folder that is not empty, so nested folders stay, and so does their parent.
	 */
	private void deleteFiles(File tmp) {

		if(tmp.exists()) {
			String[] list = tmp.list();
			if(list != null) {
				for (int i = 0; i < list.length; i++) {
					File file = new File(tmp, list[i]);
					file.delete();
				}
			}
			tmp.delete();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_screen, optionsMenu);
		// About is added in code with id MENU_ABOUT. Import stays only when the package queried
		// below is installed, because readOldStickies reads that package's provider.
		optionsMenu.add(0, MENU_ABOUT, 0, R.string.about);


		try {
			getPackageManager().getPackageInfo("com.gs.stickit", PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			optionsMenu.removeItem(R.id.menu_import);
			e.printStackTrace();
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The lock icon shows the session state. The backup warning appears only when no backup
		// service is linked. Exactly one of sort and scan is kept, mirroring the floating button.
		if (sUnlocked) {
			menu.findItem(R.id.menu_lock_note).setIcon(R.drawable.ic_lock_open_white_24dp);
		} else {
			menu.findItem(R.id.menu_lock_note).setIcon(R.drawable.ic_lock_outline_white_24dp);
		}

		if(!mShowWarning) {
			menu.removeItem(R.id.menu_backup_warning);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(prefs.getBoolean("prefs_sort_swap" ,false)) {
			menu.removeItem(R.id.menu_scan_qr);
		} else {
			menu.removeItem(R.id.menu_sort);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The drawer toggle handles the home button first. A consumed click must not fall through
		// to the switch.
		if (toggle.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {

			case MENU_ADD_NOTE :
				startActivityForResult(new Intent(NoteItActivity.this, NoteViewActivity.class), ACTIVITY_NOTE_VIEW);
				break;
			case MENU_ABOUT :
				startActivityForResult(new Intent(this, AboutActivity.class), ACTIVITY_ABOUT);
				break;
			case R.id.menu_change_theme:
				changeTheme(null);
				break;
			case R.id.menu_import :
				showDialog(DIALOG_IMPORT);
				break;

			case R.id.menu_sort:
				showDialog(DIALOG_SORT_OPTION);
				break;
			case R.id.menu_settings:
				startActivityForResult(new Intent(this, NewSettingsActivity.class), ACTIVITY_SETTINGS);
				break;
			case R.id.menu_rateus:
				launchMarket();
				break;
			case R.id.menu_scan_qr:
				launchQrSCanner();
				break;
			case R.id.menu_lock_note :
				checkPIN();
				break;
			case R.id.menu_trash :
				launchtrash();
				break;
			case R.id.menu_backup_warning:
				showDialog(DIALOG_LINK_DROPBOX);
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void checkPIN() {
		// With no PIN stored, the user is offered PIN setup. Otherwise the menu toggles the
		// session: an unlocked session is hidden at once, while unlocking needs authentication,
		// and the result arrives through ACTIVITY_AUTHENTICATE.
		String pin = mPrefs.getString("pin", null);
		if (TextUtils.isEmpty(pin)) {
			showError(getString(R.string.setup_pin), getString(R.string.setup_now), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(NoteItActivity.this, EmailSetupActivity.class);
					startActivityForResult(intent, ACTIVITY_PIN_SETUP);
				}
			});
		} else {
			if(sUnlocked) {
				sUnlocked = false;
				hideLockedNotes();
			} else {
				displayBiometricPrompt();	
			}
		}
	}

	private void launchQrSCanner() {
		Intent intent = new Intent(this, QrScannerActivity.class);
		startActivityForResult(intent, ACTIVITY_QR_SCANNER);

	}

	private void displayBiometricPrompt() {
		Intent intent = new Intent(this, AuthenticationActivity.class);
		startActivityForResult(intent, ACTIVITY_AUTHENTICATE);
	}

	private void launchtrash() {
		Intent intent = new Intent(this, TrashActivity.class);
		startActivity(intent);
	}

	private void addsampleNote() {
		// Sample data is seeded only on mounted storage with no backup file. A backup file counts
		// only when storage permission is granted. The four labels start with id 0, and each is
		// replaced by the id addTag returns before notes refer to it.
		String state = Environment.getExternalStorageState();
		File backup = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "StickyNotesPro/backup/noteit");
		boolean backupfilepresent = false;
		
		if (hasStoragePermission(this) && backup.exists()) {
			backupfilepresent = true;
			Utils.Log("Backup present in external storage");
		} else {
			Utils.Log("Backup not present");
		}
		
		if (mDbManager == null) {
			mDbManager = DBManager.getIntance(this);
		}

		if (Environment.MEDIA_MOUNTED.equals(state) && !backupfilepresent) {

			Label folder1 = new Label(0, "Work");
			Label folder2 = new Label(0, "Personal");
			Label folder3 = new Label(0, "ToDo");
			Label folder4 = new Label(0, "Inspiration");

			folder1.id = mDbManager.addTag(folder1);
			folder2.id = mDbManager.addTag(folder2);
			folder3.id = mDbManager.addTag(folder3);
			folder4.id = mDbManager.addTag(folder4);

			Note defaultNote = new Note();
			defaultNote.content = getString(R.string.sample_sticky_features);
			defaultNote.colorid = 1;
			// noteid is the millisecond clock cast to int, so it wraps.
			defaultNote.noteid = (int) System.currentTimeMillis();
			defaultNote.created = System.currentTimeMillis();
			defaultNote.lastmodified = System.currentTimeMillis();
			defaultNote.folders.add(folder1.id);
			mDbManager.addNote(defaultNote);

			Note defaultNote1 = new Note();
			defaultNote1.content = getString(R.string.sample_sticky_sample);
			defaultNote1.colorid = 0;
			// One millisecond past the first note, so the two never share an id or a creation time.
			defaultNote1.noteid = defaultNote.noteid + 1;
			defaultNote1.created = defaultNote.created + 1;
			defaultNote1.lastmodified = System.currentTimeMillis();
			defaultNote1.folders.add(folder2.id);
			mDbManager.addNote(defaultNote1);

			Utils.Log("adding sample note");
		} else {
			Utils.Log("did not add sample note");
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.manage_tags:
				startActivityForResult(new Intent(this, ManageLabelsActivity.class), ACTIVITY_MANAGE_TAGS);
				drawer.closeDrawer(GravityCompat.START);
				break;
			case R.id.add_note:
				startActivityForResult(new Intent(this, NewNoteActivity.class), ACTIVITY_NEW_STICKY);
				break;
			case R.id.search_note:
				onSearchRequested();
				break;
			// The sort button opens the QR scanner instead when the swap preference is on,
			// matching its icon from setSortIcon.
			case R.id.sort_note:
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				if(prefs.getBoolean("prefs_sort_swap", false)) {
					launchQrSCanner();	
				} else {
					showDialog(DIALOG_SORT_OPTION);
				}
				break;
		}

	}

	private void readOldStickies() {
		
		// A null cursor means the provider is missing, and the user gets the upgrade notice. An
		// empty cursor reports that nothing was found. getColumnIndexOrThrow throws
		// IllegalArgumentException if any expected column is absent.
		Uri CONTENT_URI = Uri.parse("content://com.gs.stickit.stickyprovider/notes");
		Cursor cursor = getContentResolver().query(CONTENT_URI, null, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				mImportedNotesList.clear();
				int idIndex = cursor.getColumnIndexOrThrow("_id");
				int contentIndex = cursor.getColumnIndexOrThrow("content");
				int iconidIdIndex = cursor.getColumnIndexOrThrow("customiconfilename");
				int lastModifiedIndex = cursor.getColumnIndexOrThrow("lastmodified");
				int remindertimeIndex = cursor.getColumnIndexOrThrow("remindertime");
				int reminerenabledIndex = cursor.getColumnIndexOrThrow("reminderenabled");
				int coloridIndex = cursor.getColumnIndexOrThrow("colorid");
				int createdIndex = cursor.getColumnIndexOrThrow("createdtime");
				
				if (cursor.moveToFirst()) {
					do {
						Note note = new Note();
						note.noteid = cursor.getInt(idIndex);
						note.content = cursor.getString(contentIndex);
						// The customiconfilename column is read as an int into folderid.
						note.folderid = cursor.getInt(iconidIdIndex);
						note.lastmodified = cursor.getLong(lastModifiedIndex);
						note.remindertime = cursor.getLong(remindertimeIndex);
						note.reminderenabled = cursor.getInt(reminerenabledIndex);
						note.colorid = cursor.getInt(coloridIndex);
						note.created = cursor.getLong(createdIndex);
						mImportedNotesList.add(note);
					} while (cursor.moveToNext());
				}

				cursor.close();
				int noofnotes = mImportedNotesList.size();
				// The resource text holds the placeholder "xxx", which is replaced by the row
				// count. Twelve rows give the text with "12" in its place.
				mNoOfStickies = getString(R.string.found_x_stickies);
				mNoOfStickies = mNoOfStickies.replace("xxx", "" + noofnotes);
				showDialog(DIALOG_CONFIRM_REPLACE);
			} else {
				showDialog(DIALOG_NO_STICKY_FOUND);
			}
			cursor.close();
		} else {
			showDialog(DIALOG_UPGRADE_OLD_STICKY);
		}
	}

	/**
	 * Deletes every existing note before writing the imported ones, on a worker thread. Dialogs
	 * and grid updates go back to the UI thread, because views may only be touched there.
	 */
	private void startImporting() {
		showDialog(DIALOG_IMPORTING);
		new Thread(new Runnable() {
			@Override
			public void run() {
				mDbManager.deleteAllAnotes();
				for (Note note : mImportedNotesList) {
					mDbManager.addNote(note);
				}
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						dismissDialog(DIALOG_IMPORTING);
						updateGridAdapter();
						mGridLayoutAnimationController.start();
						showDialog(DIALOG_IMPORT_SUCCESSS);
					}
				});
			}
		}).start();
	}

	private void remindDropboxBackup() {
		// Dropbox counts as linked when ACCESS_TOKEN is not empty. Drive counts only with an
		// account that holds the drive.appdata scope. Once granted, that is cached in
		// DRIVE_WRITE_PERMISSION so it is not checked again.
		String access_token = mPrefs.getString("ACCESS_TOKEN", "");
		if (TextUtils.isEmpty(access_token)) {
			mDropboxSignedIn = false;
		} else {
			mDropboxSignedIn = true;
		}

		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		if (account == null) {
			mGoogleSignedIn = false;
		} else {
			mGoogleSignedIn = true;
			Scope REQUIRED_READWRITE_PERMISSION = new Scope("https://www.googleapis.com/auth/drive.appdata");
			boolean hasWritePermission = mPrefs.getBoolean("DRIVE_WRITE_PERMISSION", false);
			if(!hasWritePermission) {
				if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(this), REQUIRED_READWRITE_PERMISSION)) {
					account = null;
				} else {
					mPrefs.edit().putBoolean("DRIVE_WRITE_PERMISSION", true).commit();
					hasWritePermission = true;
				}
			}
			// Without write access, the user is asked to open the Drive screen, and the account is
			// treated as missing for the checks below.
			if(!hasWritePermission) {
				showError(null, getString(R.string.provide_drive_permission_main),
						getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(NoteItActivity.this, GDriveBackupActivity.class);
						startActivity(intent);
					}
				}, getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				account = null;
			}
		}

		if (TextUtils.isEmpty(access_token) && account == null) {
			// give 48 hours before periodically reminding
			long install = mPrefs.getLong(PREFS_INSTALL, -1);
			if (install == -1) {
				mPrefs.edit().putLong(PREFS_INSTALL, System.currentTimeMillis()).commit();
				install = System.currentTimeMillis();
			}

			long current = System.currentTimeMillis();
			long elapsedInstallDuration = current - install;
			// Forty-eight hours is 172,800,000 ms. Fifteen days is 1,296,000,000 ms, which still
			// fits an int, since the limit is 2,147,483,647. For example, three days after install
			// with no earlier prompt, the dialog shows.
			long FORTYEIGHT_HOURS = 48 * 60 * 60 * 1000;
			if (elapsedInstallDuration > FORTYEIGHT_HOURS) {
				long FIFTEEN_DAYS = 15 * 24 * 60 * 60 * 1000;
				long lastReminder = mPrefs.getLong(PREFS_DROPBOX_REMINDER, -1);
				if (lastReminder == -1) {
					showDialog(DIALOG_LINK_DROPBOX);
				} else {
					long duration = current - lastReminder;
					if (duration > FIFTEEN_DAYS) {
						showDialog(DIALOG_LINK_DROPBOX);
					}
				}
			}
			// The warning state is set whenever neither backup is linked, even inside the 48-hour
			// grace period when no prompt appears.
			mShowWarning = true;
		} else {
			mShowWarning = false;
		}
	}
	
	/**
	 * Builds a Dropbox client over OkHttp with the given token. It then hands all four in-memory
	 * lists (labels, locked, unlocked, trash) to an AutoBackupTask and runs it.
	 */
	private void backToDropBox(final String access_token) {
		@SuppressWarnings("unused")
		long elapsedTimeSinceLastBackup = 0;
		long currentTimeMillis = System.currentTimeMillis();
		@SuppressWarnings("unused")
		long LAST_BACKUP = mPrefs.getLong("LAST_BACKUP", 0);
		elapsedTimeSinceLastBackup = currentTimeMillis - LAST_BACKUP;
		
		DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
				.withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
				.build();
		DbxClientV2 client = new DbxClientV2(config, access_token);

		AutoBackupTask task = new AutoBackupTask(client, "", getApplication(),
				new File(""));
		task.folderList = mDbManager.mTagsList;
		task.lockedList = mDbManager.mLockedList;
		task.notesList = mDbManager.mNotesList;
		task.trashList = mDbManager.mTrashList;
		task.execute();
	}

	/**
	 * Fixed six-row list for the options dialog, in the order handled in onCreateDialog. Its
	 * contents never change, so observers are ignored.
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

			return 6;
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
			LinearLayout l;
			if(convertView != null) {
				l = (LinearLayout) convertView;
			} else {
				l = (LinearLayout) getLayoutInflater().inflate(R.layout.option_list_item, null);
			}

			ImageView i = (ImageView) l.findViewById(R.id.icon);
			TextView t = (TextView) l.findViewById(R.id.option);

			if (position == 0) {
				i.setImageResource(R.drawable.clipboard_copy3);
				t.setText(R.string.copy_to_clip);
			} else if (position == 1) {
				i.setImageResource(R.drawable.share_fly);
				t.setText(R.string.share);
			} else if (position == 2) {
				i.setImageResource(R.drawable.ic_lock_idle_alarm_saver);
				t.setText(R.string.reminder);
			} else if (position == 3) {
				i.setImageResource(R.drawable.color_selection);
				t.setText(R.string.color);
			} else if (position == 4) {
				i.setImageResource(R.drawable.folder_trash);
				t.setText(R.string.delete);
			} else if (position == 5) {
				i.setImageResource(R.drawable.sticky_to_image);
				t.setText(R.string.export_as_image);
			}

			return l;
		}

		@Override
		public int getViewTypeCount() {

			return 1;
		}

		@Override
		public boolean isEmpty() {

			return false;
		}

		@Override
		public int getItemViewType(int position) {

			return 0;
		}

	}
	
	/**
	 * Loads labels if needed, then counts notes per label over both unlocked and locked notes
	 * while holding mLock. A note in two labels counts in both. An "All" entry with id 0 is
	 * prepended with the total; five unlocked and two locked notes show 7.
	 */
	private void updateLabelsAdapter() {

		if (mDbManager == null) {
			mDbManager = DBManager.getIntance(this);
		}

		if (mDbManager.mTagsList == null) {
			mDbManager.mTagsList = mDbManager.getFolders();
		}
		// The clone is shallow, so the notecount written below also changes the Label objects in
		// mDbManager.mTagsList.
		mTagAdapter.mTags = (ArrayList<Label>) mDbManager.mTagsList.clone();
		int notes_count = 0;
		int locked_count = 0;
		
		synchronized (mDbManager.mLock) {
			if (mDbManager.mNotesList != null) {
				notes_count = mDbManager.mNotesList.size();
				locked_count = mDbManager.mLockedList.size();
				for (Label tag: mTagAdapter.mTags) {
					tag.notecount = 0;
					for (int j = 0; j < notes_count; j++) {
						if (mDbManager.mNotesList.get(j).folders.contains(tag.id)) {
							tag.notecount++;
						}
					}

					for (int j = 0; j < locked_count; j++) {
						if (mDbManager.mLockedList.get(j).folders.contains(tag.id)) {
							tag.notecount++;
						}
					}
				}
			}
		}
		
		Label tag = new Label(0, getString(R.string.all_tag));
		tag.notecount = notes_count + locked_count;
		mTagAdapter.mTags.add(0, tag);
		mTagAdapter.notifyDataSetChanged();
		updateSubtitle();
	}

	/**
	 * Label 0 shows every unlocked note followed by every locked one. Any other label keeps notes
	 * whose folders contain that id. Locked notes stay in the list, and the adapter blanks them
	 * unless the session is unlocked. If the database is not created yet, loading starts instead.
	 */
	private void updateGridAdapter() {
		Integer label = mPrefs.getInt("label", 0);
		Log.d("ABCD", "labelId : " + label);
		if (mDbManager != null) {
			if(mRecyclerAdapter == null) {
				mRecyclerAdapter = new NewNoteAdapter();
			}
			synchronized (mDbManager.mLock) {
				if (mDbManager.mNotesList == null) {
					return;
				}
				if (label != 0) {
					ArrayList<Note> notes = new ArrayList<Note>();
					for (Note note : mDbManager.mNotesList) {
						if (note.folders.contains(label)) {
							notes.add(note);
						}
					}
					for (Note note : mDbManager.mLockedList) {
						if (note.folders.contains(label)) {
							notes.add(note);
						}
					}
					mRecyclerAdapter.mLocalList = notes;
				} else {
					mRecyclerAdapter.mLocalList = (ArrayList<Note>) mDbManager.mNotesList.clone();
					mRecyclerAdapter.mLocalList.addAll(mDbManager.mLockedList);
				}
				updateSubtitle();
				// Sorts the grid's own list, because filtering and concatenating the two lists
				// undo the order DBManager keeps.
				mDbManager.sortNotes(mRecyclerAdapter.mLocalList);
				mRecyclerAdapter.notifyDataSetChanged();
				setupAdapter();
			}
		} else {
			loadData();
		}
	}

	/**
	 * Shows "All - N" or "label name - N", where N is the grid's item count. If the stored id is
	 * no longer among the labels, the first adapter entry is used and the preference is reset to
	 * 0. The method then calls itself and takes the "All" branch.
	 */
	private void updateSubtitle() {
		Integer label = mPrefs.getInt("label", 0);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && mRecyclerAdapter != null) {
			if(label == 0) {
				actionBar.setSubtitle(getString(R.string.all_tag) + " - " + mRecyclerAdapter.getItemCount());
			} else {
				String noteCount = "";
				if (mCurrentTag == null) {
					for(Label tag: mDbManager.mTagsList) {
						if(label.equals(tag.id)) {
							mCurrentTag = tag;
							break;
						}
					}

					if(mCurrentTag == null) {
						if(mTagAdapter != null && mTagAdapter.mTags != null) {
							mCurrentTag = mTagAdapter.mTags.get(0);
						}
						if(mCurrentTag != null) {
							mPrefs.edit().putInt("label", 0).commit();
							noteCount = mCurrentTag.name;
							updateSubtitle();
						}
					}
				} else {
					noteCount = mCurrentTag.name;
				}
				if(!TextUtils.isEmpty(noteCount)) {
					actionBar.setSubtitle(noteCount + " - " + mRecyclerAdapter.getItemCount());
				} else {
					actionBar.setSubtitle("" + mRecyclerAdapter.getItemCount());
				}
			}
		}
	}


	/**
	 * The dialog header takes the note's colour. mRepeatDays starts as a copy of the note's days,
	 * so a cancel leaves the note untouched. The date and time pickers start from the values the
	 * view parsed from alarmTime. Save hands the result to updateReminders.
	 */
	void showReminderDialog(long alarmTime, boolean isEnabled) {
		MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this);
		mRemindersView = (SetReminderView) getLayoutInflater().inflate(R.layout.set_reminder_view, null);
		mRemindersView.findViewById(R.id.color_bg).setBackgroundColor(
				getResources().getColor(COLOR_PICK_BG[mLongPressedNote.colorid]));
		mRemindersView.updateDisplay(alarmTime, isEnabled, mLongPressedNote.repeatDays);
		for(int i = 0; i < 7; i++) {
			mRepeatDays[i] = mLongPressedNote.repeatDays[i];
		}
		mAlarmRepeatDaysIndicator = mRemindersView.mRepeatDays;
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
		mRemindersView.mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mReminderDialog.dismiss();
			}
		});
		mRemindersView.mSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean enabled = mRemindersView.isReminderEnabled();
				long time = mRemindersView.getTime();
				updateReminders(enabled, time);
				mReminderDialog.dismiss();
			}
		});
		mRemindersView.mRepeatDays.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showRepeatPicker();
			}
		});
		TextView title = (TextView) mRemindersView.findViewById(R.id.title_text);
		title.setTypeface(null);
		b.setView(mRemindersView);
		mReminderDialog = b.create();
		// A transparent window lets only the custom view's own background show, with no dialog
		// frame around it.
		mReminderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mReminderDialog.show();

	}


	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Both picker callbacks pass the current repeat days, so the view can recompute the
		// displayed time with them.
		mRemindersView.onDateSet(view, year, monthOfYear, dayOfMonth, mRepeatDays);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		mRemindersView.onTimeSet(view, hourOfDay, minute, mRepeatDays);
	}

	/**
	 * Edits the grid's note at the long-pressed index and rebuilds the grid before scheduling. If
	 * ReminderHelper cannot schedule, the reminder is saved as disabled. The note is persisted
	 * last, so the stored flag matches the outcome.
	 */
	private void updateReminders(boolean enabled, long time) {
		Note note = mRecyclerAdapter.mLocalList.get(mLongPressedNotePosition);
		note.reminderenabled = enabled ? 1 : 0;
		note.remindertime = time;
		for(int i = 0; i < 7; i++) {
			note.repeatDays[i] = mRepeatDays[i];
		}
		updateGridAdapter();
		boolean ok = ReminderHelper.addReminder(this, note);
		if(!ok) {
			note.reminderenabled = 0;
		}
		mDbManager.updateNote(this, note);
	}

	/**
	 * One-time rescheduling guarded by "newalarms". It copies the unlocked list and adds a
	 * reminder for each note on a worker thread. The flag is stored only when the list existed, so
	 * a run with no notes loaded is retried on the next load.
	 */
	void loadNewAlarms() {
		boolean newAlarms = mPrefs.getBoolean("newalarms", false);
		if(!newAlarms) {
			Thread t = new Thread() {
				public void run() {
					if (mDbManager.mNotesList != null) {
						ArrayList<Note> l = new ArrayList<Note>();
						l.addAll(mDbManager.mNotesList);
						for (Note note : l) {
							ReminderHelper.addReminder(NoteItActivity.this, note);
						}
						mPrefs.edit().putBoolean("newalarms", true).commit();
					}
				};
			};
			t.start();
		}
	}

	void showColorPicker() {
		MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this);
		ColorPickerView v = (ColorPickerView) getLayoutInflater().inflate(R.layout.color_picker_new, null);
		v.findViewById(R.id.color_bg).setBackgroundColor(getResources().getColor(COLOR_PICK_BG[mLongPressedNote.colorid]));
		v.setClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mColorPickerDialog.dismiss();
				int colorid = 0;
				// Swatches color1 to color8 map to colorid 0 to 7. Any other id falls back to 0.
				switch(v.getId()) {
					case R.id.color1:
						colorid = 0;
						break;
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
				udpateColor(colorid);
			}
		});
		b.setView(v);
		mColorPickerDialog = b.create();
		mColorPickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mColorPickerDialog.show();
	}

	/**
	 * Persists the colour on the grid's note at the long-pressed index, then rebuilds the grid so
	 * the new background shows.
	 */
	void udpateColor(int colorIndex) {
		Note note = mRecyclerAdapter.mLocalList.get(mLongPressedNotePosition);
		note.colorid = colorIndex;
		mDbManager.updateNote(this, note);
		updateGridAdapter();
		mRecyclerAdapter.notifyDataSetChanged();
	}

	void showOptionsDialog() {
		
		// The view and the dialog are built once and reused. The handler reads mLongPressedNote at
		// click time, so it always acts on the latest long press.
		if(mOptionsView == null) {
			mOptionsView = (OptionsView) getLayoutInflater().inflate(R.layout.options_view, null);
			mOptionsView.setClickHandler(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOptionsDialog.dismiss();
					switch (v.getId()) {
						case R.id.copy:
							copyNotetoClipBoard();
							break;
						case R.id.share:
							shareNote();
							break;
						case R.id.alarm:
							launchReminder();
							break;
						case R.id.color:
							showColorPicker();
							break;
						case R.id.lock:
							// A locked note unlocks at once in an unlocked session; otherwise
							// authentication runs first and the unlock happens in
							// onActivityResult. Locking a note requires a PIN, and without one the
							// user is offered setup.
							if(mLongPressedNote.locked) {
								if(sUnlocked) {
									unLockNote();
								} else {
									Intent intent = new Intent(NoteItActivity.this, AuthenticationActivity.class);
									startActivityForResult(intent, ACTIVITY_AUTHENTICATE_LP_UNLOCK);
								}
							} else {
								String pin = mPrefs.getString("pin", null);
								if (TextUtils.isEmpty(pin)) {
									showError(getString(R.string.setup_pin), getString(R.string.setup_now), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(NoteItActivity.this, EmailSetupActivity.class);
											startActivityForResult(intent, ACTIVITY_PIN_SETUP);
										}
									});

								} else {
									lockNote();
								}
							}
							break;
						case R.id.delete:
							deleteNote();
							break;
						case R.id.export:
							exportNote();
							break;
						case R.id.convert_qr:
							convertQR(mLongPressedNote.content);
							break;
					}
				}
			});
		}
		
		if(mLongPressedNote.locked) {
			mOptionsView.mLockStatus.setText(R.string.un_lock_note);
		} else {
			mOptionsView.mLockStatus.setText(R.string.lock_note);
		}

		mOptionsView.findViewById(R.id.color_bg).setBackgroundColor(
				getResources().getColor(COLOR_PICK_BG[mLongPressedNote.colorid]));
		mOptionsView.setTitle(mLongPressedNote.content);
		// A locked note in a locked session switches the view to its delete mode. The dismiss
		// listener then drops the view and the dialog, so the next long press builds them fresh.
		if(mLongPressedNote.locked && !sUnlocked) {
			mOptionsView.goDeleteMode();
		}
		if (mOptionsDialog == null) {
			MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this);
			b.setView(mOptionsView);
			mOptionsDialog = b.create();
			mOptionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if(mLongPressedNote.locked) {
						mOptionsDialog = null;
						mOptionsView = null;
					}
					
				}
			});
			mOptionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(mLongPressedNote.locked) {
						mOptionsDialog = null;
						mOptionsView = null;
					}
				}
			});
			mOptionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		mOptionsDialog.show();
	}

	private void exportNote() {
		Note note = mLongPressedNote;
		String text = note.content;
		Intent intent = new Intent(this, ExportStickyToImageActivity.class);
		intent.putExtra("data", text);
		intent.putExtra("colorid", note.colorid);
		startActivity(intent);
	}

	/**
	 * Rebinding the grid shows or hides locked content according to the new state, and the menu
	 * refresh swaps the lock icon.
	 */
	private void unlockSuccess() {
		sUnlocked = true;
		updateGridAdapter();
		invalidateOptionsMenu();
	}

	private void hideLockedNotes() {
		sUnlocked = false;
		updateGridAdapter();
		invalidateOptionsMenu();
	}

	/**
	 * Moves the note from the unlocked list to the locked one in memory and persists the change on
	 * a background thread. The loop breaks straight after remove, so the iterator is never
	 * advanced over the changed list.
	 */
	private void lockNote() {
		Iterator<Note> iterator = mDbManager.mNotesList.iterator();
		while (iterator.hasNext()) {
			Note note = iterator.next();
			if (mLongPressedNote.noteid == note.noteid) {
				mDbManager.mNotesList.remove(note);
				note.locked = true;
				mDbManager.mLockedList.add(note);
				Thread t = new Thread() {
					
					public void run() {
						mDbManager.updateNote(NoteItActivity.this, mLongPressedNote);
					};
				};
				t.start();
				updateGridAdapter();
				break;
			}
		}
	}
	private void unLockNote() {
		Iterator<Note> iterator = mDbManager.mLockedList.iterator();
		while (iterator.hasNext()) {
			Note note = iterator.next();
			Utils.Log("long note id : " + mLongPressedNote.noteid + " id : " + note.noteid);
			// Compares unboxed values, because noteid is an Integer object and == would compare
			// references.
			if (mLongPressedNote.noteid.intValue() == note.noteid.intValue()) {
				Utils.Log("matched ");
				mDbManager.mLockedList.remove(note);
				if(mLongPressedNote != null) {
					mLongPressedNote.locked = false;
				}
				note.locked = false;
				mDbManager.mNotesList.add(note);
				Thread t = new Thread() {
					
					public void run() {
						mDbManager.updateNote(NoteItActivity.this, mLongPressedNote);
					};
				};
				t.start();
				updateGridAdapter();
				break;
			}
		}
	}

	/**
	 * Opens a store page in any app that handles VIEW. A device with no handler only logs the
	 * exception.
	 */
	public static void launchMoney(Activity a) {
		String url = "https://play.google.com/store/apps/details?id=expense.tracker";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			a.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	void setupAdapter() {
		if(mRecyclerAdapter == null) {
			mRecyclerAdapter = new NewNoteAdapter();
		}
		
		// Columns and cell size come from the icon width plus a 5 dp margin. A new
		// GridLayoutManager is set on every call. The adapter is attached only once, so later
		// calls keep the existing binding.
		int colCount = Utils.calculateColumnCount(this, (int) getResources().getDimension(R.dimen.note_icon_width) + (int) convertDpToPixel(5, this));
		mItemHeight = mItemWidth = Utils.calculateItemsWidth(this, (int) getResources().getDimension(R.dimen.note_icon_width)+ (int) convertDpToPixel(5, this));
		mNotesRecycler.setLayoutManager(new GridLayoutManager(this, colCount));
		if (mNotesRecycler.getItemDecorationCount() > 0) {
			mNotesRecycler.removeItemDecorationAt(0);
		}
		if(mNotesRecycler.getAdapter() == null) {
			mNotesRecycler.setAdapter(mRecyclerAdapter);
		}
	}

	/**
	 * Checks in the list update mRepeatDays and the reminder view as they happen. OK copies them
	 * into the note and rewrites the repeat label; cancel restores mRepeatDays from the note and
	 * refreshes the view.
	 */
	void showRepeatPicker() {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle(R.string.repeat);
		String days[] = getResources().getStringArray(R.array.days);
		boolean d[] = new boolean[7];
		d[0] = false;
		d[1] = false;
		d[2] = false;
		d[3] = false;
		d[4] = false;
		d[5] = false;
		d[6] = false;
		builder.setMultiChoiceItems(days, d, null);
		AlertDialog dialog = builder.create();
		// setMultiChoiceItems keeps a reference to d, so filling it here before the second call
		// gives the dialog the note's current days.
		for(int i = 0; i < 7; i++) {
			d[i] = mLongPressedNote.repeatDays[i];
			mRepeatDays[i] = mLongPressedNote.repeatDays[i];
		}
		builder.setMultiChoiceItems(days, d, new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				mRepeatDays[which] = isChecked;
				mRemindersView.updateDate(mRepeatDays);
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				for(int i = 0; i < 7; i++) {
					mLongPressedNote.repeatDays[i] = mRepeatDays[i];
				}
				updateReminderDays(mAlarmRepeatDaysIndicator, mLongPressedNote.repeatDays);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				for(int i = 0; i < 7; i++) {
					mRepeatDays[i] = mLongPressedNote.repeatDays[i];
				}
				mRemindersView.updateDate(mRepeatDays);
			}
		});
		mRepeatDialog = builder.show();
	}


	/**
	 * Joins the short names of the checked days, each followed by a space. With indexes 1 and 3
	 * checked, the result is daysn[1], a space, daysn[3] and a space. No checked days shows the
	 * no-repeat text.
	 */
	void updateReminderDays(TextView daysView, boolean[] repeatDays) {
		String days = "";
		String daysn[] = getResources().getStringArray(R.array.days_short);
		for(int i = 0; i < repeatDays.length; i++) {
			if(repeatDays[i]) {
				days += daysn[i] + " ";
			}
		}
		days = TextUtils.isEmpty(days) ? getString(R.string.alarm_no_repeat) : days;
		daysView.setText(days);
	}



	private void showHelp(SharedPreferences preferences) {
	}

}
