/*
 * Runs the ringing phase of an incoming call as a foreground service. A plain start posts an
 * ongoing call notification whose tap, full-screen and accept actions open IncomingCallActivity;
 * it also starts looping vibration and a ringtone and arms a 45-second timeout. ACTION_STOP_ALERTS
 * silences the alerts but keeps the service up, while ACTION_STOP_CALL also tears down the current
 * NemoConnection and stops the service. Each path that ends ringing goes through stopAlerts and
 * cancelTimeout, which share the player, vibrator and handler fields, so a new start first clears
 * whatever the previous one left behind.
 */
package com.calmelin.nemochat;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class CallForegroundService extends Service {

    private static final String TAG = "CallForegroundService";

    /**
     * onCreate uses this id to create the channel and onStartCommand uses it to build the
     * notification. The two must stay equal, or the notification is posted to a channel that was
     * never created.
     */
    private static final String CHANNEL_ID = "nemo_telecom_calls_v5";
    /**
     * Single notification id. startForeground reuses it on each new call, so a second incoming
     * call replaces the first notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 9999;

    public static final String ACTION_STOP_CALL = "com.calmelin.nemochat.STOP_CALL";
    public static final String ACTION_STOP_ALERTS = "com.calmelin.nemochat.STOP_ALERTS";

    /**
     * Static and volatile so other threads can read it without a lock. It becomes true only after
     * the ringtone has actually started and is reset in stopAlerts, so a failed ringtone leaves it
     * false even while vibration runs.
     */
    public static volatile boolean isRinging = false;

    private MediaPlayer ringtonePlayer;
    private Vibrator vibrator;
    private android.os.Handler timeoutHandler;
    /**
     * Both are recreated on each start. cancelTimeout needs this same handler and runnable, so
     * replacing them without cancelling first would leave the old runnable armed.
     */
    private Runnable timeoutRunnable;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no call to show, so the service stops at once. Every path returns
        // START_NOT_STICKY, so the system does not recreate the service after killing it.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }

        // Full hang-up. The timeout is cancelled first so it cannot fire after the service is
        // gone, then the alerts stop, then the connection is closed.
        if (ACTION_STOP_CALL.equals(intent.getAction())) {
            Log.d(TAG, "★ STOP_CALL empfangen — Service wird beendet");
            cancelTimeout();
            stopAlerts();
            try {
                NemoConnection conn = NemoConnection.getCurrentConnection();
                if (conn != null) {
                    // The connection is marked disconnected with a LOCAL cause before destroy. Any
                    // exception is only logged, so the service still leaves the foreground and
                    // stops.
                    conn.setDisconnected(new android.telecom.DisconnectCause(android.telecom.DisconnectCause.LOCAL));
                    conn.destroy();
                    Log.d(TAG, "★ NemoConnection disconnected + destroyed");
                }
            } catch (Exception e) {
                Log.w(TAG, "NemoConnection cleanup: " + e.getMessage());
            }
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Sent after the user accepts. Ringing and vibration end and the timeout is cancelled, but
        // the service and its notification stay in the foreground.
        if (ACTION_STOP_ALERTS.equals(intent.getAction())) {
            Log.d(TAG, "★ STOP_ALERTS empfangen — Ringtone+Vibration gestoppt, Service bleibt aktiv");
            cancelTimeout();
            stopAlerts();
            return START_NOT_STICKY;
        }

        // A repeated start while already ringing would otherwise overwrite the fields and leave
        // the old MediaPlayer, vibration and timeout running with no reference left to stop them.
        stopAlerts();
        cancelTimeout();

        String callerName   = intent.getStringExtra("callerName");
        String callId       = intent.getStringExtra("callId");
        String callerPeerId = intent.getStringExtra("callerPeerId");
        String mediaType    = intent.getStringExtra("mediaType");
        Log.d(TAG, "★ [DIAG-5] ForegroundService.onStartCommand: callerName=" + callerName + " callId=" + callId);

        // IncomingCallActivity expliziter Intent
        Intent activityIntent = new Intent(this, IncomingCallActivity.class);
        activityIntent.putExtra("callerName",   callerName);
        activityIntent.putExtra("callId",       callId);
        activityIntent.putExtra("callerPeerId", callerPeerId);
        // mediaType defaults to "audio" when absent, so the activity always receives a value.
        activityIntent.putExtra("mediaType",    mediaType != null ? mediaType : "audio");
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // All three PendingIntents target the same activity and differ only in extras, which
        // PendingIntent matching ignores. The distinct request codes 0, 1 and 2 keep them apart,
        // and FLAG_UPDATE_CURRENT replaces their extras with the newest call's.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // ★ Accept/Decline Action-Buttons
        Intent acceptIntent = new Intent(this, IncomingCallActivity.class);
        acceptIntent.putExtra("callerName",   callerName);
        acceptIntent.putExtra("callId",       callId);
        acceptIntent.putExtra("callerPeerId", callerPeerId);
        acceptIntent.putExtra("mediaType",    mediaType != null ? mediaType : "audio");
        acceptIntent.putExtra("action",       "accept");
        acceptIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent acceptPending = PendingIntent.getActivity(this, 1, acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The decline intent carries only the two ids needed to reject, not the caller name or
        // media type.
        Intent declineIntent = new Intent(this, IncomingCallActivity.class);
        declineIntent.putExtra("action",       "decline");
        declineIntent.putExtra("callId",       callId);
        declineIntent.putExtra("callerPeerId", callerPeerId);
        declineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent declinePending = PendingIntent.getActivity(this, 2, declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // ★ Anruf-Notification mit fullScreenIntent
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle("Eingehender Anruf")
            .setContentText(callerName != null ? callerName : "Unbekannt")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setAutoCancel(false)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .addAction(android.R.drawable.ic_menu_call, "Annehmen", acceptPending)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Ablehnen", declinePending)
            .build();

        // The same notification serves as both the required foreground notice and the visible call
        // alert.
        startForeground(NOTIFICATION_ID, notification);
        Log.d(TAG, "★ [DIAG-6] startForeground() OK, Channel=" + CHANNEL_ID);

        // ★ Vibration nur, wenn das Gerät nicht lautlos ist
        AudioManager am0 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager the ringer mode counts as normal, so vibration still starts.
        int ringerMode = (am0 != null) ? am0.getRingerMode()
                                       : AudioManager.RINGER_MODE_NORMAL;
        // Only silent mode skips vibration; vibrate and normal modes both vibrate.
        if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Times are in milliseconds: start at once, then buzz 1000 and pause 500, three
                // buzzes in all. Repeat index 0 loops the whole 4000 ms cycle until cancel is
                // called.
                long[] pattern = { 0, 1000, 500, 1000, 500, 1000 };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    vibrator.vibrate(pattern, 0);
                }
                Log.d(TAG, "★ Vibration gestartet (ringerMode=" + ringerMode + ")");
            }
        } else {
            Log.d(TAG, "★ Vibration übersprungen (SILENT)");
        }

        // Audio-Modus auf RINGTONE setzen
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Ringtone mode is set before playback starts; stopAlerts sets the mode back to normal.
        if (am != null) am.setMode(AudioManager.MODE_RINGTONE);

        // Ringtone via MediaPlayer (USAGE_NOTIFICATION_RINGTONE) — wird unabhängig vom Ringer-Modus abgespielt
        try {
            // The ringtone plays through this service's own MediaPlayer, which is why the channel
            // below is created without sound.
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtonePlayer = new MediaPlayer();
            ringtonePlayer.setDataSource(this, ringtoneUri);
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            ringtonePlayer.setAudioAttributes(attrs);
            ringtonePlayer.setLooping(true);
            // prepare is synchronous, so start can follow directly. Looping keeps the tone going
            // until stopAlerts runs or the timeout fires.
            ringtonePlayer.prepare();
            ringtonePlayer.start();
            isRinging = true;  // ★ Klingeln aktiv
            Log.d(TAG, "★ Ringtone gestartet (MediaPlayer, USAGE_NOTIFICATION_RINGTONE) — SINGLE SOURCE");
        } catch (Exception e) {
            Log.w(TAG, "Ringtone-Start fehlgeschlagen: " + e.getMessage());
            // A player that failed during setup is released and cleared, so stopAlerts never
            // touches a half-initialized instance. isRinging stays false in this case.
            if (ringtonePlayer != null) ringtonePlayer.release();
            ringtonePlayer = null;
        }

        // The handler is bound to the main looper, so the timeout runs on the same thread as
        // onStartCommand and the stop paths.
        timeoutHandler  = new android.os.Handler(getMainLooper());
        timeoutRunnable = () -> {
            Log.d(TAG, "★ Anruf-Timeout — Service wird gestoppt");
            stopAlerts();
            android.content.SharedPreferences prefs =
                getSharedPreferences("nemo_call", MODE_PRIVATE);
            // Clearing "nemo_call" discards any pending-call entries IncomingCallActivity may have
            // stored, so an unanswered call is not picked up later.
            prefs.edit().clear().apply();
            stopForeground(true);
            stopSelf();
        };
        // 45_000 ms is 45 seconds. STOP_ALERTS, STOP_CALL, a new start and onDestroy all cancel
        // it.
        timeoutHandler.postDelayed(timeoutRunnable, 45_000);

        return START_NOT_STICKY;
    }

    /**
     * Runs on each service creation. Before Android O there are no channels and the method does
     * nothing.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.NotificationManager nm =
                getSystemService(android.app.NotificationManager.class);
            // Alten Kanal entfernen
            if (nm != null) nm.deleteNotificationChannel("nemo_telecom_calls_v4");

            // ★ Kanal ohne Ton und Vibration — Klingeln und Vibration übernimmt der Service
            android.app.NotificationChannel ch = NotificationChannelFactory.createChannel(
                CHANNEL_ID, "Eingehende Anrufe",
                android.app.NotificationManager.IMPORTANCE_HIGH);
            // Sound and vibration are off on the channel because the service produces both itself.
            // Enabling them here would double the alerts.
            ch.setDescription("Benachrichtigungen für eingehende Anrufe");
            ch.enableVibration(false);
            ch.setSound(null, null);
            // Public lockscreen visibility lets the caller name show on a locked screen.
            ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    /**
     * Does nothing until a start has set both the handler and the runnable.
     */
    private void cancelTimeout() {
        if (timeoutHandler != null && timeoutRunnable != null)
            timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Teardown used by every stop path and onDestroy. Each resource is nulled after release, so a
     * second call finds nothing left to stop but still resets the audio mode.
     */
    private void stopAlerts() {
        if (vibrator != null) { vibrator.cancel(); vibrator = null; }
        if (ringtonePlayer != null) {
            try {
                // Exceptions from stop or release are ignored, and the field is cleared either
                // way, so the player is never reused.
                if (ringtonePlayer.isPlaying()) ringtonePlayer.stop();
                ringtonePlayer.release();
                Log.d(TAG, "★ MediaPlayer release OK");
            } catch (Exception e) { }
            ringtonePlayer = null;
        }
        isRinging = false;
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            // Restores normal audio mode and turns the speakerphone off even if this service never
            // turned it on.
            am.setMode(AudioManager.MODE_NORMAL);
            am.setSpeakerphoneOn(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending timeout so it cannot run on a destroyed service, and stops alerts
        // still playing when the system ends the service directly.
        cancelTimeout();
        stopAlerts();
        Log.d(TAG, "★ Service beendet");
    }
}
