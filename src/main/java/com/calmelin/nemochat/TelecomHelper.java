/*
 * Connects the app to the Android telecom framework through a self-managed phone account whose
 * handle points at NemoConnectionService. Reporting a call first registers that account, then
 * packs the caller details into extras and asks TelecomManager to add an incoming call. The
 * framework then calls NemoConnectionService with those extras. Failures are logged and, when
 * reporting, returned as false rather than thrown.
 */
package com.calmelin.nemochat;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

/**
 * Helper-Klasse für die Telecom-Integration (System-Level Incoming-Call-UI).
 * Registriert einen eigenen PhoneAccount und meldet eingehende Anrufe
 * über TelecomManager.
 */
public class TelecomHelper {
    private static final String TAG = "NemoTelecom";
    /**
     * Together with the NemoConnectionService component, this id forms the account handle.
     * Changing it makes the next registration a different account.
     */
    private static final String ACCOUNT_ID = "nemo_chat_calls";

    /**
     * Builds a new handle on each call. The component and id are fixed, so every call yields an
     * equal handle.
     */
    public static PhoneAccountHandle getPhoneAccountHandle(Context ctx) {
        ComponentName component = new ComponentName(ctx, NemoConnectionService.class);
        return new PhoneAccountHandle(component, ACCOUNT_ID);
    }

    /**
     * Registriert den PhoneAccount, über den der Telecom-Stack
     * NemoConnectionService erreicht.
     */
    public static void registerPhoneAccountIfNeeded(Context ctx) {
        TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
        // Without a TelecomManager, nothing is registered and nothing is logged.
        if (tm == null) return;

        PhoneAccount account = PhoneAccount.builder(getPhoneAccountHandle(ctx), "NemoChat")
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            .setShortDescription("NemoChat Calls")
            .build();

        try {
            // Registration happens on every call, with no check for an existing account. Failures
            // are logged and swallowed.
            tm.registerPhoneAccount(account);
            Log.d(TAG, "\u2605 PhoneAccount registriert");
        } catch (Exception e) {
            Log.e(TAG, "\u2605 PhoneAccount Registrierung fehlgeschlagen: " + e.getMessage());
        }
    }

    /**
     * Meldet einen eingehenden Anruf über TelecomManager.
     * Erfordert MANAGE_OWN_CALLS Berechtigung und eine registrierte PhoneAccount.
     * Wenn das fehlschlägt (Permission fehlt, Telekom blockt), gibt die Funktion false zurück.
     */
    public static boolean reportIncomingCall(
        Context ctx,
        String callId,
        String callerName,
        String callerPeerId,
        String mediaType
    ) {
        TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
        if (tm == null) {
            Log.e(TAG, "\u2605 TelecomManager nicht verfügbar");
            return false;
        }

        // Registering first means the handle below refers to a registered account when the call is
        // added.
        registerPhoneAccountIfNeeded(ctx);

        PhoneAccountHandle handle = getPhoneAccountHandle(ctx);
        // These keys are exactly the ones NemoConnectionService reads back from the request
        // extras.
        Bundle extras = new Bundle();
        extras.putString("callId", callId);
        extras.putString("callerName", callerName);
        extras.putString("callerPeerId", callerPeerId);
        extras.putString("mediaType", mediaType);
        extras.putParcelable(
            TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
            Uri.fromParts("nemo", callerName != null ? callerName : "unknown", null)
        );

        try {
            // True only means the request was handed over. If the framework then cannot create the
            // connection, it reports that through onCreateIncomingConnectionFailed.
            tm.addNewIncomingCall(handle, extras);
            Log.d(TAG, "\u2605 addNewIncomingCall gemeldet: " + callId);
            return true;
        } catch (SecurityException e) {
            Log.e(TAG, "\u2605 MANAGE_OWN_CALLS fehlt oder Telecom blockt: " + e.getMessage());
            return false;
        } catch (Exception e) {
            Log.e(TAG, "\u2605 addNewIncomingCall Fehler: " + e.getMessage());
            return false;
        }
    }
}
