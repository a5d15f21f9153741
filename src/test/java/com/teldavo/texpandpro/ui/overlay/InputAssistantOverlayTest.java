/*
 * Runs the input assistant overlay end to end under Robolectric. setUp seeds three phrases, one of
 * them a list with two items, and one clipboard entry; start brings up the accessibility service
 * on a fake connection. Each test then opens the overlay by broadcast, accessibility button or
 * tile before driving it. The overlay lives on the service's own handler looper, so every view
 * action goes through onOverlay, which posts it there and waits, while idle drains the main and
 * overlay loopers in turn. Private fields of the service and controller are read by reflection.
 */
package com.teldavo.texpandpro.ui.overlay;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityInteractionClient;
import android.view.inputmethod.InputMethodManager;
import android.view.textclassifier.TextClassification;
import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.Singletons;
import com.teldavo.texpandpro.core.InputAssistantTileService;
import com.teldavo.texpandpro.core.OverlayController;
import com.teldavo.texpandpro.core.TextExpansionAccessibilityServicePro;
import com.teldavo.texpandpro.db.CoreContentProvider;
import com.teldavo.texpandpro.db.PhraseRepository;
import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.ui.activities.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAccessibilityButtonController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The input assistant window as the accessibility service opens it and the user drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class InputAssistantOverlayTest {

    /**
     * Connection id registered with AccessibilityInteractionClient in start and written into the
     * service's mConnectionId, so the service's connection calls reach the proxy; tearDown removes
     * it.
     */
    private static final int CONNECTION = 7;
    /**
     * Broadcast action that launch sends to open the assistant.
     */
    private static final String LAUNCH = "com.teldavo.texpandpro.ACTION_LAUNCH_INPUT_ASSISTANT";

    private Application app;
    private PhraseRepository repository;
    private TextExpansionAccessibilityServicePro service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before PhraseRepository.getInstance below, so the repository is fetched after the
        // reset.
        Singletons.reset();
        // Makes AsyncTasks run inline on the calling thread, so background loads finish before the
        // next line and need no extra idling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        repository = PhraseRepository.getInstance(app);
        store("brb", "be right back", false);
        store("omw", "on my way", false);
        // A list phrase with empty text whose items, red and green, hang off its row id at
        // positions 0 and 1; with brb and omw the phrases page therefore holds 3 rows.
        Phrase colors = store("colors", "", true);
        repository.addPhraseItem("red", colors.rowId, 0);
        repository.addPhraseItem("green", colors.rowId, 1);
        // One clipboard entry inserted through the content provider, so the clipboard page shows
        // exactly 1 row.
        ContentValues values = new ContentValues();
        values.put("clipboard_content", "copied text");
        values.put("copied_at", 1L);
        values.put("origin", "com.example.notes");
        app.getContentResolver().insert(CoreContentProvider.CLIPBOARD_HISTORY_URI, values);
    }

    @After
    public void tearDown() {
        AccessibilityInteractionClient.removeConnection(CONNECTION);
        // service stays null when a test never called start; otherwise the overlay looper is
        // stopped after its queued messages.
        if (service != null)
            looper().quitSafely();
    }

    @Test
    public void launchOpensThePhrasesPageAndTheButtonToggles() throws Exception {
        start(true);
        launch();
        InputAssistantOverlay assistant = assistant();
        assertTrue(assistant.isAdded);
        assertTrue(assistant.rootView.isAttachedToWindow());
        // 3 rows: brb, omw and the colors list.
        assertEquals(3, list(assistant).getAdapter().getItemCount());
        assertNotNull(row(list(assistant), "be right back"));

        // The button is available because the fake connection answers true to
        // isAccessibilityButtonAvailable; the shadow lets the test press it.
        ShadowAccessibilityButtonController button = Shadow.extract(service.getAccessibilityButtonController());
        button.performAccessibilityButtonClick();
        idle();
        assertFalse(assistant.isAdded);
        assertFalse(assistant.rootView.isAttachedToWindow());
        // A second press shows the same overlay object again, so the button toggles rather than
        // creating a new window.
        button.performAccessibilityButtonClick();
        idle();
        assertTrue(assistant.isAdded);
    }

    @Test
    public void tileOpensTheAssistant() throws Exception {
        start(true);
        InputAssistantTileService tile = Robolectric.setupService(InputAssistantTileService.class);
        // Listening is started before the click, in the order the system uses for a tile.
        tile.onStartListening();
        tile.onClick();
        idle();
        assertTrue(assistant().isAdded);
        assertTrue(assistant().rootView.isAttachedToWindow());
    }

    @Test
    public void searchClearKeysAndListPhrase() throws Exception {
        start(true);
        launch();
        final InputAssistantOverlay assistant = assistant();
        onOverlay(() -> { assistant.searchField.setText("way"); return null; });
        // Only one of the three phrases matches way.
        assertEquals(1, list(assistant).getAdapter().getItemCount());
        click(assistant.rootView.findViewById(R.id.clearSearch));
        assertEquals("", assistant.searchField.getText().toString());
        assertEquals(3, list(assistant).getAdapter().getItemCount());

        click(assistant.rootView.findViewById(R.id.clipboardKey));
        assertNotNull(row(list(assistant), "copied text"));
        // The clipboard page lists the single entry from setUp.
        assertEquals(1, list(assistant).getAdapter().getItemCount());
        click(assistant.rootView.findViewById(R.id.phrasesKey));
        assertEquals(3, list(assistant).getAdapter().getItemCount());

        click(row(list(assistant), "colors"));
        assertTrue(assistant.phraseListShown);
        // Opening a list phrase hides the search controls and puts the phrase's shortcut in the
        // toolbar title.
        assertEquals(View.GONE, assistant.controlsView.getVisibility());
        assertEquals("colors", assistant.toolbar.getTitle().toString());
        assertNotNull(row(assistant.phraseListView, "green"));
        // Closed on the items page, it opens again on the phrases.
        onOverlay(() -> { assistant.hide(); return null; });
        launch();
        assertFalse(assistant.phraseListShown);
        assertEquals(View.VISIBLE, list(assistant).getVisibility());
        click(row(list(assistant), "colors"));
        // On the items page the navigation button returns to the phrases and keeps the window
        // open; on the phrases page it closes the window.
        click(navigation(assistant));
        assertFalse(assistant.phraseListShown);
        assertEquals(View.VISIBLE, list(assistant).getVisibility());
        assertTrue(assistant.isAdded);
        click(navigation(assistant));
        assertFalse(assistant.isAdded);
    }

    @Test
    public void dragHidesUnlessPinnedAndTapShowsTheHint() throws Exception {
        start(true);
        launch();
        final InputAssistantOverlay assistant = assistant();
        final View phrase = row(list(assistant), "be right back");
        click(phrase);
        // A plain click only shows the hint toast; inserting a phrase takes a drag.
        assertEquals(app.getString(R.string.drag_n_drop_pointer), ShadowToast.getTextOfLatestToast());
        assertTrue(onOverlay(phrase::performLongClick));
        assertEquals("be right back", ShadowWindowManagerGlobal.getLastDragClipData().getItemAt(0).getText());
        // The window fades out as the drag starts, then hides.
        ((ShadowPausedLooper) shadowOf(looper())).idleFor(Duration.ofSeconds(1));
        assertFalse(assistant.isAdded);
        // Alpha is back at 1 after the hide, so the next show starts opaque.
        assertEquals(1f, assistant.rootView.getAlpha(), 0f);

        launch();
        menu(assistant, R.id.closeWindowOnAction);
        // The menu item toggles pinning; a second selection further down unpins.
        assertTrue(assistant.pinned);
        click(assistant.rootView.findViewById(R.id.clipboardKey));
        final View clip = row(list(assistant), "copied text");
        assertTrue(onOverlay(clip::performLongClick));
        assertEquals("copied text", ShadowWindowManagerGlobal.getLastDragClipData().getItemAt(0).getText());
        onOverlay(() -> clip.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build()));
        // Pinned, the window stays open while the drag starts.
        assertTrue(assistant.isAdded);
        menu(assistant, R.id.closeWindowOnAction);
        onOverlay(() -> clip.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build()));
        assertFalse(assistant.isAdded);
    }

    @Test
    public void menuClearsSearchOnOpenAndOpensSettings() throws Exception {
        start(true);
        launch();
        final InputAssistantOverlay assistant = assistant();
        onOverlay(() -> { assistant.searchField.setText("way"); return null; });
        click(navigation(assistant));
        launch();
        // By default the search text survives closing and reopening.
        assertEquals("way", assistant.searchField.getText().toString());
        menu(assistant, R.id.clearSearchOnOpen);
        assertTrue(assistant.clearSearchOnOpen);
        click(navigation(assistant));
        launch();
        assertEquals("", assistant.searchField.getText().toString());

        menu(assistant, R.id.openSettings);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings activity is started from a non-activity context, which Android allows only
        // with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Opening settings also closes the assistant.
        assertFalse(assistant.isAdded);
    }

    @Test
    public void withoutPermissionTheGrantWindowOpensTheSystemScreen() throws Exception {
        start(false);
        launch();
        // Without overlay permission the assistant is not added and the controller shows its
        // permission window instead.
        assertFalse(assistant().isAdded);
        OverlayPermissionWindow window = (OverlayPermissionWindow) field(OverlayController.class, controller(), "permissionWindow");
        assertTrue(window.shown);
        assertTrue(window.rootLayout.isAttachedToWindow());
        click(window.rootLayout.findViewById(R.id.grant));
        Intent grant = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, grant.getAction());
        // The system overlay-permission screen is opened for this package, and the grant window
        // closes.
        assertEquals("package:com.teldavo.texpandpro", grant.getDataString());
        assertTrue((grant.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(window.shown);
        assertFalse(window.rootLayout.isAttachedToWindow());
    }

    @Test
    public void backHidesWhileOtherKeysReachTheSearchField() throws Exception {
        start(true);
        launch();
        final InputAssistantOverlay assistant = assistant();
        onOverlay(() -> {
            assistant.searchField.requestFocus();
            // Down and up are both dispatched, as a keyboard sends them; the W reaches the focused
            // search field through the root view.
            assistant.rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W));
            return assistant.rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W));
        });
        assertEquals("w", assistant.searchField.getText().toString());
        // Only one row matches w.
        assertEquals(1, list(assistant).getAdapter().getItemCount());
        onOverlay(() -> assistant.rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(assistant.isAdded);
    }

    @Test
    public void recognisedClipRunsItsActionAndTouchingTheListHidesTheKeyboard() throws Exception {
        start(true);
        final boolean[] launched = {false};
        // Fake classification that the classifier below returns for every text; its click listener
        // records that it ran.
        final TextClassification call = new TextClassification.Builder().setText("copied text").setLabel("Call")
                .setOnClickListener(v -> launched[0] = true).build();
        // Installed on the service's base context, the context whose system service the overlay is
        // expected to use.
        service.getBaseContext().getSystemService(TextClassificationManager.class).setTextClassifier(new TextClassifier() {
            @Override
            public TextClassification classifyText(CharSequence text, int start, int end, LocaleList locales) {
                return call;
            }
        });
        launch();
        final InputAssistantOverlay assistant = assistant();
        InputMethodManager keyboard = service.getBaseContext().getSystemService(InputMethodManager.class);
        onOverlay(() -> keyboard.showSoftInput(assistant.searchField, 0));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // A touch below the rows.
        onOverlay(() -> list(assistant).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5,
                list(assistant).getHeight() - 2, 0)));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        click(assistant.rootView.findViewById(R.id.clipboardKey));
        // The clipboard row shows a launch icon because its text was classified.
        View icon = row(list(assistant), "copied text").findViewById(R.id.classifiedLaunch);
        assertEquals(View.VISIBLE, icon.getVisibility());
        click(icon);
        assertTrue(launched[0]);
        // Running the classified action also closes the window.
        assertFalse(assistant.isAdded);
    }

    @Test
    public void rotationRelaysTheShownWindow() throws Exception {
        start(true);
        launch();
        InputAssistantOverlay assistant = assistant();
        // Size in portrait, before the configuration change.
        int width = assistant.rootView.getWidth(), height = assistant.rootView.getHeight();
        Configuration landscape = new Configuration(service.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration is passed straight to the service, which then relays the shown window.
        service.onConfigurationChanged(landscape);
        idle();
        assertFalse(assistant.isPortrait);
        // The window manager has laid the window out anew: the right half, full height.
        assertEquals(width / 2, assistant.rootView.getWidth());
        assertTrue(assistant.rootView.getHeight() > height);
    }

    // ---- host side ----

    private Phrase store(String shortcut, String text, boolean list) {
        // The Phrase is built with row id 0 and the list flag passed in; insertPhrase returns the
        // real row id, which setUp uses as the parent of list items.
        Phrase phrase = new Phrase(0, shortcut, text, "", "", 0, 0, false, false, false, list, false);
        phrase.rowId = repository.insertPhrase(phrase);
        return phrase;
    }

    /** Starts the service; the host's connection offers the accessibility button. */
    private void start(boolean canDrawOverlays) throws Exception {
        // Whether overlays may be drawn decides if launch shows the assistant or the permission
        // window.
        ShadowSettings.setCanDrawOverlays(canDrawOverlays);
        AccessibilityInteractionClient.addConnection(CONNECTION, (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IAccessibilityServiceConnection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isAccessibilityButtonAvailable": return true;
                        case "getServiceInfo": return new AccessibilityServiceInfo();
                        default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                }), false);
        service = Robolectric.setupService(TextExpansionAccessibilityServicePro.class);
        // setupService binds no accessibility connection, so the id field is set by hand before
        // onServiceConnected runs.
        Field connectionId = AccessibilityService.class.getDeclaredField("mConnectionId");
        connectionId.setAccessible(true);
        connectionId.set(service, CONNECTION);
        // Looked up on the service class, where onServiceConnected is declared; made accessible
        // because it is not public.
        Method connected = TextExpansionAccessibilityServicePro.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        // Lets work posted while connecting run before the test continues.
        idle();
    }

    private void launch() {
        // Sent through the service's context; idle then runs the receiver and the overlay show it
        // posts.
        service.sendBroadcast(new Intent(LAUNCH));
        idle();
    }

    private <T> T onOverlay(Callable<T> action) throws Exception {
        // The FutureTask holds either the action's result or its exception until get.
        FutureTask<T> task = new FutureTask<>(action);
        new Handler(looper()).post(task);
        idle();
        // get returns at once since idle has run the task; an exception thrown by the action comes
        // back wrapped in ExecutionException and fails the test.
        return task.get();
    }

    private void click(View view) throws Exception {
        onOverlay(view::performClick);
    }

    private void menu(final InputAssistantOverlay assistant, final int item) throws Exception {
        // performIdentifierAction runs the item's handler as a menu tap would.
        onOverlay(() -> assistant.toolbar.getMenu().performIdentifierAction(item, 0));
    }

    private static View navigation(InputAssistantOverlay assistant) {
        // The first ImageButton among the toolbar's children is taken as the navigation button.
        for (int i = 0; i < assistant.toolbar.getChildCount(); i++)
            if (assistant.toolbar.getChildAt(i) instanceof ImageButton)
                return assistant.toolbar.getChildAt(i);
        throw new AssertionError("no navigation button");
    }

    private static RecyclerView list(InputAssistantOverlay assistant) {
        return assistant.contentList;
    }

    /** The laid-out row showing the text as title or text, or null. */
    private static View row(RecyclerView list, String text) {
        // Only laid-out children are searched: rows scrolled out of view are not children, so they
        // are not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(R.id.assistantItemTitle)).getText().toString())
                    || text.equals(((TextView) row.findViewById(R.id.assistantItemText)).getText().toString()))
                return row;
        }
        return null;
    }

    private OverlayController controller() {
        // The field is looked up on the runtime class of the service, where it is declared.
        return (OverlayController) field(service.getClass(), service, "overlayManager");
    }

    private InputAssistantOverlay assistant() {
        return (InputAssistantOverlay) field(OverlayController.class, controller(), "inputAssistantOverlay");
    }

    private Looper looper() {
        // The overlay's looper comes from the service's private overlay handler, the same handler
        // the overlay's own work runs on.
        return ((Handler) field(service.getClass(), service, "overlayHandler")).getLooper();
    }

    private void idle() {
        // Each round drains the main looper and then the overlay looper, so work that one posts to
        // the other runs in a later round; three rounds cover the hand-offs these tests trigger.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // One frame lets the window manager lay out the overlay windows.
            ((ShadowPausedLooper) shadowOf(looper())).idleFor(Duration.ofMillis(i == 1 ? 16 : 0));
        }
    }

    private static Object field(Class<?> owner, Object object, String name) {
        try {
            // getDeclaredField sees only fields declared on owner, not inherited ones, so the
            // owner must be the declaring class.
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            // A wrong name or class fails the test with the reflective cause attached.
            throw new AssertionError(e);
        }
    }
}
