/*
 * Hides the assistant overlay when any drag starts, unless the overlay is pinned or absent.
 */
package com.teldavo.texpandpro.ui.overlay;

import android.view.DragEvent;
import android.view.View;

final class AnimatedItemDragHandler implements View.OnDragListener {
    private final InputAssistantOverlay.AnimatedDragItem target;

    AnimatedItemDragHandler(InputAssistantOverlay.AnimatedDragItem target) {

        this.target = target;
    }

    @Override
    public final boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            // Returning true for ACTION_DRAG_STARTED keeps this view receiving the later events of
            // that drag; every other action returns false.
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
