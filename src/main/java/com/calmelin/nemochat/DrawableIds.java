/*
 * Declares four public static int fields with fixed starting values. They are not final, so other
 * code can reassign them.
 */
package com.calmelin.nemochat;

public abstract class DrawableIds {
    public static int drawable45 = 2131230789;
    public static int drawable46 = 2131230790;
    public static int drawable48 = 2131230792;

    public static int drawable49 = 2131230793;
}
