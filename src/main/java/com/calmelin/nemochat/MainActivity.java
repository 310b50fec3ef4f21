/*
 * Hosts the Capacitor web app and connects it to Android call, notification and audio features.
 * onCreate sets up the WebView, two notification channels, an FCM token fetch and a delayed
 * permission check, and onNewIntent forwards deep links into JavaScript and repeats the call
 * handling. Incoming-call data arrives as Intent extras, is stored in the nemo_call preferences by
 * handleFcmCallExtras, and is later read and cleared by the page through NemoBridge. Permission
 * handling runs in a fixed order: runtime permissions, then the full-screen-intent setting on
 * newer systems, then a one-time onboarding dialog.
 */
package com.calmelin.nemochat;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {
    /**
     * Flag in PREFS_ONBOARDING that is set once either dialog button is pressed; while it is true
     * showSamsungHintDialog returns at once.
     */
    private static final String KEY_ONBOARDING_DONE = "onboarding_done";
    private static final String PREFS_ONBOARDING = "nemo_onboarding";
    /**
     * Request code that onRequestPermissionsResult matches to continue the permission chain;
     * results with any other code do not continue it.
     */
    private static final int REQ_CORE_PERMISSIONS = 2308;

    /**
     * Last deep-link URI as a string, "" until a VIEW intent with data arrives;
     * NemoBridge.getLaunchUrl reads it from the JavaScript bridge thread.
     */
    private String launchUrl = "";
    /**
     * Both ringtone fields are stopped, released where needed and reset to null by
     * stopRingtoneInternal.
     */
    private Ringtone activeRingtone = null;
    private MediaPlayer bridgeRingtonePlayer = null;

    /**
     * Collects only the permissions not yet granted: POST_NOTIFICATIONS on API 33+, plus CAMERA
     * and RECORD_AUDIO on all versions.
     */
    private void checkAndRequestPermissions() {
        ArrayList<String> needed = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                needed.add("android.permission.POST_NOTIFICATIONS");
            }
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            needed.add("android.permission.CAMERA");
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            needed.add("android.permission.RECORD_AUDIO");
        }
        // Either way the chain reaches checkFullscreenAndShowSamsungHint: directly when nothing is
        // missing, otherwise through onRequestPermissionsResult after the system dialog.
        if (!needed.isEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), REQ_CORE_PERMISSIONS);
        } else {
            checkFullscreenAndShowSamsungHint();
        }
    }

    /**
     * Asks at most once per install, and only while the system still applies battery optimisation
     * to this package.
     */
    private void checkBatteryOptimization() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            SharedPreferences prefs = getSharedPreferences("nemo_battery", MODE_PRIVATE);
            if (!prefs.getBoolean("battery_opt_asked", false)) {
                // The flag is written before the request starts, so a failed or dismissed settings
                // screen still counts as asked.
                prefs.edit().putBoolean("battery_opt_asked", true).apply();
                requestIgnoreBatteryOptimization();
            }
        }
    }

    private void checkFullscreenAndShowSamsungHint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // On API 34+ a missing full-screen-intent permission takes priority: the settings page
            // opens and the onboarding dialog is skipped for this run.
            if (nm != null && !nm.canUseFullScreenIntent()) {
                try {
                    Intent intent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT");
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                    return;
                } catch (Exception e) {
                    // If that settings action cannot be started, the general app details page is
                    // opened instead.
                    openAppSettings();
                    return;
                }
            }
        }
        // Reached below API 34, or when full-screen intents are already allowed.
        showSamsungHintDialog();
    }

    /**
     * Lets the activity appear over the lock screen and wake the display for an incoming call;
     * used when the intent has fromCall set.
     */
    private void enableLockscreenBypass() {
        Log.d("NemoFCM", "★ Lockscreen-Bypass aktiviert (fromCall)");
        int sdk = Build.VERSION.SDK_INT;
        // API 27+ uses the activity methods; older versions need the equivalent window flags.
        if (sdk >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keep-screen-on is set on every version, and disableLockscreenBypass clears it again.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // requestDismissKeyguard exists from API 26; with a secure lock the user still has to
        // authenticate before the keyguard goes away.
        if (km != null && sdk >= Build.VERSION_CODES.O) {
            km.requestDismissKeyguard(this, null);
        }
    }

    /** Undoes enableLockscreenBypass once the call's audio ends, so the app sleeps and locks again. */
    private void disableLockscreenBypass() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        } else {
            getWindow().clearFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Copies call extras into the nemo_call preferences so the web page can fetch them later
     * through getPendingCall.
     */
    private void handleFcmCallExtras(Intent intent) {
        if (intent == null) return;
        String callId = intent.getStringExtra("callId");
        if (callId != null && !callId.isEmpty()) {
            String callerPeerId = intent.getStringExtra("callerPeerId");
            String callerName = intent.getStringExtra("callerName");
            String mediaType = intent.getStringExtra("mediaType");
            Log.d("NemoFCM", "★ FCM Call-Extras aus Intent: callId=" + callId);
            // Missing extras get defaults; for example, an intent carrying only callId "c1" stores
            // peer "", name "Anruf" and media type "audio", plus the current time for the 90 s
            // expiry check.
            getSharedPreferences("nemo_call", MODE_PRIVATE)
                    .edit()
                    .putString("pending_call_id", callId)
                    .putString("pending_caller_peer_id", callerPeerId != null ? callerPeerId : "")
                    .putString("pending_caller_name", callerName != null ? callerName : "Anruf")
                    .putString("pending_media_type", mediaType != null ? mediaType : "audio")
                    .putLong("pending_call_time", System.currentTimeMillis())
                    .apply();
            // Removing callId means a later pass over the same Intent object stores nothing and
            // does not overwrite the stored time.
            intent.removeExtra("callId");
        }
    }

    /**
     * Failures are ignored, so callers fall back to doing nothing when the settings page cannot be
     * opened.
     */
    private void openAppSettings() {
        try {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            // Ignorieren
        }
    }

    private void requestIgnoreBatteryOptimization() {
        try {
            Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            Log.w("NemoBattery", "Battery-Optimierung Dialog fehlgeschlagen: " + e.getMessage());
        }
    }

    /**
     * Shows a one-time guide to the app details page; the flag check makes later calls return
     * without any UI.
     */
    private void showSamsungHintDialog() {
        SharedPreferences prefs = getSharedPreferences(PREFS_ONBOARDING, MODE_PRIVATE);
        if (prefs.getBoolean(KEY_ONBOARDING_DONE, false)) return;
        try {
            // setCancelable(false) blocks the back key and outside taps, so the dialog closes only
            // through a button, and both buttons set the flag.
            new android.app.AlertDialog.Builder(this)
                    .setTitle("Anrufe aktivieren")
                    .setMessage("Damit Anrufe auch bei geschlossener App durchkommen:\n\n1. Tippe auf \"Einstellungen öffnen\"\n2. Deaktiviere \"App verwalten, wenn ungenutzt\"\n\nDies verhindert, dass Samsung im Hintergrund Berechtigungen entzieht.")
                    .setPositiveButton("Einstellungen öffnen", (dialog, which) -> {
                        // The flag is saved before the settings screen opens, so the dialog does
                        // not show again after returning.
                        prefs.edit().putBoolean(KEY_ONBOARDING_DONE, true).apply();
                        openAppSettings();
                    })
                    .setNegativeButton("Später", (dialog, which) ->
                            prefs.edit().putBoolean(KEY_ONBOARDING_DONE, true).apply())
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            Log.e("NemoOnboarding", "Dialog fehlgeschlagen: " + e.getMessage());
        }
    }

    /**
     * Sends ACTION_STOP_CALL to CallForegroundService; on API 26+ this has to go through
     * startForegroundService, while older versions use startService.
     */
    private void stopCallForegroundServiceFromMain() {
        try {
            Intent intent = new Intent(this, CallForegroundService.class);
            intent.setAction(CallForegroundService.ACTION_STOP_CALL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            Log.d("NemoFCM", "★ CallForegroundService gestoppt (von MainActivity)");
        } catch (Exception e) {
            Log.w("NemoFCM", "FG-Service Stop fehlgeschlagen: " + e.getMessage());
        }
    }

    /**
     * Safe to call repeatedly, because each field is null after the first stop; exceptions from
     * players in an invalid state are ignored.
     */
    private void stopRingtoneInternal() {
        // Bridge-Player stoppen
        if (bridgeRingtonePlayer != null) {
            try {
                if (bridgeRingtonePlayer.isPlaying()) bridgeRingtonePlayer.stop();
                bridgeRingtonePlayer.release();
            } catch (Exception e) { /* ignorieren */ }
            bridgeRingtonePlayer = null;
        }
        // Android-Ringtone stoppen
        if (activeRingtone != null) {
            try { if (activeRingtone.isPlaying()) activeRingtone.stop(); } catch (Exception e) { /* ignorieren */ }
            activeRingtone = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The data directory suffix must be set before any WebView exists in the process, so this
        // runs before super.onCreate creates the bridge WebView; if one already exists, the
        // IllegalStateException is swallowed.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WebView.setDataDirectorySuffix("nemochat");
            }
        } catch (IllegalStateException e) {
            // WebView bereits initialisiert
        }
        super.onCreate(savedInstanceState);
        // Remote WebView debugging is turned on only when the installed build is flagged
        // debuggable.
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        Intent startIntent = getIntent();
        // The bypass is enabled early in creation so the window flags apply before the activity
        // first shows.
        if (startIntent != null && startIntent.getBooleanExtra("fromCall", false)) {
            enableLockscreenBypass();
        }
        TelecomHelper.registerPhoneAccountIfNeeded(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                // Creating a channel with an existing id does not change its sound or vibration,
                // so these settings only take effect on the first creation for this id.
                NotificationChannel channel = new NotificationChannel("nemo_telecom_calls_v4", "Eingehende Anrufe", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Benachrichtigungen für eingehende Anrufe");
                channel.enableVibration(true);
                // The pattern is an initial delay, then alternating on and off times: start at
                // once, vibrate 1000 ms, pause 500 ms, vibrate 1000 ms.
                channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                // Alarm usage lets the ringtone play through the alarm stream rather than the
                // notification stream.
                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                // The full call notification shows on the lock screen.
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(channel);
                NotificationChannel chatChannel = new NotificationChannel("nemo_chat_messages", "Chat-Nachrichten", NotificationManager.IMPORTANCE_HIGH);
                chatChannel.setDescription("Benachrichtigungen für Chat-Nachrichten");
                chatChannel.enableVibration(true);
                chatChannel.setVibrationPattern(new long[]{0, 250, 250, 250});
                nm.createNotificationChannel(chatChannel);
            }
        }
        // Cold-start deep link: the URI is only stored here, and the page fetches it through
        // getLaunchUrl.
        Intent intent = getIntent();
        if (intent != null && "android.intent.action.VIEW".equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) this.launchUrl = uri.toString();
        }
        handleFcmCallExtras(getIntent());
        // The foreground service is stopped once the activity has taken over the call opened from
        // the notification.
        if (getIntent() != null && getIntent().getBooleanExtra("fromCall", false)) {
            stopCallForegroundServiceFromMain();
        }
        // Exposes NemoBridge to page JavaScript as window.NemoBridge.
        getBridge().getWebView().addJavascriptInterface(new NemoBridge(), "NemoBridge");
        // Allows media and call audio to start without a tap on the page.
        getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
        getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // A 1×1 bitmap replaces the WebView's default poster for video elements that have
                // none; new ARGB_8888 pixels are transparent.
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                String line = msg.message() + " [" + msg.sourceId() + ":" + msg.lineNumber() + "]";
                switch (msg.messageLevel()) {
                    case ERROR:
                        Log.e("NemoJS", line);
                        break;
                    case WARNING:
                        Log.w("NemoJS", line);
                        break;
                    default:
                        Log.d("NemoJS", line);
                        break;
                }
                // Returning true marks the message as handled after it has been logged under the
                // NemoJS tag.
                return true;
            }
        });
        // The token is fetched asynchronously; until the success listener runs, getFcmToken
        // returns "".
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    getSharedPreferences("nemo_fcm", MODE_PRIVATE).edit().putString("fcm_token", token).apply();
                    Log.d("NemoFCM", "Token OK (" + token.length() + " chars)");
                })
                .addOnFailureListener(e -> Log.e("NemoFCM", "Token FEHLER: " + e.getMessage()));
        // The permission chain starts 1.5 s after creation, posted through the WebView so it runs
        // on the UI thread.
        getBridge().getWebView().postDelayed(() -> checkAndRequestPermissions(), 1500L);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Warm-start deep link: the page is notified directly instead of polling getLaunchUrl.
        if (intent != null && "android.intent.action.VIEW".equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                this.launchUrl = uri.toString();
                // Backslashes are escaped before quotes so the backslashes added for quotes are
                // not doubled; a'b becomes _handleDeepLink('a\'b'). The call is skipped when the
                // page has not defined the handler.
                getBridge().getWebView().post(() ->
                        getBridge().getWebView().evaluateJavascript(
                                "if(typeof _handleDeepLink==='function')_handleDeepLink('" + uri.toString().replace("\\", "\\\\").replace("'", "\\'") + "');",
                                null
                        )
                );
            }
        }
        handleFcmCallExtras(intent);
        // Unlike onCreate, the bypass and the service stop both happen here, after the call extras
        // have been stored.
        if (intent != null && intent.getBooleanExtra("fromCall", false)) {
            enableLockscreenBypass();
            stopCallForegroundServiceFromMain();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CORE_PERMISSIONS) {
            checkFullscreenAndShowSamsungHint();
        }
    }

    public class NemoBridge {
        /**
         * Returns the token saved by the onCreate success listener, or "" if it has not arrived
         * yet.
         */
        @JavascriptInterface
        public String getFcmToken() { return getSharedPreferences("nemo_fcm", MODE_PRIVATE).getString("fcm_token", ""); }

        @JavascriptInterface
        public String getLaunchUrl() { return launchUrl != null ? launchUrl : ""; }

        /**
         * getData and saveData form a string key-value store in nemo_data; a missing key reads as
         * "", and writes via apply() are asynchronous.
         */
        @JavascriptInterface
        public String getData(String key) { return getSharedPreferences("nemo_data", MODE_PRIVATE).getString(key, ""); }

        @JavascriptInterface
        public void saveData(String key, String value) { getSharedPreferences("nemo_data", MODE_PRIVATE).edit().putString(key, value).apply(); }

        /**
         * Returns "" when there is no call or it is older than 90 s; otherwise five fields joined
         * by "|", for example "c1||Anruf|audio|pending".
         */
        @JavascriptInterface
        public String getPendingCall() {
            SharedPreferences prefs = getSharedPreferences("nemo_call", MODE_PRIVATE);
            String callId = prefs.getString("pending_call_id", "");
            if (callId.isEmpty()) return "";
            long callTime = prefs.getLong("pending_call_time", 0L);
            // 90000 ms means a call stored 91 s ago is treated as expired.
            if (System.currentTimeMillis() - callTime > 90000L) {
                // Expiry clears the whole nemo_call file, not only the id.
                prefs.edit().clear().apply();
                return "";
            }
            return callId + "|"
                    + prefs.getString("pending_caller_peer_id", "") + "|"
                    + prefs.getString("pending_caller_name", "") + "|"
                    + prefs.getString("pending_media_type", "audio") + "|"
                    + (prefs.getBoolean("pending_call_accepted", false) ? "accepted" : "pending");
        }

        /**
         * Clears every key in nemo_call, including the accepted flag read by getPendingCall.
         */
        @JavascriptInterface
        public void clearPendingCall() {
            getSharedPreferences("nemo_call", MODE_PRIVATE).edit().clear().apply();
        }

        @JavascriptInterface
        public void openAppInfoSettings() {
            runOnUiThread(() -> openAppSettings());
        }

        /**
         * Returns true when the system is ignoring battery optimisations for this package, and
         * false when PowerManager is unavailable.
         */
        @JavascriptInterface
        public boolean isBatteryOptimized() {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
        }

        @JavascriptInterface
        public boolean isNotificationEnabled() {
            NotificationManager nm = getSystemService(NotificationManager.class);
            return nm != null && nm.areNotificationsEnabled();
        }

        /**
         * Opens the app's notification settings, falling back to the general app details page if
         * that action cannot be started.
         */
        @JavascriptInterface
        public void openNotificationSettings() {
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                    startActivity(intent);
                } catch (Exception e) {
                    openAppSettings();
                }
            });
        }

        @JavascriptInterface
        public void requestBatteryExemption() {
            runOnUiThread(() -> requestIgnoreBatteryOptimization());
        }

        /**
         * Runs stopRingtoneInternal on the UI thread; it only affects the two ringtone fields of
         * this activity.
         */
        @JavascriptInterface
        public void stopRingtone() {
            runOnUiThread(() -> stopRingtoneInternal());
        }

        /**
         * Tut nichts außer zu loggen; der Klingelton kommt ausschließlich vom ForegroundService.
         */
        @JavascriptInterface
        public void playRingtone() {
            Log.d("NemoJS", "★ [NemoBridge] playRingtone ignoriert — ForegroundService ist einzige Ringtone-Quelle");
        }

        /**
         * Schaltet auf IN_COMMUNICATION mit Lautsprecher und hebt die Lautstärke
         * von STREAM_VOICE_CALL und STREAM_MUSIC auf mindestens 85 % des Maximums an.
         */
        @JavascriptInterface
        public void enableReceiverCallAudio() {
            runOnUiThread(() -> {
                try {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (am != null) {
                        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        am.setSpeakerphoneOn(true);
                        // Volumes are raised but never lowered; with a maximum of 15, the target
                        // is ceil(12.75) = 13, so a current 7 becomes 13 and a current 14 stays
                        // 14.
                        int callMax = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                        int callTarget = (int) Math.ceil(callMax * 0.85);
                        int callCur = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                        int callNext = Math.max(callCur, callTarget);
                        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callNext, 0);
                        int musicMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        // The same 85% rule is applied to the music stream, with its own maximum.
                        int musicTarget = (int) Math.ceil(musicMax * 0.85);
                        int musicCur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int musicNext = Math.max(musicCur, musicTarget);
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, musicNext, 0);
                        Log.d("NemoJS", "★ enableReceiverCallAudio: SPEAKER + VOICE=" + callNext + " MUSIC=" + musicNext);
                    }
                } catch (Exception e) {
                    Log.w("NemoJS", "ReceiverCallAudio-Fehler: " + e.getMessage());
                }
            });
        }

        /**
         * Set Android AudioMode to IN_COMMUNICATION (active) or NORMAL (inactive).
         */
        @JavascriptInterface
        public void setCallAudioMode(boolean active) {
            runOnUiThread(() -> {
                try {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (am != null) {
                        am.setMode(active ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
                        Log.d("NemoJS", "★ CallAudioMode: " + (active ? "IN_COMMUNICATION" : "NORMAL"));
                    }
                } catch (Exception e) {
                    Log.w("NemoJS", "CallAudioMode-Fehler: " + e.getMessage());
                }
            });
        }

        /**
         * true  = Lautsprecher an, AudioMode IN_COMMUNICATION
         * false = Lautsprecher aus, AudioMode NORMAL
         */
        @JavascriptInterface
        public void setSpeakerphone(boolean on) {
            runOnUiThread(() -> {
                try {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (am != null) {
                        // The mode is switched before the speaker state is applied.
                        am.setMode(on ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
                        am.setSpeakerphoneOn(on);
                        Log.d("NemoJS", "★ Speakerphone: " + (on ? "ON" : "OFF"));
                    }
                } catch (Exception e) {
                    Log.w("NemoJS", "Speakerphone-Fehler: " + e.getMessage());
                }
            });
        }

        /**
         * Setzt Mode zurück auf NORMAL, deaktiviert Speakerphone und hebt die Anzeige über dem
         * Sperrbildschirm auf.
         */
        @JavascriptInterface
        public void disableReceiverCallAudio() {
            runOnUiThread(() -> {
                // Runs before the audio block and outside its try, so an audio exception cannot
                // leave the lock-screen and keep-screen-on flags set.
                disableLockscreenBypass();
                try {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (am != null) {
                        am.setSpeakerphoneOn(false);
                        am.setMode(AudioManager.MODE_NORMAL);
                    }
                } catch (Exception e) {
                    Log.w("NemoJS", "ReceiverCallAudio-Stop-Fehler: " + e.getMessage());
                }
            });
        }
    }
}
