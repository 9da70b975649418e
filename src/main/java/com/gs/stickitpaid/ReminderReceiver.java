package com.gs.stickitpaid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gs.stickitpaid.activity.NoteViewActivity;

/**
 * Receives the alarms that ReminderHelper schedules: posts the note's notification, whose id is
 * the note id, plays the chosen tone until REMINDER_STOP and schedules a repeating reminder again
 * for its next day. SET_REMINDERS re-schedules every note's reminder.
 */
public class ReminderReceiver extends BroadcastReceiver {

	static MediaPlayer sPlayer;

	static final BroadcastReceiver sStopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopTone(context);
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		DBManager dbManager = DBManager.getIntance(context);
		if (Constants.ACTION_SET_REMINDERS.equals(intent.getAction())) {
			dbManager.updateReminders(context);
			return;
		}
		Note note = dbManager.findNote(intent.getIntExtra("id", 0));
		// A note deleted since the alarm was set gets no reminder.
		if (note == null)
			return;

		Intent view = new Intent(context, NoteViewActivity.class);
		view.putExtra("id", note.noteid);
		PendingIntent open = PendingIntent.getActivity(context, note.noteid, view,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManagerCompat.from(context).notify(note.noteid,
				new NotificationCompat.Builder(context, Utils.NOTI_CHANNEL_REMINDERS)
						.setSmallIcon(R.drawable.ic_lock_idle_alarm_saver)
						.setContentTitle(context.getString(R.string.app_name))
						.setContentText(note.content)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(note.content))
						.setContentIntent(open)
						.setAutoCancel(true)
						.build());
		playTone(context);

		if (note.isRepeatingAlarm()) {
			ReminderHelper.addReminder(context, note);
		} else {
			dbManager.disableReminder(note);
		}
	}

	/**
	 * The default tone setting plays R.raw.fallbackring; otherwise the chosen tone, or the system
	 * alarm tone when none is chosen, falling back to R.raw.fallbackring when it can't be played.
	 * The volume is the settings' slider position 0..9 (default 4) plus one, in tenths.
	 */
	static synchronized void playTone(Context context) {
		stopTone(context);
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFERENCE_FILE, Context.MODE_PRIVATE);
		Uri uri = null;
		if (!prefs.getBoolean(Constants.PREFERENCE_USE_DEFAULT_TONE, true)) {
			String tone = prefs.getString(Constants.PREFERENCE_TONE, null);
			uri = TextUtils.isEmpty(tone) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(tone);
		}
		MediaPlayer player = new MediaPlayer();
		boolean ready = prepare(context, player, uri) || (uri != null && prepare(context, player, null));
		if (!ready) {
			player.release();
			return;
		}
		float level = (prefs.getInt(Constants.PREFERENCE_TONE_VOLUME, 4) + 1) / 10.0f;
		player.setVolume(level, level);
		player.start();
		sPlayer = player;
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context.getApplicationContext());
		broadcasts.registerReceiver(sStopReceiver, new IntentFilter(Constants.REMINDER_STOP_ALERT_ACTION));
		broadcasts.sendBroadcast(new Intent(Constants.REMINDER_PLAYING));
	}

	/**
	 * Readies the player with the tone at uri, or with R.raw.fallbackring when uri is null.
	 */
	private static boolean prepare(Context context, MediaPlayer player, Uri uri) {
		try {
			if (uri != null) {
				player.setDataSource(context, uri);
			} else {
				AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.fallbackring);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			player.prepare();
			return true;
		} catch (Exception e) {
			player.reset();
			return false;
		}
	}

	static synchronized void stopTone(Context context) {
		if (sPlayer != null) {
			sPlayer.release();
			sPlayer = null;
			LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(sStopReceiver);
		}
	}
}
