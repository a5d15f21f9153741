/*
 * Click handler that opens the system overlay-permission screen for this package when the app
 * cannot draw overlays yet.
 */
package com.teldavo.texpandpro.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

final class OverlayPermissionClickListener implements View.OnClickListener {
    private final OnBoardingActivity activity;

    OverlayPermissionClickListener(OnBoardingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // If the permission is already granted, the click does nothing.
        if (!Settings.canDrawOverlays(activity)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            // Request code 6 comes back to the onboarding activity's onActivityResult when the
            // settings screen closes.
            activity.startActivityForResult(intent, 6);
        }
    }
}
