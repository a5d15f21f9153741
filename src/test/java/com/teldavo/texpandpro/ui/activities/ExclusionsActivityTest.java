/*
 * Checks the screen that lists launcher apps with checkboxes and stores checked packages in
 * app_exclusions. Setup registers three launcher apps whose labels differ in case. open builds a
 * new screen and turns the adapter's rows into check boxes keyed by label. The first case reads
 * the stored table and counts EXCLUSION_LIST_UPDATED broadcasts after each click. The second
 * starts the accessibility service, types "brb " into fake fields of two apps, and checks that
 * expansion stops only in the app that was checked.
 */
package com.teldavo.texpandpro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.ListView;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.core.AnchorParser;
import com.teldavo.texpandpro.core.TextExpansionAccessibilityServicePro;
import com.teldavo.texpandpro.db.DatabaseHelper;
import com.teldavo.texpandpro.db.PhraseRepository;
import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ExclusionsActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Labels in mixed case test the sort order; each package is "com." plus the lowercased
        // label, for example "Mail" gives com.mail.
        for (String label : new String[]{"Zeta", "alpha", "Mail"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com." + label.toLowerCase();
            info.activityInfo.name = info.activityInfo.packageName + ".Main";
            info.activityInfo.nonLocalizedLabel = label;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
    }

    /** The rows of a newly opened screen by label, in list order. */
    private Map<String, CheckBox> open() {
        // Builds a new activity on every call, so reopening reads the stored exclusions again.
        ListView list = Robolectric.buildActivity(ExclusionsActivity.class).setup().get().findViewById(R.id.exclusionsList);
        Map<String, CheckBox> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row; a label shared by
            // two rows would keep only the last one.
            CheckBox row = (CheckBox) list.getAdapter().getView(i, null, list);
            rows.put(row.getText().toString(), row);
        }
        return rows;
    }

    private String stored() {
        // Joins the stored package names with commas; group_concat returns NULL when the table is
        // empty.
        return DatabaseUtils.stringForQuery(new DatabaseHelper(app).getReadableDatabase(),
                "SELECT group_concat(package_name) FROM app_exclusions", null);
    }

    private long broadcasts() {
        // Counts only the recorded broadcasts with that action that are aimed at this app's own
        // package.
        return shadowOf(app).getBroadcastIntents().stream().filter(intent -> "EXCLUSION_LIST_UPDATED".equals(intent.getAction())
                && app.getPackageName().equals(intent.getPackage())).count();
    }

    @Test
    public void checkingAnAppStoresItAndTellsTheService() {
        Map<String, CheckBox> rows = open();
        List<String> labels = new ArrayList<>(rows.keySet());
        // Sorted by label from A to Z whatever the case.
        assertEquals(0, labels.indexOf("alpha"));
        assertTrue(labels.indexOf("Mail") < labels.indexOf("Zeta"));
        assertFalse(rows.get("Mail").isChecked());

        // Each click stores or removes one package and sends one broadcast, so two clicks give two
        // broadcasts and the uncheck makes three.
        rows.get("Mail").performClick();
        rows.get("Zeta").performClick();
        assertEquals("com.mail,com.zeta", stored());
        assertEquals(2, broadcasts());
        rows.get("Zeta").performClick();
        assertEquals("com.mail", stored());
        assertEquals(3, broadcasts());

        // Reopened, the screen shows what is stored.
        rows = open();
        assertTrue(rows.get("Mail").isChecked());
        assertFalse(rows.get("Zeta").isChecked());
    }

    @Test
    public void theServiceStopsExpandingInAnAppOnceItIsChecked() {
        // Clears both static instances, so the service built below creates its repository and
        // parser against this case's data.
        ReflectionHelpers.setStaticField(PhraseRepository.class, "instance", null);
        ReflectionHelpers.setStaticField(AnchorParser.class, "instance", null);
        // The host hands out no accessibility button.
        AppPreferences.getInstance(app).putBoolean(app.getString(R.string.pref_launch_input_assistant_accessibility_button_title), false);
        // The only phrase, so typing "brb " has one expansion to match.
        PhraseRepository.getInstance(app).insertPhrase(new Phrase(0, "brb", "be right back", "", "", 0, 0, false, false, false, false, false));
        TextExpansionAccessibilityServicePro service = Robolectric.setupService(TextExpansionAccessibilityServicePro.class);
        // Called by reflection because it is the step the system would take when it binds the
        // service.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        try {
            // The expansion keeps the typed space after the phrase.
            assertEquals("be right back ", typeBrb(service, "com.mail"));
            // Checking Mail on a new screen stores com.mail and sends the broadcast.
            open().get("Mail").performClick();
            // The broadcast reaches the service through the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            // No set-text action is recorded, so typeBrb returns null.
            assertNull(typeBrb(service, "com.mail"));
            assertEquals("be right back ", typeBrb(service, "com.zeta"));
        } finally {
            // Quits both handler loopers, so their threads do not outlive the case even when an
            // assertion fails.
            for (String handler : new String[]{"textHandler", "overlayHandler"}) {
                ((Handler) ReflectionHelpers.getField(service, handler)).getLooper().quitSafely();
            }
        }
    }

    /** Types "brb " in a field of the app given; returns the text the service puts there, if any. */
    private String typeBrb(TextExpansionAccessibilityServicePro service, String packageName) {
        final List<String> setTexts = new ArrayList<>();
        AccessibilityNodeInfo field = AccessibilityNodeInfo.obtain();
        field.setPackageName(packageName);
        field.setEditable(true);
        field.setText("brb ");
        // The cursor sits at 4, just after the typed space that ends the shortcut.
        field.setTextSelection(4, 4);
        ((ShadowAccessibilityNodeInfo) Shadow.extract(field)).setOnPerformActionListener((action, arguments) -> {
            // Records only set-text actions, keeping the text the service tried to write.
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT)
                setTexts.add(arguments.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
            return true;
        });
        // Sealed after every setter, since the setters of a sealed node throw.
        field.setSealed(true);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
        event.setPackageName(packageName);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(field);
        service.onAccessibilityEvent(event);
        // Three rounds of idling both loopers give time for work passed back and forth between the
        // text handler's thread and the main thread to finish.
        for (int i = 0; i < 3; i++) {
            shadowOf(((Handler) ReflectionHelpers.getField(service, "textHandler")).getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns the last text set, or null when the service wrote nothing.
        return setTexts.isEmpty() ? null : setTexts.get(setTexts.size() - 1);
    }
}
