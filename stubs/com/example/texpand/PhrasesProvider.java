package com.example.texpand;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stands in for the free Texpand app's phrases provider (another program), so the import step can
 * be run without it. Rows live in an in-memory database, in table PHRASES with the free app's
 * columns. It is not in this app's manifest: whoever needs it registers it under the free app's
 * authority, with the free app's package installed in the package manager.
 */
public class PhrasesProvider extends ContentProvider {
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE PHRASES (_id INTEGER PRIMARY KEY AUTOINCREMENT, shortcut TEXT NOT NULL, "
                + "phrase TEXT NOT NULL, description TEXT, usage_count INTEGER, labels TEXT, timestamp INTEGER, "
                + "expands_immediately INTEGER NOT NULL DEFAULT 0, expands_within_word INTEGER NOT NULL DEFAULT 0, "
                + "disable_smart_case INTEGER NOT NULL DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query("PHRASES", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, database.insert("PHRASES", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.delete("PHRASES", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.update("PHRASES", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
