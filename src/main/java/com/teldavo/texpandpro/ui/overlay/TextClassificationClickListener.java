/*
 * Runs the text classifier's action for a row after clearing the assistant overlay from the
 * screen.
 */
package com.teldavo.texpandpro.ui.overlay;

import android.view.View;
import android.view.textclassifier.TextClassification;

final class TextClassificationClickListener implements View.OnClickListener {
    private final InputAssistantOverlay.ContentAdapter owner;
    private final TextClassification classification;

    TextClassificationClickListener(InputAssistantOverlay.ContentAdapter owner, TextClassification classification) {

        this.owner = owner;
        this.classification = classification;
    }

    @Override
    public final void onClick(View v) {
        // Keyboard and overlay are dismissed before the classification's own click listener runs,
        // so the launched target is not drawn under the overlay.
        owner.outer.dismissSoftInput();
        owner.outer.hide();
        classification.getOnClickListener().onClick(v);
    }
}
