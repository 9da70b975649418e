/*
 * Static wrappers around platform calls from API 24 and 26: a notification channel, a biometric
 * prompt builder, an activity's main executor, a keystore key spec builder and stopping a
 * service's foreground state. Callers reach these APIs through this class instead of touching them
 * directly.
 */
package com.gs.stickitpaid;

import android.app.NotificationChannel;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;

import androidx.annotation.RequiresApi;

import com.gs.stickitpaid.activity.AuthenticationActivity;

import java.util.concurrent.Executor;

@RequiresApi(Build.VERSION_CODES.O)
public final class BackupServiceApiHelper {
    /**
     * Does nothing and returns at once.
     */
    public static void noOp() {

    }

    public static NotificationChannel createNotificationChannel(final String channelId, final CharSequence channelName, final int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

    public static BiometricPrompt.Builder createBiometricPromptBuilder(final Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static Executor getMainExecutor(final AuthenticationActivity activity) {
        return activity.getMainExecutor();
    }
    public static KeyGenParameterSpec.Builder createKeyGenParameterSpecBuilder(final String keystoreAlias, final int keyProperties) {
        return new KeyGenParameterSpec.Builder(keystoreAlias, keyProperties);
    }

    /**
     * Marked for API 24, lower than the class-level mark, and BackupService calls it only on API
     * 24 and above.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    public static void stopForeground(BackupService backupService, int removeFlag) {
        backupService.stopForeground(removeFlag);
    }
}
