/*
 * Click handler for the onboarding step button. It looks up the page at the pager's current
 * position and runs that page's own action listener; if the page has none, it moves the activity
 * to the next page.
 */
package com.teldavo.texpandpro.ui.activities;

import android.util.Log;
import android.view.View;

final class StepActionClickListener implements View.OnClickListener {

    private final OnBoardingActivity activity;

    StepActionClickListener(OnBoardingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        OnBoardingActivity.OnBoardingPage page = this.activity.pagerAdapter.getPage(this.activity.pager.getCurrentItem());

        Log.d(OnBoardingActivity.TAG, "onCreate: clicking step action for");

        if (page.actionListener != null) {
            page.actionListener.onClick(v);
        } else {
            activity.goToNextPage();
        }
    }
}
