/*
 * Launches the app's main screen under Robolectric and prints the visible text and the menu
 * titles. Two phrases are inserted through the content provider first, so the list has rows to
 * show. The launcher activity is found from the package manager rather than named. The decor view
 * is then measured and laid out at a phone-sized frame before the view tree is walked recursively.
 */
package com.teldavo.texpandpro.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldavo.texpandpro.db.CoreContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher would, under Robolectric, and prints what its main screen shows.
 * Run it with the README's start command; it is an example, not a test of the suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {

    /**
     * Runs as a JUnit case, so the print-out appears in the runner's output.
     */
    @Test
    public void start() throws Exception {
        // Two phrases saved beforehand, as a user would have.
        save("brb", "be right back");
        // Inserted before the activity starts, so the first load of the list already sees both
        // rows.
        save("addr", "221B Baker Street, London");

        // Asks for the launch intent the manifest declares, so the printed screen is whichever
        // activity the launcher would open.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<?> main = Class.forName(launcher.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, and the same intent is
        // passed in as the launcher's.
        android.app.Activity activity = Robolectric.buildActivity(main.asSubclass(android.app.Activity.class), launcher).setup().get();

        View root = activity.getWindow().getDecorView();
        // Measures with EXACTLY specs at 1080 by 1920, so every view gets a real size before it is
        // printed.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        System.out.println("== " + launcher.getComponent().getShortClassName());
        print(root);
        // The options menu may be null, and the loop's condition guards against that before it
        // reads the size.
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("[menu] " + menu.getItem(i).getTitle());
        }
    }

    /**
     * Supplies every column the phrases table is inserted with, so the provider gets a full row
     * and not only a shortcut and text.
     */
    private static void save(String shortcut, String phrase) {
        ContentValues values = new ContentValues();
        values.put("shortcut", shortcut);
        values.put("phrase", phrase);
        values.put("description", "");
        values.put("usage_count", 0);
        values.put("labels", "");
        values.put("timestamp", 0);
        values.put("expands_immediately", false);
        values.put("expands_within_word", false);
        values.put("disable_smart_case", false);
        values.put("is_list", false);
        values.put("show_in_sticky_window", false);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CoreContentProvider.PHRASES_URI, values);
    }

    private static void print(View view) {
        // Skips an invisible or gone view together with its whole subtree, since the recursion
        // below is never reached.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Prints only text views that have non-empty text, so empty labels and hints add no blank
        // lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
