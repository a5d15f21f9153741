/*
 * Checks restorePhrases and the upgrade of an older database, each against a fresh repository
 * obtained from the shared singletons after reset. The restore case first stores a phrase and then
 * restores candidates twice: once without overwriting, once with it. The upgrade case writes an
 * old-layout database file by hand before any repository exists, so that getInstance has to open
 * and upgrade it. Both cases read rows back through the helper that queries by shortcut.
 */
package com.teldavo.texpandpro.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.teldavo.texpandpro.Singletons;
import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.models.PhraseListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PhraseRepositoryTest {

    private Application app;

    @Before
    public void freshSingletons() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before each case, so the getInstance call inside a case comes after the reset.
        Singletons.reset();
    }

    private static Phrase phrase(String shortcut, String text, boolean list) {
        // Builds an unsaved phrase with id 0, empty strings, zero counts and every flag false
        // except the list flag that is passed in.
        return new Phrase(0, shortcut, text, "", "", 0, 0, false, false, false, list, false);
    }

    private Phrase stored(PhraseRepository repository, String shortcut) {
        // Takes entry 0 of the query result, so the case relies on at least one row matching the
        // shortcut.
        return repository.queryPhrases("shortcut = ?", new String[]{shortcut}, null).valueAt(0);
    }

    @Test
    public void restoreOverwritesOnlyWhenAskedAndLinksItemsToTheirOwnPhrase() {
        PhraseRepository repository = PhraseRepository.getInstance(app);
        repository.insertPhrase(phrase("brb", "be right back", false));

        // A list phrase whose text is only spaces still counts as a candidate, and it carries two
        // items that must end up attached to it.
        Phrase list = phrase("todo", "   ", true);
        list.phrase_list_items = Arrays.asList(new PhraseListItem(0, 0, 0, "milk"), new PhraseListItem(0, 0, 1, "eggs"));
        // The first candidate has no shortcut and is skipped.
        repository.restorePhrases(Arrays.asList(phrase(" ", "nothing", false), phrase("brb", "bye", false), list), false);
        // With overwrite off, the "brb" already stored keeps its text and "bye" is dropped.
        assertEquals("be right back", stored(repository, "brb").phrase);
        assertEquals(2, repository.getListItems(stored(repository, "todo")).size());

        // The same candidate with overwrite on replaces the stored text.
        repository.restorePhrases(Arrays.asList(phrase("brb", "bye", false)), true);
        assertEquals("bye", stored(repository, "brb").phrase);
    }

    @Test
    public void olderDatabaseGainsTheNewerColumnsAndTheItemsTable() {
        // Creates the old file under the name the repository then opens, with the phrases table
        // lacking the later list and sticky columns.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("texpand.db"), null);
        old.execSQL("CREATE TABLE phrases (_id INTEGER PRIMARY KEY AUTOINCREMENT, shortcut TEXT NOT NULL, "
                + "description TEXT, phrase LONGTEXT NOT NULL, usage_count INTEGER, labels TEXT, "
                + "timestamp INTEGER NOT NULL, expands_immediately INTEGER NOT NULL DEFAULT 0, "
                + "expands_within_word INTEGER NOT NULL DEFAULT 0)");
        old.execSQL("INSERT INTO phrases (shortcut, phrase, timestamp) VALUES ('brb', 'be right back', 1)");
        // Marks the file as version 5, so the repository's open runs the upgrade path instead of
        // creating the schema anew.
        old.setVersion(5);
        old.close();

        PhraseRepository repository = PhraseRepository.getInstance(app);
        assertEquals("be right back", stored(repository, "brb").phrase);
        // The id returned by insertPhrase is the owner passed to addPhraseItem, and it works only
        // if the items table now exists.
        long list = repository.insertPhrase(phrase("todo", "   ", true));
        repository.addPhraseItem("milk", list, 0);
        assertEquals(1, repository.getListItems(stored(repository, "todo")).size());
    }
}
