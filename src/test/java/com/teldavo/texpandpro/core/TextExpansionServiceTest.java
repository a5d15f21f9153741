/*
 * Tests the accessibility service end to end: phrases and clipboard rows are stored through the
 * repository or the provider, the service is created, and typing is simulated by sending
 * text-changed events whose source is a sealed editable node. Each action the service performs on
 * that node is recorded, and lastText and lastCaret read back the newest text and caret. Taps and
 * drags on overlay views are posted to the service's overlay thread, and idle pumps the text, main
 * and overlay loopers together, so most steps in a test are followed by an idle. Private service
 * and overlay fields are reached by reflection through field.
 */
package com.teldavo.texpandpro.core;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.Singletons;
import com.teldavo.texpandpro.db.CoreContentProvider;
import com.teldavo.texpandpro.db.DatabaseHelper;
import com.teldavo.texpandpro.db.PhraseRepository;
import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.models.TextEntry;
import com.teldavo.texpandpro.ui.overlay.FabOverlay;
import com.teldavo.texpandpro.ui.overlay.PositionalShortcutWindow;
import com.teldavo.texpandpro.ui.overlay.SuggestionOverlay;
import com.teldavo.texpandpro.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the accessibility service as the host does: events whose source is an editable field of
 * another app, answered with actions on that field and with the service's overlay windows.
 */
@RunWith(RobolectricTestRunner.class)
public class TextExpansionServiceTest {

    /**
     * A package other than the app's own, so events from it are not ignored as the app's own
     * fields.
     */
    private static final String APP = "com.example.notes";
    /**
     * Passed as the caret character's on-screen location; the tests expect the preview chip when
     * this is given and the floating button when it is null.
     */
    private static final RectF BOUNDS = new RectF(100, 500, 120, 540);

    private Application app;
    private AppPreferences prefs;
    private PhraseRepository repository;
    private TextExpansionAccessibilityServicePro service;
    /**
     * Synchronized because the node's action listener runs on whichever service thread performs
     * the action, while the test reads the list on its own thread.
     */
    private final List<Pair<Integer, Bundle>> actions = Collections.synchronizedList(new ArrayList<Pair<Integer, Bundle>>());

    @Before
    public void setUp() throws Exception {
        // Singletons are reset before getInstance is called again, so the repository is built for
        // this test's application rather than a previous test's.
        app = RuntimeEnvironment.getApplication();
        Singletons.reset();
        // Loaders run their queries at once; results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // AppPreferences is absent from the reset list because getInstance already builds a new
        // instance when the application context differs.
        prefs = AppPreferences.getInstance(app);
        // The host has no connection that could hand out an accessibility button.
        prefs.putBoolean(app.getString(R.string.pref_launch_input_assistant_accessibility_button_title), false);
        // Created after the reset, so it is the same instance the service gets later.
        repository = PhraseRepository.getInstance(app);
    }

    @After
    public void tearDown() {
        // Quitting the service's two handler loopers ends their threads, so they do not outlive
        // the test; with no service started there is nothing to stop.
        if (service != null) {
            looper("textHandler").quitSafely();
            looper("overlayHandler").quitSafely();
        }
    }

    @Test
    public void shortcutAndTriggerExpandInlineAndCountUsage() {
        // The flags are all off: the phrase needs a trigger, matches only whole words, follows
        // smart case and is not a list.
        Phrase brb = store("brb", "be right back", false, false, false, false);
        long before = System.currentTimeMillis();
        start();
        // Without a trailing trigger character no text is set.
        type(APP, "see you brb", null);
        assertNull(lastText());
        type(APP, "see you brb ", null);
        assertEquals("see you be right back ", lastText());
        // 22 is the length of "see you be right back ", so the caret sits at the end of the
        // expanded text.
        assertEquals(22, lastCaret());
        Phrase stored = repository.getPhraseById(brb.rowId);
        assertEquals(1, stored.usageCount);
        assertTrue(stored.timestamp >= before);
        // The counter starts at 0 in this test, so one expansion leaves it equal to the 22
        // characters of the new field text.
        assertEquals("see you be right back ".length(), prefs.savedCharacters);
    }

