/*
 * A clickable text span that, when clicked, puts its span id into a Bundle under
 * ACCESSIBILITY_CLICKABLE_SPAN_ID and passes it to the listener's performAction together with the
 * stored action id.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibilityClickSpan extends ClickableSpan {
    private final int actionId;
    private final SpanActionListener listener;
    private final int spanId;

    public AccessibilityClickSpan(int spanId, SpanActionListener listener, int actionId) {
        this.spanId = spanId;
        this.listener = listener;
        this.actionId = actionId;
    }

    @Override // android.text.style.ClickableSpan
    public void onClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        this.listener.performAction(this.actionId, bundle);
    }
}
