/*
 * Shows the incoming-call screen and carries out accept or decline, either from its own buttons or
 * directly when launched with an "action" extra from the notification buttons. Accepting silences
 * CallForegroundService, then accepts through the current NemoConnection or, when there is none,
 * records a pending accept in "nemo_call" preferences; either way it then opens MainActivity.
 * Declining cancels the notification, posts a reject to the relay on a background thread, stops
 * the service, and then rejects the connection or clears the pending data.
 */
package com.calmelin.nemochat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

public class IncomingCallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.util.Log.d("IncomingCall", "★ [DIAG-7] IncomingCallActivity.onCreate, callerName=" + getIntent().getStringExtra("callerName") + " action=" + getIntent().getStringExtra("action"));

        // ★ Bildschirm + Lockscreen + Sperrsperre aufwecken
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            // From API 27 the activity itself requests showing over the lock screen and turning
            // the display on; older versions need the equivalent window flags.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keeps the display on for as long as this screen is shown, on every version.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The notification's accept and decline buttons set this extra. The content and
        // full-screen intents leave it null, which falls through to the normal screen.
        String action = getIntent().getStringExtra("action");

        // ★ ACCEPT — sofort akzeptieren und MainActivity starten
        if ("accept".equals(action)) {
            // Both action branches return before setContentView, so no layout is inflated for
            // them.
            acceptCall();
            return;
        }

        // ★ DECLINE — sofort ablehnen und schließen
        if ("decline".equals(action)) {
            declineCall();
            return;
        }

        // ★ Normaler Anrufbildschirm anzeigen
        setContentView(R.layout.incoming_call_activity);

        String callerName = getIntent().getStringExtra("callerName");
        String mediaType  = getIntent().getStringExtra("mediaType");

        TextView tvName    = findViewById(R.id.tvCallerName);
        TextView tvType    = findViewById(R.id.tvCallType);
        Button   btnAccept = findViewById(R.id.btnAccept);
        Button   btnDecline= findViewById(R.id.btnDecline);

        // A missing caller name shows a fixed fallback text. Any media type other than "video",
        // null included, is shown as an audio call.
        tvName.setText(callerName != null ? callerName : "Unbekannt");
        tvType.setText("video".equals(mediaType) ? "Videoanruf" : "Audioanruf");

        btnAccept.setOnClickListener(v -> acceptCall());
        btnDecline.setOnClickListener(v -> declineCall());
    }

    private void acceptCall() {
        // ★ Service-Ton stoppen (Vibration + Ringtone) — Service BLEIBT AKTIV für Call-Lifetime
        stopServiceAlerts();

        // The current connection decides the path: a live one is accepted directly, otherwise the
        // call data goes to preferences for later pickup.
        NemoConnection conn = NemoConnection.getCurrentConnection();
        if (conn != null) {
            // ★ Direkter Accept über die bestehende Connection
            conn.acceptFromUi();
        } else {
            // Fallback: nur wenn keine Connection vorhanden
            android.content.SharedPreferences prefs = getSharedPreferences("nemo_call", MODE_PRIVATE);
            // The fallback entries copy the launching intent's extras and stamp the accept time in
            // epoch milliseconds. The service's timeout clears these same preferences.
            prefs.edit()
                .putString("pending_call_id",        getIntent().getStringExtra("callId"))
                .putString("pending_caller_peer_id",  getIntent().getStringExtra("callerPeerId"))
                .putString("pending_caller_name",     getIntent().getStringExtra("callerName"))
                .putString("pending_media_type",      getIntent().getStringExtra("mediaType"))
                .putBoolean("pending_call_accepted",  true)
                .putLong("pending_call_time",         System.currentTimeMillis())
                .apply();
        }
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.putExtra("fromCall", true);
        // Carries the call's extras, so MainActivity stores the same call that was accepted.
        mainIntent.putExtras(getIntent());
        // finish runs right after MainActivity is started, so going back does not return to the
        // ringing screen.
        startActivity(mainIntent);
        finish();
    }

    private void declineCall() {
        // CALL_NOTIFICATION_ID must match NOTIFICATION_ID in CallForegroundService.
        cancelNotification();

        // ★ Expliziten REJECT-Signal an Anrufer schicken via HTTP an Relay
        String callId = getIntent().getStringExtra("callId");
        String callerPeerId = getIntent().getStringExtra("callerPeerId");
        // The relay is told first. The request runs on its own thread, so it does not hold up the
        // local shutdown that follows.
        notifyCallerReject(callId, callerPeerId);

        NemoConnection conn = NemoConnection.getCurrentConnection();
        // Both branches stop the service. With a connection, the connection is also rejected;
        // without one, the pending-call preferences are cleared instead.
        if (conn != null) {
            stopCallService();
            conn.rejectFromUi();
        } else {
            stopCallService();
            getSharedPreferences("nemo_call", MODE_PRIVATE).edit().clear().apply();
        }
        finish();
    }

    private void notifyCallerReject(String callId, String callerPeerId) {
        // Without both ids the relay cannot address the caller, so nothing is sent.
        if (callId == null || callerPeerId == null) return;
        // The network call runs on a new thread because Android does not allow network access on
        // the main thread. The activity may already be finished by the time it completes.
        new Thread(() -> {
            try {
                // The relay's base address is a setting in "nemo_data" (NemoBridge.saveData).
                String relayUrl = getSharedPreferences("nemo_data", MODE_PRIVATE)
                        .getString("relay_url", "https://relay.example");
                // The endpoint path is appended to the stored base address as is, so a base that
                // ends in a slash yields a double slash.
                java.net.URL url = new java.net.URL(relayUrl + "/api/call-session/end");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                // Connect and read are each capped at 5 seconds, so an unreachable relay ends the
                // thread within roughly 10 seconds.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                JSONObject body = new JSONObject();
                // The body holds the call id, the caller's peer id as targetPeerId, and a fixed
                // reason text.
                body.put("callId", callId);
                body.put("targetPeerId", callerPeerId);
                body.put("reason", "Abgelehnt");
                String json = body.toString();
                try {
                    try (java.io.OutputStream out = conn.getOutputStream()) {
                        out.write(json.getBytes("UTF-8"));
                    }
                    // getResponseCode waits for the server's reply, which completes the exchange;
                    // the status code is only logged.
                    android.util.Log.d("IncomingCall", "★ Reject HTTP an Relay: " + conn.getResponseCode());
                } finally {
                    // disconnect runs even when writing or reading throws.
                    conn.disconnect();
                }
            } catch (Exception e) {
                // Any failure, URL and JSON errors included, is only logged, and the decline still
                // proceeds locally.
                android.util.Log.w("IncomingCall", "★ Reject HTTP fehlgeschlagen: " + e.getMessage());
            }
        }).start();
    }

    private void stopServiceAlerts() {
        try {
            // ★ STOP_ALERTS — stoppt nur Ton/Vibration, Service bleibt aktiv für Call-Lifetime
            Intent stopIntent = new Intent(this, CallForegroundService.class);
            // STOP_ALERTS leaves the service running. startForegroundService is used from Android
            // O on, plain startService before that.
            stopIntent.setAction(CallForegroundService.ACTION_STOP_ALERTS);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(stopIntent);
            } else {
                startService(stopIntent);
            }
        } catch (Exception e) { android.util.Log.w("IncomingCall", "Stop-Alerts fehlgeschlagen: " + e.getMessage()); }
    }

    private void stopCallService() {
        try {
            Intent stopIntent = new Intent(this, CallForegroundService.class);
            // On STOP_CALL the service disconnects and destroys the current connection itself and
            // then stops.
            stopIntent.setAction(CallForegroundService.ACTION_STOP_CALL);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(stopIntent);
            } else {
                startService(stopIntent);
            }
        } catch (Exception e) { android.util.Log.w("IncomingCall", "Service-Stop fehlgeschlagen: " + e.getMessage()); }
    }

    private void cancelNotification() {
        android.app.NotificationManager nm = getSystemService(NotificationManager.class);
        // Removes the call notification by id so it disappears at once, without waiting for the
        // service to stop.
        if (nm != null) nm.cancel(NemoCallService.CALL_NOTIFICATION_ID);
    }
}
