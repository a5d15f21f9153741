/*
 * Routes the back key to the input assistant overlay's hide method and consumes it. Every other
 * key goes through the normal CoordinatorLayout dispatch.
 */
package com.teldavo.texpandpro.ui.customviews;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.teldavo.texpandpro.ui.overlay.InputAssistantOverlay;

public class OverlayBackExitableCoordinatorLayout extends CoordinatorLayout {

    private InputAssistantOverlay inputAssistant;

    public OverlayBackExitableCoordinatorLayout(Context context) {
        super(context);
    }

    public OverlayBackExitableCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayBackExitableCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Back hides the input assistant, so setOverlayInputAssistant must be called before a back
     * press arrives; other keys reach the children (the search field).
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and the up event of one back press match here, so hide runs twice per
        // press.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            inputAssistant.hide();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Setting a new overlay replaces the one that back presses hide.
     */
    public void setOverlayInputAssistant(InputAssistantOverlay inputAssistant) {
        this.inputAssistant = inputAssistant;
    }
}
