/*
 * Preference click handler that sets the saved-character statistic to zero and writes 0 into the
 * achievements summary straight away, so the screen matches the reset without being rebuilt.
 */
package com.teldavo.texpandpro.ui.activities;

import android.preference.Preference;

import com.teldavo.texpandpro.R;

final class ResetStatsClickListener implements Preference.OnPreferenceClickListener {

    private final Preference achievementsPreference;
    private final SettingsFragment fragment;

    ResetStatsClickListener(SettingsFragment fragment, Preference achievementsPreference) {
        this.achievementsPreference = achievementsPreference;
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The summary format gets the literal 0 rather than a value read back from statistics.
        achievementsPreference.setSummary(String.format(fragment.getString(R.string.pref_statistics_texpand_achievements_summary), 0));
        fragment.statistics.putInt("SAVED_CHARACTERS", 0);
        return true;
    }
}
