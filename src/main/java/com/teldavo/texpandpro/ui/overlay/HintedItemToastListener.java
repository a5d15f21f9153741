/*
 * Answers a plain tap on a hinted drag item with a short toast, built from the item view's
 * context, telling the user to drag it instead.
 */
package com.teldavo.texpandpro.ui.overlay;

import android.view.View;
import android.widget.Toast;

import com.teldavo.texpandpro.R;

/**
 * Uses the drag_n_drop_pointer string resource and Toast.LENGTH_SHORT, the same hint as the
 * animated items.
 */
final class HintedItemToastListener implements View.OnClickListener {
    private final InputAssistantOverlay.HintedDragItem item;

    HintedItemToastListener(InputAssistantOverlay.HintedDragItem item) {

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
