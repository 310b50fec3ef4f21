/*
 * Exercises the helper classes one at a time: the accessibility click span and the scroll-limit
 * setters, the scoped singleton provider, the Binder proxy and stub base classes, and the
 * reflection proxy helper. Each test builds its inputs inline and checks results directly, with
 * Robolectric supplying Parcel, AccessibilityRecord and Build.
 */
package com.calmelin.nemochat;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.accessibility.AccessibilityRecord;

import app.accessibility.AccessibilityClickSpan;
import app.accessibility.AccessibilityRecordUtils;
import di.scoped.ScopedSingletonProvider;
import ipc.binder.RemoteProxyBase;
import ipc.binder.RemoteStubBase;
import reflect.proxy.ProxyHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void clickSpanPerformsTheActionWithItsSpanIdAndRecordsTakeScrollLimits() {
        // Single-slot arrays let the lambda hand its arguments back to the test.
        Bundle[] received = new Bundle[1];
        int[] action = new int[1];
        new AccessibilityClickSpan(7, (id, arguments) -> {
            action[0] = id;
            received[0] = arguments;
            return true;
        }, 16).onClick(null);
        assertEquals(16, action[0]);
        assertEquals(7, received[0].getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID"));

        AccessibilityRecord record = AccessibilityRecord.obtain();
        AccessibilityRecordUtils.setMaxScrollX(record, 120);
        AccessibilityRecordUtils.setMaxScrollY(record, 340);
        assertEquals(120, record.getMaxScrollX());
        assertEquals(340, record.getMaxScrollY());
    }

    @Test
    public void scopedSingletonCachesOnceAndRefusesADifferentRecursiveValue() {
        // A null result is cached too. Two get() calls run the factory only once.
        AtomicInteger calls = new AtomicInteger();
        Provider scoped = ScopedSingletonProvider.of(() -> {
            calls.incrementAndGet();
            return null;
        });
        assertNull(scoped.get());
        assertNull(scoped.get());
        assertEquals(1, calls.get());
        // Wrapping an existing scoped provider returns that same instance, and a null factory
        // throws NullPointerException.
        assertSame(scoped, ScopedSingletonProvider.of(scoped));
        assertThrows(NullPointerException.class, () -> ScopedSingletonProvider.of(null));

        // On the first get the factory calls get() again, and the inner call returns "inner". The
        // outer result is the same value, so it is accepted. In the second setup the outer result,
        // "outer inner", differs from the value already cached, so get() throws
        // IllegalStateException. depth is reset so the first call recurses again.
        Provider[] self = new Provider[1];
        AtomicInteger depth = new AtomicInteger();
        self[0] = ScopedSingletonProvider.of(() -> depth.incrementAndGet() == 1 ? self[0].get() : "inner");
        assertEquals("inner", self[0].get());
        depth.set(0);
        self[0] = ScopedSingletonProvider.of(() -> depth.incrementAndGet() == 1 ? "outer " + self[0].get() : "inner");
        assertThrows(IllegalStateException.class, () -> self[0].get());
    }

    private static final String DESCRIPTOR = "helpers.Echo";

    private static class EchoStub extends RemoteStubBase {
        EchoStub() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
            if (code == 2) {
                reply.writeException(new IllegalArgumentException("refused"));
            } else {
                reply.writeNoException();
                reply.writeString("echo " + data.readString());
            }
            return true;
        }
    }

    private static class EchoProxy extends RemoteProxyBase {
        EchoProxy(IBinder binder, String descriptor) {
            super(binder, descriptor);
        }

        /**
         * The reply can be read straight away, so transact must already have consumed the
         * exception header, rethrowing a remote exception if one is present.
         */
        String call(int code, String text) throws RemoteException {
            Parcel request = newRequestParcel();
            request.writeString(text);
            Parcel reply = transact(code, request);
            String answer = reply.readString();
            reply.recycle();
            return answer;
        }
    }

    @Test
    public void binderProxyAndStubCarryTheTokenAndRethrowRemoteExceptions() throws RemoteException {
        EchoStub stub = new EchoStub();
        // A matching descriptor makes queryLocalInterface return the stub itself.
        assertSame(stub, stub.queryLocalInterface(DESCRIPTOR));
        assertEquals("echo hi", new EchoProxy(stub, DESCRIPTOR).call(1, "hi"));
        // A proxy whose descriptor differs from the stub's is turned away with SecurityException.
        assertThrows(SecurityException.class, () -> new EchoProxy(stub, "helpers.Other").call(1, "hi"));
        IllegalArgumentException remote = assertThrows(IllegalArgumentException.class,
                () -> new EchoProxy(stub, DESCRIPTOR).call(2, "hi"));
        assertEquals("refused", remote.getMessage());

        // Above 0xFFFFFF Binder answers first, with no token asked.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // INTERFACE_TRANSACTION returns the descriptor. The reply is rewound to the start before
        // reading.
        assertTrue(stub.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
        reply.setDataPosition(0);
        assertEquals(DESCRIPTOR, reply.readString());
    }

    @Test
    public void proxyForwardsToItsDelegateAndDevNamesMatchOnlyOnDebugBuilds() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // The proxy forwards each call to the wrapped delegate.
        Runnable runnable = (Runnable) ProxyHelper.newProxy(Runnable.class, ProxyHelper.wrapAsHandler((Runnable) runs::incrementAndGet));
        runnable.run();
        assertEquals(1, runs.get());
        Callable<?> failing = (Callable<?>) ProxyHelper.newProxy(Callable.class, ProxyHelper.wrapAsHandler((Callable<?>) () -> {
            throw new IOException("delegate");
        }));
        // A checked exception from the delegate reaches the caller as itself, not wrapped.
        assertEquals("delegate", assertThrows(IOException.class, failing::call).getMessage());
        // A handler wrapped around null yields no proxy at all.
        assertNull(ProxyHelper.newProxy(Runnable.class, ProxyHelper.wrapAsHandler(null)));

        // On a "user" build only the exact name matches. On "userdebug" the name with ":dev" added
        // matches as well.
        ShadowBuild.setType("user");
        assertTrue(ProxyHelper.containsWithDevSuffix(Collections.singleton("feature"), "feature"));
        assertFalse(ProxyHelper.containsWithDevSuffix(Collections.singleton("feature:dev"), "feature"));
        ShadowBuild.setType("userdebug");
        assertTrue(ProxyHelper.containsWithDevSuffix(Collections.singleton("feature:dev"), "feature"));
    }
}
