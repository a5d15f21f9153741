/*
 * On any touch, hides the soft keyboard through the adapter's outer overlay, reached via the
 * shared ScrollChangeListener.
 */
package com.teldavo.texpandpro.ui.overlay;

import android.view.MotionEvent;
import android.view.View;

final class OverlayTouchDismissListener implements View.OnTouchListener {
    private final ScrollChangeListener listener;

    OverlayTouchDismissListener(ScrollChangeListener listener) {

        this.listener = listener;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        listener.owner.outer.dismissSoftInput();

        // Returns false so the touch still reaches the view's normal handling.
        return false;
    }
}
