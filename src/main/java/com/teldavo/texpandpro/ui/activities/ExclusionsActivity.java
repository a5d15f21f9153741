/*
 * Lets the user pick apps to leave out of text expansion. onCreate reads the stored package names,
 * lists every launcher activity sorted by label, and marks the entries whose package is stored.
 * Ticking or unticking a row goes through setExcluded, which rewrites the table row and broadcasts
 * EXCLUSION_LIST_UPDATED. The in-memory entries and the table are changed together, so a recycled
 * row redraws with the current state. The database helper lives from onCreate to onDestroy.
 */
package com.teldavo.texpandpro.ui.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.db.AppExclusionsTable;
import com.teldavo.texpandpro.db.DatabaseHelper;
import com.teldavo.texpandpro.utils.LargeScreenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the launchable apps with a check box each. A checked app is stored in app_exclusions, and
 * every change tells the service to reload its exclusion list.
 */
public class ExclusionsActivity extends AppCompatActivity {
    /**
     * One entry per launcher activity, in display order; the adapter reads it by position.
     */
    private final ArrayList<ExclusionEntry> entries = new ArrayList<>();
    private DatabaseHelper databaseHelper;
    private LargeScreenHelper largeScreenHelper;
    private boolean isLarge;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The large-screen layout is only re-applied when it was applied in onCreate.
        if (isLarge) {
            largeScreenHelper.reapplyLargeScreenLayout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        largeScreenHelper = new LargeScreenHelper(this);
        isLarge = getResources().getBoolean(R.bool.isLarge);
        // The large-screen layout is applied before setContentView, so the content view is created
        // with it.
        if (isLarge) {
            largeScreenHelper.applyLargeScreenLayout();
        }
        setContentView(R.layout.activity_exclusions);
        // The helper must exist before loadExclusions, which reads through it.
        databaseHelper = new DatabaseHelper(this);

        ArrayList<String> excluded = loadExclusions();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only activities that answer MAIN with the LAUNCHER category are listed. An app with two
        // launcher activities gives two entries sharing one package.
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(launcherIntent, 0);
        Collections.sort(apps, new ResolveInfoLabelComparator(this));
        for (ResolveInfo app : apps) {
            String packageName = app.activityInfo.packageName;
            // An entry starts ticked when its package is among the stored names, so the list
            // reflects the saved state.
            entries.add(new ExclusionEntry(app.activityInfo.loadLabel(getPackageManager()).toString(), packageName, excluded.contains(packageName)));
        }
        Collections.sort(entries, new ExclusionEntryComparator(this));

        ((ListView) findViewById(R.id.exclusionsList)).setAdapter(new ExclusionsAdapter());
    }

    /**
     * Reads every package name in app_exclusions. An empty table gives an empty list, and every
     * app then starts unticked.
     */
    private ArrayList<String> loadExclusions() {
        ArrayList<String> packages = new ArrayList<>();
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        Cursor cursor = database.query(AppExclusionsTable.name, AppExclusionsTable.COLUMNS, null, null, null, null, null);
        while (cursor.moveToNext()) {
            packages.add(cursor.getString(cursor.getColumnIndexOrThrow(AppExclusionsTable.PACKAGE_NAME)));
        }
        // The cursor is closed once all rows are read.
        cursor.close();
        return packages;
    }

    /**
     * Stores or removes the package, then tells the service (this app's own package only).
     */
    final void setExcluded(ExclusionEntry entry, boolean excluded) {
        // The entry is updated too, so a row rebound later keeps the new tick.
        entry.excluded = excluded;
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        // The old row is always deleted first, so unticking only deletes and ticking leaves a
        // single row for the package.
        database.delete(AppExclusionsTable.name, AppExclusionsTable.PACKAGE_NAME + " = ?", new String[]{entry.packageName});
        if (excluded) {
            ContentValues values = new ContentValues();
            values.put(AppExclusionsTable.PACKAGE_NAME, entry.packageName);
            database.insert(AppExclusionsTable.name, null, values);
        }
        Intent updated = new Intent("EXCLUSION_LIST_UPDATED");
        updated.setPackage(getPackageName());
        sendBroadcast(updated);
    }

    @Override
    protected void onDestroy() {
        databaseHelper.close();
        super.onDestroy();
    }

    /**
     * One launchable app in the list.
     */
    static final class ExclusionEntry {
        final String label;
        final String packageName;
        /**
         * The only mutable field; setExcluded keeps it equal to the stored state.
         */
        boolean excluded;

        ExclusionEntry(String label, String packageName, boolean excluded) {
            this.label = label;
            this.packageName = packageName;
            this.excluded = excluded;
        }
    }

    private final class ExclusionsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, since the list never changes after onCreate.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, so it must be the same check box layout.
            CheckBox row = (CheckBox) (convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.exclusion_list_item_layout, parent, false));
            final ExclusionEntry entry = entries.get(position);
            // The listener is cleared first so that binding a recycled row stores nothing.
            row.setOnCheckedChangeListener(null);
            row.setText(entry.label);
            row.setChecked(entry.excluded);
            row.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // Each tap writes to the database and broadcasts.
                    setExcluded(entry, checked);
                }
            });
            return row;
        }
    }
}
