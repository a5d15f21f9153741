package com.teldavo.texpandpro.ui.overlay;

import android.view.View;
import android.widget.Toast;

import com.teldavo.texpandpro.R;

final class DragHintToastListener implements View.OnClickListener {
    private final InputAssistantOverlay.AnimatedDragItem listener;

    DragHintToastListener(InputAssistantOverlay.AnimatedDragItem listener) {

        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        // Clicking only shows the drag-and-drop hint, since these items are meant to be dragged,
        // not tapped.
        Toast hintToast = Toast.makeText(
                listener.view.getContext(),
                listener.view.getContext().getString(R.string.drag_n_drop_pointer),
                Toast.LENGTH_SHORT
        );

        hintToast.show();
    }
}
