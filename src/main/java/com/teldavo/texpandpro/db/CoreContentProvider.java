/*
 * Content provider that exposes three SQLite tables (phrases, phrase list items and clipboard
 * history) through content URIs, each as a collection path and a path ending in a numeric row id.
 * Every operation maps the URI to a match code with the static UriMatcher and picks the table from
 * that code. For id paths it puts an _id filter ahead of any caller selection. Writes go through
 * the helper's writable database and then notify observers of the URI, and queries register that
 * URI on the returned cursor. onCreate must run first, because it builds the helper that every
 * operation uses.
 */
package com.teldavo.texpandpro.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.teldavo.texpandpro.utils.AppUtils;

import java.util.Arrays;
import java.util.HashSet;

public class CoreContentProvider extends ContentProvider {

    public static final Uri PHRASES_URI;
    public static final UriMatcher uriMatcher;
    public static final Uri PHRASE_LIST_ITEMS_URI;
    public static final Uri CLIPBOARD_HISTORY_URI;
    /**
     * All three URIs and the matcher use this authority, and the resolver routes a call here only
     * when it equals the authority the provider is registered under.
     */
    public static final String AUTHORITY;
    /**
     * Match codes from uriMatcher: each table has a collection code and an _id code ten above it.
     */
    private static final int PHRASES = 10;

    private static final int PHRASES_ID = 20;
    private static final int PHRASE_LIST_ITEMS = 30;
    private static final int PHRASE_LIST_ITEMS_ID = 40;
    private static final int CLPBRD_HISTORY_ITEM = 50;
    private static final int CLPBRD_HISTORY_ITEM_ID = 60;

    static {
        AppUtils.isAlwaysEnabled();
        AUTHORITY = "com.example.texpandpro.CoreContentProvider";
        PHRASES_URI = Uri.parse("content://" + AUTHORITY + "/PHRASES");
        PHRASE_LIST_ITEMS_URI = Uri.parse("content://" + AUTHORITY + "/PHRASE_LIST_ITEMS");
        CLIPBOARD_HISTORY_URI = Uri.parse("content://" + AUTHORITY + "/CLPBRD_HISTORY_ITEM");

        // For any other URI, match returns NO_MATCH (-1), and every operation rejects that code
        // through its default branch or final else.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "PHRASES", PHRASES);
        uriMatcher.addURI(AUTHORITY, "PHRASES/#", PHRASES_ID);
        uriMatcher.addURI(AUTHORITY, "PHRASE_LIST_ITEMS", PHRASE_LIST_ITEMS);
        uriMatcher.addURI(AUTHORITY, "PHRASE_LIST_ITEMS/#", PHRASE_LIST_ITEMS_ID);
        uriMatcher.addURI(AUTHORITY, "CLPBRD_HISTORY_ITEM", CLPBRD_HISTORY_ITEM);
        uriMatcher.addURI(AUTHORITY, "CLPBRD_HISTORY_ITEM/#", CLPBRD_HISTORY_ITEM_ID);

    }

    private PhraseRepository dataManager;
    /**
     * Built in onCreate; every CRUD method calls getWritableDatabase on it, and that call can
     * create or upgrade the database the first time.
     */
    private DatabaseHelper dbHelper;

