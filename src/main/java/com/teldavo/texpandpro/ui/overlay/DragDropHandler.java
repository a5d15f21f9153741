package com.teldavo.texpandpro.ui.overlay;

import android.view.DragEvent;
import android.view.View;

/**
 * Listens for drags on a DragItem's view and hides the owning overlay once a drag starts, unless
 * it is unpinned-checked as pinned or missing.
 */
final class DragDropHandler implements View.OnDragListener {
    private final InputAssistantOverlay.DragItem target;

    DragDropHandler(InputAssistantOverlay.DragItem target) {

        this.target = target;
    }

    @Override
    public final boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            // Only ACTION_DRAG_STARTED is claimed, so this view stays subscribed to the rest of
            // that drag.
            case DragEvent.ACTION_DRAG_STARTED:
                if (target.overlay != null &&!target.overlay.pinned) {
                    target.overlay.hide();
                }
                return true;
            default:
                return false;
        }
    }
}
