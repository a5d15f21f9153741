/*
 * Click handler that sets the onboarding activity's relaunchOnServiceStart flag and then opens the
 * system accessibility settings screen.
 */
package com.teldavo.texpandpro.ui.activities;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

final class AccessibilityClickListener implements View.OnClickListener {

    private final OnBoardingActivity activity;

    AccessibilityClickListener(OnBoardingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The flag is set before the settings screen opens, so it is already true when the
        // activity comes back.
        activity.relaunchOnServiceStart = true;

        activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }
}
