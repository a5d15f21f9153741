/*
 * Seeds the repository with three phrases, one of them a list holding one item, then types queries
 * into the search field inside the toolbar. The tests check the filtered results, that a click
 * opens the editor, long-click selection with an action mode, toggling an option, and deletion
 * after confirmation. They also check that the delete prompt does not return after recreation. The
 * search field is found by a depth-first walk of the toolbar's views, and the action mode is read
 * from a private field by reflection.
 */
package com.teldavo.texpandpro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.Singletons;
import com.teldavo.texpandpro.db.PhraseRepository;
import com.teldavo.texpandpro.models.Phrase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private PhraseRepository repository;
    /**
     * Kept so that the list phrase's items can be queried after deletion.
     */
    private long listRowId;

    @Before
    public void freshSingletonsAndPhrases() throws Exception {
        Singletons.reset();
        repository = PhraseRepository.getInstance(RuntimeEnvironment.getApplication());
        repository.insertPhrase(new Phrase(0, "brb", "be right back", "", "", 0, 0, false, false, false, false, false));
        repository.insertPhrase(new Phrase(0, "omw", "on my way", "", "", 0, 0, true, false, false, false, false));
        // The list phrase's own text is blank; its content is the item added next.
        listRowId = repository.insertPhrase(new Phrase(0, "todo", "   ", "", "", 0, 0, false, false, false, true, false));
        repository.addPhraseItem("milk", listRowId, 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search returning the first EditText found, or null when the subtree has none.
     */
    private static EditText searchField(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = searchField(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Each call builds a new activity, so no query carries over from an earlier call.
     */
    private static SearchActivity search(String query) {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        searchField(activity.findViewById(R.id.toolbar)).setText(query);
        idle();
        return activity;
    }

    private static View row(SearchActivity activity, int position) {
        RecyclerView results = activity.findViewById(R.id.searchResult);
        return results.findViewHolderForAdapterPosition(position).itemView;
    }

    private static ActionMode actionMode(SearchActivity activity) throws Exception {
        // The action mode lives in a private field, so it is read by reflection.
        java.lang.reflect.Field f = SearchActivity.class.getDeclaredField("actionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(activity);
    }

    @Test
    public void filtersOpensEditorAndTogglesTheOptionsOfOneSelectedPhrase() throws Exception {
        SearchActivity activity = search("o");
        assertEquals(2, activity.adapter.getItemCount());
        assertEquals("omw", activity.adapter.getItem(0).shortcut);
        // A blank query shows no results and makes the empty view visible.
        searchField(activity.findViewById(R.id.toolbar)).setText(" ");
        idle();
        assertEquals(0, activity.adapter.getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
        // "RIGHT" matches "be right back", so matching ignores case.
        searchField(activity.findViewById(R.id.toolbar)).setText("RIGHT");
        idle();
        assertEquals(1, activity.adapter.getItemCount());

        row(activity, 0).performClick();
        Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PhraseActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the clicked phrase under PHRASE_ROW_FOR_UPDATING.
        assertEquals("brb", ((Phrase) editor.getSerializableExtra("PHRASE_ROW_FOR_UPDATING")).shortcut);

        // A long click starts the action mode titled with the selection count and activates the
        // row; its menu shows brb's within-words option as unchecked.
        row(activity, 0).performLongClick();
        idle();
        ActionMode mode = actionMode(activity);
        assertEquals("1", mode.getTitle());
        assertTrue(row(activity, 0).isActivated());
        assertFalse(mode.getMenu().findItem(R.id.expandWithinWordsCheckMenu).isChecked());
        // Choosing the item stores the toggled option, and idling for one second covers any delay
        // before the write.
        activity.onActionItemClicked(mode, mode.getMenu().findItem(R.id.expandWithinWordsCheckMenu));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(repository.queryPhrases("shortcut = ?", new String[]{"brb"}, null).valueAt(0).expands_within_word);
    }

    @Test
    public void deletesBothSelectedPhrasesAfterConfirmation() throws Exception {
        SearchActivity activity = search("o");
        row(activity, 1).performLongClick();
        row(activity, 0).performClick();
        ActionMode mode = actionMode(activity);
        // With the list phrase deselected, the options show those of the phrase that stays.
        row(activity, 1).performClick();
        assertTrue(mode.getMenu().findItem(R.id.expandsImmediatelyCheckMenu).isVisible());
        assertTrue(mode.getMenu().findItem(R.id.expandsImmediatelyCheckMenu).isChecked());
        // Reselecting the list phrase makes the count 2 and hides the option again.
        row(activity, 1).performClick();
        assertEquals("2", mode.getTitle());
        assertFalse(mode.getMenu().findItem(R.id.expandsImmediatelyCheckMenu).isVisible());

        // Confirming the prompt deletes both selected phrases, leaving only brb, removes the
        // list's items as well and empties the results.
        activity.onActionItemClicked(mode, mode.getMenu().findItem(R.id.deletePhraseMenuItem));
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, repository.queryPhrases(null, null, null).size());
        // A Phrase is built with listRowId only to query that row's items.
        assertEquals(0, repository.getListItems(new Phrase(listRowId, "todo", "", "", "", 0, 0, false, false, false, true, false)).size());
        assertEquals(0, activity.adapter.getItemCount());
    }

    @Test
    public void deletePromptIsNotRestoredWithoutItsSelection() throws Exception {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        searchField(controller.get().findViewById(R.id.toolbar)).setText("o");
        idle();
        row(controller.get(), 0).performLongClick();
        ActionMode mode = actionMode(controller.get());
        controller.get().onActionItemClicked(mode, mode.getMenu().findItem(R.id.deletePhraseMenuItem));
        idle();
        // The delete prompt is showing before recreation.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // After recreate the prompt is not showing and all three phrases remain.
        controller.recreate();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, repository.queryPhrases(null, null, null).size());
    }
}
