/*
 * Tests the list-phrase editor. Opening it already stores a list phrase row, items typed into the
 * trailing adder row are stored as they are typed, and removals wait out a snackbar undo before
 * reaching storage. Leaving the editor either saves the shortcut and options or deletes a row left
 * without items. Helpers reach rows through RecyclerView holders by adapter position and read
 * stored items back joined by commas, so a whole list compares as one string such as
 * "milk,eggs,bread".
 */
package com.teldavo.texpandpro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.widget.EditText;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.Singletons;
import com.teldavo.texpandpro.db.PhraseRepository;
import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.models.PhraseListItem;
import com.teldavo.texpandpro.utils.ItemTouchCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhraseListActivityTest {

    private PhraseRepository repository;

    @Before
    public void freshSingletons() throws Exception {
        // Resetting the singletons before getInstance gives each test a newly built repository.
        Singletons.reset();
        repository = PhraseRepository.getInstance(RuntimeEnvironment.getApplication());
    }

    private static PhraseListActivity open(Intent intent) {
        PhraseListActivity activity = Robolectric.buildActivity(PhraseListActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView.ViewHolder row(PhraseListActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.editableRV);
        // Returns null for a position that has no bound holder, so the tests only use rows already
        // laid out.
        return list.findViewHolderForAdapterPosition(position);
    }

    private static EditText rowText(PhraseListActivity activity, int position) {
        return row(activity, position).itemView.findViewById(R.id.editTextItem);
    }

    /** Types each text into the trailing adder row. */
    private static void addItems(PhraseListActivity activity, String... texts) {
        // Each text goes into whichever row is last at that moment, and idling lets a new adder
        // row appear before the next text.
        for (String text : texts) {
            rowText(activity, activity.adapter.getLastIndex()).setText(text);
            idle();
        }
    }

    /**
     * Asserts that exactly one phrase row exists and returns it.
     */
    private Phrase onlyPhrase() {
        SparseArray<Phrase> phrases = repository.queryPhrases(null, null, null);
        assertEquals(1, phrases.size());
        return phrases.valueAt(0);
    }

    /**
     * Joins item contents in stored order with commas and no trailing comma, for example "oat
     * milk,eggs".
     */
    private String storedItems(Phrase phrase) {
        SparseArray<PhraseListItem> items = repository.getListItems(phrase);
        StringBuilder contents = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            contents.append(items.valueAt(i).item_content).append(i == items.size() - 1 ? "" : ",");
        }
        return contents.toString();
    }

    @Test
    public void storesListItemsAsTypedRemovesThemUnlessUndoneAndSavesOnBack() {
        PhraseListActivity activity = open(new Intent());
        // Opening with an empty intent has already stored one phrase row, marked as a list.
        Phrase phrase = onlyPhrase();
        assertTrue(phrase.is_list);

        addItems(activity, "milk", "eggs", "bread");
        assertEquals("milk,eggs,bread", storedItems(phrase));
        rowText(activity, 0).requestFocus();
        // Editing an existing item's text updates its stored content in place.
        rowText(activity, 0).setText("oat milk");
        assertEquals("oat milk,eggs,bread", storedItems(phrase));

        row(activity, 1).itemView.findViewById(R.id.removeEditTextItemIcon).performClick();
        idle();
        // Tapping the snackbar's undo action brings the removed item back; after the five-second
        // wait all three items are stored and the adapter holds four rows, three items and the
        // adder.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("oat milk,eggs,bread", storedItems(phrase));
        assertEquals(4, activity.adapter.getItemCount());
        // Without undo, bread at position 2 is gone from storage once the five seconds have
        // passed.
        row(activity, 2).itemView.findViewById(R.id.removeEditTextItemIcon).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("oat milk,eggs", storedItems(phrase));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.show_in_sticky_window));
        ((EditText) activity.findViewById(R.id.shortcut)).setText(" groceries ");
        // The shortcut typed as " groceries " is stored trimmed, along with the sticky-window
        // option.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        phrase = onlyPhrase();
        assertEquals("groceries", phrase.shortcut);
        assertTrue(phrase.show_in_sticky_window);

        PhraseListActivity editor = open(new Intent().putExtra("PHRASE_ROW_FOR_UPDATING", phrase));
        // Reopening the phrase lists its items in stored order.
        assertEquals("eggs", rowText(editor, 1).getText().toString());
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.deletePhraseMenuItem));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent deleted = sent.get(sent.size() - 1);
        assertEquals("PHRASE_ROW_DELETED", deleted.getAction());
        // The delete broadcast is addressed to this app's own package and carries the rowId.
        assertEquals(editor.getPackageName(), deleted.getPackage());
        assertEquals(phrase.rowId, deleted.getLongExtra("PHRASE_ROW_ID", -1));
    }

    @Test
    public void leavingAListWithoutItemsDeletesItsPhraseRow() {
        PhraseListActivity activity = open(new Intent());
        onlyPhrase();
        // Leaving with up on a list with no items removes the row created when the editor opened.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        assertEquals(0, repository.queryPhrases(null, null, null).size());

        // back, like up, keeps no list phrase without items, even with a valid shortcut
        activity = open(new Intent());
        ((EditText) activity.findViewById(R.id.shortcut)).setText("empty");
        // Back behaves the same way even with a valid shortcut typed.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(0, repository.queryPhrases(null, null, null).size());
    }

    @Test
    public void movedItemsKeepTheirNewOrderAndTheAdderStaysLast() {
        PhraseListActivity activity = open(new Intent());
        addItems(activity, "a", "b", "c");
        RecyclerView list = activity.findViewById(R.id.editableRV);
        // The callback wraps the activity's adapter and is called directly in place of a drag.
        ItemTouchCallback callback = new ItemTouchCallback(activity.adapter);
        // Moving 0 to 1 turns a,b,c into b,a,c, and moving 1 to 2 gives b,c,a.
        assertTrue(callback.onMove(list, row(activity, 0), row(activity, 1)));
        idle();
        assertTrue(callback.onMove(list, row(activity, 1), row(activity, 2)));
        idle();
        // A move onto position 3, the adder row, is refused, so the adder stays last.
        assertFalse(callback.onMove(list, row(activity, 1), row(activity, 3)));
        Phrase phrase = onlyPhrase();
        assertEquals("b,c,a", storedItems(phrase));

        PhraseListActivity editor = open(new Intent().putExtra("PHRASE_ROW_FOR_UPDATING", phrase));
        // The new order survives reopening: b comes first and a comes third.
        assertEquals("b", rowText(editor, 0).getText().toString());
        assertEquals("a", rowText(editor, 2).getText().toString());
    }
}
