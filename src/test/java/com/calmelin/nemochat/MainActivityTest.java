package com.calmelin.nemochat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.telecom.TelecomManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class MainActivityTest extends HostTest {

    @Test
    public void startBuildsBridgeChannelsAndPhoneAccount() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("NemoBridge"));
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("nemo_telecom_calls_v4"));
        assertNotNull(nm.getNotificationChannel("nemo_chat_messages"));
        TelecomManager tm = activity.getSystemService(TelecomManager.class);
        assertNotNull(tm.getPhoneAccount(TelecomHelper.getPhoneAccountHandle(activity)));
    }
}
