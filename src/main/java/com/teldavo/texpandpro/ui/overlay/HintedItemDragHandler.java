/*
 * Hides the assistant overlay when a drag starts on a hinted item's view, unless the overlay is
 * pinned or absent.
 */
package com.teldavo.texpandpro.ui.overlay;

import android.view.DragEvent;
import android.view.View;

final class HintedItemDragHandler implements View.OnDragListener {
    private final InputAssistantOverlay.HintedDragItem target;

    HintedItemDragHandler(InputAssistantOverlay.HintedDragItem target) {

        this.target = target;
    }

    @Override
    public final boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            // Claiming ACTION_DRAG_STARTED with true keeps this view receiving the rest of that
            // drag; all other actions return false.
            case DragEvent.ACTION_DRAG_STARTED:
                if (target.overlay != null && !target.overlay.pinned) {
                    target.overlay.hide();
                }
                return true;

            default:
                return false;
        }
    }
}
