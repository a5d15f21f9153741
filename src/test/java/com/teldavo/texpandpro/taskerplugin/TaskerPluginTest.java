/*
 * Drives the plug-in's edit screens and broadcast receivers with the same intents and extras the
 * host sends. edit opens a screen with the host's extras and caller, ticks or clears the box, taps
 * Done and returns the shadow that holds the result. The bundle returned for a ticked action is
 * then fired back through a broadcast, and the main looper is idled so the receiver runs before
 * anything is asserted. Shared state sits in the static TextExpander.taskerVariableValues, which
 * firing replaces and which invalid input must leave as it is.
 */
package com.teldavo.texpandpro.taskerplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.ArrayMap;
import android.widget.CheckBox;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.Singletons;
import com.teldavo.texpandpro.core.TextExpander;
import com.teldavo.texpandpro.db.PhraseRepository;
import com.teldavo.texpandpro.models.Phrase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The Tasker plug-in driven the way the host (Tasker) drives it. */
@RunWith(RobolectricTestRunner.class)
public class TaskerPluginTest {
    // The host's side of the plug-in protocol.
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    /**
     * Extra that holds the short summary the host shows for a configured action or condition.
     */
    private static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
    /**
     * Key inside the plug-in bundle for the message, which firing requires to be present and
     * non-empty.
     */
    private static final String MESSAGE = "com.yourcompany.yourapp.extra.STRING_MESSAGE";
    /**
     * Key for the bundle version, which firing accepts only as an int.
     */
    private static final String VERSION = "com.yourcompany.yourcondition.extra.INT_VERSION_CODE";
    /**
     * Extra the host uses to declare its capabilities as a flag mask.
     */
    private static final String HOST_CAPABILITIES = "net.dinglisch.android.tasker.EXTRA_HOST_CAPABILITIES";
    /**
     * Key whose value names the bundle entries the host should replace variables in.
     */
    private static final String REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";
    /**
     * Package the caller is set to, and the package whose installed version code decides the
     * fallback for replace keys.
     */
    private static final String TASKER = "net.dinglisch.android.taskerm";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshSingletons() throws Exception {
        // Clears the shared singletons before each case, so state from one case does not carry
        // into the next.
        Singletons.reset();
    }

    /** Opens an edit screen as the host does, ticks the box as given and taps Done. */
    private ShadowActivity edit(Class<? extends Activity> screen, String action, Bundle hostExtras,
                                String caller, boolean checked) {
        // An explicit class name makes the intent open the given screen no matter which action it
        // carries.
        Intent intent = new Intent(action).setClassName(app, screen.getName());
        if (hostExtras != null) intent.putExtras(hostExtras);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The caller is set after setup and before Done, so the screen can see which host launched
        // it at the moment it builds its result.
        shadow.setCallingActivity(new ComponentName(caller, caller + ".Host"));
        ((CheckBox) activity.findViewById(R.id.conditionCheckBox)).setChecked(checked);
        activity.findViewById(R.id.doneButton).performClick();
        // Tapping Done must finish the screen whether or not the box is ticked.
        assertEquals(true, activity.isFinishing());
        return shadow;
    }

    private ShadowActivity editAction(Bundle hostExtras, String caller, boolean checked) {
        return edit(TexpandTaskerActionSettingActivity.class,
                "com.twofortyfouram.locale.intent.action.EDIT_SETTING", hostExtras, caller, checked);
    }

    /**
     * Flag value 8 earns the replace-keys entry and 4 does not, as the cases below show.
     */
    private static Bundle capabilities(int flags) {
        Bundle extras = new Bundle();
        extras.putInt(HOST_CAPABILITIES, flags);
        return extras;
    }

    /**
     * Limited to this app's package and followed by idling the main looper, so the receiver has
     * handled the bundle before the caller asserts.
     */
    private void fire(Bundle bundle) {
        app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setPackage(app.getPackageName()).putExtra(BUNDLE, bundle));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void actionScreenReturnsVariableBundleWhenChecked() {
        ShadowActivity shadow = editAction(capabilities(8), TASKER, true);

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals(app.getString(R.string.action_activity_blurb), result.getStringExtra(BLURB));
        Bundle bundle = result.getBundleExtra(BUNDLE);
        assertEquals(app.getString(R.string.action_activity_blurb), bundle.getString(MESSAGE));
        // The version is stored as an Integer, so the boxed 1 compares equal.
        assertEquals(1, bundle.get(VERSION));
        assertArrayEquals(app.getResources().getStringArray(R.array.tasker_variables), bundle.getStringArray("repvars"));
        // Points the host at the repvars array, which holds the variable names the host will fill
        // in.
        assertEquals("repvars", bundle.getString(REPLACE_KEYS));

        // With the box cleared, the screen cancels and sets no result intent at all.
        ShadowActivity unchecked = editAction(capabilities(8), TASKER, false);
        assertEquals(Activity.RESULT_CANCELED, unchecked.getResultCode());
        assertNull(unchecked.getResultIntent());
    }

