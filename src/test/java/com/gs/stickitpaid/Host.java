package com.gs.stickitpaid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a run that Robolectric leaves out: it installs the providers the manifest
 * declares, brings an activity that another one started to the front, and hands its result back.
 */
public class Host {

    /**
     * Does what Android has done when the app's process starts on a device: its shared storage
     * is mounted, its media plays, its network is up, the app's static state is new, the
     * providers the manifest declares (WorkManager's start-up, search suggestions, FileProvider)
     * are installed, and the alarm manager fires each alarm when the clock reaches it.
     */
    public static void startProcess() {
        // androidx.startup and WorkManager keep their instances (tied to the last test's app) in statics.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerImpl.setDelegate(null);
        DBManager.mDBManager = null;
        NoteItActivity.mDbManager = null;
        NoteItActivity.sUnlocked = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The device's sound files (its default alarm tone, the app's raw tones) play for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        online();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.gs.stickitpaid.androidx-startup");
        Robolectric.setupContentProvider(FileProvider.class);
        Robolectric.setupContentProvider(SearchSuggestionProvider.class);
        ShadowAlarmManager.setAutoSchedule(true);
    }

    /** The device is on a working network (connected and validated, as WorkManager's network constraint asks). */
    private static void online() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** In a new process where the user accepted the terms, opens the app on its grid of notes. */
    public static NoteItActivity openNotes() {
        startProcess();
        acceptTerms();
        NoteItActivity main = launch(NoteItActivity.class);
        idle();
        return main;
    }

    /** Accepts the terms as the user does on the first launch. */
    public static void acceptTerms() {
        RuntimeEnvironment.getApplication().getSharedPreferences("sticky_prefs", 0).edit()
                .putBoolean("tos_accepted", true).commit();
    }

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    public static ActivityController<?> controller(Activity activity) {
        return CONTROLLERS.get(activity);
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Brings the activity that from started last to the front, as the system would. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        ActivityController<?> below = controller(from);
        if (below != null) below.pause().stop();
        return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /**
     * Closes child (finished or not) and brings parent back: hands it child's result when child
     * was started for one, then restarts and resumes it.
     */
    public static void back(Activity parent, Activity child) {
        if (!child.isFinishing()) child.finish();
        controller(child).pause().stop().destroy();
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        controller(parent).restart().start().resume();
        idle();
    }

    /** Idles until done holds, for up to 30 s, as answers from the network take longer than idle(). */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 30 && !done.call(); i++) idle();
        assertTrue(done.call());
    }

    /** Lets the app's worker threads finish and runs what they posted to the main thread. */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * The device clock. It keeps up with the wall clock, which Calendar reads, and the app reads
     * it through System.currentTimeMillis when its package is instrumented
     * (@Config(instrumentedPackages = "com.gs.stickitpaid")).
     */
    public static long now() {
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        return SystemClock.elapsedRealtime();
    }

    /** Runs the device clock on to time; the alarms due on the way fire. */
    public static void advanceTo(long time) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, time - now())));
        idle();
    }
}
