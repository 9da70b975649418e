/*
 * Shows the settings screen built from an XML preference layout and connects each entry to an
 * action: backup and restore screens, help and terms pages, a credits screen, a ringtone picker
 * and a volume dialog. Alarm settings live in the "sticky_prefs" file. "tone" holds the chosen
 * ringtone URI, "tonevolume" holds a step n that means (n+1)*10 percent, and "usedefaulttone"
 * mirrors the default-tone checkbox. Moving the volume slider saves the step at once and plays a
 * sample through one MediaPlayer field. That player is released whenever a new sample starts, the
 * dialog closes or the activity is destroyed.
 */
package com.gs.stickitpaid.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.gs.stickitpaid.BackupRestoreActivity;
import com.gs.stickitpaid.CreditsActivity;
import com.gs.stickitpaid.R;
import com.gs.stickitpaid.Utils;

import java.io.IOException;

/**
 * The activity is also the volume slider's listener, because onCreateDialog registers it on the
 * SeekBar it inflates.
 */
public class SettingsActivity extends PreferenceActivity implements SeekBar.OnSeekBarChangeListener 
{
	/**
	 * These are keys of entries in R.xml.preferences, and setUpViews looks each one up with
	 * findPreference, so every key it uses must exist in that XML.
	 */
	public static final String PREFERENCES_TONE_KEY = "prefs_tone";
	public static final String PREFERENCES_VOLUME_KEY = "prefs_volume";
	public static final String PREFERENCES_DEFAULT_TONE="prefs_default_tone";
	public static final String PREFERENCES_TTS = "prefs_tts";
	
	public static final String PREFERENCES_SWAP_SORT="prefs_sort_swap";
	public static final String PREFERENCES_BACKUP_KEY="prefs_backup";
	
	public static final String PREFERENCES_CREDITS = "prefs_credits";
	public static final String PREFERENCES_HELP = "prefs_help";
	public static final String PREFERENCES_TOS = "prefs_tos";
	
	public static final String PREFERENCES_SD_CARD_RESTORE="prefs_sd_card_backup";
	
	/**
	 * These handles are kept so that listeners and onActivityResult can later change summaries and
	 * enabled state.
	 */
	Preference mBackup;
	Preference mTone;
	Preference mVolume;
	Preference mUseDefault;
	Preference mSDRestore;
	
