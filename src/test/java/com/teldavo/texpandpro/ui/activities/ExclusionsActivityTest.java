package com.teldavo.texpandpro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.ListView;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.db.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExclusionsActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String label : new String[]{"Zeta", "alpha", "Mail"}) {
            ResolveInfo app = new ResolveInfo();
            app.activityInfo = new ActivityInfo();
            app.activityInfo.packageName = "com." + label.toLowerCase();
            app.activityInfo.name = "com." + label.toLowerCase() + ".Main";
            app.activityInfo.nonLocalizedLabel = label;
            shadowOf(this.app.getPackageManager()).addResolveInfoForIntent(launcher, app);
        }
    }

    private List<CheckBox> rows(ExclusionsActivity activity) {
        ListView list = activity.findViewById(R.id.exclusionsList);
        List<CheckBox> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((CheckBox) list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private List<String> storedExclusions() {
        List<String> packages = new ArrayList<>();
        SQLiteDatabase database = new DatabaseHelper(app).getReadableDatabase();
        Cursor cursor = database.query("app_exclusions", new String[]{"package_name"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            packages.add(cursor.getString(0));
        }
        cursor.close();
        return packages;
    }

    private int exclusionBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("EXCLUSION_LIST_UPDATED".equals(intent.getAction()) && app.getPackageName().equals(intent.getPackage())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void checkingAnAppStoresItAndTellsTheService() {
        ExclusionsActivity activity = Robolectric.buildActivity(ExclusionsActivity.class).setup().get();
        List<CheckBox> rows = rows(activity);
        List<String> labels = new ArrayList<>();
        for (CheckBox row : rows) {
            labels.add(row.getText().toString());
            assertFalse(row.isChecked());
        }
        // Sorted by label from A to Z whatever the case.
        assertEquals(0, labels.indexOf("alpha"));
        assertTrue(labels.indexOf("Mail") < labels.indexOf("Zeta"));

        rows.get(labels.indexOf("Mail")).performClick();
        rows.get(labels.indexOf("Zeta")).performClick();
        assertEquals(2, storedExclusions().size());
        assertTrue(storedExclusions().contains("com.mail"));
        assertEquals(2, exclusionBroadcasts());

        rows.get(labels.indexOf("Zeta")).performClick();
        assertEquals(1, storedExclusions().size());
        assertEquals(3, exclusionBroadcasts());

        // Reopened, the screen shows what is stored.
        List<CheckBox> reopened = rows(Robolectric.buildActivity(ExclusionsActivity.class).setup().get());
        assertTrue(reopened.get(labels.indexOf("Mail")).isChecked());
        assertFalse(reopened.get(labels.indexOf("Zeta")).isChecked());
    }
}
