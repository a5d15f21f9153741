/*
 * Empties the overlay's search field in place when the clear control is tapped, without replacing
 * its text object.
 */
package com.teldavo.texpandpro.ui.overlay;

import android.view.View;

final class ClearSearchListener implements View.OnClickListener {
    private final InputAssistantOverlay overlay;

    ClearSearchListener(InputAssistantOverlay overlay) {

        this.overlay = overlay;
    }

    @Override
    public final void onClick(View view) {
        overlay.searchField.getText().clear();
    }
}