    @Test
    public void replaceKeysOnlyForCapableHostOrRecentTasker() {
        // Without the capability flag, only a Tasker caller newer than version 80 gets the keys.
        PackageInfo tasker = new PackageInfo();
        tasker.packageName = TASKER;
        // Version 80 is at the threshold and not above it, so flag 4 alone yields no replace keys.
        tasker.versionCode = 80;
        shadowOf(app.getPackageManager()).installPackage(tasker);
        assertNull(editAction(capabilities(4), TASKER, true).getResultIntent().getBundleExtra(BUNDLE).getString(REPLACE_KEYS));

        // Installing again with 81 updates the entry the screen reads.
        tasker.versionCode = 81;
        shadowOf(app.getPackageManager()).installPackage(tasker);
        // With no host extras there is no capability flag, so the key comes from Tasker being the
        // caller at version 81.
        assertEquals("repvars", editAction(null, TASKER, true).getResultIntent().getBundleExtra(BUNDLE).getString(REPLACE_KEYS));
        // Any caller other than the Tasker package gets no key, even while Tasker 81 is installed.
        assertNull(editAction(null, "com.example.host", true).getResultIntent().getBundleExtra(BUNDLE).getString(REPLACE_KEYS));
    }

    @Test
    public void firingSettingSetsVariableValuesUsedInExpansion() {
        // The service's expander exists before the host fires the setting.
        TextExpander expander = new TextExpander(app, new ArrayMap<String, Long>());
        Bundle bundle = editAction(capabilities(8), TASKER, true).getResultIntent().getBundleExtra(BUNDLE);
        // Five values in the order of the repvars names; %PNUM takes the first and %TIME the
        // fifth, so "Call %PNUM at %TIME" becomes "Call 0123456 at 12:30".
        String[] values = {"0123456", "85", "Paris", "16-12-2026", "12:30"};
        // The host has replaced the variables in repvars with their values.
        bundle.putStringArray("repvars", values);

        fire(bundle);

        assertArrayEquals(values, TextExpander.taskerVariableValues);
        Phrase phrase = new Phrase(1, "cme", "Call %PNUM at %TIME", "", "", 0, 0, false, false, false, false, false);
        assertEquals("Call 0123456 at 12:30",
                expander.getTextReplacement(phrase.phrase, phrase, 0, 0, 0, "", null).replacementText.toString());
    }

    @Test
    public void firingInvalidBundleIsIgnored() {
        String[] values = {"1", "2", "3", "4", "5"};
        // Preset values, so assertSame can check that the array object itself is never replaced.
        TextExpander.taskerVariableValues = values;
        Bundle noMessage = new Bundle();
        noMessage.putInt(VERSION, 1);
        noMessage.putStringArray("repvars", new String[]{"x"});
        Bundle emptyMessage = (Bundle) noMessage.clone();
        emptyMessage.putString(MESSAGE, "");
        Bundle versionNotInt = (Bundle) noMessage.clone();
        versionNotInt.putString(MESSAGE, "m");
        versionNotInt.putString(VERSION, "1");

        // A null bundle, a missing message, an empty message and a version stored as a string are
        // each rejected.
        for (Bundle bundle : new Bundle[]{null, noMessage, emptyMessage, versionNotInt}) {
            fire(bundle);
            assertSame(values, TextExpander.taskerVariableValues);
        }
        // Another action reaching the receiver is ignored as well.
        Bundle valid = (Bundle) versionNotInt.clone();
        valid.putInt(VERSION, 1);
        // Called directly with a valid bundle, so only the unknown action can cause it to be
        // ignored.
        new TaskerActionReceiver().onReceive(app, new Intent("other").putExtra(BUNDLE, valid));
        assertSame(values, TextExpander.taskerVariableValues);
    }

    @Test
    public void conditionScreenReturnsBundleAndQueryIsSatisfied() {
        ShadowActivity shadow = edit(TexpandTaskerConditionActivity.class,
                "com.twofortyfouram.locale.intent.action.EDIT_CONDITION", null, TASKER, true);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals(app.getString(R.string.condition_activity_blurb), result.getStringExtra(BLURB));
        Bundle bundle = result.getBundleExtra(BUNDLE);
        assertEquals(app.getString(R.string.condition_activity_blurb), bundle.getString(MESSAGE));
        assertEquals(1, bundle.get(VERSION));

        // A one-element array lets the anonymous receiver hand the result code back out.
        final int[] answer = {-1};
        // The ordered broadcast starts with result code 18, so the final receiver shows whether
        // the plug-in's receiver changed it; 16 is expected.
        app.sendOrderedBroadcast(new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
                        .setPackage(app.getPackageName()).putExtra(BUNDLE, bundle), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        answer[0] = getResultCode();
                    }
                }, null, 18, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(16, answer[0]);
    }
}
