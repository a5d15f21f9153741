/*
 * Answers a plain tap on an animated drag item with a short toast, built from the item view's
 * context, telling the user to drag it instead.
 */
package com.teldavo.texpandpro.ui.overlay;

import android.view.View;
import android.widget.Toast;

import com.teldavo.texpandpro.R;

/**
 * The toast text comes from the drag_n_drop_pointer string resource and shows for
 * Toast.LENGTH_SHORT.
 */
final class DragHintToastListener implements View.OnClickListener {
    private final InputAssistantOverlay.AnimatedDragItem item;

    DragHintToastListener(InputAssistantOverlay.AnimatedDragItem item) {

        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        Toast hintToast = Toast.makeText(
                item.view.getContext(),
                item.view.getContext().getString(R.string.drag_n_drop_pointer),
                Toast.LENGTH_SHORT
        );

        hintToast.show();
    }
}
