/*
 * Common type that lets callers dismiss any overlay through hide.
 */
package com.teldavo.texpandpro.ui.overlay;

public abstract class OverlayWindow {
    public abstract void hide();
}
