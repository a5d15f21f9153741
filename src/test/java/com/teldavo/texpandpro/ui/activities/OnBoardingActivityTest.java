/*
 * Drives the onboarding activity under Robolectric through its pager pages. Each test fakes the
 * accessibility-service and overlay-permission state, may install a free app whose content
 * provider holds phrases, and then starts the activity. It then checks which page types appear,
 * which titles show, which system screens are launched and how the pager moves after delays. The
 * helpers share the controller and activity fields, so start must run before tap, comeBack,
 * assertTitle or page, since those all read the activity that start built.
 */
package com.teldavo.texpandpro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.example.texpand.PhrasesProvider;
import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.core.TextExpansionAccessibilityServicePro;
import com.teldavo.texpandpro.db.PhraseRepository;
import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingActivityTest {
    private Application app;
    /**
     * Set by start and reused by comeBack, so pause and resume act on the same activity instance;
     * each call to start replaces it.
     */
    private ActivityController<OnBoardingActivity> controller;
    private OnBoardingActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the repository's cached singleton so that each test gets a new instance rather
        // than the one built for an earlier test's application.
        ReflectionHelpers.setStaticField(PhraseRepository.class, "instance", null);
    }

    /**
     * Fakes the two permissions the tests vary: the accessibility manager lists the service as
     * enabled only when serviceOn is true, and Settings reports overlay permission as
     * canDrawOverlays. It can be called between starts to change what the next start sees.
     */
    private void setState(boolean serviceOn, boolean canDrawOverlays) {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // The component name is written into the info object's private field by reflection,
        // pointing at the accessibility service class.
        ReflectionHelpers.setField(info, "mComponentName",
                new ComponentName(app, "com.teldavo.texpandpro.core.TextExpansionAccessibilityServicePro"));
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(serviceOn ? Arrays.asList(info) : Collections.<AccessibilityServiceInfo>emptyList());
        ShadowSettings.setCanDrawOverlays(canDrawOverlays);
    }

    /** The free app, installed with its provider under the authority given. */
    private PhrasesProvider installFreeApp(int versionCode, String authority, String... shortcuts) {
        PackageInfo freeApp = new PackageInfo();
        freeApp.packageName = "com.example.texpand";
        freeApp.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(freeApp);
        ProviderInfo providerInfo = new ProviderInfo();
        providerInfo.authority = authority;
        PhrasesProvider provider = Robolectric.buildContentProvider(PhrasesProvider.class).create(providerInfo).get();
        for (String shortcut : shortcuts) {
            ContentValues values = new ContentValues();
            values.put("shortcut", shortcut);
            // Each phrase is "free " plus the trimmed shortcut, so " omw " is stored with its
            // spaces as the shortcut and "free omw" as the phrase.
            values.put("phrase", "free " + shortcut.trim());
            provider.insert(Uri.parse("content://" + authority + "/PHRASES"), values);
        }
        // The provider is returned so that a test can empty it before a later start.
        return provider;
    }

    /**
     * Builds and fully sets up a new activity and idles the main looper so that work posted during
     * creation has run. It then returns each page's pageType in pager order.
     */
    private List<Integer> start() {
        controller = Robolectric.buildActivity(OnBoardingActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < activity.pagerAdapter.getCount(); i++) {
            types.add(activity.pagerAdapter.getPage(i).pageType);
        }
        return types;
    }

    /**
     * Clicks the view and idles the main looper so that work posted by the click runs before the
     * next assertion.
     */
    private void tap(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The user comes back from a system screen. */
    private void comeBack() {
        // Pausing and then resuming replays the lifecycle of returning from another screen; tests
        // change the faked state before calling it.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Advances the main looper clock by millis and runs tasks posted with delays up to then; the
     * tests use it to let delayed page changes and the delayed finish happen.
     */
    private void wait(int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Compares the title text of the page at position with the string resource, so a test can see
     * a page's title change after a step.
     */
    private void assertTitle(int stringRes, int position) {
        assertEquals(app.getString(stringRes), activity.pagerAdapter.getPage(position).title.getText().toString());
    }

    private int page() {
        return activity.pager.getCurrentItem();
    }

    @Test
    public void pagesFollowTheDeviceState() {
        // With neither the service, the overlay permission nor a free app, start yields these four
        // page types in this order.
        setState(false, false);
        assertEquals(Arrays.asList(0, 1, 6, 5), start());

        setState(true, true);
        // With both permissions on and a free app holding one phrase, the first two page types
        // after 0 differ from the case above.
        PhrasesProvider freeApp = installFreeApp(29, "com.example.texpand.provider", "brb");
        assertEquals(Arrays.asList(0, 3, 4, 5), start());

        // Installed but without phrases: only the uninstall step.
        freeApp.delete(null, null, null);
        // start builds a new activity each time, so the page list reflects the provider's contents
        // at that moment.
        assertEquals(Arrays.asList(0, 4, 5), start());
    }

    @Test
    public void accessibilityStepIsDoneWhenTheServiceStartsAndSkipLeavesTheOverlayStep() {
        setState(false, false);
        start();
        // The first next reaches page 1, where skip is hidden; the next tap there opens the system
        // accessibility settings.
        tap(R.id.nextOnBoardingPage);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.skipOnBoardingPage).getVisibility());
        tap(R.id.nextOnBoardingPage);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The user turns the service on; once started it says so.
        setState(true, false);
        // Stores false under the key taken from that string resource before the service connects,
        // so the connection runs with that preference off.
        AppPreferences.getInstance(app).putBoolean(app.getString(R.string.pref_launch_input_assistant_accessibility_button_title), false);
        Service service = Robolectric.setupService(TextExpansionAccessibilityServicePro.class);
        // onServiceConnected is protected in AccessibilityService, so it is invoked by reflection
        // after setupService has created the service.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        // quitSafely stops the loopers behind the service's two handler fields once their due
        // messages have run; the main looper could not be quit this way without throwing.
        for (String handler : new String[]{"textHandler", "overlayHandler"}) {
            ((Handler) ReflectionHelpers.getField(service, handler)).getLooper().quitSafely();
        }
        ShadowLooper.idleMainLooper();
        // Starting the service brings the onboarding back with exactly FLAG_ACTIVITY_CLEAR_TOP as
        // its flags.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, shadowOf(activity).getNextStartedActivity().getFlags());
        comeBack();
        // After coming back, page 1 shows the granted title, and only after two seconds does the
        // pager move on to page 2.
        assertTitle(R.string.permission_granted, 1);
        wait(2000);
        assertEquals(2, page());

        tap(R.id.skipOnBoardingPage);
        // Skipping leaves page 2's title as it was, whereas a granted step's title changes.
        assertTitle(R.string.enable_input_assistant, 2);
        // All done: onboarded and closed after a moment.
        assertFalse(activity.isFinishing());
        // The onboarded flag and finishing come only after this 1500 ms delay, which is why
        // finishing was still false just before.
        wait(1500);
        assertTrue(AppPreferences.getInstance(app).userOnBoarded);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overlayStepCountsOnlyOnceGrantedAndBackOnlyMarksOnboarded() {
        setState(true, false);
        start();
        tap(R.id.nextOnBoardingPage);
        // With the service already on, skip is visible on page 1.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.skipOnBoardingPage).getVisibility());
        tap(R.id.nextOnBoardingPage);
        // The overlay screen is started for a result with request code 6 and a package: URI naming
        // this app.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6, request.requestCode);
        assertEquals("package:com.teldavo.texpandpro", request.intent.getDataString());

        // Coming back without the permission keeps the pager on page 1 with its title unchanged,
        // so a refused grant does not count.
        comeBack();
        assertEquals(1, page());
        assertTitle(R.string.enable_input_assistant, 1);

        // Once the permission is granted, the title becomes done and page 2 is current right after
        // resuming, without any wait.
        ShadowSettings.setCanDrawOverlays(true);
        comeBack();
        assertTitle(R.string.done, 1);
        assertEquals(2, page());
        // Back marks the user as onboarded, yet the activity is not finishing afterwards.
        activity.onBackPressed();
        assertTrue(AppPreferences.getInstance(app).userOnBoarded);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void importAddsOnlyNewShortcutsThenUninstallStep() {
        setState(true, true);
        PhraseRepository repository = PhraseRepository.getInstance(app);
        // The repository already holds omw, and the free app offers brb and " omw " with spaces;
        // only brb gets imported, so the padded shortcut counts as a duplicate.
        repository.insertPhrase(new Phrase(0, "omw", "pro omw", null, null, 0, 1L, false, false, false, false, false));
        installFreeApp(29, "com.example.texpand.provider", "brb", " omw ");
        start();
        tap(R.id.nextOnBoardingPage);
        // The second next runs the import from the import page.
        tap(R.id.nextOnBoardingPage);

        // Ordered by shortcut, brb sorts before omw; get looks up by key, and the imported brb row
        // is expected under key 0.
        SparseArray<Phrase> phrases = repository.queryPhrases(null, null, "shortcut");
        assertEquals(2, phrases.size());
        assertEquals("free brb", phrases.get(0).phrase);
        assertEquals("pro omw", phrases.get(1).phrase);
        assertTitle(R.string.done, 1);
        wait(2000);
        assertEquals(2, page());

        tap(R.id.nextOnBoardingPage);
        // Next on page 2 starts an intent whose data is the free app's package: URI.
        assertEquals("package:com.example.texpand", shadowOf(activity).getNextStartedActivity().getDataString());
        // Removing the package before coming back is what turns page 2's title to done and moves
        // the pager to page 3 after two seconds.
        shadowOf(app.getPackageManager()).deletePackage("com.example.texpand");
        comeBack();
        assertTitle(R.string.done, 2);
        wait(2000);
        assertEquals(3, page());
    }

    @Test
    public void olderFreeAppIsReadAtTheLegacyUriAndARefusedImportMovesOn() {
        setState(true, true);
        // Version code 28, with the provider under the older authority, still yields the same page
        // list as the newer free app.
        installFreeApp(28, "com.example.texpand.CoreContentProvider", "brb");
        assertEquals(Arrays.asList(0, 3, 4, 5), start());
        tap(R.id.nextOnBoardingPage);

        ProviderInfo providerInfo = new ProviderInfo();
        providerInfo.authority = "com.example.texpand.CoreContentProvider";
        // Building a refusing provider under the same authority replaces the one just installed,
        // so the import's query throws SecurityException.
        Robolectric.buildContentProvider(RefusingProvider.class).create(providerInfo);
        tap(R.id.nextOnBoardingPage);
        // The failure shows the import error toast and stores nothing. It still advances after two
        // seconds, and page 1 keeps its original title instead of done.
        assertEquals(app.getString(R.string.error_importing_data), ShadowToast.getTextOfLatestToast());
        assertEquals(0, PhraseRepository.getInstance(app).queryPhrases(null, null, null).size());
        wait(2000);
        assertEquals(2, page());
        assertTitle(R.string.import_your_data_dialog_title, 1);
    }

    /** The free app's provider once it no longer lets this app read. */
    public static class RefusingProvider extends PhrasesProvider {
        /**
         * Every query throws, whatever the URI, so any read of the provider fails.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            throw new SecurityException("permission denied");
        }
    }
}
