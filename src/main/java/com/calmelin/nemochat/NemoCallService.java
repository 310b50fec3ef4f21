/*
 * Receives Firebase push messages and dispatches on their "type" data field. For "incoming_call"
 * it stores the call details in the "nemo_call" preferences, reports the call through
 * TelecomHelper and then starts CallForegroundService whatever that report returns. For
 * "chat_message" it makes sure a high-importance channel exists and posts a notification. For
 * "call_cancel" it clears the stored call when the ids match and asks CallForegroundService to
 * stop. Token refreshes go to the separate "nemo_fcm" preferences.
 */
package com.calmelin.nemochat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Firebase Messaging Service für eingehende Anruf-Push-Benachrichtigungen.
 */
public class NemoCallService extends FirebaseMessagingService {

    private static final String TAG = "NemoCallService";
    static final int      CALL_NOTIFICATION_ID = 9999;

    // ── Chat-Nachrichten ──────────────────────────
    private static final String CHAT_CHANNEL_ID       = "nemo_chat_messages";
    /**
     * Shared by every instance of the service and never reset, so it keeps rising while the
     * process lives. Only its value modulo 50 is used for ids.
     */
    private static int            chatNotificationCounter = 0;

    /**
     * Channels exist only on Android O and later. This runs before every chat notification, and
     * registering an id that already exists does not add a second channel.
     */
    private void createChatNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannelFactory.createChannel(
                CHAT_CHANNEL_ID, "Chat-Nachrichten",
                android.app.NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Benachrichtigungen für Chat-Nachrichten");
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 250, 250, 250});
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }

    /**
     * Zeigt eine High-Priority-Notification für eine neue Chat-Nachricht.
     * Eigener Channel mit IMPORTANCE_HIGH → Head-Up Notification.
     */
    private void showChatNotification(String title, String body) {
        // Tap-Intent: App öffnen
        Intent openApp = new Intent(this, MainActivity.class);
        // NEW_TASK is needed because the activity is started from a service rather than from an
        // activity. CLEAR_TOP closes any activities above an existing MainActivity in its task.
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 3 plus an equal intent yields the same PendingIntent for every chat
        // notification. UPDATE_CURRENT refreshes it, and IMMUTABLE fixes its contents.
        PendingIntent pi = PendingIntent.getActivity(this, 3, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ids cycle through 8000 to 8049. Counter 0 gives 8000 and 49 gives 8049; 50 wraps back to
        // 8000, so the 51st message replaces the first one's notification if it is still shown.
        int id = 8000 + (chatNotificationCounter++ % 50);

        // Private visibility hides the text on a secure lock screen, and auto-cancel removes the
        // notification once it is tapped.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHAT_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle("\uD83D\uDC1F " + title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(pi);

        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(id, b.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        // A missing or unknown type matches none of the branches below, so the message is only
        // logged.
        String type = data.get("type");
        Log.d(TAG, "\u2605 FCM empfangen, type=" + type);

        if ("incoming_call".equals(type)) {
            String callerName   = data.get("callerName");
            String callId       = data.get("callId");
            String callerPeerId = data.get("callerPeerId");
            String mediaType    = data.get("mediaType");

            Log.d(TAG, "\u2605 [DIAG-1] Eingehender Anruf von: " + callerName + " callId=" + callId);

            // Anrufdaten persistent speichern.
            getSharedPreferences("nemo_call", MODE_PRIVATE).edit()
                .putString("pending_call_id",        callId       != null ? callId       : "")
                .putString("pending_caller_peer_id", callerPeerId != null ? callerPeerId : "")
                .putString("pending_caller_name",    callerName   != null ? callerName   : "Anruf")
                .putString("pending_media_type",     mediaType    != null ? mediaType    : "audio")
                .putLong("pending_call_time",        System.currentTimeMillis())
                .apply();
            Log.d(TAG, "\u2605 [DIAG-2] Pending Call gespeichert");

            // The result is only logged. The foreground service below starts whether or not
            // telecom accepted the call.
            boolean telecomOk = TelecomHelper.reportIncomingCall(
                this,
                callId,
                callerName != null ? callerName : "Nemo-Anruf",
                callerPeerId,
                mediaType != null ? mediaType : "audio"
            );

            Log.d(TAG, "\u2605 [DIAG-3] Telecom reportIncomingCall: " + (telecomOk ? "OK" : "FEHLGESCHLAGEN"));

            // Any exception from the service start is caught and logged, so the handler still
            // returns normally.
            try {
                startCallForegroundService(callerName, callId, callerPeerId, mediaType);
                Log.d(TAG, "\u2605 [DIAG-4] ForegroundService gestartet");
            } catch (Exception e) {
                Log.e(TAG, "\u2605 [DIAG-4] ForegroundService FEHLER: " + e.getMessage());
            }
            return;
        }

        if ("chat_message".equals(type)) {
            String title = data.get("title");
            String body  = data.get("body");
            Log.d(TAG, "\u2605 Chat-Nachricht von: " + title);
            createChatNotificationChannel();
            showChatNotification(title == null ? "Nachricht" : title, body != null ? body : "");
            return;
        }

        if ("call_cancel".equals(type)) {
            String callId = data.get("callId");
            Log.d(TAG, "\u2605 Call-Cancel empfangen: callId=" + callId);

            SharedPreferences prefs = getSharedPreferences("nemo_call", MODE_PRIVATE);
            String pendingCallId = prefs.getString("pending_call_id", "");
            // Only a cancel for the stored call clears the preferences, and a null id never
            // matches. clear() removes every key in the "nemo_call" file, not just the call
            // fields.
            if (callId != null && callId.equals(pendingCallId)) {
                // Gespeicherten Pending Call löschen
                prefs.edit().clear().apply();
                Log.d(TAG, "\u2605 Pending Call gelöscht: " + callId);
            }

            // CallForegroundService stoppen
            try {
                // The stop request is sent whether or not the ids matched. It goes out as a
                // service start carrying ACTION_STOP_CALL.
                Intent stopIntent = new Intent(this, CallForegroundService.class);
                stopIntent.setAction(CallForegroundService.ACTION_STOP_CALL);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(stopIntent);
                } else {
                    startService(stopIntent);
                }
                Log.d(TAG, "\u2605 CallForegroundService gestoppt (Cancel)");
            } catch (Exception e) {
                Log.w(TAG, "\u2605 Cancel-Stop fehlgeschlagen: " + e.getMessage());
            }
        }
    }

    /**
     * Passes the caller details as extras. Only mediaType gets a default ("audio"); the others may
     * be null.
     */
    private void startCallForegroundService(String callerName, String callId, String callerPeerId, String mediaType) {
        Intent svc = new Intent(this, CallForegroundService.class);
        svc.putExtra("callerName", callerName);
        svc.putExtra("callId", callId);
        svc.putExtra("callerPeerId", callerPeerId);
        svc.putExtra("mediaType", mediaType != null ? mediaType : "audio");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(svc);
        } else {
            startService(svc);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Logs at most the first 20 characters. Math.min keeps substring in range for shorter
        // tokens, so an 8-character token is logged whole.
        Log.d(TAG, "FCM Token erneuert: " + token.substring(0, Math.min(20, token.length())) + "...");
        // Token in SharedPreferences speichern
        getSharedPreferences("nemo_fcm", MODE_PRIVATE)
            .edit().putString("fcm_token", token).apply();
    }


}
