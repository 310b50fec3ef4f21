/*
 * Drives the incoming-call and chat push paths under Robolectric: a data message is handed
 * straight to NemoCallService, then goes on through Telecom's NemoConnection, the ringing
 * CallForegroundService, the call screen and finally MainActivity's page bridge. The Telecom
 * shadow's call-request mode decides whether a connection is made or the service is started
 * directly. Tests read results back from the "nemo_call" preferences, the shadow
 * NotificationManager and the queue of started services, which HostTest's sent() drains. Any test
 * that inspects the ringing service must first call ring(), which captures the start intent the
 * push produced and runs it in a controlled service.
 */
package com.calmelin.nemochat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CallFlowTest extends HostTest {

    /**
     * Controller for the service that the latest ring() built. Tests send it further start
     * commands with other actions, so it points at that one instance until ring() runs again.
     */
    private ServiceController<CallForegroundService> ringing;

    /**
     * Reads the varargs as key, value, key, value. An odd count would index past the end and
     * throw. Each call builds a fresh NemoCallService, so only what it writes to preferences,
     * statics or system services carries over to the next push.
     */
    private void push(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(NemoCallService.class).onMessageReceived(new RemoteMessage(data));
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private boolean vibrating() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    /** A video call from Eva pushed in, with Telecom answering as told. */
    private void pushCall(CallRequestMode telecom) {
        // MANUAL leaves the request unanswered, so no connection is made. ALLOW_ALL lets Telecom
        // create a NemoConnection. DENY_ALL refuses the call.
        shadowOf(app.getSystemService(TelecomManager.class)).setCallRequestMode(telecom);
        push("type", "incoming_call", "callId", "c1", "callerPeerId", "p1", "callerName", "Eva", "mediaType", "video");
    }

    /** The pushed call, then the ringing service runs the start it was sent. */
    private CallForegroundService ring(CallRequestMode telecom) {
        // Empties the started-service queue first, so the next read below returns the start this
        // push made and not one left from an earlier push.
        shadowOf(app).clearStartedServices();
        pushCall(telecom);
        // Robolectric's player loops a short clip endlessly at one instant: the clip outlasts the test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(100_000, 0));
        // The captured start is replayed into a built service so the test holds its controller.
        // The player info must already be registered at this point because the service creates its
        // ringtone player on start. Clearing the queue again afterwards means later sent() checks
        // see only the starts made after ringing began.
        Intent start = shadowOf(app).getNextStartedService();
        shadowOf(app).clearStartedServices();
        // Uses startId 1. The other tests send further commands to the same instance with 2 and 3.
        ringing = Robolectric.buildService(CallForegroundService.class, start).create().startCommand(0, 1);
        return ringing.get();
    }

    /**
     * Gives back the Intent wrapped in a notification's PendingIntent, so a test can launch the
     * notification's target itself.
     */
    private Intent notificationIntent(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    /**
     * Checks that the call screen started MainActivity with fromCall set. It then runs that
     * activity so its bridge's pending call can be read.
     */
    private MainActivity openedMainActivity(IncomingCallActivity callScreen) {
        Intent main = shadowOf(callScreen).getNextStartedActivity();
        assertTrue(main.getBooleanExtra("fromCall", false));
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    @Test
    public void incomingCallPushIsStoredReportedToTelecomAndRings() {
        // ALLOW_ALL lets the push reach Telecom. The connection checks below depend on that mode.
        pushCall(CallRequestMode.ALLOW_ALL);
        assertEquals("c1", prefs("nemo_call").getString("pending_call_id", null));
        assertEquals("p1", prefs("nemo_call").getString("pending_caller_peer_id", null));
        assertEquals("video", prefs("nemo_call").getString("pending_media_type", null));
        assertNotNull(app.getSystemService(TelecomManager.class).getPhoneAccount(TelecomHelper.getPhoneAccountHandle(app)));
        NemoConnection connection = NemoConnection.getCurrentConnection();
        assertEquals(Connection.STATE_RINGING, connection.getState());
        assertEquals("Eva", connection.getCallerDisplayName());
        assertEquals("nemo:Eva", connection.getAddress().toString());
        // Compared with assertEquals, so PROPERTY_SELF_MANAGED must be the only property bit that
        // is set.
        assertEquals(Connection.PROPERTY_SELF_MANAGED, connection.getConnectionProperties());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(CallForegroundService.class.getName(), start.getComponent().getClassName());
        assertEquals("c1", start.getStringExtra("callId"));
        assertEquals("video", start.getStringExtra("mediaType"));

        // The extras came through Telecom into the connection.
        connection.onAnswer();
        assertEquals("Eva", prefs("nemo_call").getString("pending_caller_name", null));

        // A second push that carries only a callId replaces the stored call. Its missing name
        // becomes "Anruf" and its missing media type becomes "audio".
        push("type", "incoming_call", "callId", "c2");
        assertEquals("Anruf", prefs("nemo_call").getString("pending_caller_name", null));
        assertEquals("audio", prefs("nemo_call").getString("pending_media_type", null));

        // A caller reported without a name still gets a connection.
        assertTrue(TelecomHelper.reportIncomingCall(app, "c3", null, "p3", "audio"));
        // With a null name the address becomes "nemo:unknown" instead of "nemo:" plus the name.
        assertEquals("nemo:unknown", NemoConnection.getCurrentConnection().getAddress().toString());
    }

    @Test
    public void refusedTelecomCallFallsBackToTheRingingService() {
        // Telecom refuses this call, yet reportIncomingCall still returns true. No current
        // connection exists, and the ringing service is started directly with every call extra.
        shadowOf(app.getSystemService(TelecomManager.class)).setCallRequestMode(CallRequestMode.DENY_ALL);
        assertTrue(TelecomHelper.reportIncomingCall(app, "c9", "Eva", "p9", "audio"));
        assertNull(NemoConnection.getCurrentConnection());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(CallForegroundService.class.getName(), start.getComponent().getClassName());
        assertEquals("c9", start.getStringExtra("callId"));
        assertEquals("p9", start.getStringExtra("callerPeerId"));
        assertEquals("Eva", start.getStringExtra("callerName"));
    }

    /**
     * String.valueOf turns a missing extra into "null". An assertion of "" therefore proves that
     * an empty string was set.
     */
    private String notificationText(int id, String extra) {
        return String.valueOf(shadowOf(notifications()).getNotification(id).extras.getCharSequence(extra));
    }

    @Test
    public void chatPushNotifiesWithDefaultsAndCyclingIds() {
        // HostTest resets the chat counter, so the first chat push gets id 8000 and each later one
        // the next id.
        push("type", "chat_message", "title", "Anna", "body", "Hallo");
        push("type", "chat_message");
        assertNotNull(notifications().getNotificationChannel("nemo_chat_messages"));
        assertEquals("\uD83D\uDC1F Anna", notificationText(8000, Notification.EXTRA_TITLE));
        assertEquals("Hallo", notificationText(8000, Notification.EXTRA_TEXT));
        assertEquals("\uD83D\uDC1F Nachricht", notificationText(8001, Notification.EXTRA_TITLE));
        // A push with neither title nor body gets the title "Nachricht" behind the fixed prefix
        // and an empty text.
        assertEquals("", notificationText(8001, Notification.EXTRA_TEXT));
        // Ids cycle over 50 slots. The first two pushes took 8000 and 8001. The loop's pushes i =
        // 2 to 49 take 8002 to 8049. Push i = 50, the 51st in all, wraps back to 8000, so 50
        // notifications remain and 8000 holds "Nr 50".
        for (int i = 2; i < 51; i++) {
            push("type", "chat_message", "title", "Nr " + i);
        }
        assertEquals(50, shadowOf(notifications()).size());
        assertEquals("\uD83D\uDC1F Nr 50", notificationText(8000, Notification.EXTRA_TITLE));
    }

    @Test
    public void callCancelClearsOnlyTheMatchingCallAndAlwaysStopsRinging() {
        // A cancel for another call id leaves the stored call in place but still sends
        // ACTION_STOP_CALL. sent() drains the queue, so the second check sees only the matching
        // cancel's start.
        push("type", "incoming_call", "callId", "c1");
        push("type", "call_cancel", "callId", "other");
        assertEquals("c1", prefs("nemo_call").getString("pending_call_id", null));
        assertTrue(sent(CallForegroundService.ACTION_STOP_CALL));
        push("type", "call_cancel", "callId", "c1");
        assertFalse(prefs("nemo_call").contains("pending_call_id"));
        assertTrue(sent(CallForegroundService.ACTION_STOP_CALL));
    }

    @Test
    public void ringingServiceNotifiesVibratesRingsAndTimesOut() {
        // A v4 channel is created beforehand so the test can check that the service deletes it
        // when it makes its v5 channel.
        notifications().createNotificationChannel(new NotificationChannel("nemo_telecom_calls_v4", "Alt", NotificationManager.IMPORTANCE_HIGH));
        CallForegroundService service = ring(CallRequestMode.MANUAL);
        // The ringing notification uses the fixed id 9999. The decline test looks it up by the
        // same number.
        assertEquals(9999, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("nemo_telecom_calls_v5", notification.getChannelId());
        assertNotNull(notifications().getNotificationChannel("nemo_telecom_calls_v5"));
        assertNull(notifications().getNotificationChannel("nemo_telecom_calls_v4"));
        assertEquals("Eva", notificationIntent(notification.fullScreenIntent).getStringExtra("callerName"));
        assertEquals("Annehmen", notification.actions[0].title.toString());
        assertEquals("Ablehnen", notification.actions[1].title.toString());
        assertTrue(vibrating());
        assertTrue(CallForegroundService.isRinging);
        // Reads the service's private ringtonePlayer by reflection to confirm that the ringtone is
        // set to loop.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(service, "ringtonePlayer")).isLooping());

        // Idling the main looper 45 seconds is enough for the ringing timeout to fire. It clears
        // the stored call, stops the service, and ends both ringing and vibration.
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        assertFalse(prefs("nemo_call").contains("pending_call_id"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(CallForegroundService.isRinging || vibrating());

        // In silent ringer mode a new ring() does not vibrate, but isRinging still turns true.
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ring(CallRequestMode.MANUAL);
        assertFalse(vibrating());
        assertTrue(CallForegroundService.isRinging);
    }

    @Test
    public void stopAlertsOnlySilencesAndStopCallEndsConnectionAndService() {
        CallForegroundService service = ring(CallRequestMode.ALLOW_ALL);
        NemoConnection connection = NemoConnection.getCurrentConnection();
        // STOP_ALERTS only silences. The 45-second idle that follows neither stops the service nor
        // clears the call, so the timeout no longer fires.
        ringing.withIntent(new Intent(CallForegroundService.ACTION_STOP_ALERTS)).startCommand(0, 2);
        assertFalse(CallForegroundService.isRinging || vibrating());
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals("c1", prefs("nemo_call").getString("pending_call_id", null));

        // STOP_CALL disconnects the live connection with cause LOCAL and stops the service.
        ringing.withIntent(new Intent(CallForegroundService.ACTION_STOP_CALL)).startCommand(0, 3);
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertEquals(DisconnectCause.LOCAL, connection.getDisconnectCause().getCode());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private String text(IncomingCallActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void callScreenShowsCallerAndCallType() {
        Intent video = new Intent(app, IncomingCallActivity.class).putExtra("callerName", "Eva").putExtra("mediaType", "video");
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, video).setup().get();
        assertEquals("Eva", text(screen, R.id.tvCallerName));
        assertEquals("Videoanruf", text(screen, R.id.tvCallType));
        assertEquals("Annehmen", text(screen, R.id.btnAccept));
        assertEquals("Ablehnen", text(screen, R.id.btnDecline));
        // Without extras the screen falls back to "Unbekannt" and the audio call type.
        screen = Robolectric.buildActivity(IncomingCallActivity.class, new Intent(app, IncomingCallActivity.class)).setup().get();
        assertEquals("Unbekannt", text(screen, R.id.tvCallerName));
        assertEquals("Audioanruf", text(screen, R.id.tvCallType));
    }

    @Test
    public void acceptedCallReachesThePageWithOrWithoutAConnection() {
        // The notification's Annehmen action, with the Telecom connection.
        CallForegroundService service = ring(CallRequestMode.ALLOW_ALL);
        // actions[0] is the accept action. Its screen is only created, not set up, because the
        // accept is handled on creation and the screen finishes itself.
        Intent accept = notificationIntent(shadowOf(service).getLastForegroundNotification().actions[0].actionIntent);
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, accept).create().get();
        assertTrue(sent(CallForegroundService.ACTION_STOP_ALERTS));
        assertEquals(Connection.STATE_ACTIVE, NemoConnection.getCurrentConnection().getState());
        assertTrue(screen.isFinishing());
        // The bridge returns callId, caller peer id, name, media type and state joined by "|".
        assertEquals("c1|p1|Eva|video|accepted", bridge(openedMainActivity(screen)).getPendingCall());

        // The call screen's button, with no connection.
        prefs("nemo_call").edit().clear().commit();
        service = ring(CallRequestMode.MANUAL);
        // The full-screen intent opens the screen itself. setup() builds its layout so the accept
        // button can be clicked.
        screen = Robolectric.buildActivity(IncomingCallActivity.class,
                notificationIntent(shadowOf(service).getLastForegroundNotification().fullScreenIntent)).setup().get();
        screen.findViewById(R.id.btnAccept).performClick();
        assertTrue(sent(CallForegroundService.ACTION_STOP_ALERTS));
        assertEquals("c1|p1|Eva|video|accepted", bridge(openedMainActivity(screen)).getPendingCall());
    }

    @Test
    public void declineRejectsTheCallAndTellsTheRelay() throws Exception {
        // Starts the stub relay as a separate JDK process from a single source file, with stderr
        // merged into the output so all of it is read as lines.
        Process relay = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/CallRelay.java", "0").redirectErrorStream(true).start();
        BufferedReader relayOut = new BufferedReader(new InputStreamReader(relay.getInputStream()));
        // Blocking readLine calls run on this executor so each one can be given a timeout: 60
        // seconds for startup, 20 seconds per reported call.
        ExecutorService reader = Executors.newSingleThreadExecutor();
        try {
            // Everything from the first "http" in the relay's first line is saved as relay_url. If
            // the line has no "http", indexOf gives -1, substring throws, and the test fails.
            String address = reader.submit(relayOut::readLine).get(60, TimeUnit.SECONDS);
            prefs("nemo_data").edit().putString("relay_url", address.substring(address.indexOf("http"))).commit();

            // The notification's Ablehnen action, with the Telecom connection.
            CallForegroundService service = ring(CallRequestMode.ALLOW_ALL);
            NemoConnection connection = NemoConnection.getCurrentConnection();
            // actions[1] is the decline action.
            Intent decline = notificationIntent(shadowOf(service).getLastForegroundNotification().actions[1].actionIntent);
            assertNotNull(shadowOf(notifications()).getNotification(9999));
            IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, decline).create().get();
            // Creating the decline screen removes the ringing notification with id 9999.
            assertNull(shadowOf(notifications()).getNotification(9999));
            assertTrue(sent(CallForegroundService.ACTION_STOP_CALL));
            assertEquals(DisconnectCause.REJECTED, connection.getDisconnectCause().getCode());
            assertTrue(screen.isFinishing());
            // The relay writes one line for each ended call it receives, naming the call, the
            // target peer and the reason.
            assertEquals("ended callId=c1 targetPeerId=p1 reason=Abgelehnt",
                    reader.submit(relayOut::readLine).get(20, TimeUnit.SECONDS));

            // The call screen's button, with no connection.
            service = ring(CallRequestMode.MANUAL);
            screen = Robolectric.buildActivity(IncomingCallActivity.class,
                    notificationIntent(shadowOf(service).getLastForegroundNotification().fullScreenIntent)).setup().get();
            screen.findViewById(R.id.btnDecline).performClick();
            assertTrue(sent(CallForegroundService.ACTION_STOP_CALL));
            // With no connection, the decline empties the "nemo_call" preferences completely.
            assertTrue(prefs("nemo_call").getAll().isEmpty());
            assertEquals("ended callId=c1 targetPeerId=p1 reason=Abgelehnt",
                    reader.submit(relayOut::readLine).get(20, TimeUnit.SECONDS));
        } finally {
            // Runs even when an assertion fails, so neither the reader thread nor the relay
            // process outlives the test.
            reader.shutdownNow();
            relay.destroy();
        }
    }

    @Test
    public void connectionAnswerRejectAndDisconnect() {
        // Built directly rather than through Telecom. Answering marks it active and stores the
        // call as accepted.
        NemoConnection connection = new NemoConnection(app, "c1", "Eva", "p1", "video");
        connection.onAnswer();
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        assertTrue(prefs("nemo_call").getBoolean("pending_call_accepted", false));
        assertEquals("c1", prefs("nemo_call").getString("pending_call_id", null));

        // Each pass uses a fresh connection. onReject leads to REJECTED and onDisconnect to LOCAL.
        // Both clear the stored call, send STOP_CALL and leave no current connection.
        int[] causes = {DisconnectCause.REJECTED, DisconnectCause.LOCAL};
        for (int cause : causes) {
            connection = new NemoConnection(app, "c1", "Eva", "p1", "video");
            if (cause == DisconnectCause.REJECTED) {
                connection.onReject();
            } else {
                connection.onDisconnect();
            }
            assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
            assertEquals(cause, connection.getDisconnectCause().getCode());
            assertTrue(prefs("nemo_call").getAll().isEmpty());
            assertTrue(sent(CallForegroundService.ACTION_STOP_CALL));
            assertNull(NemoConnection.getCurrentConnection());
        }
    }
}
