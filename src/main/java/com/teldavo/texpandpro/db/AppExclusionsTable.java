/*
 * Schema for the table of excluded package names: the column-name constants, the column list and
 * the DDL that creates it.
 */
package com.teldavo.texpandpro.db;

import android.database.sqlite.SQLiteDatabase;

public final class AppExclusionsTable {
    public static final String name = "app_exclusions";

    public static final String ID = "_id";

    public static final String PACKAGE_NAME = "package_name";

    public static final String[] COLUMNS = {ID, PACKAGE_NAME};

    private static final String CREATE_EXCLUSIONS_TABLE = "CREATE TABLE " + name +
            " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            PACKAGE_NAME + " TEXT NOT NULL" +
            ")";

    public static void createTable(SQLiteDatabase database) {
        // A plain CREATE TABLE, so it fails if the table already exists.
        database.execSQL(CREATE_EXCLUSIONS_TABLE);
    }

    /**
     * Empty; upgrades make no change to this table.
     */
    public static void upgrade() {

    }
}
