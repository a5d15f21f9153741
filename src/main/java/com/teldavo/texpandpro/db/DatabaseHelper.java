package com.teldavo.texpandpro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teldavo.texpandpro.utils.AppUtils;

/**
 * SQLite helper that creates and upgrades the app's tables.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion and
     * this value as newVersion.
     */
    private static final int DATABASE_LATEST_VERSION = 8;

    private static final String DATABASE_NAME = "texpand.db";


    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_LATEST_VERSION);
    }

    /**
     * Called once, only when the database file does not exist yet; it creates all four tables.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        PhrasesTable.createTable(database);
        ClipboardTable.createTable(database);
        AppUtils.isAlwaysEnabled();
        PhraseListItemsTable.createTable(database);
        AppExclusionsTable.createTable(database);
    }


    /**
     * newVersion is always DATABASE_LATEST_VERSION, currently 8. oldVersion is whatever version
     * the device last stored.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        PhrasesTable.upgradeTable(database, oldVersion, newVersion);
        ClipboardTable.createTable(database);
        AppUtils.isAlwaysEnabled();
        // A database from before list phrases has no items table; one that is there is kept.
        PhraseListItemsTable.createTable(database);
        PhraseListItemsTable.upgrade();
        AppExclusionsTable.upgrade();
    }

}
