package com.calmelin.nemochat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the device gives the app and Robolectric lacks: a WebView provider (its package and the
 * ServiceWorkerController that Capacitor's bridge asks for) and the start of Firebase's manifest
 * provider. Each test starts as a fresh process would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostTest.ShadowServiceWorkerController.class)
public abstract class HostTest {
    /**
     * Set again in every startHost, so no test sees another test's application.
     */
    protected Application app;

    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A minimal controller with null settings that ignores the client, enough for the
            // bridge to obtain one.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }

    @Before
    public void startHost() {
        // The WebView package must be set before any activity builds a WebView.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Runs Firebase's init provider by hand, since Robolectric does not start manifest
        // providers here, so messaging finds a default app.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        app = RuntimeEnvironment.getApplication();
        // Static fields outlive a test in the same JVM. The connection is dropped and the chat
        // counter reset, so ids start at 8000 again.
        ReflectionHelpers.setStaticField(NemoConnection.class, "currentConnection", null);
        ReflectionHelpers.setStaticField(NemoCallService.class, "chatNotificationCounter", 0);
        // Calls come in on a locked phone.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    }

    /** Drains the services started so far; tells whether one was sent the given action. */
    protected boolean sent(String action) {
        boolean sent = false;
        // Drains the whole queue even after a match, so a later sent() sees only newer starts.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            sent |= action.equals(i.getAction());
        }
        return sent;
    }

    /** The NemoBridge object that the page reaches on the activity's WebView. */
    protected static MainActivity.NemoBridge bridge(MainActivity activity) {
        return (MainActivity.NemoBridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("NemoBridge");
    }

    protected SharedPreferences prefs(String name) {
        // Mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences(name, 0);
    }
}
