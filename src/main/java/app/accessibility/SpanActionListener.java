package app.accessibility;

import android.os.Bundle;

/**
 * Performs the accessibility action that an AccessibilityClickSpan forwards on a click; the caller
 * that builds the span hands it in.
 */
public interface SpanActionListener {
    /**
     * The action is the span's action id, and arguments hold the span id under
     * ACCESSIBILITY_CLICKABLE_SPAN_ID.
     */
    boolean performAction(int action, Bundle arguments);
}