    /**
     * Throws when the projection names a column outside the table's COLUMNS. A null projection,
     * meaning all columns, passes, and so does a table name not listed here. Example:
     * {"_id","phrase"} passes for phrases, while {"_id","foo"} throws.
     */
    private static void validateProjection(String[] projection, String tableName) {
        String[] allColumns;
        if (tableName.equals(PhrasesTable.name)) {
            allColumns = PhrasesTable.COLUMNS;
        } else if (tableName.equals(ClipboardTable.name)) {
            allColumns = ClipboardTable.COLUMNS;
        } else if (tableName.equals(PhraseListItemsTable.name)) {
            allColumns = PhraseListItemsTable.COLUMNS;
        } else {
            return;
        }

        if (projection != null) {
            // Comparing sets ignores the order of the requested columns and any duplicates.
            HashSet<String> requestedColumns = new HashSet<>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<>(Arrays.asList(allColumns));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in the projection");
            }
        }
    }

    /**
     * On a collection URI the caller's selection goes through unchanged, so a null selection
     * deletes every row of that table. On an id URI the path segment is joined to the selection
     * with "and", so both must hold. Example: PHRASES/7 with "usage_count=?" deletes WHERE _id=7
     * and usage_count=?, and selectionArgs bind only the caller's placeholders.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (uriType == PHRASE_LIST_ITEMS_ID || uriType == PHRASE_LIST_ITEMS) {
            AppUtils.isAlwaysEnabled();
        }

        int rowsDeleted;
        switch (uriType) {
            case PHRASES:
                rowsDeleted = db.delete(PhrasesTable.name, selection,
                        selectionArgs);
                break;
            case PHRASES_ID:
                String phraseId = uri.getLastPathSegment();
                // TextUtils.isEmpty treats null and "" alike, so either one gives the bare _id
                // filter.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete(PhrasesTable.name,
                            PhrasesTable.ID + "=" + phraseId,
                            selectionArgs);
                } else {
                    rowsDeleted = db.delete(PhrasesTable.name,
                            PhrasesTable.ID + "=" + phraseId
                                    + " and " + selection,
                            selectionArgs);
                }
                break;
            case PHRASE_LIST_ITEMS:
                rowsDeleted = db.delete(PhraseListItemsTable.name,
                        selection, selectionArgs);
                break;
            case PHRASE_LIST_ITEMS_ID:
                String listItemId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete(PhraseListItemsTable.name,
                            PhraseListItemsTable.ID + "=" + listItemId,
                            selectionArgs);
                } else {
                    rowsDeleted = db.delete(PhraseListItemsTable.name,
                            PhraseListItemsTable.ID + "=" + listItemId
                                    + " and " + selection,
                            selectionArgs);
                }
                break;
            case CLPBRD_HISTORY_ITEM:
                rowsDeleted = db.delete(ClipboardTable.name,
                        selection, selectionArgs);
                break;
            case CLPBRD_HISTORY_ITEM_ID:
                String clipHistoryId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete(ClipboardTable.name,
                            ClipboardTable.ID + "=" + clipHistoryId,
                            selectionArgs);
                } else {
                    rowsDeleted = db.delete(ClipboardTable.name,
                            ClipboardTable.ID + "=" + clipHistoryId
                                    + " and " + selection,
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // The notification goes out even when rowsDeleted is 0.
        Context context = getContext();
        context.getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Only collection URIs insert; an id URI reaches the else branch and throws. The new row id is
     * appended to the request URI, so an insert into PHRASES that gets id 12 returns
     * .../PHRASES/12. SQLiteDatabase.insert returns -1 when no row is inserted, and that value is
     * appended in the same way.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = uriMatcher.match(uri);
        if (uriType == PHRASE_LIST_ITEMS_ID || uriType == PHRASE_LIST_ITEMS) {
            AppUtils.isAlwaysEnabled();
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id;

        if (uriType == PHRASES) {
            AppUtils.isAlwaysEnabled();
            id = db.insert(PhrasesTable.name, null, values);
        } else if (uriType == CLPBRD_HISTORY_ITEM) {
            id = db.insert(ClipboardTable.name, null, values);
        } else if (uriType == PHRASE_LIST_ITEMS) {
            AppUtils.isAlwaysEnabled();
            id = db.insert(PhraseListItemsTable.name, null, values);
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        Context context = getContext();
        context.getContentResolver().notifyChange(uri, null);
        // The cast keeps only the low 32 bits of the long row id, so an id above Integer.MAX_VALUE
        // would wrap.
        return Uri.parse(uri + "/" + (int) id);
    }

    @Override
    public boolean onCreate() {
        // The database file is not opened here; each operation opens it later through
        // getWritableDatabase.
        Context context = getContext();
        this.dataManager = PhraseRepository.getInstance(context);
        this.dbHelper = new DatabaseHelper(context);
        return false;
    }

    /**
     * Chooses the table by the match code, then uses the match code to add an _id filter.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        int uriType = uriMatcher.match(uri);
        if (uriType == PHRASE_LIST_ITEMS_ID || uriType == PHRASE_LIST_ITEMS) {
            AppUtils.isAlwaysEnabled();
        }

        // An unmatched code sets no table here and then throws in the switch default.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        if (uriType == PHRASES || uriType == PHRASES_ID) {
            // Validation throws before any query runs, so whether it comes before or after
            // setTables makes no difference.
            validateProjection(projection, PhrasesTable.name);
            queryBuilder.setTables(PhrasesTable.name);
        } else if (uriType == CLPBRD_HISTORY_ITEM || uriType == CLPBRD_HISTORY_ITEM_ID) {
            queryBuilder.setTables(ClipboardTable.name);
            validateProjection(projection, ClipboardTable.name);
        } else if (uriType == PHRASE_LIST_ITEMS || uriType == PHRASE_LIST_ITEMS_ID) {
            queryBuilder.setTables(PhraseListItemsTable.name);
            validateProjection(projection, PhraseListItemsTable.name);
        }

        switch (uriType) {
            case PHRASES:
                break;
            case CLPBRD_HISTORY_ITEM:
                break;
            case PHRASE_LIST_ITEMS:
                break;
            case PHRASES_ID:
                // appendWhere keeps the _id filter as its own clause, and the builder ANDs it with
                // the caller's selection when it runs the query.
                queryBuilder.appendWhere(PhrasesTable.ID + "=" + uri.getLastPathSegment());
                break;
            case CLPBRD_HISTORY_ITEM_ID:
                queryBuilder.appendWhere(ClipboardTable.ID + "=" + uri.getLastPathSegment());
                break;
            case PHRASE_LIST_ITEMS_ID:
                queryBuilder.appendWhere(PhraseListItemsTable.ID + "=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Group by and having are always null; only the selection, its args and the sort order
        // come from the caller.
        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);

        Context context = getContext();
        // Registers the request URI, so a notifyChange from delete, insert or update on the same
        // URI reaches observers of this cursor.
        cursor.setNotificationUri(context.getContentResolver(), uri);
        return cursor;
    }

    /**
     * Handles URIs the same way as delete: a collection URI passes the caller's selection through,
     * where null updates every row, and an id URI puts _id=<segment> ahead of it, joined with
     * "and". Example: PHRASE_LIST_ITEMS/3 with a null selection updates only row 3.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        if (uriType == PHRASE_LIST_ITEMS_ID || uriType == PHRASE_LIST_ITEMS) {
            AppUtils.isAlwaysEnabled();
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int rowsUpdated;
        switch (uriType) {
            case PHRASES:
                rowsUpdated =
                        db.update(PhrasesTable.name, values, selection, selectionArgs);
                break;
            case PHRASES_ID:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated =
                            db.update(PhrasesTable.name, values, PhrasesTable.ID + "=" + id,
                                    selectionArgs);
                } else {
                    rowsUpdated = db.update(PhrasesTable.name, values, PhrasesTable.ID + "=" + id
                            + " and " + selection, selectionArgs);
                }
                break;
            case PHRASE_LIST_ITEMS:
                rowsUpdated = db.update(PhraseListItemsTable.name, values, selection,
                        selectionArgs);
                break;
            case PHRASE_LIST_ITEMS_ID:
                String listItemId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated =
                            db.update(PhraseListItemsTable.name, values,
                                    PhraseListItemsTable.ID + "=" + listItemId,
                                    selectionArgs);
                } else {
                    rowsUpdated = db.update(PhraseListItemsTable.name, values,
                            PhraseListItemsTable.ID + "=" + listItemId + " and " + selection, selectionArgs);
                }
                break;
            case CLPBRD_HISTORY_ITEM:
                rowsUpdated = db.update(ClipboardTable.name, values, selection, selectionArgs);
                break;
            case CLPBRD_HISTORY_ITEM_ID:
                String clipboardId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated =
                            db.update(ClipboardTable.name, values, ClipboardTable.ID + "=" + clipboardId,
                                    selectionArgs);
                } else {
                    rowsUpdated = db.update(ClipboardTable.name, values,
                            ClipboardTable.ID + "=" + clipboardId + " and " + selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Observers are notified whether or not any row changed.
        Context context = getContext();
        context.getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

}
