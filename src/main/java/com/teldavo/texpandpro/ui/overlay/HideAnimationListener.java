/*
 * Hides the item's overlay when the animation it is attached to ends, so the window stays visible
 * until the animation finishes.
 */
package com.teldavo.texpandpro.ui.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class HideAnimationListener extends AnimatorListenerAdapter {
    private final InputAssistantOverlay.AnimatedDragItem owner;

    HideAnimationListener(InputAssistantOverlay.AnimatedDragItem owner) {

        this.owner = owner;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // No null check on the overlay here, unlike the drag handlers.
        owner.overlay.hide();
    }
}
