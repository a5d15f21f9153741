/*
 * Hides the soft keyboard whenever the watched view scrolls, through the adapter's outer overlay.
 */
package com.teldavo.texpandpro.ui.overlay;

import android.view.View;

final class ScrollChangeListener implements View.OnScrollChangeListener {
    /**
     * Package-visible because OverlayTouchDismissListener reaches the overlay through this field.
     */
    final InputAssistantOverlay.ContentAdapter owner;

    ScrollChangeListener(InputAssistantOverlay.ContentAdapter owner) {

        this.owner = owner;
    }

    @Override
    public final void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        owner.outer.dismissSoftInput();
    }
}
