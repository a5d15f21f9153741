/*
 * Edits a single expansion entry: a shortcut, the phrase it expands to, an optional description
 * and three checkable menu options. Initial text can come from a process-text or plain-text share
 * intent, from an existing row passed for editing, or from saved instance state. While the phrase
 * is typed, a watcher lays image spans over anchor tokens and known percent placeholders, and
 * anchors or variables picked from the insertion view or dialogs go in at the cursor. Back and the
 * home button both run saveAndExit, which validates, inserts or updates the row through the
 * repository, and finishes. The validators read the menu items, so they need onCreateOptionsMenu
 * to have run first.
 */
package com.teldavo.texpandpro.ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.core.AnchorParser;
import com.teldavo.texpandpro.core.state.PhraseSnapshot;
import com.teldavo.texpandpro.db.PhraseRepository;
import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.taskerplugin.TaskerVariableDialog;
import com.teldavo.texpandpro.ui.customviews.DynamicValueInsertionView;
import com.teldavo.texpandpro.ui.customviews.PhraseEditText;
import com.teldavo.texpandpro.ui.dialogs.AddDescriptionDialog;
import com.teldavo.texpandpro.ui.dialogs.TaskerConfigDialog;
import com.teldavo.texpandpro.utils.AppPreferences;
import com.teldavo.texpandpro.utils.AppUtils;
import com.teldavo.texpandpro.utils.LargeScreenHelper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhraseActivity extends AppCompatActivity implements TaskerVariableDialog.VariableSelectedListener,
        AddDescriptionDialog.DescriptionListener, TaskerConfigDialog.TaskerConfigListener,
        DynamicValueInsertionView.AnchorSelectionListener {
    private final String tag = this.getClass().getSimpleName();
    /**
     * Kept apart from the fields and set only through onDescriptionAdded, a loaded phrase or
     * restored state; saveAndExit falls back to the not_applicable string when it is empty.
     */
    private String description;
    private TextInputEditText shortcutField;
    private PhraseEditText phraseField;
    private TextInputLayout shortcutLayout;
    /**
     * Anchor definitions from AnchorParser; afterTextChanged matches each one's text literally
     * against the phrase.
     */
    private ArrayList<PhraseSnapshot> dynamicValues;
    /**
     * Keys are compared with placeholder tokens found by placeholderPattern; only tokens present
     * as keys get a drawable.
     */
    private ArrayMap<String, String> valueMap;
    /**
     * Matches a percent sign followed by any run of uppercase letters or digits, so a bare "%"
     * also matches with an empty run.
     */
    private Pattern placeholderPattern = Pattern.compile("\\%[A-Z0-9]*");
    /**
     * Null while creating a new entry; set when a row is passed for editing, restored from state,
     * or reloaded after the first insert.
     */
    private Phrase phrase;
    private AnchorParser dynamicValueRepository;
    private TaskerVariableDialog taskerVariableDialog;
    private AddDescriptionDialog descriptionDialog;
    private TaskerConfigDialog taskerHelpDialog;
    private PhraseRepository phraseDao;
    private DiscardChangesDialog discardDialog;
    /**
     * The three menu items stay null until onCreateOptionsMenu runs; the validators and
     * saveAndExit read their checked state.
     */
    private MenuItem expandsImmediatelyItem;
    private MenuItem expandWithinWordsItem;
    private MenuItem disableSmartCaseItem;
    private DynamicValueInsertionView dynamicValueInsertionView;
    private AppPreferences preferences;
    private LargeScreenHelper screenLayoutHelper;
    /**
     * Read from a boolean resource in onCreate, so it reflects the resource qualifier chosen for
     * the current device.
     */
    private boolean isLargeScreen;

    /**
     * Shows error message if the inputted data is invalid
     *
     * @param resId         the error message resource
     * @param errorContext  the TextInputLayout for the error to be contextualized
     * @param focusableView    the field to receive focus
     */
    private void showError(int resId, TextInputLayout errorContext, View focusableView) {
        // The error always lands on the given layout, while focus may move to a different view,
        // such as the phrase field.
        errorContext.setError(getText(resId));
        focusableView.requestFocus();
    }

    /**
     * Evaluates the input in the shortcut field
     *
     * @return true if the shortcut is valid, otherwise false
     */
    private boolean isShortcutValid(boolean needsToDisplayErrors) {

        // Trimmed, so surrounding spaces never count against length, word or character checks.
        String shortcut = shortcutField.getText().toString().trim();
        if (!TextUtils.isEmpty(shortcut)) {
            // With in-word expansion, a one-character shortcut such as "a" is rejected; without
            // it, "a" passes this step.
            if (shortcut.length() < 2 && expandWithinWordsItem.isChecked()) {
                if (needsToDisplayErrors) {
                    showError(R.string.short_shortcut_error_message, shortcutLayout, shortcutField);
                }
            } else if (shortcut.split("\\s+").length > 1) {
                if (needsToDisplayErrors) {
                    showError(R.string.shortcut_contains_more_than_one_word, shortcutLayout, shortcutLayout);
                }
            } else if
                    (Pattern.compile("[^\\Q*~^=+/%'`&[](){}\"<>?!-_,.@#$;:\\EA-z0-9\\p{L}\\p{M}\\p{N}]")
                    .matcher(shortcut).find()) {
                if (needsToDisplayErrors) {
                    showError(R.string.shortcut_contains_illegal_chars, shortcutLayout, shortcutLayout);
                }
            } else {
                // Uniqueness is checked last, so the database is queried only after every format
                // check has passed.
                if (phrase != null) {
                    // When editing, keeping the row's own shortcut is allowed without a lookup,
                    // since the repository would report it as taken.
                    if (phrase.shortcut.trim().equals(shortcut)) {
                        return true;
                    } else if (phraseDao.containsShortcut(shortcut)) {
                        if (needsToDisplayErrors) {
                            showError(R.string.shortcut_already_exists_error_message, shortcutLayout, shortcutLayout);
                        }
                    } else {
                        return true;
                    }
                } else {
                    // A new entry must not reuse any stored shortcut.
                    if (phraseDao.containsShortcut(shortcut)) {
                        if (needsToDisplayErrors) {
                            showError(R.string.shortcut_already_exists_error_message, shortcutLayout, shortcutLayout);
                        }
                    } else {
                        return true;
                    }
                }
            }
        } else {
            if (needsToDisplayErrors) {
                showError(R.string.no_shortcut_error_message, shortcutLayout, shortcutLayout);
            }
        }
        return false;
    }

    /**
     * Evaluates the input in the phrase field
     *
     * @return true if the phrase is valid, otherwise false
     */
    private boolean isPhraseValid(boolean needsToDisplayErrors) {
        String phraseText = this.phraseField.getText().toString();
        // An empty phrase falls to the no_phrase error, shown on the shortcut layout while focus
        // moves to the phrase field.
        if (!TextUtils.isEmpty(phraseText)) {
            String[] words = phraseText.split("\\s+");
            // With in-word expansion, any word holding the shortcut as a substring fails, ignoring
            // case: shortcut "ty" rejects "Thank you pretty" because "pretty" contains "ty".
            if (expandWithinWordsItem.isChecked()) {
                for (String word : words) {
                    // Callers run this only after isShortcutValid succeeds, so the shortcut is
                    // non-empty here; an empty one would be contained in every word.
                    if (word.toLowerCase().contains(shortcutField.getText().toString().trim().toLowerCase())) {
                        if (needsToDisplayErrors) {
                            showError(R.string.phrase_contains_shortcut_error_message, shortcutLayout, phraseField);
                        }
                        return false;
                    }
                }
            }
            // A whitespace-only phrase splits into zero words, hence the length guard. The last
            // word is compared against the trimmed shortcut, as it is saved.
            if (words.length > 0 && words[words.length - 1].equalsIgnoreCase(shortcutField.getText().toString().trim()) && expandsImmediatelyItem.isChecked()) {
                if (needsToDisplayErrors) {
                    showError(R.string.phrase_contains_shortcut_error_message, shortcutLayout, phraseField);
                }
            } else {
                return true;
            }
        } else {
            if (needsToDisplayErrors) {
                showError(R.string.no_phrase_error_message, shortcutLayout, phraseField);
            }
        }

        return false;
    }

    /**
     * Saves the phrase if the shortcut and phrase are valid, then closes the activity;
     * closes right away when both fields are empty
     */
    private void saveAndExit() {
        // Raw, untrimmed text is tested, so a shortcut of only spaces does not count as empty and
        // goes through validation.
        if (shortcutField.getText().toString().isEmpty() && phraseField.getText().toString().isEmpty()) {
            finish();
        } else {
            // The discard prompt opens when an error is already displayed and the input still
            // fails; validation below runs either way.
            if (shortcutLayout.getError() != null && !(isShortcutValid(false) && isPhraseValid(false))) {
                discardDialog.show(this.getFragmentManager(), null);
            }

            // Displaying validation runs the shortcut check first; the phrase check and its error
            // run only if the shortcut passes.
            if (isShortcutValid(true) && isPhraseValid(true)) {
                // Check if one of the two is invalid
                String shortcut = shortcutField.getText().toString().trim();
                String phraseText = phraseField.getText().toString();
                boolean shortcutIsValid = isShortcutValid(false);
                boolean phraseIsValid = isPhraseValid(false);

                // A new entry needs both checks true; the Phrase is built with the trimmed
                // shortcut, the raw phrase text and the current menu states.
                if (phrase == null && phraseIsValid && shortcutIsValid) {
                    // Create a phrase instance, save it and load it
                    phrase = new Phrase
                            (0, shortcut.trim(), phraseText,
                                    !TextUtils.isEmpty(description) ? description.trim() : getString(R.string.not_applicable),
                                    "", 0, 0, expandsImmediatelyItem.isChecked(), expandWithinWordsItem.isChecked(),
                                    disableSmartCaseItem.isChecked(), false, false);
                    // The row is read back by its new id so phrase holds the stored entry,
                    // including its row id, for later saves and deletion.
                    long phraseId = phraseDao.insertPhrase(phrase);
                    phrase = phraseDao.getPhraseById(phraseId);
                } else if (phrase != null) {

                    // Update the phrase if it is valid
                    if (shortcutIsValid) {
                        // Both flags are true inside this block, so the shortcut and phrase are
                        // overwritten with the field contents.
                        phrase.shortcut = shortcut;
                    }

                    if (phraseIsValid) {
                        phrase.phrase = phraseText;
                    }

                    // Unlike insertion, the description is stored here as given, without trimming.
                    phrase.description = TextUtils.isEmpty(description) ? getString(R.string.not_applicable) : description;
                    phrase.expands_immediately = expandsImmediatelyItem.isChecked();
                    phrase.expands_within_word = expandWithinWordsItem.isChecked();
                    phrase.disable_smart_case = disableSmartCaseItem.isChecked();
                    phraseDao.updatePhrase(phrase);
                }
                // Reached only when both displaying checks passed; on failure the activity stays
                // open with the error shown.
                finish();
            }
        }
    }

    /**
     * Inserts the selected anchor at the cursor, unless the phrase already contains a cursor anchor
     *
     * @param phraseSnapshot the selected anchor
     */
    @Override
    public final void onAnchorSelected(PhraseSnapshot phraseSnapshot) {
        // Once the text holds "[cursor]", every anchor selection shows the warning toast and
        // inserts nothing.
        if (phraseField.getEditableText().toString().contains("[cursor]")) {
            Toast.makeText(this, getText(R.string.multiple_cursors_warning), Toast.LENGTH_SHORT).show();
        } else {
            // Inserting into the editable triggers afterTextChanged, which turns the new anchor
            // text into an image span.
            phraseField.getEditableText().insert(phraseField.getSelectionEnd(), phraseSnapshot.text);
        }
    }

    /**
     * Adds the variable into the phrase
     */
    @Override
    public final void onVariableSelected(String variable) {
        // Inserted at the selection end; a placeholder matching a key in valueMap is then drawn by
        // the text watcher.
        phraseField.getEditableText().insert(phraseField.getSelectionEnd(), variable);
    }

    /**
     * This callback adds the description into the phrase
     *
     * @param description the description to be added
     */
    @Override
    public final void onDescriptionAdded(String description) {
        Log.d(this.tag, String.format("setDescription: description is : %s", description));
        // Stored only in memory; it reaches the database when saveAndExit runs.
        this.description = description;
    }

    /**
     * Shows the dialog for inserting a Tasker variable
     */
    @Override
    public final void onTaskerHelpSkipped() {
        // Called from the help dialog, so skipping the help leads straight to choosing a variable.
        taskerVariableDialog.show(this.getFragmentManager(), null);
    }

    /**
     * Offers the Tasker configuration help the first time, otherwise shows the dialog
     * for inserting a Tasker variable
     */
    @Override
    public final void onTaskerRequested() {
        AppUtils.isAlwaysEnabled();

        // The first request shows the help and records that it was offered; later requests go
        // directly to the variable dialog.
        if (!preferences.offeredTaskerConfigurationHelp) {
            taskerHelpDialog.show(this.getFragmentManager(), null);
            preferences.putBoolean("OFFERED_TASKER_CONFIGURATION_HELP", true);
        } else {
            taskerVariableDialog.show(this.getFragmentManager(), null);
        }
    }

    /**
     * This callback checks the phrase for validity and saves it if it is so
     */
    @Override
    public void onBackPressed() {
        // Back never finishes directly; it goes through the same validation and save as the home
        // button.
        saveAndExit();
    }

    /**
     * A hook for when the configuration of the parent activity is changed
     *
     * @param newConfig the new configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only large screens reapply the layout helper after a configuration change.
        if (isLargeScreen) {
            screenLayoutHelper.reapplyLargeScreenLayout();
        }
    }

    /**
     * Initiates the view elements and the phrase repository
     *
     * @param savedInstanceState the bundle containing the information to be restored
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The large-screen layout is applied before setContentView, so the helper acts ahead of
        // the content view being set.
        isLargeScreen = getResources().getBoolean(R.bool.isLarge);
        screenLayoutHelper = new LargeScreenHelper(this);
        dynamicValueRepository = AnchorParser.getInstance(this);
        dynamicValues = dynamicValueRepository.getAnchors();
        preferences = AppPreferences.getInstance(this);
        valueMap = AppUtils.getTaskerVariables(this);
        discardDialog = new DiscardChangesDialog();

        if (isLargeScreen) {
            screenLayoutHelper.applyLargeScreenLayout();
        }

        setContentView(R.layout.activity_add_phrase);

        setTitle(null);

        shortcutField = findViewById(R.id.shortcut);
        shortcutLayout = findViewById(R.id.shortcutTextInputLayout);
        phraseField = findViewById(R.id.phrase);
        dynamicValueInsertionView = findViewById(R.id.dynamicValueInsertionView);
        // The insertion view reports picks back through onAnchorSelected.
        dynamicValueInsertionView.setOnAnchorSelectedCallback(this);
        descriptionDialog = new AddDescriptionDialog();
        taskerVariableDialog = new TaskerVariableDialog();
        taskerHelpDialog = new TaskerConfigDialog();
        phraseDao = PhraseRepository.getInstance(this);


        descriptionDialog.listener = this;

        // Shared text with type text/plain is read after process text, so if both extras exist the
        // shared text wins.
        if (getIntent().hasExtra(Intent.EXTRA_PROCESS_TEXT)) {
            phraseField.setText(getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT));
        }

        if (getIntent().hasExtra(Intent.EXTRA_TEXT) && getIntent().getType().equals("text/plain")) {
            phraseField.setText(getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT));
        }

        taskerVariableDialog.listener = this;
        taskerHelpDialog.listener = this;

        // Registered before loading any phrase or restoring state, so text set afterwards also
        // gets its spans.
        phraseField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence previousString, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence changedString, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editableString) {
                // Each run scans the whole text again, so every anchor occurrence, old or new,
                // gets a span.
                for (PhraseSnapshot value : dynamicValues) {
                    // Escaping "[", "]" and "/" makes the anchor text match literally, so
                    // "[cursor]" matches only that token and not a character class.
                    Pattern p = Pattern.compile((value.text
                            .replace("[", "\\["))
                            .replace("]", "\\]")
                            .replace("/", "\\/"));
                    Matcher m = p.matcher(phraseField.getText().toString());
                    // Every occurrence gets its own ImageSpan over its exact start and end, so the
                    // token shows as a drawable while its text stays in the editable.
                    while (m.find()) {
                        if (value.text.equals("[cursor]")) {
                            value.position = android.R.color.black;
                        }
                        phraseField.getEditableText().setSpan(
                                new ImageSpan(AppUtils.createAnchorDrawable(
                                        PhraseActivity.this, value)),
                                m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // Example: in "Hi %X1 there" the matcher finds "%X1" from 3 to 6; a span is added
                // only if valueMap has the key "%X1".
                Matcher m = placeholderPattern.matcher(phraseField.getText().toString());
                while (m.find()) {
                    String found = phraseField.getText().subSequence(m.start(), m.end()).toString();
                    if (valueMap.containsKey(found)) {
                        phraseField.getEditableText().setSpan(
                                new ImageSpan(AppUtils.createTextAnchorDrawable(
                                        PhraseActivity.this,
                                        valueMap.get(found))),
                                m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        });

        // Opened for editing: the passed row fills the fields and later drives the menu checks and
        // the delete item.
        if (getIntent().hasExtra("PHRASE_ROW_FOR_UPDATING")) {

            // Load the loaded phrase into editable views
            phrase = (Phrase) getIntent().getSerializableExtra("PHRASE_ROW_FOR_UPDATING");
            if (phrase != null) {
                shortcutField.setText(phrase.shortcut.trim());
                shortcutField.requestFocus();
                shortcutField.setSelection(shortcutField.getSelectionEnd());

                // Inserted rather than set, at index 0, ahead of any text taken from the intent
                // extras.
                phraseField.getEditableText().insert(0, phrase.phrase);
                description = phrase.getTrimmedDescription();
            }
        }

        // The insertion view is shown only while the phrase field has focus and hidden as soon as
        // focus leaves it.
        phraseField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dynamicValueInsertionView.setVisibility(View.VISIBLE);
                } else {
                    dynamicValueInsertionView.setVisibility(View.GONE);
                }
            }
        });

        // Runs after the intent handling, so restored values replace whatever the intent supplied.
        if (savedInstanceState != null) {

            // Restore the phrase instance from the bundle
            phrase = (Phrase) savedInstanceState.getSerializable("PHRASE_ROW_FOR_UPDATING");
            if (phrase != null) {
                shortcutField.setText(phrase.shortcut.trim());
                phraseField.setText(phrase.phrase);
            } else {
                // Without a phrase, the raw field texts and description are restored as saved by
                // onSaveInstanceState.
                shortcutField.setText(savedInstanceState.getString("SHORTCUT_FIELD_VALUE"));
                phraseField.setText(savedInstanceState.getString("PHRASE_FIELD_VALUE"));
                description = savedInstanceState.getString("DESCRIPTION_FIELD_VALUE");
            }
        }
    }

    /**
     * Create the toolbar with menu items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_add_phrase, menu);
        expandsImmediatelyItem = menu.findItem(R.id.expandsImmediatelyCheckMenu);
        expandWithinWordsItem = menu.findItem(R.id.expandWithinWordsCheckMenu);
        disableSmartCaseItem = menu.findItem(R.id.disableSmartCaseCheckMenu);
        // Menu creation follows onCreate, so a loaded or restored phrase sets the initial checks;
        // a new entry keeps the menu's defaults.
        if (phrase != null) {
            expandsImmediatelyItem.setChecked(phrase.expands_immediately);
            expandWithinWordsItem.setChecked(phrase.expands_within_word);
            disableSmartCaseItem.setChecked(phrase.disable_smart_case);
        }
        return true;
    }

    /**
     * Implement actions for the toolbar menu items
     *
     * @param item the clicked menu item
     * @return whether the click was successfully handled or not
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home saves and returns true without calling the superclass; every other case breaks and
        // returns the superclass result.
        boolean isItemConsumed = true;
        Intent intent;
        switch (item.getItemId()) {
            case android.R.id.home:
                saveAndExit();
                return isItemConsumed;
            case R.id.expandsImmediatelyCheckMenu:
                // The checked state is toggled here by hand; the item's check mark reflects only
                // what is set in this method.
                if (expandsImmediatelyItem.isChecked()) {
                    expandsImmediatelyItem.setChecked(false);
                } else {
                    expandsImmediatelyItem.setChecked(true);
                }
                break;

            case R.id.expandWithinWordsCheckMenu:
                if (expandWithinWordsItem.isChecked()) {
                    expandWithinWordsItem.setChecked(false);
                } else {
                    expandWithinWordsItem.setChecked(true);
                }
                break;

            case R.id.disableSmartCaseCheckMenu:
                if (disableSmartCaseItem.isChecked()) {
                    disableSmartCaseItem.setChecked(false);
                } else {
                    disableSmartCaseItem.setChecked(true);
                }
                break;

            case R.id.addDescription:
                // A non-empty description is passed as an argument so the dialog opens pre-filled.
                if (description != null && !description.isEmpty()) {
                    Bundle bundle = new Bundle();
                    bundle.putString(AddDescriptionDialog.DESCRIPTION_ARG, description);
                    descriptionDialog.setArguments(bundle);
                }
                descriptionDialog.show(this.getFragmentManager(), null);
                break;

            case R.id.deletePhraseMenuItem:
                // Deletion is sent as a broadcast limited to this app's package, carrying the row
                // id, and the activity finishes without waiting for a reply.
                intent = new Intent("PHRASE_ROW_DELETED");
                intent.setPackage("com.teldavo.texpandpro");
                // The delete item is shown only when phrase is non-null (see
                // onPrepareOptionsMenu).
                intent.putExtra("PHRASE_ROW_ID", phrase.rowId);
                this.sendBroadcast(intent);
                finish();
                break;
            // Opens the prompt whose discard button finishes without saving.
            case R.id.discard:
                discardDialog.show(this.getFragmentManager(), null);
                break;
            default:
                break;
        }

        isItemConsumed = super.onOptionsItemSelected(item);
        return isItemConsumed;
    }

    /**
     * If the activity is opened for editing, show the deletePhraseMenuItem
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // For a new entry the delete item keeps the visibility set by the menu resource.
        if (phrase != null) {
            menu.findItem(R.id.deletePhraseMenuItem).setVisible(true);
        }
        return true;
    }

    /**
     * Save the Phrase instance, or the field values, to the bundle
     *
     * @param outState the bundle to be used for restoring the Activity state
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // When editing, the Phrase object is saved and the fields are refilled from it on restore;
        // otherwise the raw field texts and description are kept.
        if (phrase != null) {
            outState.putSerializable("PHRASE_ROW_FOR_UPDATING", phrase);
        } else {
            outState.putString("SHORTCUT_FIELD_VALUE", shortcutField.getText().toString());
            outState.putString("PHRASE_FIELD_VALUE", phraseField.getText().toString());
            outState.putString("DESCRIPTION_FIELD_VALUE", description);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Public, static and built with no constructor arguments, so the framework can recreate it
     * after a configuration change.
     */
    public static final class DiscardChangesDialog extends DialogFragment {
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.discard_changes);
            builder.setMessage(R.string.discard_prompt_message);
            // A null listener makes keep editing only dismiss the dialog, leaving the fields as
            // they are.
            builder.setPositiveButton(getString(R.string.keep_editing), null);
            builder.setNegativeButton(getString(R.string.discard), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Finishes the host activity directly, bypassing saveAndExit, so nothing is
                    // saved.
                    DiscardChangesDialog.this.getActivity().finish();
                }
            });
            return builder.create();
        }
    }
}
