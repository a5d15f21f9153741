/*
 * Preference click handler that opens a promote dialog over the settings screen, but only once the
 * shared statistics show more than zero saved characters.
 */
package com.teldavo.texpandpro.ui.activities;

import android.preference.Preference;

import com.teldavo.texpandpro.ui.dialogs.PromoteDialog;

final class AchievementsClickListener implements Preference.OnPreferenceClickListener {
    private final SettingsFragment fragment;

    AchievementsClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (fragment.statistics.savedCharacters > 0) {
            new PromoteDialog().show(fragment.getActivity().getFragmentManager(), null);
        }

        // Returns true even when no dialog is shown.
        return true;
    }
}
