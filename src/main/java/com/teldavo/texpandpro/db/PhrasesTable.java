/*
 * Schema for the phrases table: the column-name constants, the column list the content provider
 * validates against, the full current DDL for new databases, and ALTER TABLE steps that bring
 * older versions up to date. New databases get every column from createTable, while upgradeTable
 * only adds columns. Each added column is INTEGER NOT NULL DEFAULT 0, so existing rows read 0.
 */
package com.teldavo.texpandpro.db;

import android.database.sqlite.SQLiteDatabase;

public final class PhrasesTable {
    public static final String name = "phrases";

    public static final String ID = "_id";

    public static final String PHRASE = "phrase";

    public static final String SHORTCUT = "shortcut";

    public static final String DESCRIPTION = "description";

    public static final String USAGE_COUNT = "usage_count";

    public static final String LABELS = "labels";

    public static final String TIMESTAMP = "timestamp";

    public static final String EXPAND_IMMEDIATELY = "expands_immediately";

    public static final String EXPAND_WITHIN_WORD = "expands_within_word";

    public static final String DISABLE_SMART_CASE = "disable_smart_case";

    public static final String IS_LIST = "is_list";

    public static final String SHOW_IN_STICKY_WINDOW = "show_in_sticky_window";

    /**
     * The order here differs from the DDL; the provider compares it only as a set of allowed
     * names.
     */
    public static final String[] COLUMNS = {ID, SHORTCUT, PHRASE, DESCRIPTION, USAGE_COUNT, LABELS,
            TIMESTAMP, EXPAND_IMMEDIATELY, EXPAND_WITHIN_WORD, DISABLE_SMART_CASE,
            IS_LIST, SHOW_IN_STICKY_WINDOW};

    public static void createTable(SQLiteDatabase database) {
        // The column names are literals and must stay equal to the constants above, because
        // projections are checked against those constants.
        String CREATE_PHRASES_TABLE = "CREATE TABLE phrases (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "shortcut TEXT NOT NULL, " +
                "description TEXT, " +
                "phrase LONGTEXT NOT NULL, " +
                "usage_count INTEGER," +
                "labels TEXT, " +
                "timestamp INTEGER NOT NULL, " +
                "expands_immediately INTEGER NOT NULL DEFAULT 0, " +
                "expands_within_word INTEGER NOT NULL DEFAULT 0, " +
                "disable_smart_case INTEGER NOT NULL DEFAULT 0, " +
                "is_list INTEGER NOT NULL DEFAULT 0, " +
                "show_in_sticky_window INTEGER NOT NULL DEFAULT 0 " + ")";

        database.execSQL(CREATE_PHRASES_TABLE);
    }

    /**
     * Adds the columns of every version after oldVersion, up to newVersion: 4 and 5 gain the
     * version 6 columns, and anything below 7 gains the version 7 ones.
     */
    public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        String EXPANDS_IMMEDIATELY_ADD =
                "ALTER TABLE " + name + " ADD COLUMN  " + EXPAND_IMMEDIATELY + " " +
                        "INTEGER NOT NULL DEFAULT 0";

        String EXPANDS_WITHIN_WORD_ADD =
                "ALTER TABLE " + name + " ADD COLUMN  " + EXPAND_WITHIN_WORD + " " +
                        "INTEGER NOT NULL DEFAULT 0";

        String DISABLE_SMART_CASE_ADD =
                "ALTER TABLE " + name + " ADD COLUMN  " + DISABLE_SMART_CASE + " " +
                        "INTEGER NOT NULL DEFAULT 0";

        // Example: upgrading from 5 to 8 runs this block and the oldVersion == 5 block, adding
        // is_list, show_in_sticky_window and disable_smart_case.
        if (oldVersion < 7 && newVersion >= 7) {
            database.execSQL(IS_LIST_ADD);
            database.execSQL(SHOW_IN_STICKY_WINDOW_ADD);
        }

        // A database at version 6 already has disable_smart_case, so it gets only the version 7
        // pair from the block above.
        if (oldVersion == 5 && newVersion >= 6) {
            database.execSQL(DISABLE_SMART_CASE_ADD);
        }

        // Example: upgrading from 4 to 8 adds the two expansion flags and disable_smart_case here,
        // after the version 7 pair above; new columns land in the order they are executed.
        if (oldVersion == 4 && newVersion >= 6) {
            database.execSQL(EXPANDS_IMMEDIATELY_ADD);
            database.execSQL(EXPANDS_WITHIN_WORD_ADD);
            database.execSQL(DISABLE_SMART_CASE_ADD);
        }

        // Needs newVersion exactly 5, while the block before needs 6 or more, so the two never
        // both run and no column is added twice.
        if (oldVersion == 4 && newVersion == 5) {
            database.execSQL(EXPANDS_IMMEDIATELY_ADD);
            database.execSQL(EXPANDS_WITHIN_WORD_ADD);
        }

    }

    /**
     * Static finals declared after the method are still set when the class loads, before
     * upgradeTable can run.
     */
    private static final String IS_LIST_ADD =
            "ALTER TABLE " + name + " ADD COLUMN  " + IS_LIST + " " +
                    "INTEGER NOT NULL DEFAULT 0";

    private static final String SHOW_IN_STICKY_WINDOW_ADD =
            "ALTER TABLE " + name + " ADD COLUMN  " + SHOW_IN_STICKY_WINDOW + " " +
                    "INTEGER NOT NULL DEFAULT 0";
}
