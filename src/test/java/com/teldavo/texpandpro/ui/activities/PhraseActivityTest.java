/*
 * Exercises the phrase editor activity by opening it from a share, a process-text intent, an empty
 * intent or a stored phrase passed for updating. Each test then drives fields, menu items and
 * dialogs and checks what the repository holds, which error appears and whether the activity
 * finishes. Singletons are reset before each test, and the repository is fetched afterwards so
 * that each test uses a newly built instance. Every helper idles the main looper after acting so
 * that posted work and dialogs are in place before assertions read them, and save returns the
 * shortcut error so that validation cases compare a single string.
 */
package com.teldavo.texpandpro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.Singletons;
import com.teldavo.texpandpro.core.AnchorParser;
import com.teldavo.texpandpro.db.PhraseRepository;
import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.ui.customviews.DynamicValueInsertionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhraseActivityTest {

    private PhraseRepository repository;

    @Before
    public void freshSingletons() throws Exception {
        // The reset runs first, so getInstance below builds its repository after it.
        Singletons.reset();
        repository = PhraseRepository.getInstance(RuntimeEnvironment.getApplication());
    }

    private static PhraseActivity open(Intent intent) {
        PhraseActivity activity = Robolectric.buildActivity(PhraseActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void select(PhraseActivity activity, int id) {
        // Passes a RoboMenuItem carrying only the id, so the activity handles the item without any
        // menu being shown.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText field(PhraseActivity activity, int id) {
        return activity.findViewById(id);
    }

    /** Fills the fields, presses back and returns the error shown on the shortcut layout. */
    private static String save(PhraseActivity activity, String shortcut, String phrase) {
        field(activity, R.id.shortcut).setText(shortcut);
        field(activity, R.id.phrase).setText(phrase);
        // Back is the save path: an accepted save finishes the activity, and a rejected one sets
        // an error on the shortcut layout.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The check runs after idling so that a prompt opened by back is already showing;
        // latestDialog is null when no dialog has been shown yet.
        if (latestDialog() != null && latestDialog().isShowing()) {
            // the discard prompt that a second failed save opens: keep editing
            click(DialogInterface.BUTTON_POSITIVE);
        }
        // A null error means none was set, as after a successful save.
        CharSequence error = ((TextInputLayout) activity.findViewById(R.id.shortcutTextInputLayout)).getError();
        return error == null ? null : error.toString();
    }

    private Phrase stored(String shortcut) {
        // valueAt(0) takes the first match whatever its key, so at least one row with that
        // shortcut must exist.
        return repository.queryPhrases("shortcut = ?", new String[]{shortcut}, null).valueAt(0);
    }

    private static void click(int button) {
        latestDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        // Returns the most recently created dialog, which click and the tests read.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void savesSharedTextAsNewPhraseThenEditsAndDeletesIt() {
        // A plain-text share fills the phrase field from EXTRA_TEXT.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "be right back");
        PhraseActivity activity = open(share);
        assertEquals("be right back", field(activity, R.id.phrase).getText().toString());
        // Expands-immediately is toggled on and a description is entered in the dialog, whose view
        // is the EditText, before saving.
        select(activity, R.id.expandsImmediatelyCheckMenu);
        select(activity, R.id.addDescription);
        ((EditText) shadowOf(latestDialog()).getView()).setText("away");
        click(DialogInterface.BUTTON_POSITIVE);
        save(activity, "brb", "be right back");
        assertTrue(activity.isFinishing());
        Phrase phrase = stored("brb");
        assertEquals("be right back", phrase.phrase);
        assertEquals("away", phrase.description);
        // Only the toggled option is true; expands-within-word keeps its default of false.
        assertTrue(phrase.expands_immediately);
        assertFalse(phrase.expands_within_word);

        // Passing the stored phrase under PHRASE_ROW_FOR_UPDATING prefills the shortcut, and the
        // description dialog shows the saved text.
        PhraseActivity editor = open(new Intent().putExtra("PHRASE_ROW_FOR_UPDATING", phrase));
        assertEquals("brb", field(editor, R.id.shortcut).getText().toString());
        select(editor, R.id.addDescription);
        assertEquals("away", ((EditText) shadowOf(latestDialog()).getView()).getText().toString());
        // Dismissing the dialog leaves the description as stored, so only the phrase text changes
        // below.
        latestDialog().dismiss();
        field(editor, R.id.phrase).setText("back soon");
        // Home saves the edit as well, which the check confirms by reading the row back by its
        // rowId.
        select(editor, android.R.id.home);
        assertTrue(editor.isFinishing());
        assertEquals("back soon", repository.getPhraseById(phrase.rowId).phrase);

        PhraseActivity deleter = open(new Intent().putExtra("PHRASE_ROW_FOR_UPDATING", phrase));
        select(deleter, R.id.deletePhraseMenuItem);
        // The last broadcast sent must be PHRASE_ROW_DELETED carrying the rowId; the default of -1
        // makes a missing extra fail the check.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent deleted = sent.get(sent.size() - 1);
        assertEquals("PHRASE_ROW_DELETED", deleted.getAction());
        assertEquals(phrase.rowId, deleted.getLongExtra("PHRASE_ROW_ID", -1));

        // ACTION_PROCESS_TEXT fills the phrase field from EXTRA_PROCESS_TEXT.
        PhraseActivity discarded = open(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "on my way"));
        assertEquals("on my way", field(discarded, R.id.phrase).getText().toString());
        field(discarded, R.id.shortcut).setText("omw");
        select(discarded, R.id.discard);
        // The discard dialog's negative button closes the editor without saving, so omw never
        // reaches the repository.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(discarded.isFinishing());
        assertFalse(repository.containsShortcut("omw"));
    }

    @Test
    public void insertsDynamicValuesAsChipsAndOffersTaskerHelpOnce() {
        PhraseActivity activity = open(new Intent());
        EditText phraseField = field(activity, R.id.phrase);
        phraseField.setText("Hi ");
        // The cursor sits after "Hi ", so inserted values go in at offset 3.
        phraseField.setSelection(3);
        DynamicValueInsertionView values = activity.findViewById(R.id.dynamicValueInsertionView);
        // A trigger pressed and released in place picks nothing from its popup.
        phraseField.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        View day = values.getChildAt(0);
        int[] at = new int[2];
        day.getLocationOnScreen(at);
        // The down and up events land at the same point, 5 px inside the first trigger's corner
        // and 50 ms apart, and the text stays unchanged.
        day.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        day.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        assertEquals("Hi ", phraseField.getText().toString());
        // Anchors are chosen by index from the parser's list, which calls the same callback a
        // popup pick would.
        List<com.teldavo.texpandpro.core.state.PhraseSnapshot> anchors = AnchorParser.getInstance(activity).getAnchors();
        activity.onAnchorSelected(anchors.get(0));
        assertEquals("Hi [day/n]", phraseField.getText().toString());
        // Exactly one ImageSpan covers offsets 3 to 10, the seven characters of [day/n], so the
        // value shows as a chip.
        assertEquals(1, phraseField.getText().getSpans(3, 10, ImageSpan.class).length);
        activity.onAnchorSelected(anchors.get(14));
        activity.onAnchorSelected(anchors.get(1));
        // After indexes 14 and 1 the text has gained a single [cursor], and the multiple-cursors
        // warning toast is the latest one.
        assertEquals("Hi [day/n][cursor]", phraseField.getText().toString());
        assertEquals(activity.getString(R.string.multiple_cursors_warning), ShadowToast.getTextOfLatestToast());

        values.getChildAt(5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sixth trigger first opens a dialog; its negative button leads to a list whose second
        // item appends %BATT.
        click(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(latestDialog()).clickOnItem(1);
        assertEquals("Hi [day/n][cursor]%BATT", phraseField.getText().toString());

        values.getChildAt(5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A second press goes straight to the chooser, so the first dialog is offered only once.
        assertEquals(activity.getString(R.string.tasker_var_chooser_dialog_title), shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void shortcutChecksShowErrorsAndKeepTheEditorOpen() {
        // brb is stored first so that the duplicate check has something to match.
        repository.insertPhrase(new Phrase(0, "brb", "be right back", "", "", 0, 0, false, false, false, false, false));
        PhraseActivity activity = open(new Intent());
        // Each failed save leaves its own error, and the editor stays open.
        assertEquals(activity.getString(R.string.no_shortcut_error_message), save(activity, "  ", "text"));
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.shortcut_contains_more_than_one_word), save(activity, "two words", "text"));
        assertEquals(activity.getString(R.string.shortcut_contains_illegal_chars), save(activity, "a|b", "text"));
        // BRB is rejected as a duplicate of the stored brb, so the comparison ignores case.
        assertEquals(activity.getString(R.string.shortcut_already_exists_error_message), save(activity, "BRB", "text"));
        select(activity, R.id.expandWithinWordsCheckMenu);
        // With expand-within-words on, the one-letter shortcut x is refused as too short.
        assertEquals(activity.getString(R.string.short_shortcut_error_message), save(activity, "x", "text"));
        assertFalse(activity.isFinishing());
        select(activity, R.id.expandWithinWordsCheckMenu);
        // Turning the option off again lets x save and closes the editor.
        save(activity, "x", "text");
        assertTrue(activity.isFinishing());
        assertEquals("text", stored("x").phrase);

        // An edited phrase keeps its own shortcut.
        PhraseActivity editor = open(new Intent().putExtra("PHRASE_ROW_FOR_UPDATING", stored("brb")));
        // Saving brb for the row being edited succeeds instead of raising the duplicate error.
        save(editor, "brb", "be right back!");
        assertTrue(editor.isFinishing());
        assertEquals("be right back!", stored("brb").phrase);
    }

    @Test
    public void phraseChecksRejectEmptyPhrasesAndPhrasesContainingTheShortcut() {
        PhraseActivity activity = open(new Intent());
        String containsShortcut = activity.getString(R.string.phrase_contains_shortcut_error_message);
        // An empty phrase is refused with its own error before any shortcut-in-phrase check.
        assertEquals(activity.getString(R.string.no_phrase_error_message), save(activity, "brb", ""));
        select(activity, R.id.expandWithinWordsCheckMenu);
        // With within-words on, "BRBs" contains brb ignoring case and is rejected, with or without
        // a trailing space on the shortcut.
        assertEquals(containsShortcut, save(activity, "brb", "see you BRBs"));
        assertEquals(containsShortcut, save(activity, "brb ", "see you BRBs"));
        assertFalse(activity.isFinishing());
        select(activity, R.id.expandWithinWordsCheckMenu);
        select(activity, R.id.expandsImmediatelyCheckMenu);
        // With within-words off and expands-immediately on, brb as the last word is still
        // rejected.
        assertEquals(containsShortcut, save(activity, "brb", "right back brb"));
        assertEquals(containsShortcut, save(activity, "brb ", "right back brb"));
        assertFalse(activity.isFinishing());
        // A phrase that starts with brb is accepted under these same settings, and the stored row
        // keeps expands-immediately.
        save(activity, "brb", "brb is right back");
        assertTrue(activity.isFinishing());
        assertTrue(stored("brb").expands_immediately);
    }
}
