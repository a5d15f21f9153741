/*
 * Launches a text classification's action from a suggestion row. On tap it hides the holder's
 * suggestion window, then hands the view to the classification's own click listener. If that
 * listener is absent or the device is below Oreo, the tap does nothing.
 */
package com.teldavo.texpandpro.ui.overlay;

import android.view.View;
import android.view.textclassifier.TextClassification;

import com.teldavo.texpandpro.ui.overlay.SuggestionOverlay.SuggestionViewHolder;
import com.teldavo.texpandpro.utils.AppUtils;

final class SuggestionLaunchClickListener implements View.OnClickListener {

    private final SuggestionViewHolder holder;
    private final TextClassification classification;

    SuggestionLaunchClickListener(SuggestionViewHolder holder,
            TextClassification classification) {
        this.holder = holder;
        this.classification = classification;
    }

    @Override
    public final void onClick(View view) {
        // TextClassification.getOnClickListener exists only from API 26, hence the Oreo check
        // before it is called.
        if (AppUtils.isAtLeastOreo() && classification.getOnClickListener() != null) {
            holder.window.hide();
            classification.getOnClickListener().onClick(view);
        }
    }
}
