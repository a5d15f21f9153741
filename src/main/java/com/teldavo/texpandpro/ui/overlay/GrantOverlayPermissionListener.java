/*
 * Handles clicks on the overlay permission window. It opens this app's overlay-permission settings
 * page if drawing over other apps is not yet allowed, then hides the window either way.
 */
package com.teldavo.texpandpro.ui.overlay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

final class GrantOverlayPermissionListener implements View.OnClickListener {

    private final OverlayPermissionWindow window;
    private final Context context;

    GrantOverlayPermissionListener(OverlayPermissionWindow window,
            Context context) {
        this.window = window;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        if (!Settings.canDrawOverlays(context)) {
            // NEW_TASK lets the start succeed from a non-Activity context, and the package URI
            // opens the page for this app.
            context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        window.hide();
    }
}
