/*
 * Builds the telecom connection for an incoming call that TelecomHelper reported. It reads the
 * caller details from the request extras, creates a self-managed NemoConnection in the ringing
 * state and hands it to the framework. When the framework cannot create the connection, it starts
 * CallForegroundService directly with the same details.
 */
package com.calmelin.nemochat;

import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

/**
 * ConnectionService für eingehende Nemo-Anrufe.
 * Wird vom Android-Telekom-Stack aufgerufen, sobald über TelecomManager
 * addNewIncomingCall gemeldet wird.
 */
public class NemoConnectionService extends ConnectionService {
    private static final String TAG = "NemoConnectionService";

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        BaseBundle extras = request.getExtras();
        // The defaults apply only when the whole extras bundle is missing. If the bundle exists
        // but lacks a key, getString returns null: no "callerName" entry gives a null name, not
        // "Nemo-Anruf".
        String callId = extras != null ? extras.getString("callId") : "";
        String callerName = extras != null ? extras.getString("callerName") : "Nemo-Anruf";
        String callerPeerId = extras != null ? extras.getString("callerPeerId") : "";
        String mediaType = extras != null ? extras.getString("mediaType") : "audio";

        Log.d(TAG, "\u2605 [DIAG-3b] onCreateIncomingConnection: callId=" + callId + " caller=" + callerName);

        // Creating the connection also makes it the one returned by
        // NemoConnection.getCurrentConnection().
        NemoConnection connection = new NemoConnection(getApplicationContext(), callId, callerName, callerPeerId, mediaType);
        connection.setCallerDisplayName(callerName, TelecomManager.PRESENTATION_ALLOWED);
        connection.setConnectionCapabilities(Connection.CAPABILITY_SUPPORT_HOLD);
        // The self-managed property matches the CAPABILITY_SELF_MANAGED account that TelecomHelper
        // registers.
        connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        // The caller name is used as the scheme-specific part of a "nemo:" URI, "unknown" when null.
        connection.setAddress(Uri.fromParts("nemo", callerName != null ? callerName : "unknown", null), TelecomManager.PRESENTATION_ALLOWED);
        // Ringing is the state the framework expects for a new incoming connection. The answer or
        // reject callbacks then move it on.
        connection.setRinging();
        return connection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Log.e(TAG, "\u2605 Incoming Connection fehlgeschlagen — Fallback auf ForegroundService");
        // Fallback: nutze den bestehenden CallForegroundService
        BaseBundle extras = request.getExtras();
        String callerName = extras != null ? extras.getString("callerName") : "Nemo-Anruf";
        String callerPeerId = extras != null ? extras.getString("callerPeerId") : "";
        String callId = extras != null ? extras.getString("callId") : "";
        String mediaType = extras != null ? extras.getString("mediaType") : "audio";

        // A failure here is only logged, and nothing further is attempted.
        try {
            Intent svc = new Intent(this, CallForegroundService.class);
            svc.putExtra("callerName", callerName);
            svc.putExtra("callId", callId);
            svc.putExtra("callerPeerId", callerPeerId);
            svc.putExtra("mediaType", mediaType);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(svc);
            } else {
                startService(svc);
            }
        } catch (Exception e) {
            Log.e(TAG, "\u2605 Auch Fallback fehlgeschlagen: " + e.getMessage());
        }
    }
}
