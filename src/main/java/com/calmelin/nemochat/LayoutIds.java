/*
 * Declares one public static int field with a fixed starting value. It is not final.
 */
package com.calmelin.nemochat;

public abstract class LayoutIds {
    public static int layout1c = 2131427356;
}
