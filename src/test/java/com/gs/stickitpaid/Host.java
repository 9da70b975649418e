package com.gs.stickitpaid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a run that Robolectric leaves out: it installs the providers the manifest
 * declares, brings an activity that another one started to the front, and hands its result back.
 */
public class Host {

    /**
     * Does what Android has done when the app's process starts on a device: its shared storage
     * is mounted, the app's static state is new, and WorkManager's start-up provider from the
     * manifest is installed. Its network is up and validated, as WorkManager's network constraint asks.
     */
    public static void startProcess() {
        DBManager.mDBManager = null;
        NoteItActivity.mDbManager = null;
        NoteItActivity.sUnlocked = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), validated);
        // androidx.startup and WorkManager keep their instances (tied to the last test's app) in statics.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerImpl.setDelegate(null);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.gs.stickitpaid.androidx-startup");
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
}
