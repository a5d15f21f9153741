/*
 * Runnable that pushes the overlay's current layoutParams to its root view, so layout changes can
 * be posted and applied later.
 */
package com.teldavo.texpandpro.ui.overlay;

final class LayoutUpdater implements Runnable {
    private final InputAssistantOverlay overlay;

    LayoutUpdater(InputAssistantOverlay overlay) {

        this.overlay = overlay;
    }

    @Override
    public final void run() {
        // The window manager does not watch layoutParams, so edits only take effect through this
        // call.
        overlay.windowManager.updateViewLayout(overlay.rootView, overlay.layoutParams);
    }
}
