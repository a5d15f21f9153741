/*
 * Schema for clipboard history rows, each holding the copied content, a copied_at integer and an
 * origin string, all required.
 */
package com.teldavo.texpandpro.db;

import android.database.sqlite.SQLiteDatabase;

public final class ClipboardTable {
    public static final String name = "clipboard";

    public static final String ID = "_id";

    public static final String CLIPBOARD_CONTENT = "clipboard_content";

    public static final String COPIED_AT = "copied_at";

    public static final String ORIGIN = "origin";

    /**
     * The content provider checks projections against this list.
     */
    public static final String[] COLUMNS = {ID, CLIPBOARD_CONTENT, COPIED_AT, ORIGIN};

    public static void createTable(SQLiteDatabase database) {
        // The SQL spells out the names as literals, so renaming a constant above does not rename
        // the column.
        String CREATE_CLIPBOARD_HISTORY_TABLE = "CREATE TABLE clipboard (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "clipboard_content TEXT NOT NULL, " +
                "copied_at INTEGER NOT NULL, " +
                "origin TEXT NOT NULL " + ")";

        database.execSQL(CREATE_CLIPBOARD_HISTORY_TABLE);
    }
}
