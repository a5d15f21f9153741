/*
 * Reads and writes text-expansion phrases, their list items and clipboard history through the
 * app's content provider, turning cursor rows into Phrase, PhraseListItem and TextEntry objects.
 * One shared instance, obtained from getInstance, holds the Context whose ContentResolver every
 * query, insert, update and delete goes through. Reads come back as SparseArrays keyed by cursor
 * position, as Lists, or as maps to row ids. Multi-row changes (bulk delete, clipboard trimming
 * and restore from a backup) are gathered into ContentProviderOperation lists and sent in one
 * applyBatch call, whose failures are only printed.
 */
package com.teldavo.texpandpro.db;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.util.ArrayMap;
import android.util.Log;
import android.util.SparseArray;
import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;

import com.teldavo.texpandpro.models.BaseModel;
import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.models.PhraseListItem;
import com.teldavo.texpandpro.models.TextEntry;
import com.teldavo.texpandpro.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import static com.teldavo.texpandpro.db.CoreContentProvider.CLIPBOARD_HISTORY_URI;
import static com.teldavo.texpandpro.db.CoreContentProvider.PHRASES_URI;
import static com.teldavo.texpandpro.db.CoreContentProvider.PHRASE_LIST_ITEMS_URI;

/**
 * Single access point for the phrase, list-item and clipboard tables; every method reaches them
 * through the provider URIs imported from CoreContentProvider.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class PhraseRepository {

    // Log tag, the simple class name.
    public static final String TAG = PhraseRepository.class.getSimpleName();
    // The one shared repository, created on the first getInstance call and held in a static field
    // from then on.
    private static PhraseRepository instance;
    // Context whose ContentResolver every method uses; it is the one passed to the first
    // getInstance call.
    public Context context;
    // Obtained only on API 26 and later; on older devices this and textClassifier stay null.
    private TextClassificationManager textClassificationManager;
    private TextClassifier textClassifier;

    private PhraseRepository(Context context) {
        this.context = context;
        // TEXT_CLASSIFICATION_SERVICE and TextClassificationManager exist from Android O, so the
        // lookup is guarded by the SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            textClassificationManager = (TextClassificationManager) context.getSystemService(Context.TEXT_CLASSIFICATION_SERVICE);
            textClassifier = textClassificationManager.getTextClassifier();
        }
    }

    /**
     * Get the repository: to be used for updating and getting data
     *
     * @param context The application context
     * @return Instance of the phrase repository
     */
    public static PhraseRepository getInstance(Context context) {
        // Only the first call constructs the repository, so the context given on any later call is
        // ignored.
        if (instance == null) {
            instance = new PhraseRepository(context);
        }
        return instance;
    }

    // Looks up the stored phrase whose shortcut equals the given text, returning the first
    // matching row or null when none matches; restorePhrases calls it to decide between update and
    // insert.
    private Phrase findPhraseByShortcut(String shortcut) {
        Cursor cursor = null;
        try {
            // The shortcut is bound as a selection argument, so its text is matched as a value
            // rather than read as SQL.
            cursor = context.getContentResolver().query(PHRASES_URI, PhrasesTable.COLUMNS,
                    "shortcut = ?", new String[]{shortcut}, null);
            // moveToFirst is false for an empty result, which is how a missing shortcut yields
            // null; the finally block still closes the cursor.
            if (!cursor.moveToFirst()) return null;
            // Integer flag columns become booleans by testing for a value above zero, so 1 reads
            // as true and 0 as false.
            return new Phrase(
                    cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow("shortcut")),
                    cursor.getString(cursor.getColumnIndexOrThrow("phrase")),
                    cursor.getString(cursor.getColumnIndexOrThrow("description")),
                    cursor.getString(cursor.getColumnIndexOrThrow("labels")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("usage_count")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("expands_immediately")) > 0,
                    cursor.getInt(cursor.getColumnIndexOrThrow("expands_within_word")) > 0,
                    cursor.getInt(cursor.getColumnIndexOrThrow("disable_smart_case")) > 0,
                    cursor.getInt(cursor.getColumnIndexOrThrow("is_list")) > 0,
                    cursor.getInt(cursor.getColumnIndexOrThrow("show_in_sticky_window")) > 0);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    // Loads the items of a list phrase as a List in sort_position order; for a phrase that is not
    // a list it returns null rather than an empty list. getAllPhrases only calls it for list
    // phrases.
    private List<PhraseListItem> loadListItems(Phrase phrase) {
        List<PhraseListItem> phraseListItems = new ArrayList<>();
        AppUtils.isAlwaysEnabled();
        if (phrase.is_list) {
            Cursor listItemCursor = null;
            try {
                // Items belong to a phrase through shortcut_id, which holds the phrase's row id,
                // and the sort argument returns them by sort_position.
                listItemCursor = context.getContentResolver().query(PHRASE_LIST_ITEMS_URI, PhraseListItemsTable.COLUMNS,
                        "shortcut_id = ?", new String[]{
                                String.valueOf(phrase.rowId)
                        }, "sort_position");

                // Column indexes are resolved once before the loop rather than on every row.
                int _idIndex = listItemCursor.getColumnIndexOrThrow(BaseColumns._ID);
                int shortcutIdIndex = listItemCursor.getColumnIndexOrThrow("shortcut_id");
                int sortPositionIndex = listItemCursor.getColumnIndexOrThrow("sort_position");
                int itemContentIndex = listItemCursor.getColumnIndexOrThrow("item_content");

                while (listItemCursor.moveToNext()) {
                    PhraseListItem listItem = new PhraseListItem(
                            listItemCursor.getInt(_idIndex),
                            listItemCursor.getLong(shortcutIdIndex),
                            listItemCursor.getInt(sortPositionIndex),
                            listItemCursor.getString(itemContentIndex));
                    phraseListItems.add(listItem);
                }
            } finally {
                if (listItemCursor != null) {
                    listItemCursor.close();
                }
            }
        } else {
            // Non-list phrases get null here, whereas getListItems returns an empty SparseArray in
            // the same case.
            phraseListItems = null;
        }
        return phraseListItems;
    }

    // Builds a map from lower-cased shortcut to phrase row id over all phrases, read in the order
    // given by sortBy (null leaves the order to the provider).
    public final ArrayMap<String, Long> getShortcutIdMap(String sortBy) {
        ArrayMap<String, Long> shortcutArrayMap = new ArrayMap<>();
        Cursor cursor = null;
        try {
            cursor = context
                    .getContentResolver()
                    .query(PHRASES_URI, PhrasesTable.COLUMNS, null,
                            null, sortBy);

            int idColumnIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            int shortcutColumnIndex = cursor.getColumnIndexOrThrow("shortcut");
            while (cursor.moveToNext()) {
                AppUtils.isAlwaysEnabled();
                // Lower-casing makes the keys case-insensitive: rows "Addr" and "addr" share the
                // key "addr", and the row read later replaces the earlier id.
                shortcutArrayMap.put(cursor.getString(shortcutColumnIndex).toLowerCase(), cursor.getLong(idColumnIndex));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return shortcutArrayMap;
    }

    // Turns every remaining row of a cursor into a Phrase keyed by that row's cursor position,
    // then closes the cursor, so the caller must not use it afterwards. A null cursor gives an
    // empty array.
    public final SparseArray<Phrase> getPhrasesFromCursor(Cursor cursor) {
        SparseArray<Phrase> phraseSparseArray = new SparseArray<>();
        if (cursor != null) {
            int _idIndex, shortcutIndex, phraseIndex, descriptionIndex,
            usageCountIndex, labelsIndex, dateIndex, expansionRequirementIndex,
                    expandsWithinWordIndex, disableSmartCaseIndex, isListIndex,
                    stickyWindowIndex;


            // These ten columns are required; a missing one throws IllegalArgumentException here,
            // before the try, so the catch below does not handle it.
            _idIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            shortcutIndex = cursor.getColumnIndexOrThrow("shortcut");
            phraseIndex = cursor.getColumnIndexOrThrow("phrase");
            descriptionIndex = cursor.getColumnIndexOrThrow("description");
            usageCountIndex = cursor.getColumnIndexOrThrow("usage_count");
            labelsIndex = cursor.getColumnIndexOrThrow("labels");
            dateIndex = cursor.getColumnIndexOrThrow("timestamp");
            expansionRequirementIndex = cursor.getColumnIndexOrThrow("expands_immediately");
            expandsWithinWordIndex = cursor.getColumnIndexOrThrow("expands_within_word");
            disableSmartCaseIndex = cursor.getColumnIndexOrThrow("disable_smart_case");
            // is_list and show_in_sticky_window are optional: getColumnIndex returns -1 when a
            // column is absent, and the checks below then read both flags as false.
            isListIndex = cursor.getColumnIndex("is_list");
            stickyWindowIndex = cursor.getColumnIndex("show_in_sticky_window");

            try {
                // moveToNext starts from the cursor's current position, so a freshly queried
                // cursor yields every row and the keys run 0, 1, 2 in row order.
                while (cursor.moveToNext()) {
                    AppUtils.isAlwaysEnabled();
                    Log.d(getClass().getSimpleName(), String.format("getPhrases: getting shortcut %s", cursor.getString(shortcutIndex)));
                    Phrase phrase = new Phrase(
                            cursor.getLong(_idIndex),
                            cursor.getString(shortcutIndex),
                            cursor.getString(phraseIndex),
                            cursor.getString(descriptionIndex),
                            cursor.getString(labelsIndex),
                            cursor.getInt(usageCountIndex),
                            cursor.getLong(dateIndex),
                            cursor.getInt(expansionRequirementIndex) > 0,
                            cursor.getInt(expandsWithinWordIndex) > 0,
                            cursor.getInt(disableSmartCaseIndex) > 0,
                            isListIndex != -1 && cursor.getInt(isListIndex) > 0,
                            stickyWindowIndex != -1 && cursor.getInt(stickyWindowIndex) > 0);

                    phraseSparseArray.put(cursor.getPosition(), phrase);
                }
            } catch (IllegalArgumentException argumentException) {
                // If building a row throws IllegalArgumentException, reading resumes with the next
                // row and all five flags default to false; the row that threw is not stored. With
                // six rows and a failure at position 3, keys 0 to 2 keep their real flags, 3 is
                // absent, and 4 and 5 get false flags.
                while (cursor.moveToNext()) {
                    Phrase phrase = new Phrase(
                            cursor.getLong(_idIndex),
                            cursor.getString(shortcutIndex),
                            cursor.getString(phraseIndex),
                            cursor.getString(descriptionIndex),
                            cursor.getString(labelsIndex),
                            cursor.getInt(usageCountIndex),
                            cursor.getLong(dateIndex),
                            false,
                            false,
                            false,
                            false,
                            false);
                    phraseSparseArray.put(cursor.getPosition(), phrase);
                }
            } finally {
                // The cursor is closed here even though the caller opened it.
                cursor.close();
            }
        }
        return phraseSparseArray;
    }

    // Loads a list phrase's items keyed by cursor position in sort_position order, so key 0 is the
    // first item; a phrase that is not a list gives an empty array without a query.
    public final SparseArray<PhraseListItem> getListItems(Phrase phrase) {
        SparseArray<PhraseListItem> phraseListItems = new SparseArray<>();
        AppUtils.isAlwaysEnabled();
        if (phrase.is_list) {
            Cursor listItemCursor = null;
            try {
                listItemCursor = context.getContentResolver().query(PHRASE_LIST_ITEMS_URI,
                        PhraseListItemsTable.COLUMNS,
                        "shortcut_id = ?",
                        new String[]{String.valueOf(phrase.rowId)},
                        "sort_position");

                int _idIndex = listItemCursor.getColumnIndexOrThrow(BaseColumns._ID);
                int shortcutIdIndex = listItemCursor.getColumnIndexOrThrow("shortcut_id");
                int sortPositionIndex = listItemCursor.getColumnIndexOrThrow("sort_position");
                int itemContentIndex = listItemCursor.getColumnIndexOrThrow("item_content");

                while (listItemCursor.moveToNext()) {
                    // Keys are positions 0, 1, 2 and so on, which lets callers reach items with
                    // get(k) as well as with keyAt.
                    phraseListItems.put(listItemCursor.getPosition(), new PhraseListItem(
                            listItemCursor.getInt(_idIndex),
                            listItemCursor.getLong(shortcutIdIndex),
                            listItemCursor.getInt(sortPositionIndex),
                            listItemCursor.getString(itemContentIndex)));
                }
            } finally {
                if (listItemCursor != null) {
                    listItemCursor.close();
                }
            }
        }
        return phraseListItems;
    }

    /**
     * Helper task for running searches on phrases
     *
     * @param searchColumn - The column to be used in the search
     * @param phrase       - The string to search for in the database
     * @return - Phrases matching the search
     */
    public final SparseArray<Phrase> searchPhrases(String searchColumn, String phrase) {
        // A null search text returns the empty array without querying.
        SparseArray<Phrase> searchResult = new SparseArray<>();
        if (phrase != null) {
            Cursor cursor = null;
            try {
                AppUtils.isAlwaysEnabled();
                // Only the value is bound; the column name is joined into the selection text, so
                // it must name a column of the phrases table. The % on both sides makes a
                // substring match, so "dr" finds "address" as well as "dr". The sort string also
                // carries LIMIT 20, so where the provider places it in the SQL ORDER BY clause,
                // only the 20 most used matches come back.
                cursor = context.getContentResolver().query(PHRASES_URI, PhrasesTable.COLUMNS,
                        searchColumn + " LIKE ? ", new String[]{"%" + phrase + "%"},
                        "usage_count DESC LIMIT 20");

                // getPhrasesFromCursor closes this cursor itself; the finally below still closes
                // it if that method throws while resolving its required columns, before its own
                // try.
                searchResult = getPhrasesFromCursor(cursor);
            } finally {
                if (cursor != null) cursor.close();
            }

        }
        return searchResult;
    }

    // Runs any selection over the phrases table and returns the rows keyed by cursor position.
    // Unlike getPhrasesFromCursor, every column, is_list and show_in_sticky_window included, is
    // required, and a missing one throws.
    public final SparseArray<Phrase> queryPhrases(String selection, String[] args, String sortBy) {
        SparseArray<Phrase> queryResult = new SparseArray<>();
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(PHRASES_URI, PhrasesTable.COLUMNS,
                    selection, args, sortBy);
            int _idIndex, shortcutIndex, phraseIndex, descriptionIndex,
                    usageCountIndex, labelsIndex, dateIndex, expansionRequirementIndex, expandsWithinWordIndex,
                    disableSmartCaseIndex, isListIndex, stickyWindowIndex;

            _idIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            shortcutIndex = cursor.getColumnIndexOrThrow("shortcut");
            phraseIndex = cursor.getColumnIndexOrThrow("phrase");
            descriptionIndex = cursor.getColumnIndexOrThrow("description");
            usageCountIndex = cursor.getColumnIndexOrThrow("usage_count");
            labelsIndex = cursor.getColumnIndexOrThrow("labels");
            dateIndex = cursor.getColumnIndexOrThrow("timestamp");
            expansionRequirementIndex = cursor.getColumnIndexOrThrow("expands_immediately");
            expandsWithinWordIndex = cursor.getColumnIndexOrThrow("expands_within_word");
            disableSmartCaseIndex = cursor.getColumnIndexOrThrow("disable_smart_case");
            isListIndex = cursor.getColumnIndexOrThrow("is_list");
            stickyWindowIndex = cursor.getColumnIndexOrThrow("show_in_sticky_window");

            while (cursor.moveToNext()) {
                AppUtils.isAlwaysEnabled();
                Phrase phrase = new Phrase(
                        cursor.getLong(_idIndex),
                        cursor.getString(shortcutIndex),
                        cursor.getString(phraseIndex),
                        cursor.getString(descriptionIndex),
                        cursor.getString(labelsIndex),
                        cursor.getInt(usageCountIndex),
                        cursor.getLong(dateIndex),
                        cursor.getInt(expansionRequirementIndex) > 0,
                        cursor.getInt(expandsWithinWordIndex) > 0,
                        cursor.getInt(disableSmartCaseIndex) > 0,
                        cursor.getInt(isListIndex) > 0,
                        cursor.getInt(stickyWindowIndex) > 0);
                queryResult.put(cursor.getPosition(), phrase);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return queryResult;
    }

    // Fetches one list item by its own row id, or null when no row has that id.
    public final PhraseListItem getListItem(long id) {
        PhraseListItem listItem;
        AppUtils.isAlwaysEnabled();

        Cursor listItemCursor = null;
        try {
            listItemCursor = context.getContentResolver().query(PHRASE_LIST_ITEMS_URI,
                    PhraseListItemsTable.COLUMNS, BaseColumns._ID + " = ?",
                    new String[]{String.valueOf(id)},
                    "sort_position");

            // When moveToFirst is false there is no item with that id; the finally still runs and
            // closes the cursor before null is returned.
            if (listItemCursor.moveToFirst()) {
                listItem = new PhraseListItem(
                        listItemCursor.getLong(
                                listItemCursor.getColumnIndexOrThrow(BaseColumns._ID)),
                        listItemCursor.getLong(listItemCursor.getColumnIndexOrThrow(
                                "shortcut_id")),
                        listItemCursor.getInt(listItemCursor.getColumnIndexOrThrow(
                                "sort_position")),
                        listItemCursor.getString(listItemCursor.getColumnIndexOrThrow(
                                "item_content")));
            } else {
                return null;
            }
        } finally {
            listItemCursor.close();
        }
        return listItem;
    }

    // Reads every phrase as a List in provider order and fills phrase_list_items for list phrases,
    // costing one extra query per list phrase; non-list phrases get no items set here.
    public final List<Phrase> getAllPhrases() {
        List<Phrase> phraseList = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(PHRASES_URI, PhrasesTable.COLUMNS, null, null,
                    null);
            int idColumnIndex, shortcutColumnIndex, contentColumnIndex,
                    descriptionColumnIndex, usageCountColumnIndex, labelsColumnIndex,
                    dateColumnIndex, expandsImmediatelyColumnIndex, expandsWithinWordColumnIndex,
                    disableSmartCaseColumnIndex, isListColumnIndex, windowColumnIndex;
            idColumnIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            shortcutColumnIndex = cursor.getColumnIndexOrThrow("shortcut");
            contentColumnIndex = cursor.getColumnIndexOrThrow("phrase");
            descriptionColumnIndex = cursor.getColumnIndexOrThrow("description");
            usageCountColumnIndex = cursor.getColumnIndexOrThrow("usage_count");
            labelsColumnIndex = cursor.getColumnIndexOrThrow("labels");
            dateColumnIndex = cursor.getColumnIndexOrThrow("timestamp");
            expandsImmediatelyColumnIndex = cursor.getColumnIndexOrThrow("expands_immediately");
            expandsWithinWordColumnIndex = cursor.getColumnIndexOrThrow("expands_within_word");
            disableSmartCaseColumnIndex = cursor.getColumnIndexOrThrow("disable_smart_case");
            isListColumnIndex = cursor.getColumnIndexOrThrow("is_list");
            windowColumnIndex = cursor.getColumnIndexOrThrow("show_in_sticky_window");

            while (cursor.moveToNext()) {
                Phrase phrase = new Phrase(
                        cursor.getLong(idColumnIndex),
                        cursor.getString(shortcutColumnIndex),
                        cursor.getString(contentColumnIndex),
                        cursor.getString(descriptionColumnIndex),
                        cursor.getString(labelsColumnIndex),
                        cursor.getInt(usageCountColumnIndex),
                        cursor.getLong(dateColumnIndex),
                        cursor.getInt(expandsImmediatelyColumnIndex) > 0,
                        cursor.getInt(expandsWithinWordColumnIndex) > 0,
                        cursor.getInt(disableSmartCaseColumnIndex) > 0,
                        cursor.getInt(isListColumnIndex) > 0,
                        cursor.getInt(windowColumnIndex) > 0);
                AppUtils.isAlwaysEnabled();
                // The item query runs while the outer phrase cursor is still open, so both cursors
                // are open at once until loadListItems closes its own.
                if (phrase.is_list) {
                    List<PhraseListItem> phraseListItems = loadListItems(phrase);
                    AppUtils.isAlwaysEnabled();
                    phrase.phrase_list_items = phraseListItems;
                }
                phraseList.add(phrase);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return phraseList;
    }

    // Deletes the oldest clipboard entries so that only the retentionSize newest remain, in one
    // batch.
    public final void trimClipboardHistory(int retentionSize) {
        // In SQLite LIMIT -1 means no limit, and OFFSET skips the newest retentionSize rows by
        // copied_at, so with 25 entries and retentionSize 20 the query returns the 5 oldest; with
        // 20 or fewer entries it returns none.
        SparseArray<TextEntry> entriesToPrune = queryClipboardEntries(null, null,
                "copied_at DESC LIMIT -1 OFFSET " + String.valueOf(retentionSize));

        Log.e(TAG, String.format("deleteExcessClipboardHistory: deleting %d excess items...", entriesToPrune.size()));

        // With nothing past the retention size, no batch is sent.
        if (entriesToPrune.size() > 0) {
            ArrayList<ContentProviderOperation> deleteOperationList = new ArrayList<>();

            // queryClipboardEntries keys entries by cursor position from 0, so get(i) here reaches
            // each entry in turn.
            for (int i = 0; i < entriesToPrune.size(); i++) {
                // Each delete gets its own builder, so each one keeps only its own id.
                ContentProviderOperation operation = ContentProviderOperation.newDelete(CLIPBOARD_HISTORY_URI)
                        .withSelection(BaseColumns._ID + " = ?",
                                new String[]{String.valueOf(entriesToPrune.get(i).rowId)}).build();
                deleteOperationList.add(operation);
            }
            // Both exceptions are only printed; the caller is not told the trim did not complete.
            try {
                context.getContentResolver().applyBatch(CoreContentProvider.AUTHORITY,
                        deleteOperationList);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    // Deletes the given phrases, and the list items of list phrases, in one batch; a null array
    // does nothing.
    public final void deletePhrases(SparseArray<Phrase> phrases) {
        if (phrases != null) {
            ArrayList<ContentProviderOperation> deleteOperationList = new ArrayList<>();
            // Each operation gets its own builder, so each one keeps only its own selection.

            for (int i = 0; i < phrases.size(); i++) {
                // The array may carry any keys, so each phrase is reached through keyAt rather
                // than by index.
                Phrase phrase = phrases.get(phrases.keyAt(i));
                ContentProviderOperation operation = ContentProviderOperation.newDelete(CoreContentProvider.PHRASES_URI)
                        .withSelection(BaseColumns._ID + " = ?",
                                new String[]{String.valueOf(phrase.rowId)}).build();

                // For a list phrase, operations deleting its items by shortcut_id are queued
                // before the phrase's own delete, so the items go ahead of the row they point to.
                // One such operation is added per stored item, each with a selection that covers
                // all of the phrase's items; getListItems runs one query per list phrase before
                // the batch is sent.
                if (phrase.is_list) {
                    AppUtils.isAlwaysEnabled();
                    SparseArray<PhraseListItem> phraseListItems = getListItems(phrase);
                    Log.d(TAG, String.format("deletePhrases: %s is a list...", phrase.shortcut.trim()));
                    for (int j = 0; j < phraseListItems.size(); j++) {
                        PhraseListItem phraseListItem = phraseListItems.get(phraseListItems.keyAt(j));
                        Log.d(TAG, String.format("deletePhrases: deleting list item %s", phraseListItem.item_content));

                        ContentProviderOperation listItemDeleteOperation = ContentProviderOperation.newDelete(CoreContentProvider.PHRASE_LIST_ITEMS_URI)
                                .withSelection("shortcut_id = ?",
                                        new String[]{String.valueOf(phrase.rowId)}).build();
                        deleteOperationList.add(listItemDeleteOperation);
                    }
                }
                deleteOperationList.add(operation);
            }
            // Failures are printed and not rethrown.
            try {
                context.getContentResolver().applyBatch(CoreContentProvider.AUTHORITY,
                        deleteOperationList);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    // Writes an item's content and sort position back to the row with its itemRowId; shortcut_id
    // is not changed, so an item cannot move to another phrase this way. A null item is ignored.
    public final void updateListItem(PhraseListItem listItem) {
        if (listItem != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("item_content", listItem.item_content);
            contentValues.put("sort_position", listItem.sort_position);
            context.getContentResolver().update(PHRASE_LIST_ITEMS_URI, contentValues, BaseColumns._ID + " = ?",
                    new String[]{String.valueOf(listItem.itemRowId)});
        }
    }

    // Merges phrases from a backup into the database in a single batch. Candidates that fail
    // isValidShortcut or isEligibleForExpansion are skipped, a stored shortcut is updated only
    // when overwriteDuplicates is true and otherwise left alone, and new shortcuts are inserted.
    // The first pass queues phrase inserts and updates, the second queues list items, and both run
    // together in applyBatch.
    public final void restorePhrases(List<Phrase> restoredPhrases, boolean overwriteDuplicates) {
        if (restoredPhrases != null) {
            Phrase candidate, phrase;
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // The index in operations of each candidate's phrase insert, for its items' back reference.
            int[] insertIndexes = new int[restoredPhrases.size()];

            // Entries of insertIndexes for skipped or updated candidates stay 0 and are not read,
            // because the second pass uses a back reference only where this pass queued an insert.
            for (int i = 0; i < restoredPhrases.size(); i++) {
                candidate = restoredPhrases.get(i);
                AppUtils.isAlwaysEnabled();
                if (AppUtils.isValidShortcut(candidate) && AppUtils.isEligibleForExpansion(candidate)) {
                    // The shortcut is trimmed both for the lookup and for the stored value, so "
                    // sig " in a backup matches a stored "sig".
                    phrase = findPhraseByShortcut(candidate.shortcut.trim());
                    ContentValues shortcutValues = new ContentValues();
                    shortcutValues.put("shortcut", candidate.shortcut.trim());
                    shortcutValues.put("phrase", candidate.phrase);
                    shortcutValues.put("description", candidate.getTrimmedDescription());
                    shortcutValues.put("usage_count", candidate.usageCount);
                    shortcutValues.put("labels", candidate.tags);
                    shortcutValues.put("timestamp", candidate.timestamp);
                    // is_list is written from the backup here, whereas updatePhrase leaves it
                    // alone.
                    shortcutValues.put("is_list", candidate.is_list);
                    shortcutValues.put("expands_immediately", candidate.expands_immediately);
                    shortcutValues.put("expands_within_word", candidate.expands_within_word);
                    shortcutValues.put("disable_smart_case", candidate.disable_smart_case);
                    shortcutValues.put("show_in_sticky_window", candidate.show_in_sticky_window);

                    // A matching shortcut without overwriteDuplicates produces no operation at
                    // all; otherwise an existing match is updated in place and a missing one is
                    // inserted.
                    if (overwriteDuplicates || phrase == null) {
                        if (phrase != null) {
                            Log.d(TAG, String.format("restorePhrases: updating %s", phrase.shortcut.trim()));
                            if (candidate.expands_within_word) {
                                Log.d(TAG, String.format("restorePhrases: it's %s", candidate.shortcut.trim()));
                            }
                            // An update overwrites every column of the matching row with the
                            // backup's values, usage_count and timestamp included.
                            operations.add(ContentProviderOperation.newUpdate(PHRASES_URI)
                                    .withValues(shortcutValues)
                                    .withSelection(BaseColumns._ID + " = ? ",
                                            new String[]{String.valueOf(phrase.rowId)}).build());
                        } else {
                            // The position is taken before the insert is added, so it points at
                            // the insert itself: with two operations already queued, the insert
                            // lands at index 2.
                            insertIndexes[i] = operations.size();
                            operations.add(ContentProviderOperation.newInsert(PHRASES_URI)
                                    .withValues(shortcutValues).build());
                        }
                    }
                }
            }

            // The lookups are repeated, and since nothing is applied before applyBatch, each finds
            // the same row or null as in the first pass; that is why a null phrase here has an
            // insert recorded in insertIndexes.
            for (int i = 0; i < restoredPhrases.size(); i++) {
                candidate = restoredPhrases.get(i);
                List<PhraseListItem> listItemsFromCandidate = candidate.phrase_list_items;
                AppUtils.isAlwaysEnabled();

                if (AppUtils.isValidShortcut(candidate) && AppUtils.isEligibleForExpansion(candidate)) {
                    phrase = findPhraseByShortcut(candidate.shortcut.trim());
                    // Items are restored for new phrases, and for stored ones only when
                    // overwriteDuplicates is set; a candidate whose phrase_list_items is null adds
                    // nothing.
                    boolean shouldRestore = listItemsFromCandidate != null
                            && (overwriteDuplicates || phrase == null);

                    if (shouldRestore) {
                        for (int j = 0; j < listItemsFromCandidate.size(); j++) {
                            boolean contains = false;
                            PhraseListItem candidateListItem = listItemsFromCandidate.get(j);

                            if (phrase != null) {
                                // The stored items are queried again for every candidate item, and
                                // getListItems returns an empty array when the stored phrase's
                                // is_list is false, in which case every candidate item is added.
                                SparseArray<PhraseListItem> phraseListItems = getListItems(phrase);
                                for (int k = 0; k < phraseListItems.size(); k++) {
                                    // getListItems keys by cursor position from 0, so get(k) here
                                    // walks every stored item.
                                    PhraseListItem phraseItem = phraseListItems.get(k);
                                    // Matching ignores case, so a stored "Yes" stops a backup
                                    // "yes" from being added again; new content is inserted with
                                    // the stored phrase's row id and the backup's sort position.
                                    if (phraseItem.item_content.equalsIgnoreCase(candidateListItem.item_content)) {
                                        contains = true;
                                        break;
                                    }
                                }
                                if (!contains) {
                                    ContentValues itemValues = new ContentValues();
                                    itemValues.put("shortcut_id", phrase.rowId);
                                    itemValues.put("item_content", candidateListItem.item_content);
                                    itemValues.put("sort_position", candidateListItem.sort_position);
                                    operations.add(ContentProviderOperation
                                            .newInsert(CoreContentProvider.PHRASE_LIST_ITEMS_URI)
                                            .withValues(itemValues).build());
                                }
                            } else {
                                // The phrase row does not exist yet, so shortcut_id is left out of
                                // these values and supplied by the back reference.
                                ContentValues itemValues = new ContentValues();
                                itemValues.put("item_content", candidateListItem.item_content);
                                itemValues.put("sort_position", candidateListItem.sort_position);
                                Log.d(TAG, String.format("restorePhrases: backref index is %d content item is %s",
                                        insertIndexes[i], candidateListItem.item_content));
                                // The new item's shortcut_id is taken from the result of this
                                // phrase's insert in the same batch.
                                operations.add(ContentProviderOperation
                                        .newInsert(CoreContentProvider.PHRASE_LIST_ITEMS_URI)
                                        .withValueBackReference("shortcut_id", insertIndexes[i])
                                        .withValues(itemValues).build());
                            }
                        }
                    }
                }
            }

            // Each phrase insert is queued in the first pass, ahead of its items' inserts, which a
            // back reference needs since it can only read results of earlier operations. Errors
            // are printed and the method returns normally.
            try {
                context.getContentResolver().applyBatch(CoreContentProvider.AUTHORITY, operations);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    // Copies a phrase's list items into a SparseArray of BaseModel under the same keys, so
    // positions match those from getListItems.
    public final SparseArray<BaseModel> getListItemsAsBase(Phrase phrase){
        SparseArray<BaseModel> listItemsAsBase = new SparseArray<>();
        SparseArray<PhraseListItem> listItems = getListItems(phrase);
        for (int i = 0; i < listItems.size(); i++) {
            listItemsAsBase.put(listItems.keyAt(i), listItems.valueAt(i));
        }
        return listItemsAsBase;
    }

    // The same copy for search results: searchPhrases' position keys carry over unchanged, and a
    // null search text still gives an empty array.
    public final SparseArray<BaseModel> searchPhrasesAsBase(String searchColumn, String phrase) {
        SparseArray<Phrase> searchResult = searchPhrases(searchColumn, phrase);
        SparseArray<BaseModel> searchResultAsBase = new SparseArray<>();

        for (int i = 0; i < searchResult.size(); i++) {
            int key = searchResult.keyAt(i);
            searchResultAsBase.put(key, searchResult.valueAt(i));
        }
        return searchResultAsBase;
    }

    // Reads clipboard rows matching an optional selection, keyed by cursor position, with sortBy
    // as the ordering text; a null cursor from the provider gives an empty array.
    public final SparseArray<TextEntry> queryClipboardEntries(String query, String[] args, String sortBy) {
        SparseArray<TextEntry> clipboardEntries = new SparseArray<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CLIPBOARD_HISTORY_URI,
                    ClipboardTable.COLUMNS, query, args, sortBy);

            if (cursor == null) return clipboardEntries;

            while (cursor.moveToNext()) {
                AppUtils.isAlwaysEnabled();
                // Column indexes are looked up again on every row here, unlike the phrase readers
                // that resolve them once.
                TextEntry entry = new TextEntry(
                        cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow("clipboard_content")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("copied_at")),
                        cursor.getString(cursor.getColumnIndexOrThrow("origin"))
                );
                clipboardEntries.put(cursor.getPosition(), entry);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return clipboardEntries;
    }

    // Loads one phrase by row id with all columns required, or null when no row has that id; list
    // items are not attached.
    public final Phrase getPhraseById(long rowId) {
        Cursor cursor = null;
        Phrase phrase = null;
        try {
            cursor = context.getContentResolver().query(PHRASES_URI, PhrasesTable.COLUMNS,
                    BaseColumns._ID + " = ?", new String[]{String.valueOf(rowId)}, null);

            if (cursor.moveToFirst()) {
                phrase = new Phrase(
                        cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow("shortcut")),
                        cursor.getString(cursor.getColumnIndexOrThrow("phrase")),
                        cursor.getString(cursor.getColumnIndexOrThrow("description")),
                        cursor.getString(cursor.getColumnIndexOrThrow("labels")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("usage_count")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("expands_immediately")) > 0,
                        cursor.getInt(cursor.getColumnIndexOrThrow("expands_within_word")) > 0,
                        cursor.getInt(cursor.getColumnIndexOrThrow("disable_smart_case")) > 0,
                        cursor.getInt(cursor.getColumnIndexOrThrow("is_list")) > 0,
                        cursor.getInt(cursor.getColumnIndexOrThrow("show_in_sticky_window")) > 0);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
        return phrase;
    }

    // Reports whether any stored shortcut equals the search text after trimming both sides and
    // ignoring case, so " Sig" matches a stored "sig". It loads every phrase to do so, and search
    // must not be null.
    public final boolean containsShortcut(String search) {
        boolean contains = false;
        SparseArray<String> shortcuts = new SparseArray<>();
        SparseArray<Phrase> allPhrases = queryPhrases(null, null, null);

        for (int i = 0; i < allPhrases.size(); i++) {
            int key = allPhrases.keyAt(i);
            shortcuts.put(key, allPhrases.get(key).shortcut.trim());
        }
        // The loop stops at the first match.
        for (int i = 0; i < shortcuts.size(); i++) {
            if (shortcuts.get(shortcuts.keyAt(i)).equalsIgnoreCase(search.trim())) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    // Inserts one phrase with a trimmed shortcut and returns its new row id, parsed from the last
    // segment of the Uri the provider returns, for instance 42 from a Uri ending in /42. List
    // items are not written here; addPhraseItem takes such an id as its shortcutId.
    public final long insertPhrase(Phrase newPhrase) {
        AppUtils.isAlwaysEnabled();
        Log.i(this.getClass().getSimpleName(), String.format("saving phrase row %s", newPhrase.shortcut.trim()));

        ContentValues expansionValues = new ContentValues();
        expansionValues.put("shortcut", newPhrase.shortcut.trim());
        expansionValues.put("phrase", newPhrase.phrase);
        expansionValues.put("description", newPhrase.getTrimmedDescription());
        expansionValues.put("usage_count", newPhrase.usageCount);
        expansionValues.put("labels", newPhrase.tags);
        expansionValues.put("timestamp", newPhrase.timestamp);
        expansionValues.put("expands_immediately", newPhrase.expands_immediately);
        expansionValues.put("expands_within_word", newPhrase.expands_within_word);
        expansionValues.put("disable_smart_case", newPhrase.disable_smart_case);
        expansionValues.put("is_list", newPhrase.is_list);
        expansionValues.put("show_in_sticky_window", newPhrase.show_in_sticky_window);

        Log.d(getClass().getSimpleName(), "addPhrase: " + PHRASES_URI);
        Uri insertionResult = context.getContentResolver().insert(PHRASES_URI, expansionValues);
        // Long.valueOf throws NumberFormatException when the last segment is not a number.
        return Long.valueOf(insertionResult.getLastPathSegment());
    }

    // Maps clipboard content to row id over all entries; entries with identical content share a
    // key, so the one read last in sortBy order wins.
    public final ArrayMap<String, Long> getClipboardIdMap(String sortBy) {
        ArrayMap<String, Long> clipboardMap = new ArrayMap<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CLIPBOARD_HISTORY_URI,
                    ClipboardTable.COLUMNS, null, null, sortBy);
            if (cursor == null) return clipboardMap;
            while (cursor.moveToNext()) {
                clipboardMap.put(cursor.getString(cursor.getColumnIndexOrThrow("clipboard_content")),
                        cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return clipboardMap;
    }

    // Removes only the phrase row by id; unlike deletePhrases, it queues no deletes for the
    // phrase's list items.
    public final void deletePhrase(long rowToDelete) {
        context.getContentResolver().delete(PHRASES_URI, BaseColumns._ID + " = ?",
                new String[]{String.valueOf(rowToDelete)});
    }

    // Maps copied_at to row id; two entries with the same copied_at share a key, and the id of the
    // one read later replaces the earlier.
    public final ArrayMap<Long, Long> getClipboardTimestampMap(String sortBy) {
        ArrayMap<Long, Long> entryTimestampMap = new ArrayMap<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CLIPBOARD_HISTORY_URI,
                    ClipboardTable.COLUMNS, null, null, sortBy);

            if (cursor == null) return entryTimestampMap;
            while (cursor.moveToNext()) {
                AppUtils.isAlwaysEnabled();
                entryTimestampMap.put(cursor.getLong(cursor.getColumnIndexOrThrow("copied_at")),
                        cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return entryTimestampMap;
    }

    // Deletes one clipboard row by id; removeClipboardDuplicates calls it once per duplicate.
    public final void deleteClipboardEntry(long rowToDelete) {
        context.getContentResolver().delete(CLIPBOARD_HISTORY_URI, BaseColumns._ID + " = ?",
                new String[]{String.valueOf(rowToDelete)});
    }

    // Writes a phrase's fields back to its row by rowId. is_list is not among the values, so an
    // update cannot turn a phrase into a list or back.
    public final void updatePhrase(Phrase phrase) {
        Log.d(TAG, String.format("updatePhrase: expands immediately %b", phrase.expands_immediately));
        ContentValues contentValues = new ContentValues();
        contentValues.put("shortcut", phrase.shortcut.trim());
        contentValues.put("phrase", phrase.phrase);
        contentValues.put("description", phrase.getTrimmedDescription());
        contentValues.put("usage_count", phrase.usageCount);
        contentValues.put("labels", phrase.tags);
        contentValues.put("timestamp", phrase.timestamp);
        contentValues.put("expands_immediately", phrase.expands_immediately);
        contentValues.put("expands_within_word", phrase.expands_within_word);
        contentValues.put("disable_smart_case", phrase.disable_smart_case);
        contentValues.put("show_in_sticky_window", phrase.show_in_sticky_window);

        context.getContentResolver().update(PHRASES_URI, contentValues,
                BaseColumns._ID + " = ?", new String[]{String.valueOf(phrase.rowId)});
    }

    // Keeps the entry with rowId and deletes every other clipboard entry returned for its exact
    // content; a rowId with no entry does nothing.
    public final void removeClipboardDuplicates(long rowId) {
        TextEntry targetEntry = getClipboardEntry(rowId);
        if (targetEntry != null) {
            // The target entry itself is among the results, which is why its id is skipped below.
            SparseArray<TextEntry> duplicateEntries = queryClipboardEntries("clipboard_content = ?", new String[]{targetEntry.content}, null);
            for (int i = 0; i < duplicateEntries.size(); i++) {
                int key = duplicateEntries.keyAt(i);
                TextEntry duplicateEntry = duplicateEntries.get(key);
                if (duplicateEntry.rowId != rowId) {
                    Log.d(TAG, String.format("cleanUpClipboardDuplicates: deleting duplicate %s",
                            duplicateEntry.content));
                    // Each duplicate is deleted in its own resolver call rather than in a batch.
                    deleteClipboardEntry(duplicateEntry.rowId);
                }
            }
        }
    }

    // Stores a new item of a list phrase. The item is filled as (item id, phrase id), the order
    // the other readers of this table use.
    public final PhraseListItem addPhraseItem(String content, long shortcutId, int position) {
        ContentValues itemValues = new ContentValues();
        itemValues.put("shortcut_id", shortcutId);
        itemValues.put("sort_position", position);
        itemValues.put("item_content", content);
        // The returned item's id comes from the last segment of the Uri from insert, for example 7
        // from one ending in /7.
        Uri insertionResult = context.getContentResolver().insert(PHRASE_LIST_ITEMS_URI, itemValues);
        return new PhraseListItem(Long.valueOf(insertionResult.getLastPathSegment()), shortcutId, position, content);
    }

    // Deletes one list item by its own row id, leaving the phrase and its other items in place.
    public final void deleteListItem(long itemId) {
        context.getContentResolver().delete(PHRASE_LIST_ITEMS_URI, BaseColumns._ID + " = ?",
                new String[]{String.valueOf(itemId)});
    }

    // Loads one clipboard entry by row id, returning null when the provider gives no cursor or no
    // row matches; removeClipboardDuplicates uses it to get the content to match.
    public final TextEntry getClipboardEntry(long rowId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CLIPBOARD_HISTORY_URI,
                    ClipboardTable.COLUMNS, BaseColumns._ID + " = ?", new String[]{String.valueOf(rowId)},
                    null);
            // Returning inside the try still runs the finally, which closes the cursor.
            if (cursor == null) return null;
            if (!cursor.moveToFirst()) return null;
            return new TextEntry(
                    cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow("clipboard_content")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("copied_at")),
                    cursor.getString(cursor.getColumnIndexOrThrow("origin"))
            );
        } finally {
            if (cursor != null) cursor.close();
        }
    }

}
