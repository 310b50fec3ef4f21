/*
 * Represents one incoming call inside the telecom framework and turns the user's choice into
 * stored state. Accepting, from the system UI or the app's own UI, writes the call details plus an
 * accepted flag into the "nemo_call" preferences and marks the connection active. Rejecting or
 * disconnecting stops CallForegroundService, wipes those preferences, reports a disconnect cause
 * and destroys the connection. A static field tracks the most recently created connection so other
 * code can reach it.
 */
package com.calmelin.nemochat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.util.Log;

/**
 * Connection für einen eingehenden Nemo-Anruf.
 * Wird von NemoConnectionService erzeugt und von Android/OEM-Telecom-UI gesteuert.
 */
public class NemoConnection extends Connection {
    private static final String TAG = "NemoConnection";

    /**
     * Each constructor call sets this, so a newer connection replaces an older one. Only the
     * connection that currently holds it clears it.
     */
    private static NemoConnection currentConnection = null;

    private final Context ctx;
    private final String callId;
    private final String callerName;
    private final String callerPeerId;
    private final String mediaType;

    public NemoConnection(Context context, String callId, String callerName, String callerPeerId, String mediaType) {
        // Keeps the application context so the connection does not hold on to the component that
        // created it.
        this.ctx = context.getApplicationContext();
        this.callId = callId;
        this.callerName = callerName;
        this.callerPeerId = callerPeerId;
        this.mediaType = mediaType;
        currentConnection = this;
    }

    public static NemoConnection getCurrentConnection() {
        return currentConnection;
    }

    private void cleanup() {
        // The identity check stops an older connection, when it ends, from clearing a newer one.
        if (currentConnection == this) {
            currentConnection = null;
        }
    }

    /** Annehmen: Daten für NemoChat speichern, Telecom-Connection aktivieren. */
    private void performAccept() {
        SharedPreferences prefs = ctx.getSharedPreferences("nemo_call", Context.MODE_PRIVATE);
        // Writes the same keys NemoCallService stored on arrival, plus pending_call_accepted. The
        // foreground service is not stopped here, and the connection stays current.
        prefs.edit()
            .putString("pending_call_id", callId)
            .putString("pending_caller_peer_id", callerPeerId)
            .putString("pending_caller_name", callerName)
            .putString("pending_media_type", mediaType)
            .putBoolean("pending_call_accepted", true)
            .putLong("pending_call_time", System.currentTimeMillis())
            .apply();

        setActive();
        Log.d(TAG, "\u2605 [DIAG-8] performAccept: Telecom ACTIVE, pending_call_accepted=true");
    }

    /** Ablehnen: ForegroundService stoppen, Pending Call löschen, Telecom-Connection trennen. */
    private void performReject() {
        stopCallForegroundService();
        ctx.getSharedPreferences("nemo_call", Context.MODE_PRIVATE).edit().clear().apply();
        // The REJECTED cause is reported first. cleanup() then runs before destroy(), so
        // getCurrentConnection() no longer returns this connection.
        setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
        cleanup();
        destroy();
    }

    /**
     * Failures are only logged, so reject and disconnect still go on to disconnect the call.
     */
    private void stopCallForegroundService() {
        try {
            Intent stop = new Intent(ctx, CallForegroundService.class);
            stop.setAction(CallForegroundService.ACTION_STOP_CALL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(stop);
            } else {
                ctx.startService(stop);
            }
        } catch (Exception e) {
            Log.w(TAG, "CallForegroundService Stop fehlgeschlagen: " + e.getMessage());
        }
    }

    /** Annehmen über die eigene UI statt über die System-UI. */
    public void acceptFromUi() {
        Log.d(TAG, "\u2605 acceptFromUi: " + callId);
        performAccept();
    }

    public void rejectFromUi() {
        Log.d(TAG, "\u2605 rejectFromUi: " + callId);
        performReject();
    }

    @Override
    public void onAnswer() {
        Log.d(TAG, "\u2605 onAnswer (System-UI): " + callId);
        performAccept();
    }

    @Override
    public void onReject() {
        Log.d(TAG, "\u2605 onReject (System-UI): " + callId);
        performReject();
    }

    /**
     * Same teardown as a rejection, but with the LOCAL cause.
     */
    @Override
    public void onDisconnect() {
        Log.d(TAG, "\u2605 onDisconnect: " + callId);
        stopCallForegroundService();
        ctx.getSharedPreferences("nemo_call", Context.MODE_PRIVATE).edit().clear().apply();
        setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        cleanup();
        destroy();
    }

    @Override
    public void onShowIncomingCallUi() {
        Log.d(TAG, "\u2605 [DIAG-3c] onShowIncomingCallUi: " + callId + " (FG-Service läuft bereits via FCM)");
        // Der CallForegroundService wurde bereits von NemoCallService.onMessageReceived() gestartet.
        // Keine doppelte Notification — wir zeigen kein eigenes Fullscreen-Intent.
    }
}
