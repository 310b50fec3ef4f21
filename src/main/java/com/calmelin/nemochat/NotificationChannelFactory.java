/*
 * Wraps the NotificationChannel constructor, which needs Android O or later, and passes id, name
 * and importance through unchanged.
 */
package com.calmelin.nemochat;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
