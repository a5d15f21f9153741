/*
 * Orders resolved activities by display label, ignoring letter case, and loads both labels through
 * the activity's package manager on each comparison.
 */
package com.teldavo.texpandpro.ui.activities;

import android.content.pm.ResolveInfo;

import java.util.Comparator;

final class ResolveInfoLabelComparator implements Comparator {
    final ExclusionsActivity activity;

    ResolveInfoLabelComparator(ExclusionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int compare(Object first, Object second) {
        String firstLabel = ((ResolveInfo) first).activityInfo.loadLabel(activity.getPackageManager()).toString();
        // The second label is compared against the first, so the order is reversed. Example:
        // labels "b" and "a" give a negative result, so "b" sorts first.
        return ((ResolveInfo) second).activityInfo.loadLabel(activity.getPackageManager()).toString().compareToIgnoreCase(firstLabel);
    }
}
