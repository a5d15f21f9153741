/*
 * Holds the app's settings and counters as public fields for direct reads, backed by one shared
 * instance per application context. The constructor fills every field from the default shared
 * preferences and then registers itself, so each later change, whether made here or elsewhere,
 * runs load again. Writes go through putBoolean or putInt, which commit before reloading, so a
 * caller can read the field straight after the call.
 */
package com.teldavo.texpandpro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teldavo.texpandpro.R;

/**
 * The app's settings and counters, read from the default shared preferences. The fields are kept
 * current by a change listener, and the put methods update them at once.
 */
public final class AppPreferences implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The one shared instance, replaced when getInstance is handed a different application
     * context.
     */
    private static AppPreferences instance;

    private final Context context;
    private final SharedPreferences preferences;

    public boolean expansionEnabled;
    public int savedCharacters;
    public boolean sharePromptShown;
    public boolean userOnBoarded;
    public boolean offeredTaskerConfigurationHelp;
    public boolean inputAssistantEnabled;
    public boolean accessibilityButtonEnabled;
    public boolean selectionReplaceEnabled;
    public boolean undoEnabled;
    public boolean overlayEnabled;
    public boolean inlineExpansion;
    public boolean hideSuggestions;
    /**
     * True when shortcuts match regardless of case.
     */
    public boolean shortcutMatchMode;
    public boolean smartCaseEnabled;
    public boolean addSpaceAfterExpansion;
    public int clipboardHistoryLimit;
    public int maxListItems;
    public int suggestionWindowX;
    public int suggestionWindowY;
    public int indicatorHeadX;
    public int indicatorHeadY;

    /**
     * Fields are loaded before the listener is registered, so no change callback can run against
     * unfilled fields.
     */
    private AppPreferences(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        load();
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Synchronized so two threads cannot each build an instance. Comparing application contexts
     * means a new Application, as each Robolectric test has, gets preferences bound to its own
     * store rather than the old one.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.context != applicationContext) {
            instance = new AppPreferences(applicationContext);
        }
        return instance;
    }

    /**
     * Each field falls back to the default given here when its key is absent, so a fresh install
     * starts with expansion, the input assistant, inline expansion and smart case on, and the
     * overlay off.
     */
    private void load() {
        expansionEnabled = preferences.getBoolean("EXPANSION_ENABLED", true);
        savedCharacters = preferences.getInt("SAVED_CHARACTERS", 0);
        sharePromptShown = preferences.getBoolean("SHARE_ACHIEVEMENTS_PROMPT_SHOWN", false);
        userOnBoarded = preferences.getBoolean("USER_ON_BOARDED", false);
        offeredTaskerConfigurationHelp = preferences.getBoolean("OFFERED_TASKER_CONFIGURATION_HELP", false);
        inputAssistantEnabled = preferences.getBoolean("INPUT_ASSISTANT_ENABLED", true);
        // These two keys come from string resources rather than literals, so they must match the
        // keys the settings screen writes.
        accessibilityButtonEnabled = preferences.getBoolean(context.getString(R.string.pref_launch_input_assistant_accessibility_button_title), true);
        selectionReplaceEnabled = preferences.getBoolean(context.getString(R.string.pref_attempt_to_preserve_cursor_position_key), false);
        undoEnabled = preferences.getBoolean("UNDO_ENABLED", true);
        overlayEnabled = preferences.getBoolean("OVERLAY_ENABLED", false);
        inlineExpansion = preferences.getBoolean("INLINE_EXPANSION", true);
        hideSuggestions = preferences.getBoolean("HIDE_SUGGESTIONS", false);
        shortcutMatchMode = preferences.getBoolean("SHORTCUT_MATCH_IGNORE_CASE", true);
        smartCaseEnabled = preferences.getBoolean("SMART_CASE_ENABLED", true);
        addSpaceAfterExpansion = preferences.getBoolean("ADD_SPACE_AFTER_EXPANSION", false);
        // Both limits are stored as strings and parsed here; a stored value that is not an integer
        // makes load throw NumberFormatException.
        clipboardHistoryLimit = Integer.parseInt(preferences.getString("CLIPBOARD_HISTORY_LIMIT", "50"));
        maxListItems = Integer.parseInt(preferences.getString("MAX_LIST_ITEMS", "5"));
        suggestionWindowX = preferences.getInt("X_FOR_SUGGESTION_WINDOW", 0);
        suggestionWindowY = preferences.getInt("Y_FOR_SUGGESTION_WINDOW", 0);
        indicatorHeadX = preferences.getInt("X_FOR_INDICATOR_HEAD", 0);
        indicatorHeadY = preferences.getInt("Y_FOR_INDICATOR_HEAD", 0);
    }

    /**
     * commit writes synchronously, so the following load reads the new value rather than the old
     * one.
     */
    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
        load();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
        load();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every key reloads all fields; the key argument is not inspected.
        load();
    }
}