    @Test
    public void previewChipExpandsOnTapOffersUndoAndButtonTimesOut() {
        overlays(true);
        store("brb", "be right back", false, false, false, false);
        start();
        // Character bounds are given, so the service shows the chip next to the caret instead of
        // expanding at once.
        type(APP, "brb ", BOUNDS);
        PositionalShortcutWindow chip = controller().positionalShortcutWindow;
        assertTrue(chip.visible);
        // The mode values are those the chip sets for each stage; 4000 is expected before the
        // first tap and 4001 after it.
        assertEquals(4000, chip.interactionMode);
        assertEquals("Replace brb with be right back ", chip.text.getContentDescription().toString());
        assertNull(lastText());

        click(chip.rootView.findViewById(R.id.actionContainer));
        assertEquals("be right back ", lastText());
        assertTrue(chip.visible);
        assertEquals(4001, chip.interactionMode);
        click(chip.rootView.findViewById(R.id.actionContainer));
        // The second tap puts the typed shortcut back without its trailing space and closes the
        // chip.
        assertEquals("brb", lastText());
        assertFalse(chip.visible);

        // Without bounds the floating button is shown instead, and after five seconds on the
        // overlay clock it hides itself.
        type(APP, "brb ", null);
        FabOverlay fab = controller().fabOverlay;
        assertTrue(fab.isShowing);
        assertEquals(8000, fab.pendingAction);
        shadowOf(looper("overlayHandler")).idleFor(Duration.ofSeconds(5));
        assertFalse(fab.isShowing);
    }

    @Test
    public void suggestionsWindowListsMatchesPinsMovesClosesAndReplacesWord() {
        overlays(true);
        store("brb", "be right back", false, false, false, false);
        store("brt", "bring it", false, false, false, false);
        start();
        // "br" is a prefix of both stored shortcuts, so both are listed once the button is tapped.
        type(APP, "br", null);
        FabOverlay fab = controller().fabOverlay;
        assertEquals(8002, fab.pendingAction);
        tap(fab.fabView);
        SuggestionOverlay window = controller().phraseListOverlay;
        assertEquals(2, window.adapter.items.size());
        View root = listRoot();

        click(root.findViewById(R.id.pinWindow));
        assertTrue(window.pinned);
        // With the window's saved position at 0,0, a move of 30 and 40 pixels is stored as 30 and
        // 40.
        drag(root.findViewById(R.id.dragHandle), 30, 40);
        assertEquals(30, prefs.suggestionWindowX);
        assertEquals(40, prefs.suggestionWindowY);
        // Closing also unpins the window, so a later choice closes it again.
        click(root.findViewById(R.id.closeWindow));
        assertFalse(window.pinned);
        assertFalse((Boolean) field(SuggestionOverlay.class, window, "windowShown"));

        type(APP, "br", null);
        tap(fab.fabView);
        Phrase first = (Phrase) window.adapter.items.get(0);
        click(row(0));
        // The field held only "br", so choosing the first row sets the field to that phrase's text
        // alone.
        assertEquals(first.phrase, lastText());
    }

    @Test
    public void listPhraseShowsItsItemsAndPutsTheChosenOneInPlace() {
        Phrase list = store("lst", "", false, false, false, true);
        repository.addPhraseItem("one", list.rowId, 0);
        repository.addPhraseItem("two", list.rowId, 1);
        start();
        // The field is reported twice, first with "l" and then with the shortcut.
        type(APP, "l", null);
        type(APP, "see lst ", BOUNDS);
        PositionalShortcutWindow chip = controller().positionalShortcutWindow;
        // A list phrase gives the chip mode 4003; tapping it opens the list window rather than
        // expanding.
        assertEquals(4003, chip.interactionMode);
        click(chip.rootView.findViewById(R.id.actionContainer));
        SuggestionOverlay window = controller().phraseListOverlay;
        assertEquals(2, window.adapter.items.size());
        click(row(1));
        // Choosing row 1 puts "two" in place of "lst " and the trailing space is dropped, giving
        // "see two".
        assertEquals("see two", lastText());
    }

