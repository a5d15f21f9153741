/*
 * Schema for the items of list phrases: each row stores its text, a sort position and the _id of
 * the phrase that owns it.
 */
package com.teldavo.texpandpro.db;

import android.database.sqlite.SQLiteDatabase;

public final class PhraseListItemsTable {
    public static final String name = "phrase_list_items";

    public static final String ID = "_id";

    public static final String SHORTCUT_ID = "shortcut_id";

    public static final String SORT_POSITION = "sort_position";

    public static final String ITEM_CONTENT = "item_content";

    public static final String[] COLUMNS = {ID, SHORTCUT_ID, SORT_POSITION, ITEM_CONTENT};

    public static void createTable(SQLiteDatabase database) {
        // IF NOT EXISTS lets onUpgrade call this on databases that already have the table. The
        // foreign key cascades deletes from phrases to their items, but SQLite enforces it only
        // when foreign keys are turned on for the connection.
        String CREATE_LIST_ITEMS_TABLE = "CREATE TABLE IF NOT EXISTS " + name + "(" +
                ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                SHORTCUT_ID + " INTEGER NOT NULL, " +
                SORT_POSITION + " INTEGER NOT NULL, " +
                ITEM_CONTENT + " TEXT NOT NULL," +
                "FOREIGN KEY (" + SHORTCUT_ID + ") REFERENCES " + PhrasesTable.name +
                " (" + PhrasesTable.ID + ") ON DELETE CASCADE " + ")";

        database.execSQL(CREATE_LIST_ITEMS_TABLE);
    }

    /**
     * Empty; no migration runs for this table.
     */
    public static void upgrade() {

    }
}
