/*
 * Drives the settings screen under Robolectric. setUp stores a saved-character count, builds the
 * activity and takes the preference fragment it hosts in the content view. Each test then changes
 * preferences or taps rows, and checks stored values, toasts, dialogs and started intents. Rows
 * are tapped through the screen's root adapter, so each preference's own click handling runs.
 * Started intents are popped one at a time from the activity's shadow.
 */
package com.teldavo.texpandpro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    private SettingsActivity activity;
    /**
     * Reassigned in setUp, so each test gets a fresh activity and the fragment that activity
     * holds.
     */
    private SettingsFragment fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Written with commit, which stores synchronously, and before the activity is built, so
        // the achievements summary shows 23456 once setup finishes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("SAVED_CHARACTERS", 23456).commit();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The cast assumes the activity puts a SettingsFragment in the content view; another
        // fragment type there fails with ClassCastException.
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps a row as the list does. */
    private void tap(int keyRes) {
        // Scans the flattened rows of the root adapter for the preference whose key equals the
        // resource string; onItemClick at that index takes the path a list tap takes.
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (app.getString(keyRes).equals(((Preference) rows.getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, 0);
                return;
            }
        }
        // An absent key fails the test here instead of tapping nothing, for example when a row is
        // taken out on this platform level.
        throw new AssertionError("no row " + app.getString(keyRes));
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns from the shadow's queue, so successive calls see
        // successive launches and null once all are taken.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void changedSettingsReachPreferencesAndVersionIsShown() {
        // Expected as version name plus code in brackets; the same text reappears in the feedback
        // mail body.
        assertEquals("1.0 (1)", fragment.findPreference(app.getString(R.string.pref_about_version_key)).getSummary());
        // From Nougat on the cursor option is taken out of the general category.
        assertNull(fragment.findPreference(app.getString(R.string.pref_attempt_to_preserve_cursor_position_key)));

        ((CheckBoxPreference) fragment.findPreference("UNDO_ENABLED")).setChecked(false);
        ((ListPreference) fragment.findPreference("MAX_LIST_ITEMS")).setValue("10");
        // The fields are read right after the setters, so the test expects each change to reach
        // this shared instance at once.
        AppPreferences preferences = AppPreferences.getInstance(app);
        assertFalse(preferences.undoEnabled);
        assertEquals(10, preferences.maxListItems);
        // Ordinary settings raise no toast; only the accessibility-button setting below asks for a
        // restart.
        assertNull(ShadowToast.getLatestToast());

        ((CheckBoxPreference) fragment.findPreference(app.getString(R.string.pref_launch_input_assistant_accessibility_button_title))).setChecked(false);
        assertFalse(preferences.accessibilityButtonEnabled);
        assertEquals(app.getString(R.string.restart_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsOpenTheirScreensAndLinks() {
        // Each tap is paired with one nextStarted that pops its launch, so an extra launch from
        // any row would shift every later assertion.
        tap(R.string.pref_exclude_apps_key);
        assertEquals(ExclusionsActivity.class.getName(), nextStarted().getComponent().getClassName());
        tap(R.string.pref_privacy_policy_title);
        assertEquals(PrivacyPolicyActivity.class.getName(), nextStarted().getComponent().getClassName());
        tap(R.string.pref_faq_key);
        assertEquals("http://product.example/faq.html", nextStarted().getDataString());
        tap(R.string.pref_about_rate_app_key);
        assertEquals("market://details?id=com.teldavo.texpandpro", nextStarted().getDataString());

        tap(R.string.pref_about_feedback_key);
        // Feedback opens a chooser whose wrapped intent is a mail carrying the app version in its
        // text.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1.0 (1)"));
        // Null here shows the feedback tap started only the chooser.
        assertNull(nextStarted());

        // Without an app store the rate row tells so and the screen stays.
        shadowOf(app).checkActivities(true);
        tap(R.string.pref_about_rate_app_key);
        assertEquals(app.getString(R.string.no_app_store), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void achievementsOfferToShareAndResetClearsThem() {
        Preference achievements = fragment.findPreference(app.getString(R.string.pref_statistics_texpand_achievements_key));
        // 23456 is the count stored in setUp.
        assertEquals("23456 characters saved", achievements.getSummary());

        tap(R.string.pref_statistics_texpand_achievements_key);
        // Runs the work posted by the tap, so the dialog exists before it is read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent chooser = nextStarted();
        assertEquals(app.getString(R.string.achievement_share_tilte), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The share text abbreviates the stored 23456 to 23K.
        assertEquals("I saved 23K characters of typing with Texpand Pro!",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        tap(R.string.pref_statistics_texpand_reset_stats_key);
        // Reset updates both the summary on screen and the stored count.
        assertEquals("0 characters saved", achievements.getSummary());
        assertEquals(0, AppPreferences.getInstance(app).savedCharacters);
        // With nothing saved there is nothing to share.
        tap(R.string.pref_statistics_texpand_achievements_key);
        ShadowLooper.idleMainLooper();
        // The same dialog object means the tap opened no new dialog for a zero count.
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
    }
}