    @Test
    public void clipboardHistoryStoresUpdatesTrimsAndDropsDuplicates() {
        // Written straight into the store so that the limit of 3 is already in place when the
        // service starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CLIPBOARD_HISTORY_LIMIT", "3").commit();
        clip("old", 1);
        clip("kept", 2);
        start();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE);
        // Copying text that is already in history is expected to update that row, not add one.
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "kept"));
        idle();
        // Stored while the service's maps are stale, so the copy below is taken for a new clip.
        clip("dup", 3);
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "dup"));
        idle();

        // Newest first: by copy time, then by row id when times tie.
        SparseArray<TextEntry> history = repository.queryClipboardEntries(null, null, "copied_at DESC, _id DESC");
        // Only two rows remain: "old" is gone, and "dup" appears once despite being inserted here
        // and then copied.
        assertEquals(2, history.size());
        assertEquals("dup", history.get(0).content);
        assertEquals("kept", history.get(1).content);
        Cursor row = app.getContentResolver().query(ContentUris.withAppendedId(CoreContentProvider.CLIPBOARD_HISTORY_URI, history.get(1).rowId), null, null, null, null);
        assertTrue(row.moveToFirst() && row.getCount() == 1 && "kept".equals(row.getString(row.getColumnIndex("clipboard_content"))));
        // The updated row now has the time of the new copy, which is later than the stored 3.
        assertTrue(history.get(1).timestamp > 3);
    }

    @Test
    public void excludedAppsAndTheAppItselfAreIgnored() {
        store("brb", "be right back", false, false, false, false);
        start();
        ContentValues exclusion = new ContentValues();
        exclusion.put("package_name", "com.example.bank");
        // The exclusion row is written straight to the database, and the broadcast tells the
        // running service to reload its list.
        new DatabaseHelper(app).getWritableDatabase().insert("app_exclusions", null, exclusion);
        app.sendBroadcast(new Intent("EXCLUSION_LIST_UPDATED"));
        idle();
        type("com.example.bank", "brb ", null);
        assertNull(lastText());
        // The app's own package is ignored without any exclusion row.
        type(app.getPackageName(), "brb ", null);
        assertNull(lastText());
        type(APP, "brb ", null);
        assertEquals("be right back ", lastText());
    }

    @Test
    public void crossingTwentyThousandSavedCharactersNotifiesOnceAndSharesTheCount() throws Exception {
        // Ten characters short of 20000, so one expansion of "brb " crosses it.
        prefs.putInt("SAVED_CHARACTERS", 19990);
        store("brb", "be right back", false, false, false, false);
        start();
        type(APP, "brb ", null);
        // Two minutes on the main looper's clock gives any delayed notification work time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        NotificationManager notifications = service.notificationManager;
        Notification notification = shadowOf(notifications).getNotification(99);
        assertNotNull(notification);

        notifications.cancel(99);
        // Crossing again after the notification was cancelled must not post it a second time.
        type(APP, "brb ", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(shadowOf(notifications).getNotification(99));

        // Sending the notification's content intent is expected to start a chooser whose share
        // text holds the count, shown as "20K".
        notification.contentIntent.send();
        idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("20K"));
    }

    @Test
    public void broadcastsSwitchExpansionAndHideOverlays() {
        overlays(true);
        store("brb", "be right back", false, false, false, false);
        start();
        FabOverlay fab = controller().fabOverlay;
        // With expansion switched off, typing a shortcut neither expands it nor shows the button.
        app.sendBroadcast(new Intent("ACTION_TEXT_EXPANSION_STATUS_CHANGED").putExtra("TEXT_EXPANSION_STATUS_VALUE_KEY", false));
        idle();
        type(APP, "brb ", null);
        assertFalse(fab.isShowing);

        app.sendBroadcast(new Intent("ACTION_TEXT_EXPANSION_STATUS_CHANGED").putExtra("TEXT_EXPANSION_STATUS_VALUE_KEY", true));
        idle();
        type(APP, "brb ", null);
        assertTrue(fab.isShowing);
        // Screen off and closing system dialogs each hide a showing button; the shortcut is typed
        // again between them so the button is showing first.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(fab.isShowing);

        type(APP, "brb ", null);
        assertTrue(fab.isShowing);
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        idle();
        assertFalse(fab.isShowing);
    }

    @Test
    public void expansionTileSwitchesExpansionOffAndOn() {
        store("brb", "be right back", false, false, false, false);
        start();
        // The tile starts active because expansion is on by default.
        TextExpansionTileService tile = Robolectric.setupService(TextExpansionTileService.class);
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        // Each click toggles expansion, and the change reaches the service through the loopers
        // that idle runs.
        tile.onClick();
        idle();
        type(APP, "brb ", null);
        assertNull(lastText());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        idle();
        type(APP, "brb ", null);
        assertEquals("be right back ", lastText());
    }

    @Test
    public void nightModeReachesThePreviewChip() {
        overlays(true);
        store("brb", "be right back", false, false, false, false);
        // Night mode is set before start, so the service builds its chip with night colours from
        // the outset.
        RuntimeEnvironment.setQualifiers("+night");
        start();
        type(APP, "brb ", BOUNDS);
        PositionalShortcutWindow chip = controller().positionalShortcutWindow;
        assertTrue(chip.visible);
        assertEquals(app.getColor(R.color.white), chip.text.getCurrentTextColor());
        Configuration day = new Configuration(app.getResources().getConfiguration());
        day.uiMode = Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_TYPE_NORMAL;
        // The service gets the day configuration directly, and the next chip shown must no longer
        // use white text.
        service.onConfigurationChanged(day);
        idle();
        type(APP, "brb ", BOUNDS);
        assertNotEquals(app.getColor(R.color.white), chip.text.getCurrentTextColor());
    }

    @Test
    public void triggerCharactersAndImmediatePhrases() {
        store("btw", "by the way", false, false, false, false);
        store("addr.", "1 Main St", false, false, false, false);
        store("omw", "on my way", true, false, false, false);
        start();
        // A comma triggers expansion too and is kept after the text.
        type(APP, "btw,", null);
        assertEquals("by the way,", lastText());
        // The dot here is part of the stored shortcut "addr.", and the result has no trailing
        // character.
        type(APP, "addr.", null);
        assertEquals("1 Main St", lastText());

        // Without inline expansion an immediate phrase needs no trigger, while others get a preview.
        overlays(true);
        // Written through prefs so the running service reads the new value straight away.
        prefs.putBoolean("INLINE_EXPANSION", false);
        type(APP, "btw", null);
        assertNull(lastText());
        assertTrue(controller().fabOverlay.isShowing);
        type(APP, "omw", null);
        // An immediate phrase expands on its shortcut alone, even with inline expansion off.
        assertEquals("on my way", lastText());
    }

    @Test
    public void caseSensitiveMatchingExpandsOnlyTheShortcutAsStored() {
        // The phrase opts out of smart case and matching ignores case no longer, so only the exact
        // "BTW" matches.
        store("BTW", "by the way", false, false, true, false);
        prefs.putBoolean("SHORTCUT_MATCH_IGNORE_CASE", false);
        start();
        type(APP, "btw ", null);
        assertNull(lastText());
        type(APP, "BTW ", null);
        assertEquals("by the way ", lastText());
    }

    @Test
    public void withinWordPhraseMatchesInsideAWord() {
        store("xx", "cross", false, true, false, false);
        store("brb", "be right back", false, false, false, false);
        start();
        // A within-word phrase expands inside "abxx" with no trigger; a normal phrase inside
        // "abbrb" does not.
        type(APP, "abxx", null);
        assertEquals("abcross", lastText());
        type(APP, "abbrb ", null);
        assertNull(lastText());
    }

    @Test
    public void smartCaseFollowsTypedCaseUnlessDisabled() {
        store("brb", "be right back", false, false, false, false);
        store("omw", "on my way", false, false, true, false);
        start();
        // Smart case capitalises the first letter of the expansion when the shortcut is typed
        // capitalised, unless the phrase opts out, as "omw" does here.
        type(APP, "Brb ", null);
        assertEquals("Be right back ", lastText());
        type(APP, "Omw ", null);
        assertEquals("on my way ", lastText());
    }

    @Test
    public void dynamicValuesAreFilledAndCaretGoesToCursorAnchor() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "Anna"));
        // The clipboard value goes in place of [clipboard] and the current year in place of
        // [year/nf], and the caret goes where [cursor] stood.
        store("dr", "Dear [clipboard],[cursor] [year/nf]", false, false, false, false);
        start();
        type(APP, "Hi dr ", null);
        assertEquals("Hi Dear Anna, " + Calendar.getInstance().get(Calendar.YEAR) + " ", lastText());
        // "Hi Dear Anna," is 13 characters, so the caret stands just after the comma.
        assertEquals(13, lastCaret());
    }

    @Test
    public void pinnedListWindowInsertsItemsAtTheCaretAndStaysOpen() {
        Phrase list = store("lst", "", false, false, false, true);
        repository.addPhraseItem("one", list.rowId, 0);
        start();
        type(APP, "l", null);
        type(APP, "lst ", null);
        tap(controller().fabOverlay.fabView);
        View root = listRoot();
        click(root.findViewById(R.id.pinWindow));
        click(row(0));
        // With the window pinned, the item goes in at the caret after "lst ", giving "lst one",
        // and the window stays open.
        assertEquals("lst one", lastText());
        assertTrue(controller().phraseListOverlay.pinned);
    }

    @Test
    public void undoPutsShortcutBackAndRevertsCounters() {
        overlays(true);
        Phrase omw = store("omw", "on my way", true, false, false, false);
        start();
        // An immediate phrase followed by a space expands at once, keeping the space.
        type(APP, "ok omw ", null);
        assertEquals("ok on my way ", lastText());
        FabOverlay fab = controller().fabOverlay;
        // The button now offers undo; tapping it restores "ok omw" without the space and takes the
        // usage count and saved characters back to 0.
        assertEquals(8003, fab.pendingAction);
        tap(fab.fabView);
        assertEquals("ok omw", lastText());
        assertEquals(0, repository.getPhraseById(omw.rowId).usageCount);
        assertEquals(0, prefs.savedCharacters);
    }

    @Test
    public void destroyedServiceEndsItsHandlerThreads() throws Exception {
        start();
        Thread text = looper("textHandler").getThread(), overlay = looper("overlayHandler").getThread();
        // Each join waits at most five seconds, so a thread that never ends fails the assertion
        // rather than hanging the test.
        service.onDestroy();
        text.join(5000);
        overlay.join(5000);
        assertFalse(text.isAlive() || overlay.isAlive());
    }

    // ---- host side ----

    private Phrase store(String shortcut, String text, boolean immediately, boolean withinWord,
                         boolean noSmartCase, boolean list) {
        // The four flags map in order to immediately, within-word, no smart case and list.
        Phrase phrase = new Phrase(0, shortcut, text, "", "", 0, 0, immediately, withinWord, noSmartCase, list, false);
        // The returned row id is kept so tests can read the stored phrase back later.
        phrase.rowId = repository.insertPhrase(phrase);
        return phrase;
    }

    /**
     * Inserted through the provider rather than the clipboard, so these rows exist as history
     * before the service sees any copy.
     */
    private void clip(String content, long copiedAt) {
        ContentValues values = new ContentValues();
        values.put("clipboard_content", content);
        values.put("copied_at", copiedAt);
        values.put("origin", APP);
        app.getContentResolver().insert(CoreContentProvider.CLIPBOARD_HISTORY_URI, values);
    }

    private void overlays(boolean on) {
        prefs.putBoolean("OVERLAY_ENABLED", on);
    }

    private void start() {
        // setupService creates the service; onServiceConnected is then called by hand, since no
        // accessibility framework binds it here.
        service = Robolectric.setupService(TextExpansionAccessibilityServicePro.class);
        service.onServiceConnected();
        idle();
    }

    /** The host reports the field of another app with its text and the caret at the end. */
    private void type(String pkg, String text, RectF characterBounds) {
        // Only actions from this event and later ones are recorded, so lastText cannot return text
        // from an earlier step.
        actions.clear();
        AccessibilityNodeInfo field = AccessibilityNodeInfo.obtain();
        field.setPackageName(pkg);
        field.setEditable(true);
        field.setText(text);
        field.setTextSelection(text.length(), text.length());
        if (characterBounds != null)
            field.getExtras().putParcelableArray(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_KEY,
                    new RectF[]{new RectF(characterBounds)});
        ((ShadowAccessibilityNodeInfo) Shadow.extract(field)).setOnPerformActionListener(
                (action, arguments) -> actions.add(Pair.create(action, arguments)));
        // Nodes reach a service sealed.
        field.setSealed(true);
        // Only a text-changed event is sent, with the node above as its source.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
        event.setPackageName(pkg);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(field);
        service.onAccessibilityEvent(event);
        idle();
    }

    /**
     * The newest set-text action wins; null means the service set no text since the last type.
     */
    private String lastText() {
        for (int i = actions.size() - 1; i >= 0; i--)
            if (actions.get(i).first == AccessibilityNodeInfo.ACTION_SET_TEXT)
                return actions.get(i).second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString();
        return null;
    }

    /**
     * -1 when the service moved no caret since the last type.
     */
    private int lastCaret() {
        for (int i = actions.size() - 1; i >= 0; i--)
            if (actions.get(i).first == AccessibilityNodeInfo.ACTION_SET_SELECTION)
                return actions.get(i).second.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT);
        return -1;
    }

    private void click(final View view) {
        // Clicks run on the overlay thread, where the overlay views live.
        onOverlayThread(view::performClick);
    }

    private void tap(final View view) {
        // Apart from any earlier tap, so that the gesture detector sees no double tap.
        shadowOf(looper("overlayHandler")).idleFor(Duration.ofMillis(400));
        onOverlayThread(() -> {
            long now = SystemClock.uptimeMillis();
            // A down and an up at the same point 50 ms apart, which counts as a single tap.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        });
    }

    private void drag(final View view, final int dx, final int dy) {
        onOverlayThread(() -> {
            long now = SystemClock.uptimeMillis();
            // No up event follows, so the view is left partway through a drag that moved by dx and
            // dy.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        });
    }

    /** The list window as the window manager has laid it out. */
    private View listRoot() {
        // The static rootView field is read with a null object.
        final View root = (View) field(SuggestionOverlay.class, null, "rootView");
        onOverlayThread(() -> {
            // Measured 800 wide and at most 2000 high, then laid out, so the RecyclerView has
            // child views to find and click.
            root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        });
        return root;
    }

    private View row(int index) {
        RecyclerView list = listRoot().findViewById(R.id.windowList);
        // The index counts attached children, so it matches adapter position only while the
        // freshly laid-out list starts at its first row.
        return list.getChildAt(index);
    }

    private void onOverlayThread(Runnable action) {
        new Handler(looper("overlayHandler")).post(action);
        idle();
    }

    private OverlayController controller() {
        // Reads the service's private field by reflection; its type is OverlayController, whatever
        // its name suggests.
        return (OverlayController) field(service.getClass(), service, "overlayManager");
    }

    private Looper looper(String handler) {
        return ((Handler) field(service.getClass(), service, handler)).getLooper();
    }

    private void idle() {
        // Three passes are made because work one looper posts to another after that looper's turn
        // only runs on the next pass.
        for (int i = 0; i < 3; i++) {
            shadowOf(looper("textHandler")).idle();
            shadowOf(Looper.getMainLooper()).idle();
            // One frame lets the window manager lay out and attach the overlay windows.
            if (i == 1)
                shadowOf(looper("overlayHandler")).idleFor(Duration.ofMillis(16));
            else
                shadowOf(looper("overlayHandler")).idle();
        }
    }

    /**
     * Works for private and static fields alike; a renamed or missing field fails the test with an
     * AssertionError, not a checked exception.
     */
    private static Object field(Class<?> owner, Object object, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
