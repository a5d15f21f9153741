/*
 * Covers the main phrase list and its adapter over two phrases inserted before each case, "brb"
 * first and then "ty". One case checks the first launch and the rows shown. One checks that
 * adding, removing and selecting rows keeps the other rows at the right positions. One deletes
 * phrases from the editor screen while the main screen stays open, then idles the main looper so
 * the list shrinks.
 */
package com.teldavo.texpandpro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.Singletons;
import com.teldavo.texpandpro.adapters.PhraseListAdapter;
import com.teldavo.texpandpro.db.PhraseRepository;
import com.teldavo.texpandpro.models.Phrase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private PhraseRepository repository;
    /**
     * Ids returned by insertPhrase, used later to look rows up in the adapter and to fetch phrases
     * for the editor.
     */
    private long brbId, tyId;

    @Before
    public void twoPhrases() throws Exception {
        // Reset before the repository is obtained, so each case starts from just these two
        // phrases.
        Singletons.reset();
        repository = PhraseRepository.getInstance(RuntimeEnvironment.getApplication());
        brbId = repository.insertPhrase(new Phrase(0, "brb", "be right back", "", "", 0, 0, false, false, false, false, false));
        tyId = repository.insertPhrase(new Phrase(0, "ty", "thank you", "", "", 0, 0, false, false, false, false, false));
    }

    private static RecyclerView list(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.phraseList);
        // Lays the list out at a fixed size, so the adapter's rows are bound to child views that
        // can be counted.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void listsEveryPhraseAndOnboardsFirst() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // On first launch the main screen starts onboarding before anything else.
        assertEquals(OnBoardingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        RecyclerView list = list(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        // Both rows fit, so both have been laid out as children.
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void addedAndRemovedRowsKeepTheOthersInPlace() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PhraseListAdapter adapter = (PhraseListAdapter) list(activity).getAdapter();
        // Inserting at position 1 changes [brb, ty] into [brb, omw, ty], which moves ty to
        // position 2.
        adapter.addItem(1, new Phrase(7, "omw", "on my way", "", "", 0, 0, false, false, false, false, false));
        assertEquals(3, adapter.getItemCount());
        assertEquals("ty", adapter.getItem(2).shortcut);

        // Removing position 0 leaves [omw, ty], so ty's id is found at position 1.
        adapter.removeItem(0);
        assertEquals("omw", adapter.getItem(0).shortcut);
        assertEquals(1, adapter.findPositionById(tyId));
        // Selecting a row marks only its item view as activated.
        adapter.selectItem(1);
        RecyclerView list = list(activity);
        assertFalse(list.findViewHolderForAdapterPosition(0).itemView.isActivated());
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isActivated());
    }

    @Test
    public void deleteInTheEditorRemovesThePhrase() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The phrase is passed under this extra, which opens the editor on an existing phrase.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), PhraseActivity.class)
                .putExtra("PHRASE_ROW_FOR_UPDATING", repository.getPhraseById(brbId));
        PhraseActivity editor = Robolectric.buildActivity(PhraseActivity.class, edit).setup().get();

        editor.onOptionsItemSelected(new RoboMenuItem(R.id.deletePhraseMenuItem));
        // Idling delivers the deletion to the main screen that is still open.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(repository.getPhraseById(brbId));
        assertEquals(1, list(main.get()).getAdapter().getItemCount());
        // A second delete, of the phrase listed after it, before the main screen is back.
        edit.putExtra("PHRASE_ROW_FOR_UPDATING", repository.getPhraseById(tyId));
        // A second editor deletes ty while the main screen is never resumed, and the list must
        // still drop to zero rows.
        Robolectric.buildActivity(PhraseActivity.class, edit).setup().get().onOptionsItemSelected(new RoboMenuItem(R.id.deletePhraseMenuItem));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list(main.get()).getAdapter().getItemCount());
    }
}
