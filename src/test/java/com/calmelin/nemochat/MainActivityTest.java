/*
 * Launches MainActivity under Robolectric and checks its startup work and its NemoBridge
 * JavaScript interface: notification channels, the Telecom phone account, the messaging token
 * request, deep links, incoming-call intents, permission onboarding, stored data, settings
 * shortcuts and call audio. Each test reaches the bridge as the page would, through
 * HostTest.bridge, and reads results back from preferences, shadow system services, started
 * activities and the log. launch() must come first, since webView(), bridge() and newIntent all
 * act on the activity it stores in controller.
 */
package com.calmelin.nemochat;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.INotificationManager;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.telecom.TelecomManager;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class MainActivityTest extends HostTest {

    /**
     * Holds the activity from the last launch().
     */
    private ActivityController<MainActivity> controller;

    private MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private WebView webView() {
        return controller.get().getBridge().getWebView();
    }

    private MainActivity.NemoBridge bridge() {
        return bridge(controller.get());
    }

    /**
     * Matches on the start of each message logged under the tag, so a message may go on after the
     * prefix.
     */
    private boolean logged(String tag, String prefix) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(prefix));
    }

    @Test
    public void startBuildsBridgeChannelsAccountAndAsksForToken() throws InterruptedException {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertNotNull(bridge());
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("nemo_telecom_calls_v4"));
        assertNotNull(nm.getNotificationChannel("nemo_chat_messages"));
        TelecomManager tm = activity.getSystemService(TelecomManager.class);
        assertNotNull(tm.getPhoneAccount(TelecomHelper.getPhoneAccountHandle(activity)));
        // No Google servers here: the token request ends in the failure listener.
        for (int i = 0; i < 300 && !logged("NemoFCM", "Token FEHLER"); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(logged("NemoFCM", "Token FEHLER"));
        assertEquals("", bridge().getFcmToken());
    }

    @Test
    public void deepLinksAreKeptAndHandedToThePageEscaped() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("nemochat://chat/1")));
        assertEquals("nemochat://chat/1", bridge().getLaunchUrl());

        // The single quote and the backslash test the escaping.
        String url = "nemochat://chat/it's\\x";
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        ShadowLooper.idleMainLooper();
        assertEquals(url, bridge().getLaunchUrl());
        // The URL is put into a single-quoted JS string. ' becomes \' and \ becomes \\, so it's\x
        // arrives as it\'s\\x. The call only runs if the page has defined _handleDeepLink.
        assertEquals("if(typeof _handleDeepLink==='function')_handleDeepLink('nemochat://chat/it\\'s\\\\x');",
                shadowOf(webView()).getLastEvaluatedJavascript());
    }

    private static boolean keepsScreenOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void callIntentsStoreThePendingCallAndStopTheRinging() {
        // With fromCall set, the call is stored as "pending" with the defaults "Anruf" and
        // "audio". The callId extra is removed from the activity's intent. The window shows over
        // the lock screen, turns the screen on and keeps it on, and STOP_CALL is sent.
        MainActivity activity = launch(new Intent().putExtra("callId", "c1").putExtra("callerPeerId", "p1")
                .putExtra("fromCall", true));
        assertEquals("c1|p1|Anruf|audio|pending", bridge().getPendingCall());
        assertFalse(activity.getIntent().hasExtra("callId"));
        assertTrue(shadowOf(activity).getShowWhenLocked() && shadowOf(activity).getTurnScreenOn() && keepsScreenOn(activity));
        assertTrue(sent(CallForegroundService.ACTION_STOP_CALL));
        // The call's end takes the app off the lock screen again.
        bridge().disableReceiverCallAudio();
        assertFalse(shadowOf(activity).getShowWhenLocked() || shadowOf(activity).getTurnScreenOn() || keepsScreenOn(activity));

        controller.newIntent(new Intent().putExtra("callId", "c2").putExtra("callerName", "Eva")
                .putExtra("mediaType", "video").putExtra("fromCall", true));
        // A missing caller peer id leaves its field empty.
        assertEquals("c2||Eva|video|pending", bridge().getPendingCall());
        assertTrue(sent(CallForegroundService.ACTION_STOP_CALL));

        // Without fromCall the ringing goes on.
        controller.newIntent(new Intent().putExtra("callId", "c3"));
        // sent() drained the queue earlier, so this false result means the third intent started no
        // stop.
        assertFalse(sent(CallForegroundService.ACTION_STOP_CALL));
    }

    private void allowFullScreenIntents() {
        // The real service is fetched before its cache is replaced, so the proxy can forward to
        // it.
        Object system = ReflectionHelpers.callStaticMethod(NotificationManager.class, "getService");
        // The cached service is replaced with a proxy that answers true to canUseFullScreenIntent
        // and passes every other call to the real service.
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{INotificationManager.class},
                (proxy, method, args) -> method.getName().equals("canUseFullScreenIntent")
                        ? Boolean.TRUE : method.invoke(system, args)));
    }

    private AlertDialog permissionsGrantedAndDialogShown(MainActivity activity) {
        // Empty results stand for a grant that already happened, since the app's permissions are
        // granted at this point. Idling lets the dialog appear.
        activity.onRequestPermissionsResult(2308, new String[0], new int[0]);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void onboardingAsksForPermissionsThenFullScreenSettingsOrTheCallDialogOnce() {
        MainActivity activity = launch(new Intent());
        // The permission request comes after a delay. Idling 1.5 seconds is enough to reach it.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2308, request.requestCode);
        assertEquals(Arrays.asList(POST_NOTIFICATIONS, CAMERA, RECORD_AUDIO), Arrays.asList(request.requestedPermissions));

        // Full-screen intents not allowed (API 34+): their settings open, no dialog.
        activity.onRequestPermissionsResult(2308, request.requestedPermissions, new int[3]);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", settings.getAction());
        assertEquals("package:com.calmelin.nemochat", settings.getDataString());
        assertNull(ShadowAlertDialog.getLatestDialog());
        shadowOf(app).clearNextStartedActivities();

        // Allowed and nothing missing: the dialog follows at once; "Später" records the choice.
        allowFullScreenIntents();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A fresh launch with the permissions granted and full-screen intents allowed, so nothing
        // is missing.
        activity = launch(new Intent());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Anrufe aktivieren", shadowOf(dialog).getTitle());
        // The negative button records onboarding as done and starts nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs("nemo_onboarding").getBoolean("onboarding_done", false));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Clearing the record lets the dialog show again. Its positive button opens the app
        // details page and also records onboarding as done.
        prefs("nemo_onboarding").edit().clear().commit();
        dialog = permissionsGrantedAndDialogShown(activity);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs("nemo_onboarding").getBoolean("onboarding_done", false));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // The latest dialog is still the same one, so this request shows no new dialog.
        assertSame(dialog, permissionsGrantedAndDialogShown(activity));
    }

    @Test
    public void bridgeKeepsDataAndTheFcmToken() {
        launch(new Intent());
        bridge().saveData("theme", "dark");
        assertEquals("dark", bridge().getData("theme"));
        // Unknown keys and a missing launch URL read as "".
        assertEquals("", bridge().getData("unknown"));
        assertEquals("", bridge().getLaunchUrl());
        // A token that arrives through the messaging service becomes readable from the page.
        Robolectric.setupService(NemoCallService.class).onNewToken("token-1234567890-abcdefghij");
        assertEquals("token-1234567890-abcdefghij", bridge().getFcmToken());
    }

    @Test
    public void pendingCallExpiresAfter90sAndClears() {
        launch(new Intent().putExtra("callId", "c1").putExtra("callerPeerId", "p1").putExtra("callerName", "Eva"));
        bridge().clearPendingCall();
        assertEquals("", bridge().getPendingCall());

        controller.newIntent(new Intent().putExtra("callId", "c2"));
        // The stored call is moved 91 seconds into the past. That is beyond the 90-second limit,
        // so reading it returns "" and removes the call.
        prefs("nemo_call").edit().putLong("pending_call_time", System.currentTimeMillis() - 91_000).commit();
        assertEquals("", bridge().getPendingCall());
        assertFalse(prefs("nemo_call").contains("pending_call_id"));
    }

    @Test
    public void bridgeOpensSettingsAndReadsSystemState() {
        MainActivity activity = launch(new Intent());
        bridge().openAppInfoSettings();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        assertEquals("package:com.calmelin.nemochat", intent.getDataString());
        bridge().openNotificationSettings();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.getAction());
        assertEquals("com.calmelin.nemochat", intent.getStringExtra("android.provider.extra.APP_PACKAGE"));
        bridge().requestBatteryExemption();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", intent.getAction());
        assertEquals("package:com.calmelin.nemochat", intent.getDataString());

        // A device without notification settings falls back to the app's details.
        shadowOf(app).checkActivities(true);
        ResolveInfo details = new ResolveInfo();
        details.activityInfo = new ActivityInfo();
        details.activityInfo.packageName = "com.android.settings";
        details.activityInfo.name = "AppDetails";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(
                "android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:com.calmelin.nemochat")), details);
        bridge().openNotificationSettings();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        PowerManager pm = activity.getSystemService(PowerManager.class);
        shadowOf(pm).setIgnoringBatteryOptimizations("com.calmelin.nemochat", true);
        // isBatteryOptimized follows the ignoring-optimizations flag: true when it is set, false
        // when it is cleared.
        assertTrue(bridge().isBatteryOptimized());
        shadowOf(pm).setIgnoringBatteryOptimizations("com.calmelin.nemochat", false);
        assertFalse(bridge().isBatteryOptimized());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(bridge().isNotificationEnabled());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        assertTrue(bridge().isNotificationEnabled());
    }

    @Test
    public void bridgeSwitchesCallAudio() {
        MainActivity activity = launch(new Intent());
        AudioManager am = activity.getSystemService(AudioManager.class);
        int voiceMax = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        int musicMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Voice starts at 0 and music at its maximum, so the test can see that only voice is
        // raised.
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, musicMax, 0);
        bridge().enableReceiverCallAudio();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        // Voice is set to ceil(max × 0.85). For example, a maximum of 7 gives ceil(5.95) = 6.
        assertEquals((int) Math.ceil(voiceMax * 0.85), am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(musicMax, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        bridge().disableReceiverCallAudio();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        // Turning the speaker on also switches to communication mode. setCallAudioMode(false)
        // returns to normal mode.
        bridge().setSpeakerphone(true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        bridge().setCallAudioMode(false);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }

    @Test
    public void chromeClientLogsConsoleByLevelAndGivesA1x1Poster() {
        launch(new Intent());
        WebChromeClient client = shadowOf(webView()).getWebChromeClient();
        // The default video poster is a 1×1 bitmap.
        Bitmap poster = client.getDefaultVideoPoster();
        assertEquals(1, poster.getWidth());
        assertEquals(1, poster.getHeight());
        ConsoleMessage.MessageLevel[] levels = {ConsoleMessage.MessageLevel.ERROR,
                ConsoleMessage.MessageLevel.WARNING, ConsoleMessage.MessageLevel.LOG};
        // Maps ERROR to Log.ERROR, WARNING to Log.WARN and LOG to Log.DEBUG. Each message is
        // logged under "NemoJS" as the text followed by [source:line]. The lookup by position i
        // assumes nothing else was logged under that tag before.
        int[] priorities = {Log.ERROR, Log.WARN, Log.DEBUG};
        for (int i = 0; i < levels.length; i++) {
            assertTrue(client.onConsoleMessage(new ConsoleMessage("boom", "app.js", 42, levels[i])));
            ShadowLog.LogItem item = ShadowLog.getLogsForTag("NemoJS").get(i);
            assertEquals(priorities[i], item.type);
            assertEquals("boom [app.js:42]", item.msg);
        }
    }
}
