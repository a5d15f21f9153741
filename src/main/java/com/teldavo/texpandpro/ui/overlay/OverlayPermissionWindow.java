/*
 * Builds a non-focusable, centred overlay that asks for the draw-over-apps permission, with a
 * grant button and a close button. Grant hands off to GrantOverlayPermissionListener, which opens
 * the settings page and then calls hide, while close calls hide directly. hide removes the root
 * view from the window manager and tells the ExpansionListener the overlay is gone.
 */
package com.teldavo.texpandpro.ui.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.core.listeners.ExpansionListener;
import com.teldavo.texpandpro.utils.AppUtils;

public final class OverlayPermissionWindow extends OverlayWindow {
    public WindowManager windowManager;
    public RelativeLayout rootLayout;
    public WindowManager.LayoutParams layoutParams;
    public Context context;
    /**
     * hide acts only while this is true.
     */
    public boolean shown = false;
    private ImageView closeButton;
    private Button grantButton;
    private ExpansionListener actionHandler;

    public OverlayPermissionWindow(Context context, ExpansionListener actionHandler) {

        if (context == null && actionHandler == null) {
            throw new IllegalArgumentException();
        }

        this.context = context;
        this.actionHandler = actionHandler;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Uses the accessibility-overlay window type from API 22 (Lollipop MR1) on and the
        // priority-phone type below. FLAG_NOT_FOCUSABLE leaves key input with the window
        // underneath.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                AppUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP_MR1) ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.CENTER;
        // Width and height come from the same dimension, so the window is square, replacing the
        // WRAP_CONTENT sizes given above.
        layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.thund);
        layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.thund);

        // Inflated with no parent, so the window's size comes from layoutParams and not from the
        // layout's root attributes.
        rootLayout = (RelativeLayout) LayoutInflater.from(context).
                inflate(R.layout.overlay_permission_layout, null);

        grantButton = rootLayout.findViewById(R.id.grant);
        closeButton = rootLayout.findViewById(R.id.closeWindow);

        grantButton.setOnClickListener(new GrantOverlayPermissionListener(this, context));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    @Override
    public final void hide() {
        // Because of the shown guard, repeated calls remove the view and fire onOverlayRemoved only
        // once per display.
        if (shown) {
            windowManager.removeView(rootLayout);
            shown = false;
            actionHandler.onOverlayRemoved();
        }
    }
}
