package com.teldavo.texpandpro.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * On large screens an activity is shown as a floating window over part of the screen rather than
 * filling it.
 */
public class LargeScreenHelper {

    private final Activity activity;

    public LargeScreenHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Dims what lies behind the window and sizes it; called before setContentView.
     */
    public void applyLargeScreenLayout() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        reapplyLargeScreenLayout();
    }

    /**
     * Sizes the window again for the current orientation, after a configuration change.
     */
    public void reapplyLargeScreenLayout() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        boolean portrait = metrics.heightPixels >= metrics.widthPixels;
        activity.getWindow().setLayout((int) (metrics.widthPixels * (portrait ? 0.8f : 0.6f)),
                (int) (metrics.heightPixels * (portrait ? 0.6f : 0.8f)));
    }
}