	/**
	 * These views belong to the volume dialog; onCreateDialog assigns them when it builds the
	 * dialog, and onProgressChanged updates them.
	 */
	TextView mVolumeIndicator;
	SeekBar mVolumeSlider;
	
	
	/**
	 * This id is passed to showDialog for the volume dialog; onCreateDialog hands any other id to
	 * the superclass.
	 */
	public static final int DIALOG_OPTION=101;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setTheme();
		setContentView(R.layout.settings);
		// The preferences must be loaded before setUpViews, which looks them up by key.
		addPreferencesFromResource(R.xml.preferences);
		setUpViews();
	}
	
	@Override
	protected void onDestroy() 
	{
		// Releases any sample still playing so its audio stops with the screen.
		stopPlayBack();
		super.onDestroy();
	}
	
	private void setTheme()
	{
		// Utils.getTheme maps the stored theme value to a style resource.
		int theme = getSharedPreferences("sticky_prefs",MODE_PRIVATE).getInt("theme",R.style.Theme_0);
        setTheme(Utils.getTheme(theme));
	}

	void setUpViews()
	{
		mBackup = findPreference(PREFERENCES_BACKUP_KEY);
		mBackup.setOnPreferenceClickListener(backupPreferenceClick);
		
		mTone = findPreference(PREFERENCES_TONE_KEY);
		mTone.setOnPreferenceClickListener(tonePreferenceClick);
		
		mVolume = findPreference(PREFERENCES_VOLUME_KEY);
		mVolume.setOnPreferenceClickListener(toneVolumePreferenceClick);
		
		mUseDefault = findPreference(PREFERENCES_DEFAULT_TONE);
		mUseDefault.setOnPreferenceClickListener(defaultToneVolumePreferenceClick);
		
		mSDRestore=findPreference(PREFERENCES_SD_CARD_RESTORE);
		mSDRestore.setOnPreferenceClickListener(sdRestoreClick);
		
		// Help opens the bundled FAQ page in WebViewActivity; returning false leaves the
		// preference's default click handling in place.
		findPreference(PREFERENCES_HELP).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				Intent intent = new Intent(SettingsActivity.this,WebViewActivity.class);
				intent.putExtra("url", "file:///android_asset/faq_sticky.html");
				intent.putExtra("title", getString(R.string.help_faq));
				startActivity(intent);
				return false;
			}
		});
		
		findPreference(PREFERENCES_TOS).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				Intent intent = new Intent(SettingsActivity.this,WebViewActivity.class);
				intent.putExtra("url", "file:///android_asset/tos_sticky_pro.html");
				intent.putExtra("title", getString(R.string.tos_title));
				// The tos extra makes WebViewActivity show its accept button while the terms are
				// not yet accepted.
				intent.putExtra("tos", true);
				startActivity(intent);
				return false;
			}
		});
		
		// Credits needs no listener, because a preference with an intent starts that intent when
		// clicked.
		Intent intent = new Intent(SettingsActivity.this,CreditsActivity.class);
		findPreference(PREFERENCES_CREDITS).setIntent(intent);
		
		//set tone
		SharedPreferences prefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
		// A missing or empty URI, or one RingtoneManager cannot resolve, falls through to showing
		// the title of the system default alarm.
		String toneUri = prefs.getString("tone", null);
		Ringtone mCurrentTone = null;
		if(!TextUtils.isEmpty(toneUri)) 
		{
			mCurrentTone = RingtoneManager.getRingtone(this, Uri.parse(toneUri));
		}
		if(mCurrentTone != null) 
		{
			mTone.setSummary(mCurrentTone.getTitle(this));
		} 
		else 
		{
			Uri defaultTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

			if(defaultTone != null) 
			{
				Ringtone r = RingtoneManager.getRingtone(this, defaultTone);
				mTone.setSummary(r.getTitle(this));
			}
		}
		
		//set volume
		int volume = (getSharedPreferences("sticky_prefs", MODE_PRIVATE).getInt("tonevolume", 4))+1;
		// For the default step of 4, the summary reads 50%, since (4+1)*10 = 50.
		mVolume.setSummary((volume*10) + "%");
		
		// The checkbox state is read from the preference manager's own file, not sticky_prefs;
		// while it is checked the bundled tone is used, so the tone picker is disabled.
		boolean useDefaultTone=getPreferenceManager().getSharedPreferences().getBoolean(PREFERENCES_DEFAULT_TONE, true);
		if(useDefaultTone)
		{
			mTone.setEnabled(false);
		}
		
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request code 0 is the ringtone picker started by tonePreferenceClick.
		if(requestCode == 0 && resultCode == RESULT_OK) 
		{
			Uri selectedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

			if (selectedUri != null) 
			{

				Ringtone r = RingtoneManager.getRingtone(this, selectedUri);
				// Only a URI that resolves to a ringtone is saved; otherwise the earlier choice
				// stays and a toast is shown.
				if(r != null) 
				{
					mTone.setSummary(r.getTitle(this));
					getSharedPreferences("sticky_prefs", MODE_PRIVATE).edit().putString("tone",selectedUri.toString()).commit();
				} 
				else 
				{
					Toast.makeText(this, getString(R.string.invalid_rt),Toast.LENGTH_SHORT).show();
				}
			}
			else 
			{
				// A null pick stores an empty string, which setUpViews and playSample treat as no
				// choice and replace with the system default alarm.
				getSharedPreferences("sticky_prefs", MODE_PRIVATE).edit().putString("tone","").commit();
				mTone.setSummary(R.string.alarm_tone_default);
			}
		
		}
		else if(requestCode==1||requestCode==2)
		{
			if(resultCode==RESULT_OK)
			{
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{	
		if(id!=DIALOG_OPTION)
		{
			return super.onCreateDialog(id);
		}
		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
		// The OK button only closes the dialog, because each slider move is already saved as it
		// happens.
		builder.setTitle(R.string.alarm_volume).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				
			}
		});
		
		int volume=getSharedPreferences("sticky_prefs", MODE_PRIVATE).getInt("tonevolume", 4);
		View root = getLayoutInflater().inflate(R.layout.volume_slider, null);
		mVolumeIndicator=(TextView)root.findViewById(R.id.volume_value);
		mVolumeSlider=(SeekBar)root.findViewById(R.id.volume_slider);
		
		mVolumeIndicator.setText(((volume+1)*10)+"%");
		// Progress is set before the listener is attached, so opening the dialog neither saves the
		// value nor starts a sample.
		mVolumeSlider.setProgress(volume);
		mVolumeSlider.setOnSeekBarChangeListener(this);
		builder.setView(root);
		AlertDialog dialog = builder.create();
		// However the dialog is closed, the sample stops.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{
            @Override
            public void onDismiss(DialogInterface dialog) 
            {
            	stopPlayBack();
            }
        });
		
		return dialog;
	}
	
	Preference.OnPreferenceClickListener backupPreferenceClick = new Preference.OnPreferenceClickListener() 
	{
		@Override
		public boolean onPreferenceClick(Preference preference) 
		{
			Intent intent = new Intent(SettingsActivity.this,NewDropboxBackupActivity.class);
			// Request code 1 is matched in onActivityResult.
			startActivityForResult(intent, 1);//NewDropboxBackupActivity
			return false;
		}
	};
	Preference.OnPreferenceClickListener tonePreferenceClick = new Preference.OnPreferenceClickListener() 
	{
		@Override
		public boolean onPreferenceClick(Preference preference) 
		{
			// Offers all ringtone types without a silent entry and preselects the saved tone when
			// there is one; the result comes back with request code 0.
			Intent alarmSound = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			alarmSound.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
			alarmSound.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);

			SharedPreferences prefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
			String toneUri = prefs.getString("tone", null);
			if(!TextUtils.isEmpty(toneUri)) 
			{
				alarmSound.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(toneUri));
			}
			alarmSound.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.alarm_tone));
			startActivityForResult(alarmSound, 0);
			return true;
		}
	};
	
	Preference.OnPreferenceClickListener defaultToneVolumePreferenceClick = new Preference.OnPreferenceClickListener() 
	{
		@Override
		public boolean onPreferenceClick(Preference preference) 
		{
			CheckBoxPreference pref=(CheckBoxPreference)preference;
			// Copies the checkbox state into sticky_prefs under "usedefaulttone", where playSample
			// reads it, and enables the tone picker only while the bundled tone is not in use.
			getSharedPreferences("sticky_prefs", MODE_PRIVATE).edit().putBoolean("usedefaulttone",pref.isChecked()).commit();
			if(pref.isChecked())
			{
				mTone.setEnabled(false);
			}
			else
			{
				mTone.setEnabled(true);
			}
			
			return true;
		}
	};
	
	
	Preference.OnPreferenceClickListener toneVolumePreferenceClick = new Preference.OnPreferenceClickListener() 
	{
		@Override
		public boolean onPreferenceClick(Preference preference) 
		{
			// The dialog is built by onCreateDialog through the DIALOG_OPTION id.
			showDialog(DIALOG_OPTION);
			
			return true;
		}
	};
	Preference.OnPreferenceClickListener sdRestoreClick= new Preference.OnPreferenceClickListener() 
	{
		@Override
		public boolean onPreferenceClick(Preference preference) 
		{
			Intent intent = new Intent(SettingsActivity.this,BackupRestoreActivity.class);
			// Request code 2 is matched in onActivityResult.
			startActivityForResult(intent, 2);
			return false;
		}
	};
	
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) 
	{
		// Each move saves the step at once; for example, progress 6 shows 70% and plays at volume
		// 0.7.
		mVolumeIndicator.setText(((progress+1)*10)+"%");
		mVolume.setSummary(((progress+1)*10)+"%");
		getSharedPreferences("sticky_prefs", MODE_PRIVATE).edit().putInt("tonevolume", progress).commit();
		// A new sample starts only when none is playing, so dragging adjusts the current sample
		// rather than restarting it, and once a sample ends the next move starts another.
		if(mMediaPlayer==null||!mMediaPlayer.isPlaying())
		{
			playSample();
		}
		
		if(mMediaPlayer!=null&&mMediaPlayer.isPlaying())
		{
			// playSample already applies the saved volume, so this call matters for a sample that
			// was already playing.
			mMediaPlayer.setVolume((progress+1.0f)/10,(progress+1.0f)/10);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
		
	
	}
	
	
	MediaPlayer mMediaPlayer;
	/**
	 * Releases any previous player and raises the system alarm stream to its maximum. It then uses
	 * the bundled tone when "usedefaulttone" is on, which is the default, or else the saved URI or
	 * the system default alarm. If that source cannot be set, it falls back to the bundled tone,
	 * and an IOException is only printed.
	 */
	void playSample() 
	{
			
			try 
			{
				if(mMediaPlayer!=null)
				{
					mMediaPlayer.release();
				}
				AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				// With the stream at its maximum and no flags, the player's own volume alone
				// scales the loudness of the sample.
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
				mMediaPlayer=null;

				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				boolean fallback=getSharedPreferences("sticky_prefs",MODE_PRIVATE).getBoolean("usedefaulttone", true);
				if(fallback)
				{
					//the default tone is the bundled one
					setDataSourceFromResource(getResources(), mMediaPlayer, R.raw.fallbackring);
					
				}
				else
				{
					String toneUri=getSharedPreferences("sticky_prefs",MODE_PRIVATE).getString("tone",null);
					try
					{
						Uri resolvedUri;
						if(!TextUtils.isEmpty(toneUri)) 
						{
							resolvedUri=Uri.parse(toneUri);
						}
						else
						{
							resolvedUri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
						}
						mMediaPlayer.setDataSource(getApplicationContext(), resolvedUri);
					}
					catch(Exception e)
					{
						//failure to play; try playing the default alert tone
						setDataSourceFromResource(getResources(), mMediaPlayer, R.raw.fallbackring);
					}
				}
				startAlarm(mMediaPlayer);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
	}
	
	/**
	 * Points the player at the raw resource by its offset and length, then closes the descriptor
	 * once it has been handed over.
	 */
	private void setDataSourceFromResource(Resources resources, MediaPlayer player, int res) throws IOException {
		AssetFileDescriptor afd = resources.openRawResourceFd(res);
		if (afd != null) {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
		}
	}
	
	private void startAlarm(MediaPlayer player) throws IOException,IllegalArgumentException, IllegalStateException 
	{

		player.setAudioStreamType(AudioManager.STREAM_ALARM);
		// Here the step defaults to 5 when unset, so the sample plays at 0.6.
		int volume = getSharedPreferences("sticky_prefs", MODE_PRIVATE).getInt("tonevolume", 5)+1;
		player.setVolume(volume/10.0F, volume/10.0F);
		
		player.setLooping(false);
        
		// prepare is synchronous and must finish before start.
		player.prepare();
		player.start();
	}

	void stopPlayBack()
	{
		if(mMediaPlayer!=null)
		{
			mMediaPlayer.release();
		}
		// Nulling the field lets onProgressChanged start a fresh sample on the next slider move.
		mMediaPlayer=null;
	}
	
}
