package com.teldavo.texpandpro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.example.texpand.PhrasesProvider;
import com.teldavo.texpandpro.R;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingActivityTest {
    private Application app;
    private ActivityController<OnBoardingActivity> controller;
    private OnBoardingActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(PhraseRepository.class, "instance", null);
    }

    private void setState(boolean serviceOn, boolean canDrawOverlays) {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ReflectionHelpers.setField(info, "mComponentName",
                new ComponentName(app, "com.teldavo.texpandpro.core.TextExpansionAccessibilityServicePro"));
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(serviceOn ? Arrays.asList(info) : Collections.<AccessibilityServiceInfo>emptyList());
        ShadowSettings.setCanDrawOverlays(canDrawOverlays);
    }

    /** Installs the free app and registers its provider under the authority given, with these shortcuts. */
    private PhrasesProvider installFreeApp(int versionCode, String authority, String... shortcuts) {
        PackageInfo freeApp = new PackageInfo();
        freeApp.packageName = "com.example.texpand";
        freeApp.versionCode = versionCode;
        freeApp.applicationInfo = new ApplicationInfo();
        freeApp.applicationInfo.packageName = freeApp.packageName;
        shadowOf(app.getPackageManager()).installPackage(freeApp);
        ProviderInfo providerInfo = new ProviderInfo();
        providerInfo.authority = authority;
        PhrasesProvider provider = Robolectric.buildContentProvider(PhrasesProvider.class).create(providerInfo).get();
        for (String shortcut : shortcuts) {
            ContentValues values = new ContentValues();
            values.put("shortcut", shortcut);
            values.put("phrase", "free " + shortcut.trim());
            values.put("timestamp", 1L);
            provider.insert(Uri.parse("content://" + authority + "/PHRASES"), values);
        }
        return provider;
    }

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

    private void tap(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The user comes back from a system screen. */
    private void comeBack() {
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    private void wait(int millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private String title(int position) {
        return activity.pagerAdapter.getPage(position).title.getText().toString();
    }

    @Test
    public void pagesFollowTheDeviceState() {
        setState(false, false);
        assertEquals(Arrays.asList(0, 1, 6, 5), start());

        setState(true, true);
        PhrasesProvider freeApp = installFreeApp(29, "com.example.texpand.provider", "brb");
        assertEquals(Arrays.asList(0, 3, 4, 5), start());

        // Installed but without phrases: only the uninstall step.
        freeApp.delete(null, null, null);
        assertEquals(Arrays.asList(0, 4, 5), start());
    }

    @Test
    public void accessibilityStepIsDoneWhenTheServiceStarts() {
        setState(false, true);
        start();
        tap(R.id.nextOnBoardingPage);
        assertEquals(1, activity.pager.getCurrentItem());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.skipOnBoardingPage).getVisibility());
        tap(R.id.nextOnBoardingPage);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        setState(true, true);
        app.sendBroadcast(new Intent("ACCESSIBILITY_SERVICE_STARTED"));
        ShadowLooper.idleMainLooper();
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, relaunch.getFlags());
        comeBack();
        assertEquals(app.getString(R.string.permission_granted), title(1));
        wait(2000);
        assertEquals(2, activity.pager.getCurrentItem());

        // All done: onboarded and closed after a moment.
        assertFalse(activity.isFinishing());
        wait(1500);
        assertTrue(AppPreferences.getInstance(app).userOnBoarded);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overlayStepCountsOnlyOnceGranted() {
        setState(true, false);
        start();
        tap(R.id.nextOnBoardingPage);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.skipOnBoardingPage).getVisibility());
        tap(R.id.nextOnBoardingPage);
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:com.teldavo.texpandpro", request.intent.getDataString());

        comeBack();
        assertEquals(1, activity.pager.getCurrentItem());
        assertEquals(app.getString(R.string.enable_input_assistant), title(1));

        ShadowSettings.setCanDrawOverlays(true);
        comeBack();
        assertEquals(app.getString(R.string.done), title(1));
        assertEquals(2, activity.pager.getCurrentItem());
    }

    @Test
    public void skipMovesOnAndBackOnlyMarksOnboarded() {
        setState(true, false);
        start();
        tap(R.id.nextOnBoardingPage);
        tap(R.id.skipOnBoardingPage);
        assertEquals(2, activity.pager.getCurrentItem());
        assertEquals(app.getString(R.string.enable_input_assistant), title(1));

        activity.onBackPressed();
        assertTrue(AppPreferences.getInstance(app).userOnBoarded);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void importAddsOnlyNewShortcutsThenUninstallStep() {
        setState(true, true);
        PhraseRepository repository = PhraseRepository.getInstance(app);
        repository.insertPhrase(new Phrase(0, "omw", "pro omw", null, null, 0, 1L, false, false, false, false, false));
        installFreeApp(29, "com.example.texpand.provider", "brb", " omw ");
        start();
        tap(R.id.nextOnBoardingPage);
        tap(R.id.nextOnBoardingPage);

        SparseArray<Phrase> phrases = repository.queryPhrases(null, null, "shortcut");
        assertEquals(2, phrases.size());
        assertEquals("brb", phrases.get(0).shortcut);
        assertEquals("free brb", phrases.get(0).phrase);
        assertEquals("pro omw", phrases.get(1).phrase);
        assertEquals(app.getString(R.string.done), title(1));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nextOnBoardingPage).getVisibility());
        wait(2000);
        assertEquals(2, activity.pager.getCurrentItem());

        tap(R.id.nextOnBoardingPage);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.texpand", uninstall.getDataString());
        comeBack();
        assertEquals(2, activity.pager.getCurrentItem());
        shadowOf(app.getPackageManager()).deletePackage("com.example.texpand");
        comeBack();
        assertEquals(app.getString(R.string.done), title(2));
        wait(2000);
        assertEquals(3, activity.pager.getCurrentItem());
    }

    @Test
    public void olderFreeAppIsReadAtTheLegacyUriAndARefusedImportMovesOn() {
        setState(true, true);
        installFreeApp(28, "com.example.texpand.CoreContentProvider", "brb");
        assertEquals(Arrays.asList(0, 3, 4, 5), start());
        tap(R.id.nextOnBoardingPage);

        ProviderInfo providerInfo = new ProviderInfo();
        providerInfo.authority = "com.example.texpand.CoreContentProvider";
        Robolectric.buildContentProvider(RefusingProvider.class).create(providerInfo);
        tap(R.id.nextOnBoardingPage);
        assertEquals(app.getString(R.string.error_importing_data), ShadowToast.getTextOfLatestToast());
        assertEquals(0, PhraseRepository.getInstance(app).queryPhrases(null, null, null).size());
        wait(2000);
        assertEquals(2, activity.pager.getCurrentItem());
        assertEquals(app.getString(R.string.import_your_data_dialog_title), title(1));
    }

    /** The free app's provider once it no longer lets this app read. */
    public static class RefusingProvider extends PhrasesProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            throw new SecurityException("permission denied");
        }
    }
}
