/*
 * Handles the toolbar toggle of the assistant overlay: when the phrase list is open it swaps back
 * to the search and content views, otherwise the tap closes the whole overlay.
 */
package com.teldavo.texpandpro.ui.overlay;

import android.util.Log;
import android.view.View;

import com.teldavo.texpandpro.utils.AppUtils;

final class PhraseListToggleListener implements View.OnClickListener {
    private final InputAssistantOverlay overlay;

    PhraseListToggleListener(InputAssistantOverlay overlay) {

        this.overlay = overlay;
    }

    @Override
    public final void onClick(View view) {
        AppUtils.isAlwaysEnabled();
        if (overlay.phraseListShown) {
            Log.d(InputAssistantOverlay.TAG, "hidePhraseList: hiding phraselist ");
            // Restores the main layout in one pass: phrase list gone, content, search and controls
            // visible, toolbar title cleared.
            overlay.phraseListView.setVisibility(View.GONE);
            overlay.contentList.setVisibility(View.VISIBLE);
            overlay.searchContainer.setVisibility(View.VISIBLE);
            overlay.toolbar.setTitle("");
            overlay.controlsView.setVisibility(View.VISIBLE);
            // Cleared last so the next tap takes the hide branch.
            overlay.phraseListShown = false;
        } else {
            // With no phrase list open, the same control closes the overlay.
            overlay.hide();
        }
    }
}
