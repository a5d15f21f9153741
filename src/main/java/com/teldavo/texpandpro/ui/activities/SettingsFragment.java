/*
 * Builds the settings screen from the preferences XML and fills in the version summary. Eight
 * link-style preferences forward their clicks to the host through SettingsCallback. Some
 * preferences are removed depending on the SDK level, and the achievements and reset entries are
 * wired to the shared statistics. A shared-preferences listener, registered in onCreate and
 * removed in onDestroy, shows a restart toast when the accessibility-button preference changes.
 */
package com.teldavo.texpandpro.ui.activities;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.utils.AppPreferences;
import com.teldavo.texpandpro.utils.AppUtils;

@SuppressWarnings("deprecation")
public final class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Set by SettingsActivity before the fragment is committed. While it is null, forwarded clicks
     * are dropped.
     */
    SettingsCallback callback;
    /**
     * Shared with AchievementsClickListener and ResetStatsClickListener, which read and reset it
     * through this field.
     */
    AppPreferences statistics;
    private PreferenceCategory generalCategory;
    private PreferenceCategory inputAssistantCategory;
    private SharedPreferences preferences;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        statistics = AppPreferences.getInstance(getActivity());

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        preferences.registerOnSharedPreferenceChangeListener(this);

        try {
            // The summary reads as versionName followed by versionCode in parentheses. A failed
            // package lookup leaves the summary unset.
            findPreference(getText(R.string.pref_about_version_key))
                    .setSummary(getActivity().getPackageManager()
                            .getPackageInfo(getActivity()
                                    .getPackageName(), 0).versionName + " ("
                            + getActivity().getPackageManager()
                            .getPackageInfo(getActivity()
                                    .getPackageName(), 0).versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // These eight keys match the eight branches of SettingsActivity.onPreferenceSelected.
        findPreference(getString(R.string.pref_exclude_apps_key)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_privacy_policy_title)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_about_developer_key)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_about_google_gson)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_about_rate_app_key)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_about_feedback_key)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_follow_on_twitter_key)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_faq_key)).setOnPreferenceClickListener(this);

        generalCategory = (PreferenceCategory) findPreference(getString(R.string.pref_category_general_title));
        inputAssistantCategory = (PreferenceCategory) findPreference(getString(R.string.pref_input_assitant_category_title));
        findPreference(getString(R.string.input_assistant_changes_require_restart_key));

        // Below N the whole input-assistant category is taken off the screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            getPreferenceScreen().removePreference(inputAssistantCategory);
        }

        // N and N_MR1 keep the category but drop the accessibility-button preference from it.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            inputAssistantCategory.removePreference(findPreference(getString(R.string.pref_launch_input_assistant_accessibility_button_title)));
        }

        if (AppUtils.isNougatOrLater() && AppUtils.isAlwaysEnabled()) {
        }

        if (AppUtils.isNougatOrLater()) {
            // On devices where isNougatOrLater is true, the preserve-cursor checkbox is removed
            // from the general category.
            CheckBoxPreference preserveCursorPreference = ((CheckBoxPreference) generalCategory.findPreference(getString(R.string.pref_attempt_to_preserve_cursor_position_key)));

            generalCategory.removePreference(preserveCursorPreference);
        }

        Preference achievements = findPreference(getString(R.string.pref_statistics_texpand_achievements_key));
        // The summary shows the current saved-character count, filled into the achievements format
        // string.
        achievements.setSummary(String.format(getString(R.string.pref_statistics_texpand_achievements_summary), statistics.savedCharacters));
        achievements.setOnPreferenceClickListener(new AchievementsClickListener(this));

        Preference resetAchievements = findPreference(getString(R.string.pref_statistics_texpand_reset_stats_key));
        // The reset listener gets the achievements preference so it can rewrite that summary to 0.
        resetAchievements.setOnPreferenceClickListener(new ResetStatsClickListener(this, achievements));
    }

    @Override
    public void onDestroy() {
        // Unregistering here pairs with the registration in onCreate, so no change events reach
        // the fragment after it is destroyed.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        if (callback != null) {
            callback.onPreferenceSelected(pref);
        }
        // Returns false after forwarding the click to the host.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is compared with a title string resource, the same one used to find the
        // accessibility-button preference.
        if (key.equals(getString(R.string.pref_launch_input_assistant_accessibility_button_title))) {
            Toast.makeText(getActivity(), getString(R.string.restart_required), Toast.LENGTH_LONG).show();

        }
    }

    public interface SettingsCallback {
        void onPreferenceSelected(Preference pref);
    }
}
