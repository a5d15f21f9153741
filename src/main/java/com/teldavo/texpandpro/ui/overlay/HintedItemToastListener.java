package com.teldavo.texpandpro.ui.overlay;

import android.view.View;
import android.widget.Toast;

import com.teldavo.texpandpro.R;

final class HintedItemToastListener implements View.OnClickListener {
    private final InputAssistantOverlay.HintedDragItem listener;

    HintedItemToastListener(InputAssistantOverlay.HintedDragItem listener) {

        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        // A plain click just shows a short toast hinting that the item should be dragged instead.
        Toast hintToast = Toast.makeText(
                listener.view.getContext(),
                listener.view.getContext().getString(R.string.drag_n_drop_pointer),
                Toast.LENGTH_SHORT
        );

        hintToast.show();
    }
}
