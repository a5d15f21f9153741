/*
 * Watches accessibility events, matches the word at the cursor in a text field against stored
 * shortcuts and replaces it with its phrase, showing floating windows for previews, undo, lists
 * and an input assistant. One handleMessage serves three handlers: field snapshots from
 * onAccessibilityEvent are matched on a text thread, overlays change on an overlay thread, and the
 * field is rewritten on the main thread via MESSAGE_REPLACE_TARGET. Match results come back
 * through the callback methods, which post a replacement or overlay commands. focusedNode,
 * lastReplacement and suggestionReplacement carry the latest node, expansion and preview.
 * Clipboard changes and two cursor loaders keep clipboard history and the shortcut map up to date.
 */
package com.teldavo.texpandpro.core;

import android.accessibilityservice.AccessibilityButtonController;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.textclassifier.TextClassification;
import android.widget.Toast;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.core.listeners.ExpansionListener;
import com.teldavo.texpandpro.core.state.ExpansionState;
import com.teldavo.texpandpro.db.AppExclusionsTable;
import com.teldavo.texpandpro.db.ClipboardTable;
import com.teldavo.texpandpro.db.CoreContentProvider;
import com.teldavo.texpandpro.db.DatabaseHelper;
import com.teldavo.texpandpro.db.PhraseRepository;
import com.teldavo.texpandpro.db.PhrasesTable;
import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.models.PhraseListItem;
import com.teldavo.texpandpro.models.TextEntry;
import com.teldavo.texpandpro.taskerplugin.TaskerConditionQueryReceiver;
import com.teldavo.texpandpro.taskerplugin.TexpandTaskerConditionActivity;
import com.teldavo.texpandpro.ui.overlay.FabOverlay;
import com.teldavo.texpandpro.ui.overlay.InputAssistantOverlay;
import com.teldavo.texpandpro.ui.overlay.OverlayPermissionWindow;
import com.teldavo.texpandpro.ui.overlay.PositionalShortcutWindow;
import com.teldavo.texpandpro.ui.overlay.SuggestionOverlay;
import com.teldavo.texpandpro.utils.AppPreferences;
import com.teldavo.texpandpro.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Serves as clipboard listener, as listener for both cursor loaders, as Handler.Callback for all
 * three handlers and as both expansion callback interfaces. Because the main, text and overlay
 * handlers share handleMessage, a message's what code picks the work while the handler it is sent
 * through picks the thread.
 */
public class TextExpansionAccessibilityServicePro extends AccessibilityService
        implements ClipboardManager.OnPrimaryClipChangedListener, Loader.OnLoadCompleteListener,
        Handler.Callback, ExpansionListener, TextExpander.ExpansionCallback {
    /**
     * Built on the overlay thread by the MESSAGE_CREATE_OVERLAY_CONTROLLER message that onCreate
     * queues first on that handler, so it stays null until that message runs; overlay messages
     * queued after it find it set.
     */
    private OverlayController overlayManager;
    /**
     * Registered in onCreate with the filter built there and unregistered in onDestroy.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Bound to its own HandlerThread; overlay windows are shown, hidden and timed out through
     * MESSAGE_OVERLAY_UI_MANAGEMENT messages on this handler, with arg1 naming the window or
     * action and arg2 the show or hide step.
     */
    private Handler overlayHandler;
    /**
     * Bound to the main looper; MESSAGE_REPLACE_TARGET messages and the delayed achievement
     * notifier run here.
     */
    private Handler mainHandler;
    /**
     * Bound to the text-processing thread; only MESSAGE_PROCESS_TEXT is sent here, and each new
     * snapshot removes any snapshot still queued.
     */
    private Handler textHandler;
    private PhraseRepository phraseRepository;
    /**
     * Matches typed words against phrases; its callback is set to this service in onCreate, and
     * its shortcutIds map is replaced whenever the phrase loader reports.
     */
    private TextExpander phraseMatcher;
    /**
     * Last node seen: set on focus, text change and selection change events, and read later to
     * rewrite text, move the cursor and locate characters on screen. With undo off,
     * MESSAGE_REPLACE_TARGET recycles it, and performUndo recycles it after restoring text.
     */
    private AccessibilityNodeInfo focusedNode;
    private final String logTag = getClass().getSimpleName();
    /**
     * Watch the phrase and clipboard history URIs; onLoadComplete tells them apart by the ids
     * PHRASES_LOADER and CLIPBOARD_HISTORY_LOADER given at registration.
     */
    private CursorLoader phraseLoader, clipboardLoader;
    /**
     * Trimmed clipboard text mapped to its row id, used by handleClipboardChange to refresh a
     * repeat copy instead of inserting it again. Loaded only from N on, and reloaded when the
     * clipboard loader reports.
     */
    private ArrayMap<String, Long> clipboardIdsByText;
    /**
     * Clipboard row ids mapped to copy times, loaded beside clipboardIdsByText;
     * handleClipboardChange only logs its size.
     */
    private ArrayMap<Long, Long> clipboardTimestamps;
    private ClipboardManager clipboardManager;
    /**
     * Gate for onAccessibilityEvent: while false, every event is ignored. Seeded from settings in
     * onCreate and changed by the ACTION_TEXT_EXPANSION_STATUS_CHANGED broadcast.
     */
    private boolean expansionEnabled;
    AppPreferences settings;
    /**
     * Package names whose windows and nodes are skipped, read from app_exclusions in onCreate and
     * read again on EXCLUSION_LIST_UPDATED.
     */
    private ArrayList<String> exclusionList;
    /**
     * lastReplacement holds the latest expansion or phrase-list match, whether applied or only
     * previewed; suggestionReplacement holds the latest no-match preview from onPreview. The
     * callbacks below read one or the other to know which text range to replace.
     */
    private ExpansionState lastReplacement = null, suggestionReplacement = null;
    /**
     * Condition-query broadcast sent at start, on focusing an editable field, on each text change
     * event from an editable non-password field and when a preview finds matches; onCreate adds
     * pass-through extras once, before the first send.
     */
    private Intent taskerQueryIntent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
            .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY",
                    TexpandTaskerConditionActivity.class.getName());

    NotificationManager notificationManager;

    //Overlay UI management and Text Processing
    private static final int MESSAGE_PROCESS_TEXT = 3000;
    /**
     * MESSAGE_PROCESS_TEXT goes to the text handler, MESSAGE_REPLACE_TARGET to the main handler
     * and MESSAGE_OVERLAY_UI_MANAGEMENT to the overlay handler, where arg1 holds one of the window
     * or action codes below.
     */
    public static final int MESSAGE_REPLACE_TARGET = 3001;
    private static final int MESSAGE_OVERLAY_UI_MANAGEMENT = 3002;
    /**
     * Values for arg2 of an overlay message; MESSAGE_SHOW_INPUT_ASSISTANT also accepts the two
     * key-press codes further down in arg2.
     */
    private static final int OVERLAY_ACTION_SHOW = 3003;
    private static final int OVERLAY_ACTION_HIDE = 3004;
    /**
     * Loader ids share values with the input-assistant key codes; they do not clash, because
     * loader ids are only compared with loader.getId() and key codes only with arg2.
     */
    private static final int PHRASES_LOADER = 3016;
    private static final int CLIPBOARD_HISTORY_LOADER = 3017;
    private static final int MESSAGE_CREATE_OVERLAY_CONTROLLER = 3005;
    /**
     * Dismiss closes every overlay except while the phrase list is showing; the timeout variant
     * only hides a floating button or positional window.
     */
    public static final int MESSAGE_DISMISS_OVERLAYS = 3008;

    private static final int MESSAGE_DISMISS_OVERLAYS_TIMEOUT = 3009;
    /**
     * Token stored in Message.obj so scheduleOverlayTimeout can remove pending timeout messages
     * without touching other overlay messages that share the same what.
     */
    private static final String TIMEOUT_OVERLAYS = "TIMEOUT_OVERLAYS";

    // shows the positional shortcut window next to the typed text
    private static final int MESSAGE_SHOW_POSITIONAL_SHORTCUT = 3010;
    /**
     * Window codes for arg1 covering the phrase-list or suggestion window, the floating button and
     * the input assistant; postWindowCommand sends any of them with the hide action.
     */
    private static final int MESSAGE_SHOW_PHRASE_LIST_OVERLAY = 3011;
    // shows the FabOverlay with the OUI_COMMAND_KEY command in the message data
    private static final int MESSAGE_SHOW_OVERLAY_LAUNCH_BUTTON = 3012;
    private static final int MESSAGE_SHOW_INPUT_ASSISTANT = 3013;

    /**
     * Preference key for the running count of characters saved; MESSAGE_REPLACE_TARGET adds each
     * replacement's length and performUndo subtracts it.
     */
    private static final String KEY_AMOUNT_OF_CHARACTERS_SAVED = "SAVED_CHARACTERS";

    /**
     * Bundle keys for the data of the positional, list and floating-button show messages, written
     * by the show helpers and read back on the overlay thread.
     */
    private static final String OUI_COMMAND_KEY = "OUI_COMMAND_KEY";
    private static final String OUI_WINDOW_HEIGHT_KEY = "OUI_WINDOW_HEIGHT_KEY";
    private static final String OUI_POSITIONAL_SHORTCUT_DISPLAY_TEXT_KEY = "OUI_POSITIONAL_SHORTCUT_DISPLAY_TEXT_KEY";
    private static final String OUI_POSITION_DATA_KEY = "OUI_POSITION_DATA_KEY";
    private static final String OUI_PHRASE_KEY = "OUI_PHRASE_KEY";
    private static final String OUI_WINDOW_LIST_TYPE_KEY = "OUI_WINDOW_LIST_TYPE_KEY";
    private static final String OUI_WINDOW_LIST_SUGGESTION_QUERY_KEY = "OUI_WINDOW_LIST_SUGGESTION_QUERY_KEY";
    private static final String OUI_IS_LIST_PHRASE_TRIGGERED_BY_TYPING_KEY = "OUI_IS_LIST_PHRASE_TRIGGERED_BY_TYPING_KEY";

    /**
     * Bundle keys for the field snapshot that onAccessibilityEvent sends with
     * MESSAGE_PROCESS_TEXT.
     */
    private static final String TEXT_ON_FIELD = "TEXT_ON_FIELD";
    private static final String START_OF_SELECTION = "START_OF_SELECTION";
    private static final String END_OF_SELECTION = "END_OF_SELECTION";
    private static final String TEXT_FIELD_SHOWING_HINT = "TEXT_FIELD_SHOWING_HINT";
    private static final String TEXT_FILED_HINT = "TEXT_FILED_HINT";

    /**
     * Modes of the positional window, stored in its interactionMode; each picks which of its text,
     * action, suggestion and launch views are shown.
     */
    public static final int OUI_SHOW_EXPANSION_PREVIEW = 4000, OUI_SHOW_UNDO_BUTTON = 4001;
    public static final int OUI_SHOW_SUGGESTION_WINDOWN_ICON = 4002, OUI_SHOW_PHRASE_LIST_ICON = 4003;

    /**
     * Values of OUI_WINDOW_LIST_TYPE_KEY that decide whether MESSAGE_SHOW_PHRASE_LIST_OVERLAY
     * opens the suggestion search or one phrase's own list.
     */
    private static final int OUI_WINDOW_LIST_TYPE_SUGGESTIONS = 3014;
    private static final int OUI_WINDOW_LIST_TYPE_PHRASE_LIST = 3015;

    /**
     * Commands for the floating button, stored in its pendingAction; callers use them when the O
     * check fails or no character bounds are found for the positional window.
     */
    public static final int OUI_COMMAND_SHOW_EXPAND_BUTTON = 8000;
    public static final int OUI_COMMAND_SHOW_UNDO_BUTTON = 8003;
    public static final int OUI_COMMAND_SHOW_SUGGESTION_WINDOWN_BUTTON = 8002;
    public static final int OUI_COMMAND_SHOW_PHRASE_LIST_BUTTON = 8001;

    /**
     * arg2 values for MESSAGE_SHOW_INPUT_ASSISTANT that onLoadComplete sends after phrase or
     * clipboard data reloads.
     */
    private static final int MESSAGE_INPUT_ASSITANT_PRESS_RIGHT = 3016;
    private static final int MESSAGE_INPUT_ASSISTANT_PRESS_LEFT = 3017;

    @SuppressLint("InflateParams")
    @Override
    public void onCreate() {
        super.onCreate();

        //Tasker integration
        AppUtils.isAlwaysEnabled();
        // Builds pass-through extras that carry the condition receiver's resultCode as the message
        // id and attaches them to the shared query intent, so every later send carries them too.
        Bundle extrasBundle = new Bundle();
        extrasBundle.putInt("net.dinglisch.android.tasker.MESSAGE_ID", TaskerConditionQueryReceiver.resultCode);
        taskerQueryIntent.putExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA", extrasBundle);
        AppUtils.isAlwaysEnabled();
        sendBroadcast(taskerQueryIntent);

        // Two background threads, one for matching text and one for overlay windows; onDestroy
        // quits both.
        HandlerThread handlerThread = new HandlerThread("TEXT_PROCESSING_HANDLER_THREAD");
        handlerThread.start();

        HandlerThread overlayThread = new HandlerThread("OVERLAY_UI_MANGEMENT_HANDLER_THREAD");
        overlayThread.start();

        // All three handlers take this service as callback, so handleMessage runs on whichever
        // thread owns the handler a message was sent to.
        mainHandler = new Handler(getMainLooper(), TextExpansionAccessibilityServicePro.this);
        textHandler = new Handler(handlerThread.getLooper(), TextExpansionAccessibilityServicePro.this);
        overlayHandler = new Handler(overlayThread.getLooper(), TextExpansionAccessibilityServicePro.this);

        // Queued first on the overlay handler, so the controller exists before any later undelayed
        // overlay message is handled in queue order.
        Message message = overlayHandler.obtainMessage(TextExpansionAccessibilityServicePro.MESSAGE_OVERLAY_UI_MANAGEMENT, MESSAGE_CREATE_OVERLAY_CONTROLLER, -1);
        overlayHandler.sendMessage(message);

        notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        clipboardManager = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE));

        // Settings and repository are singletons built from the application context.
        settings = AppPreferences.getInstance(getApplicationContext());
        phraseRepository = PhraseRepository.getInstance(getApplicationContext());
        // The matcher starts with the shortcut map read now; onLoadComplete replaces it when
        // phrases change.
        phraseMatcher = new TextExpander(getApplicationContext(),
                phraseRepository.getShortcutIdMap("shortcut"));
        phraseMatcher.callback = TextExpansionAccessibilityServicePro.this;
        exclusionList = loadExclusionList();
        // The clipboard maps exist only from N on; below N they stay null, and
        // handleClipboardChange and onLoadComplete only touch them under a Nougat check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            clipboardIdsByText = phraseRepository.getClipboardIdMap
                    ("copied_at DESC");
            clipboardTimestamps = phraseRepository.getClipboardTimestampMap
                    ("copied_at");
        }

        // Each loader gets a listener id and starts at once; its loads are delivered to
        // onLoadComplete, which rebuilds the maps read above.
        phraseLoader = new CursorLoader(this, CoreContentProvider.PHRASES_URI,
                PhrasesTable.COLUMNS, null, null, null);
        phraseLoader.registerListener(PHRASES_LOADER, this);
        phraseLoader.startLoading();

        // Clipboard rows are loaded newest first by copied_at.
        clipboardLoader = new CursorLoader(this, CoreContentProvider.CLIPBOARD_HISTORY_URI,
                ClipboardTable.COLUMNS, null, null, "copied_at DESC");
        clipboardLoader.registerListener(CLIPBOARD_HISTORY_LOADER, this);
        clipboardLoader.startLoading();

        // The receiver handles the system screen-off and close-dialog broadcasts plus this app's
        // own actions for exclusions, expansion status, the input assistant and sharing
        // achievements.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("EXCLUSION_LIST_UPDATED");
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction("com.teldavo.texpandpro.ACTION_LAUNCH_INPUT_ASSISTANT");
        intentFilter.addAction("ACTION_TEXT_EXPANSION_STATUS_CHANGED");
        intentFilter.addAction("ACTION_SHARE_ACHIEVEMENTS");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(logTag, "onReceive: generic broadcast recieved");
                switch (intent.getAction()) {
                    case "ACTION_SHARE_ACHIEVEMENTS":
                        // Shares the saved-character count as plain text through a chooser; counts
                        // of 1000 or more are divided by 1000 and shown with a K suffix.
                        // Notification 99 is cancelled first, and NEW_TASK is needed because the
                        // activity starts from a service context.
                        String savedCharacterCount = String.valueOf(settings.savedCharacters);
                        notificationManager.cancel(99);
                        if (settings.savedCharacters >= 1000)
                            savedCharacterCount = String.valueOf((settings.savedCharacters / 1000)) + "K";
                        String message = String.format(getString(R.string.social_share_message), savedCharacterCount);
                        Intent socialIntent = new Intent(Intent.ACTION_SEND);
                        socialIntent.putExtra(Intent.EXTRA_TEXT, message);
                        socialIntent.setType("text/plain");
                        startActivity(Intent.createChooser(socialIntent, getString(R.string.achievement_share_tilte))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;
                    case "ACTION_TEXT_EXPANSION_STATUS_CHANGED":
                        // An absent extra counts as enabled.
                        expansionEnabled = intent.getBooleanExtra("TEXT_EXPANSION_STATUS_VALUE_KEY", true);
                        break;
                    case "com.teldavo.texpandpro.ACTION_LAUNCH_INPUT_ASSISTANT":
                        // A global back is sent before the assistant appears or the disabled
                        // notice is shown.
                        performGlobalAction(GLOBAL_ACTION_BACK);
                        if (settings.inputAssistantEnabled)
                            showInputAssistant();
                        else
                            Toast.makeText(TextExpansionAccessibilityServicePro.this,
                                    getText(R.string.input_assistant_is_disabled),
                                    Toast.LENGTH_SHORT).show();
                        break;
                    case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                        Log.d(logTag, String.format("handleAccessibilityBroadcast: closing system dialogs : %s", intent.getStringExtra("reason")));
                        // Closing system dialogs and turning the screen off both hide the
                        // overlays, subject to the phrase-list exception in
                        // MESSAGE_DISMISS_OVERLAYS.
                        hideOverlays();
                        break;
                    case "EXCLUSION_LIST_UPDATED":
                        // Replaces the list with a fresh read; isExcludedNode sees the new list on
                        // its next call.
                        exclusionList = loadExclusionList();
                        break;
                    case Intent.ACTION_SCREEN_OFF:
                        hideOverlays();
                        break;
                }
            }
        };
        // From API 33 a runtime receiver must state whether it is exported. With NOT_EXPORTED the
        // system still delivers SCREEN_OFF and CLOSE_SYSTEM_DIALOGS, while the custom actions must
        // come from this app. Before 33 the receiver is exported, so senders need this app's
        // signature permission, which the system and this app hold.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(broadcastReceiver, intentFilter, "com.teldavo.texpandpro.permission.SERVICE_BROADCAST", null);

        // Stores the enabled flag and announces the start, then takes expansionEnabled from
        // settings.
        settings.putBoolean("EXPANSION_ENABLED", true);
        sendBroadcast(new Intent("ACCESSIBILITY_SERVICE_STARTED"));
        expansionEnabled = settings.expansionEnabled;

        // The clipboard is watched only when the input assistant is enabled; the call right after
        // records the clip already present at start.
        if (settings.inputAssistantEnabled) {
            clipboardManager.addPrimaryClipChangedListener(TextExpansionAccessibilityServicePro.this);
            handleClipboardChange();
        }

    }

    /**
     * Queues a dismiss on the overlay thread; it only sends a message, so it can be called from
     * any thread.
     */
    private void hideOverlays() {
        Message message = overlayHandler.obtainMessage(
                TextExpansionAccessibilityServicePro.MESSAGE_OVERLAY_UI_MANAGEMENT,
                MESSAGE_DISMISS_OVERLAYS, -1);
        overlayHandler.sendMessage(message);
    }

    @Override
    protected void onServiceConnected() {
        // this method is called when the service is connected

        if (Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.O && settings.inputAssistantEnabled
                    && settings.accessibilityButtonEnabled) {
            // From O, with both the input assistant and the accessibility button enabled, the
            // service requests the system accessibility button and wires its clicks.
            AccessibilityServiceInfo info = this.getServiceInfo();

            info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_ACCESSIBILITY_BUTTON;

            this.setServiceInfo(info);

            AccessibilityButtonController buttonController = getAccessibilityButtonController();

            // A one-element array lets the anonymous callback update the availability read here,
            // since captured locals must be effectively final.
            final boolean[] isAccessibilityButtonAvailable =
                    {buttonController.isAccessibilityButtonAvailable()};
            // The callback is registered only when the button is available at connect time.
            if (isAccessibilityButtonAvailable[0]) {
                AccessibilityButtonController.AccessibilityButtonCallback callback =
                        new AccessibilityButtonController.AccessibilityButtonCallback() {
                            @Override
                            public void onClicked(AccessibilityButtonController controller) {
                                // A click toggles the assistant: when another overlay or none is
                                // current it opens, unless the active window belongs to an
                                // excluded package; when the assistant is current, or the
                                // controller is still null, a hide message is queued.
                                if (overlayManager != null
                                        && !(overlayManager.currentOverlay instanceof InputAssistantOverlay)) {
                                    if (!isExcludedNode(getRootInActiveWindow()))
                                        showInputAssistant();
                                } else
                                    postWindowCommand(MESSAGE_SHOW_INPUT_ASSISTANT);
                            }

                            @Override
                            public void onAvailabilityChanged
                                    (AccessibilityButtonController controller, boolean available) {
                                // Availability changes are recorded only for the controller
                                // fetched above.
                                if (controller.equals(buttonController)) {
                                    isAccessibilityButtonAvailable[0] = available;
                                }
                            }
                        };
                if (buttonController != null) {
                    buttonController.registerAccessibilityButtonCallback(callback);
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // The return value is true for every what, so the handlers treat each message as consumed
        // here.
        switch (message.what) {

            case MESSAGE_PROCESS_TEXT: {
                // looks for a shortcut at the cursor and reports it to the expansion callback
                // This case runs on the text thread and works from the bundle built in
                // onAccessibilityEvent; the node itself is not read here.
                if (message == null || message.getData() == null)
                    throw new IllegalArgumentException("Invalid message");
                if (phraseMatcher.callback == null)
                    throw new IllegalStateException("Make sure MatchCallback is implemented");
                // A field showing its hint only triggers onCancel, which just logs; matching still
                // goes on with the snapshot's text.
                if (message.getData().containsKey(TEXT_FIELD_SHOWING_HINT)
                        && message.getData().getBoolean(TEXT_FIELD_SHOWING_HINT))
                    phraseMatcher.callback.onCancel();
                int startOfSelection = message.getData().getInt(START_OF_SELECTION);
                int endOfSelection = message.getData().getInt(END_OF_SELECTION);
                CharSequence textOnField = message.getData().getCharSequence(TEXT_ON_FIELD);
                Log.d(phraseMatcher.logTag, String.format("analyseAccessibilityEvent: text on field length is %d",
                        textOnField.length()));
                // Empty text likewise reports onCancel and then continues to getTypedWord.
                if (TextUtils.isEmpty(textOnField))
                    phraseMatcher.callback.onCancel();
                // getTypedWord finds the shortcut range around the selection; when it returns
                // null, nothing is reported for this snapshot.
                Bundle typedWordInfo = phraseMatcher.getTypedWord(startOfSelection, endOfSelection, textOnField);
                if (typedWordInfo != null) {
                    String typedWord = typedWordInfo.getString("TYPED_WORD");
                    int startOfTypedShortcut = typedWordInfo.getInt("START_OF_TYPED_SHORTCUT");
                    int endOfTypedShortcut = typedWordInfo.getInt("END_OF_TYPED_SHORTCUT");
                    // The lookup uses the trimmed word and the match mode from the matcher's
                    // settings.
                    Phrase phrase = phraseMatcher.findPhrase(typedWord.trim(), phraseMatcher.settings.shortcutMatchMode, true);
                    boolean isSelection = typedWordInfo.getBoolean("IS_SELECTION");
                    if (phrase != null) {
                        Log.d(phraseMatcher.logTag, String.format("analyseAccessibilityEvent: startOfSelection is %d",
                                startOfSelection));
                        if (phraseMatcher.callback != null) {
                            // A list phrase is not expanded: its range and text go to
                            // onPhraseListFound, and break skips both the expansion and preview
                            // paths. isMatchAtEnd here compares the selection start with the text
                            // length, so "ok brb" with the cursor at 6 gives true.
                            if (phrase.is_list) {
                                AppUtils.isAlwaysEnabled();
                                ExpansionState listState = new ExpansionState();
                                listState.startOfReplacementTarget = startOfTypedShortcut;
                                listState.endOfReplacementTarget = endOfTypedShortcut;
                                listState.typedShortcut = typedWord;
                                listState.isMatchAtEnd = startOfSelection == textOnField.length();
                                listState.matchedPhrase = phrase;
                                listState.textOnField = textOnField;
                                listState.startOfTypedShortcut = startOfTypedShortcut;
                                listState.endOfTypedShortcut = endOfTypedShortcut;
                                Log.d(phraseMatcher.logTag, String.format("analyseAccessibilityEvent: phrase-list found typed shortcut is %s",
                                        typedWord));
                                phraseMatcher.callback.onPhraseListFound(listState);
                                break;
                            }
                            // For other phrases the matcher computes the replacement; the
                            // selection flag and shortcut range are copied onto the state before
                            // onExpanded decides whether to apply or only preview it.
                            ExpansionState expansionState = phraseMatcher.getTextReplacement(phrase, typedWord,
                                    startOfTypedShortcut, endOfTypedShortcut, startOfSelection, textOnField);
                            expansionState.isSelection = isSelection;
                            expansionState.startOfTypedShortcut = startOfTypedShortcut;
                            expansionState.endOfTypedShortcut = endOfTypedShortcut;
                            Log.d(phraseMatcher.getClass().getSimpleName(),
                                    "analyseAccessibilityEvent(): firing shortcutFound event");
                            phraseMatcher.callback.onExpanded(expansionState);
                            break;
                        }
                        Log.d(phraseMatcher.getClass().getSimpleName(), "analyseAccessibilityEvent(): matchCallback is null");
                        break;
                    }
                    // No phrase matched: a preview with the full selection and shortcut range goes
                    // to onPreview, which stores it as suggestionReplacement for later list or
                    // suggestion picks. Here isMatchAtEnd uses the selection end, unlike the list
                    // case.
                    ExpansionState previewState = new ExpansionState();
                    previewState.typedShortcut = typedWord;
                    previewState.startOfSelection = startOfSelection;
                    previewState.endOfSelection = endOfSelection;
                    previewState.startOfReplacementTarget = startOfTypedShortcut;
                    previewState.endOfReplacementTarget = endOfTypedShortcut;
                    previewState.textOnField = textOnField;
                    previewState.isMatchAtEnd = endOfSelection == textOnField.length();
                    previewState.isSelection = isSelection;
                    previewState.startOfTypedShortcut = startOfTypedShortcut;
                    previewState.endOfTypedShortcut = endOfTypedShortcut;
                    if (phraseMatcher.callback != null)
                        phraseMatcher.callback.onPreview(previewState);
                }
                break;
            }
            case MESSAGE_OVERLAY_UI_MANAGEMENT:
                // Runs on the overlay thread; arg1 picks the window or action, and for the window
                // codes arg2 says whether to show or hide.
                switch (message.arg1) {
                    case MESSAGE_CREATE_OVERLAY_CONTROLLER: {
                        // The controller holds the service only through a weak reference.
                        WeakReference<AccessibilityService> reference = new WeakReference<>(this);
                        overlayHandler.getLooper();
                        overlayManager = new OverlayController(reference);
                        // A service that starts in night mode hands it on once, as a configuration change would.
                        sendBroadcast(new Intent(getResources().getBoolean(R.bool.isNight) ? "ACTION_SET_OVERLAY_UI_NIGHT_MODE_YES" : "ACTION_SET_OVERLAY_UI_NIGHT_MODE_NO"));
                        break;
                    }
                    case MESSAGE_DISMISS_OVERLAYS: {
                        // While the phrase list is showing nothing is dismissed, so screen-off,
                        // focus changes and dialog closes leave it open. Otherwise the windows
                        // hide and currentOverlay is cleared; the input assistant and permission
                        // window are hidden only from N.
                        if (!overlayManager.isPhraseListShowing()) {
                            overlayManager.hideFabOverlay();
                            overlayManager.hidePhraseList();
                            overlayManager.hidePositionalShortcutWindow();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                overlayManager.hideInputAssistant();
                                overlayManager.permissionWindow.hide();
                            }
                            overlayManager.currentOverlay = null;
                        }
                        break;
                    }
                    case MESSAGE_DISMISS_OVERLAYS_TIMEOUT: {
                        Log.e(overlayManager.TAG, "removeActiveOverlay: removing active overlay");
                        // Sent five seconds after a floating button or positional window is shown;
                        // it hides only those two kinds, so the assistant and list windows have no
                        // timeout.
                        if (overlayManager.currentOverlay != null
                                && (overlayManager.currentOverlay instanceof FabOverlay
                                || overlayManager.currentOverlay instanceof PositionalShortcutWindow))
                            overlayManager.currentOverlay.hide();
                        break;
                    }
                    case MESSAGE_SHOW_POSITIONAL_SHORTCUT:
                        switch (message.arg2) {
                            case OVERLAY_ACTION_SHOW: {
                                // Data comes from showPositionalShortcut; message.obj holds a
                                // TextClassification only when the caller passes one, which in the
                                // shown callers is the expansion preview, and null otherwise.
                                Bundle bundle = message.getData();
                                if (bundle != null) {
                                    RectF positionData = bundle.getParcelable(OUI_POSITION_DATA_KEY);
                                    Phrase phrase = (Phrase) bundle.getSerializable(OUI_PHRASE_KEY);
                                    String displayText = bundle.getString(OUI_POSITIONAL_SHORTCUT_DISPLAY_TEXT_KEY);
                                    int command = bundle.getInt(OUI_COMMAND_KEY);
                                    int windowHeight = bundle.getInt(OUI_WINDOW_HEIGHT_KEY);
                                    TextClassification textClassification = (TextClassification) message.obj;
                                    // The window is used only when the O check passes, and the
                                    // shown callers check it before sending. Any other current
                                    // overlay is hidden first, since currentOverlay tracks only
                                    // one window.
                                    if (AppUtils.isAtLeastOreo()) {
                                        if (overlayManager.currentOverlay != null
                                                && !(overlayManager.currentOverlay instanceof PositionalShortcutWindow))
                                            overlayManager.currentOverlay.hide();
                                        PositionalShortcutWindow window = overlayManager.positionalShortcutWindow;
                                        Log.d(PositionalShortcutWindow.TAG, "showOverlayPositionalShortcut: showing positional overlay");
                                        window.text.setText(displayText);
                                        window.clipText = displayText;
                                        window.interactionMode = command;
                                        window.phrase = phrase;
                                        Log.d(PositionalShortcutWindow.TAG,
                                                String.format("showOverlayPositionalShortcut: windowHeight is %d", windowHeight));
                                        // The launch icon appears only for a preview with a
                                        // classification, takes its label and icon or a default
                                        // icon, and is hidden again when the classification has no
                                        // click listener.
                                        if (command == OUI_SHOW_EXPANSION_PREVIEW && textClassification != null) {
                                            window.launchIcon.setVisibility(View.VISIBLE);
                                            window.launchListener = textClassification.getOnClickListener();
                                            window.launchIcon.setTooltipText(String.format(
                                                    window.context.getString(R.string.launch_with), textClassification.getLabel()));
                                            window.launchIcon.setContentDescription(String.format(
                                                    window.context.getString(R.string.launch_with), textClassification.getLabel()));
                                            if (textClassification.getIcon() != null)
                                                window.launchIcon.setImageDrawable(textClassification.getIcon());
                                            else
                                                window.launchIcon.setImageResource(R.drawable.ic_launch_black_24dp);
                                            if (textClassification.getOnClickListener() == null)
                                                window.launchIcon.setVisibility(View.GONE);
                                        } else {
                                            window.launchIcon.setVisibility(View.GONE);
                                            window.launchListener = null;
                                        }
                                        // The mode decides which views show: preview and undo show
                                        // the text, while the two icon modes show only the
                                        // suggestion icon with a cancel action. In undo mode
                                        // displayText is the typed shortcut the undo restores.
                                        switch (window.interactionMode) {
                                            case OUI_SHOW_EXPANSION_PREVIEW:
                                                window.suggestionIcon.setVisibility(View.GONE);
                                                window.text.setVisibility(View.VISIBLE);
                                                window.text.setContentDescription(String.format(
                                                        window.context.getString(R.string.replace_with),
                                                        window.phrase.shortcut.trim(), window.clipText));
                                                window.actionIcon.setTooltipText(window.context.getText(R.string.close_suggestion));
                                                window.actionIcon.setContentDescription(window.context.getText(R.string.close_suggestion));
                                                window.actionIcon.setImageResource(R.drawable.ic_cancel);
                                                break;
                                            case OUI_SHOW_UNDO_BUTTON:
                                                window.suggestionIcon.setVisibility(View.GONE);
                                                window.text.setVisibility(View.VISIBLE);
                                                window.text.setContentDescription(String.format(
                                                        window.context.getString(R.string.undo_to), window.clipText));
                                                window.actionIcon.setImageResource(R.drawable.ic_undo);
                                                window.actionIcon.setTooltipText(String.format(
                                                        window.context.getString(R.string.undo_to), window.clipText));
                                                break;
                                            case OUI_SHOW_SUGGESTION_WINDOWN_ICON:
                                                window.text.setVisibility(View.GONE);
                                                window.actionIcon.setImageResource(R.drawable.ic_cancel);
                                                window.suggestionIcon.setImageResource(R.drawable.ic_phrase_list_item);
                                                window.suggestionIcon.setVisibility(View.VISIBLE);
                                                window.suggestionIcon.setContentDescription(window.context.getText(R.string.show_phrase_window));
                                                break;
                                            case OUI_SHOW_PHRASE_LIST_ICON:
                                                window.text.setVisibility(View.GONE);
                                                window.actionIcon.setImageResource(R.drawable.ic_cancel);
                                                window.suggestionIcon.setImageResource(R.drawable.ic_phrase_list_item_new);
                                                window.suggestionIcon.setVisibility(View.VISIBLE);
                                                window.suggestionIcon.setContentDescription(window.context.getText(R.string.show_phrase_list_window));
                                                break;
                                        }
                                        // Measuring with UNSPECIFIED lets the root take its
                                        // natural size, and layout makes getWidth and getHeight
                                        // return that size for the placement below.
                                        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                                        window.rootView.measure(measureSpec, measureSpec);
                                        window.rootView.layout(0, 0, window.rootView.getMeasuredWidth(),
                                                window.rootView.getMeasuredHeight());
                                        // keep the window inside the screen and above or below the text line
                                        if ((int) positionData.left + window.rootView.getWidth() >= window.metrics.widthPixels)
                                            positionData.left = window.metrics.widthPixels - window.rootView.getWidth() - 50;
                                        if (positionData.left < 50.0F)
                                            positionData.left = 50.0F;
                                        // Vertical choice against windowHeight, the bottom of the
                                        // active root's first child. With top 500, bottom 560
                                        // (height 60) and a 100 px root: a windowHeight of 540
                                        // gives y = 500 - 96 - 100 = 304; a windowHeight of 1800
                                        // gives y = 560 - (int) 37.5 = 523. A windowHeight of -1
                                        // takes the first branch for any bottom of -1 or more.
                                        if (positionData.bottom >= windowHeight)
                                            positionData.bottom = positionData.top - positionData.height() * 1.6F
                                                    - window.rootView.getHeight();
                                        else
                                            positionData.bottom = (int) positionData.bottom
                                                    - (int) (positionData.height() / 1.6F);
                                        window.layoutParams.x = (int) positionData.left;
                                        window.layoutParams.y = (int) positionData.bottom;
                                        // visible records whether the root view is attached, so
                                        // the view is added once and only updated afterwards;
                                        // adding an attached view again would throw.
                                        if (!window.visible) {
                                            window.windowManager.addView(window.rootView, window.layoutParams);
                                            window.visible = true;
                                        } else
                                            window.windowManager.updateViewLayout(window.rootView, window.layoutParams);
                                        // Each show makes this window current and restarts the
                                        // five-second timeout.
                                        overlayManager.currentOverlay = overlayManager.positionalShortcutWindow;
                                        scheduleOverlayTimeout();
                                    }
                                }
                                break;
                            }
                            case OVERLAY_ACTION_HIDE:
                                // This is where
                                // postWindowCommand(MESSAGE_SHOW_POSITIONAL_SHORTCUT) lands; the
                                // hide path for this code calls hidePositionalShortcutWindow.
                                overlayManager.hidePositionalShortcutWindow();
                                break;
                        }
                        break;

                    case MESSAGE_SHOW_PHRASE_LIST_OVERLAY:
                        switch (message.arg2) {
                            case OVERLAY_ACTION_SHOW: {
                                Bundle bundle = message.getData();
                                if (bundle != null) {
                                    // listType picks the suggestion search for a query or one
                                    // phrase's list. positionData may be null, since callers pass
                                    // null when the O check fails and getCharacterBounds can
                                    // return null.
                                    int listType = bundle.getInt(OUI_WINDOW_LIST_TYPE_KEY);
                                    RectF positionData = bundle.getParcelable(OUI_POSITION_DATA_KEY);
                                    switch (listType) {
                                        case OUI_WINDOW_LIST_TYPE_SUGGESTIONS:
                                            String suggestionQuery = bundle.getString(OUI_WINDOW_LIST_SUGGESTION_QUERY_KEY);
                                            overlayManager.showSuggestions(positionData, suggestionQuery);
                                            break;
                                        case OUI_WINDOW_LIST_TYPE_PHRASE_LIST:
                                            Phrase phrase = (Phrase) bundle.getSerializable(OUI_PHRASE_KEY);
                                            // The flag is true when openMatchedPhraseList opens
                                            // the list for a typed list shortcut and false when
                                            // onPhraseSelected opens it from suggestions.
                                            boolean isTypedShortcut = bundle.getBoolean
                                                    (OUI_IS_LIST_PHRASE_TRIGGERED_BY_TYPING_KEY);
                                            overlayManager.showPhraseList(positionData, phrase,
                                                    isTypedShortcut);
                                            break;
                                    }
                                }
                                break;
                            }
                            case OVERLAY_ACTION_HIDE:
                                overlayManager.hidePhraseList();
                                break;
                        }
                        break;
                    case MESSAGE_SHOW_OVERLAY_LAUNCH_BUTTON:
                        switch (message.arg2) {
                            case OVERLAY_ACTION_SHOW: {
                                Bundle bundle = message.getData();
                                if (bundle != null) {
                                    // Any other current overlay is hidden, then the single
                                    // FabOverlay gets the icon and tint for the command, and
                                    // pendingAction stores the same command code.
                                    int command = bundle.getInt(OUI_COMMAND_KEY);
                                    if (overlayManager.currentOverlay != null
                                            && !(overlayManager.currentOverlay instanceof FabOverlay))
                                        overlayManager.currentOverlay.hide();
                                    FabOverlay fabOverlay = overlayManager.fabOverlay;
                                    switch (command) {
                                        // The expand command uses the primary tint; the other
                                        // three share chrome_yellow and differ only in icon.
                                        case OUI_COMMAND_SHOW_EXPAND_BUTTON:
                                            fabOverlay.fabView.setImageResource(R.drawable.ic_done_white_24dp);
                                            fabOverlay.fabView.setColorFilter(fabOverlay.context.getResources().getColor(R.color.white));
                                            fabOverlay.fabView.setBackgroundTintList(ColorStateList.valueOf(
                                                    fabOverlay.context.getResources().getColor(R.color.primary)));
                                            fabOverlay.pendingAction = OUI_COMMAND_SHOW_EXPAND_BUTTON;
                                            break;
                                        case OUI_COMMAND_SHOW_PHRASE_LIST_BUTTON:
                                            fabOverlay.fabView.setImageResource(R.drawable.ic_phrase_list_24dp);
                                            fabOverlay.fabView.setColorFilter(fabOverlay.context.getResources().getColor(R.color.white));
                                            fabOverlay.fabView.setBackgroundTintList(ColorStateList.valueOf(
                                                    fabOverlay.context.getResources().getColor(R.color.chrome_yellow)));
                                            fabOverlay.pendingAction = OUI_COMMAND_SHOW_PHRASE_LIST_BUTTON;
                                            break;
                                        case OUI_COMMAND_SHOW_SUGGESTION_WINDOWN_BUTTON:
                                            fabOverlay.fabView.setImageResource(R.drawable.ic_suggestions_white_24dp);
                                            fabOverlay.fabView.setColorFilter(fabOverlay.context.getResources().getColor(R.color.white));
                                            fabOverlay.fabView.setBackgroundTintList(ColorStateList.valueOf(
                                                    fabOverlay.context.getResources().getColor(R.color.chrome_yellow)));
                                            fabOverlay.pendingAction = OUI_COMMAND_SHOW_SUGGESTION_WINDOWN_BUTTON;
                                            break;
                                        case OUI_COMMAND_SHOW_UNDO_BUTTON:
                                            fabOverlay.fabView.setImageResource(R.drawable.ic_undo);
                                            fabOverlay.fabView.setColorFilter(fabOverlay.context.getResources().getColor(R.color.white));
                                            fabOverlay.fabView.setBackgroundTintList(ColorStateList.valueOf(
                                                    fabOverlay.context.getResources().getColor(R.color.chrome_yellow)));
                                            fabOverlay.pendingAction = OUI_COMMAND_SHOW_UNDO_BUTTON;
                                            break;
                                    }
                                    // isShowing guards addView, so a second show only restyles;
                                    // the button then becomes current and the timeout restarts.
                                    if (!fabOverlay.isShowing) {
                                        fabOverlay.windowManager.addView(fabOverlay.rootView, fabOverlay.layoutParams);
                                        fabOverlay.isShowing = true;
                                    }
                                    overlayManager.currentOverlay = overlayManager.fabOverlay;
                                    scheduleOverlayTimeout();
                                }
                                break;
                            }
                            case OVERLAY_ACTION_HIDE:
                                overlayManager.hideFabOverlay();
                                break;
                        }
                        break;
                    case MESSAGE_SHOW_INPUT_ASSISTANT:
                        switch (message.arg2) {
                            case OVERLAY_ACTION_SHOW:
                                // From N, showing the assistant hides the current overlay first.
                                // Without overlay permission the permission window is shown
                                // instead; each window is added only when its own flag says it is
                                // not yet attached.
                                if (AppUtils.isNougatOrLater()) {
                                    if (overlayManager.currentOverlay != null)
                                        overlayManager.currentOverlay.hide();
                                    if (Settings.canDrawOverlays(overlayManager.context)) {
                                        InputAssistantOverlay assistant = overlayManager.inputAssistantOverlay;
                                        if (!assistant.isAdded && Settings.canDrawOverlays(assistant.context)) {
                                            Log.d(InputAssistantOverlay.TAG, "addToWindowManager: showing input assistant");
                                            assistant.windowManager.addView(assistant.rootView, assistant.layoutParams);
                                            assistant.isAdded = true;
                                        }
                                        overlayManager.currentOverlay = overlayManager.inputAssistantOverlay;
                                    } else {
                                        OverlayPermissionWindow permissionWindow = overlayManager.permissionWindow;
                                        if (!permissionWindow.shown && !Settings.canDrawOverlays(permissionWindow.context)) {
                                            permissionWindow.windowManager.addView(permissionWindow.rootLayout,
                                                    permissionWindow.layoutParams);
                                            permissionWindow.shown = true;
                                        }
                                        overlayManager.currentOverlay = overlayManager.permissionWindow;
                                    }
                                }
                                break;
                            case OVERLAY_ACTION_HIDE:
                                if (AppUtils.isNougatOrLater())
                                    overlayManager.hideInputAssistant();
                                break;
                            // onLoadComplete sends PRESS_RIGHT after clipboard reloads and
                            // PRESS_LEFT after phrase reloads; they act on the assistant key row's
                            // second and first key and do nothing while the row or key is null.
                            case MESSAGE_INPUT_ASSITANT_PRESS_RIGHT:
                                if (overlayManager.inputAssistantOverlay != null)
                                    if (overlayManager.inputAssistantOverlay.keyRow != null) {
                                        InputAssistantOverlay.AssistantKeyButton rightKey = overlayManager.inputAssistantOverlay.keyRow.keys[1];
                                        if (rightKey != null)
                                            InputAssistantOverlay.AssistantKeyButton.pressRight(rightKey);
                                    }
                                break;
                            case MESSAGE_INPUT_ASSISTANT_PRESS_LEFT:
                                if (overlayManager.inputAssistantOverlay != null)
                                    if (overlayManager.inputAssistantOverlay.keyRow != null) {
                                        InputAssistantOverlay.AssistantKeyButton leftKey = overlayManager.inputAssistantOverlay.keyRow.keys[0];
                                        if (leftKey != null)
                                            InputAssistantOverlay.AssistantKeyButton.pressLeft(leftKey);
                                    }
                                break;
                        }
                        break;
                }
                break;
            case MESSAGE_REPLACE_TARGET: {
                // Runs on the main thread with an ExpansionState in obj. replacementText is the
                // whole new field text, because ACTION_SET_TEXT replaces the node's entire text.
                ExpansionState replacementDetails = (ExpansionState) message.obj;
                Phrase phrase = replacementDetails.matchedPhrase;
                CharSequence replacementText = replacementDetails.replacementText;
                boolean matchedEnd = replacementDetails.isMatchAtEnd;
                boolean hasCursorAnchor = replacementDetails.hasCursorAnchor;
                int startOfReplacement = replacementDetails.startOfReplacementTarget;
                int endOfReplacement = replacementDetails.endOfReplacementTarget;
                if (replacementText != null) {
                    Bundle arguments = new Bundle();
                    arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, (replacementText));
                    try {
                        focusedNode.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
                        // The cursor goes to the anchor inside the replacement when the phrase has
                        // one, else to the end of the replaced range. With
                        // startOfReplacementTarget 3 and cursorAnchorPosition 5 it lands at 8.
                        int cursorPosition = hasCursorAnchor ? replacementDetails.cursorAnchorPosition + startOfReplacement : endOfReplacement;

                        // From N the selection is collapsed to that position. Below N it moves
                        // only when selectionReplaceEnabled holds and there is an anchor or the
                        // match was not at the end; it then selects from the start of the
                        // replacement to the cursor and toggles focus off and on.
                        if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.N)) {
                            Bundle selectionBounds = new Bundle();
                            selectionBounds.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, cursorPosition);
                            selectionBounds.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, cursorPosition);
                            focusedNode.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, selectionBounds);
                        } else {
                            if (settings.selectionReplaceEnabled && (hasCursorAnchor || !matchedEnd)) {
                                Bundle selectionBounds = new Bundle();
                                selectionBounds.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, startOfReplacement);
                                selectionBounds.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, cursorPosition);
                                focusedNode.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, selectionBounds);
                                focusedNode.performAction(AccessibilityNodeInfo.ACTION_CLEAR_FOCUS);
                                focusedNode.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
                            }
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                }
                // The counters move together: usageCount goes up by one and the saved-character count
                // by the length of replacementText. performUndo lowers both by the same
                // amounts.
                if (phrase != null) {
                    String text = replacementText.toString();
                    // The phrase's timestamp is set to now, as its last use.
                    phrase.timestamp = System.currentTimeMillis();
                    phrase.usageCount += 1;
                    settings.putInt(KEY_AMOUNT_OF_CHARACTERS_SAVED, text.length() + settings.savedCharacters);
                    phraseRepository.updatePhrase(phrase);
                    // When the count reaches 20000 and the prompt flag is unset, the flag is
                    // written first and AchievementNotifier runs on the main thread two minutes
                    // later.
                    if (settings.savedCharacters >= 20000
                            && !settings.sharePromptShown) {
                        settings.putBoolean("SHARE_ACHIEVEMENTS_PROMPT_SHOWN", true);
                        mainHandler.postDelayed(new AchievementNotifier(this), 120000);
                    }
                }
                // With undo off, no later step reuses this node, so it is recycled here. With undo
                // on, it stays live for the undo in performUndo.
                if (!settings.undoEnabled)
                    focusedNode.recycle();
                try {
                    // Message.recycle throws IllegalStateException for a message still marked in
                    // use, which is why the call is wrapped.
                    message.recycle();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        return true;
    }

    /**
     * Each show calls this: it drops pending timeout messages matched by what and by the
     * TIMEOUT_OVERLAYS object, then queues a new one, so the window hides five seconds after the
     * latest show. Other overlay messages with the same what carry no such obj and stay queued.
     */
    private void scheduleOverlayTimeout() {
        Message timeoutMessage = overlayHandler.obtainMessage(TextExpansionAccessibilityServicePro.MESSAGE_OVERLAY_UI_MANAGEMENT, MESSAGE_DISMISS_OVERLAYS_TIMEOUT, -1);
        timeoutMessage.obj = TIMEOUT_OVERLAYS;
        overlayHandler.removeMessages(MESSAGE_OVERLAY_UI_MANAGEMENT, TIMEOUT_OVERLAYS);
        overlayHandler.sendMessageDelayed(timeoutMessage, 5000);
    }

    /**
     * Asks the focused node for the screen rectangle of the single character at positionInField
     * through the character-location extra data. Returns the first rectangle, or null when the
     * node gives no data or throws IllegalStateException; refresh runs first so the request reads
     * the node's current state.
     */
    private RectF getCharacterBounds(int positionInField) {
        Bundle extraPositionData = new Bundle();
        extraPositionData.putInt(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_ARG_LENGTH, 1);
        extraPositionData.putInt(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_ARG_START_INDEX,
                positionInField);
        RectF destination = null;
        try {
            focusedNode.refresh();
            focusedNode.refreshWithExtraData(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_KEY, extraPositionData);
            if (focusedNode.getExtras().containsKey(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_KEY)) {
                Parcelable[] parcelables = focusedNode.getExtras().getParcelableArray(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_KEY);
                destination = parcelables != null && parcelables.length > 0 ? (RectF) parcelables[0] : null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return destination;
    }

    /**
     * Packs the window data for MESSAGE_SHOW_POSITIONAL_SHORTCUT, with the TextClassification in
     * obj. getWindowBottom runs here on the calling thread, and the overlay thread receives only
     * the resulting number.
     */
    private void showPositionalShortcut(RectF anchorPoint, Phrase phrase, String displayText,
                                        TextClassification textClassification, int overlayMode) {
        Message message = overlayHandler.obtainMessage
                (TextExpansionAccessibilityServicePro.MESSAGE_OVERLAY_UI_MANAGEMENT,
                        MESSAGE_SHOW_POSITIONAL_SHORTCUT, OVERLAY_ACTION_SHOW);
        message.obj = textClassification;
        Bundle bundle = new Bundle();
        bundle.putParcelable(OUI_POSITION_DATA_KEY, anchorPoint);
        bundle.putSerializable(OUI_PHRASE_KEY, phrase);
        bundle.putString(OUI_POSITIONAL_SHORTCUT_DISPLAY_TEXT_KEY, displayText);
        bundle.putInt(OUI_COMMAND_KEY, overlayMode);
        bundle.putInt(OUI_WINDOW_HEIGHT_KEY, getWindowBottom());
        message.setData(bundle);
        overlayHandler.sendMessage(message);
    }

    /**
     * Returns the bottom edge, in screen pixels, of the active window root's first child, or -1
     * when there is no root, no child or a null child. A failed refresh is logged and the bounds
     * are still read.
     */
    private int getWindowBottom() {
        AccessibilityNodeInfo rootNode = getRootInActiveWindow();
        int windowBottom = -1;
        if (rootNode != null && rootNode.getChildCount() > 0) {
            AccessibilityNodeInfo child = rootNode.getChild(0);
            if (child != null) {
                try {
                    child.refresh();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                Rect rect = new Rect();
                child.getBoundsInScreen(rect);
                windowBottom = rect.bottom;
            }
        }
        return windowBottom;
    }

    /**
     * Phrase-list request; the phrase travels serialized in the bundle with the typed-shortcut
     * flag.
     */
    private void showPhraseListWindow(RectF anchorPoint, Phrase phrase,
                                      boolean isTypingShortcut) {
        Message message = overlayHandler.obtainMessage
                (TextExpansionAccessibilityServicePro.MESSAGE_OVERLAY_UI_MANAGEMENT, MESSAGE_SHOW_PHRASE_LIST_OVERLAY, OVERLAY_ACTION_SHOW);
        Bundle bundle = new Bundle();
        bundle.putInt(OUI_WINDOW_LIST_TYPE_KEY, OUI_WINDOW_LIST_TYPE_PHRASE_LIST);
        bundle.putParcelable(OUI_POSITION_DATA_KEY, anchorPoint);
        bundle.putSerializable(OUI_PHRASE_KEY, phrase);
        bundle.putBoolean(OUI_IS_LIST_PHRASE_TRIGGERED_BY_TYPING_KEY, isTypingShortcut);
        message.setData(bundle);
        overlayHandler.sendMessage(message);
    }

    /**
     * Suggestion request carrying the typed query the list is opened with.
     */
    private void showSuggestionList(RectF anchorPoint, String suggestionQuery) {

        Message message = overlayHandler.obtainMessage
                (TextExpansionAccessibilityServicePro.MESSAGE_OVERLAY_UI_MANAGEMENT,
                        MESSAGE_SHOW_PHRASE_LIST_OVERLAY, OVERLAY_ACTION_SHOW);
        Bundle bundle = new Bundle();
        bundle.putInt(OUI_WINDOW_LIST_TYPE_KEY, OUI_WINDOW_LIST_TYPE_SUGGESTIONS);
        bundle.putParcelable(OUI_POSITION_DATA_KEY, anchorPoint);
        bundle.putString(OUI_WINDOW_LIST_SUGGESTION_QUERY_KEY, suggestionQuery);
        message.setData(bundle);
        overlayHandler.sendMessage(message);

    }

    /**
     * True for this app's own package or a listed package; a null source is never excluded, and a
     * node without a package name is checked as an empty string.
     */
    private boolean isExcludedNode(AccessibilityNodeInfo source) {
        if (source != null) {
            String packageName = source.getPackageName() != null ?
                    source.getPackageName().toString() : "";

            return packageName != null && ((packageName.equals
                    ("com.teldavo.texpandpro") || exclusionList.contains(packageName)));
        }
        return false;
    }

    /**
     * Every call sends OVERLAY_ACTION_HIDE in arg2, so it hides the window kind named by
     * commandCode; showing goes through the other helpers.
     */
    private void postWindowCommand(int commandCode) {
        Message message = overlayHandler.obtainMessage
                (TextExpansionAccessibilityServicePro.MESSAGE_OVERLAY_UI_MANAGEMENT, commandCode,
                        OVERLAY_ACTION_HIDE);
        overlayHandler.sendMessage(message);
    }

    /**
     * Asks the overlay thread to show the floating button for one of the OUI_COMMAND codes.
     */
    private void showOverlayCommand(int overlayCommand) {
        Message message = overlayHandler.obtainMessage
                (TextExpansionAccessibilityServicePro.MESSAGE_OVERLAY_UI_MANAGEMENT,
                        MESSAGE_SHOW_OVERLAY_LAUNCH_BUTTON, OVERLAY_ACTION_SHOW);
        Bundle bundle = new Bundle();
        bundle.putInt(OUI_COMMAND_KEY, overlayCommand);
        message.setData(bundle);
        overlayHandler.sendMessage(message);

    }

    /**
     * Reads the text of the primary clip's first item from N on and records it in clipboard
     * history. Clips labelled COPIED_FROM_PHRASES_LABEL are skipped; clips without a description
     * or label are kept.
     */
    private void handleClipboardChange() {
        CharSequence copiedText = null;
        if (clipboardManager.hasPrimaryClip()
                && AppUtils.isNougatOrLater()) {
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData != null) {
                if (clipData != null && clipData.getItemCount() > 0) {
                    ClipData.Item item = clipData.getItemAt(0);
                    if (item != null) {
                        CharSequence itemText = item.getText();
                        if (itemText != null && !TextUtils.isEmpty(itemText)) {
                            Log.d(logTag, String.format("onPrimaryClipChanged: clipboard changed to %s", item.toString()));
                            ClipDescription description = clipData.getDescription();
                            if (description != null) {
                                CharSequence label = description.getLabel();
                                if (label == null || TextUtils.isEmpty(label)
                                        || !label.toString().equals("COPIED_FROM_PHRASES_LABEL")) {
                                    copiedText = itemText;
                                }
                            } else
                                copiedText = itemText;
                        }
                    }
                }
            }
        }
        if (copiedText != null && AppUtils.isNougatOrLater()) {
            // Text is trimmed before lookup, so copying " hello " matches a stored "hello", and
            // only that row's copied_at is refreshed through the provider.
            Long existingRowId = clipboardIdsByText.get(copiedText.toString().trim());
            if (existingRowId != null) {
                Log.d(logTag, String.format("onPrimaryClipChanged: updating %s because" +
                        " it already exists", copiedText.toString()));
                TextEntry textEntry = phraseRepository.getClipboardEntry(existingRowId);
                textEntry.timestamp = System.currentTimeMillis();
                ContentValues values = new ContentValues();
                values.put("clipboard_content", textEntry.content);
                values.put("copied_at", textEntry.timestamp);
                values.put("origin", textEntry.origin);
                phraseRepository.context.getContentResolver().update(CoreContentProvider.CLIPBOARD_HISTORY_URI,
                        values, "_id = ?", new String[]{String.valueOf(textEntry.rowId)});
            } else {
                // A new entry takes the active window's package as origin, or an empty string
                // without a root; after insertion the history is trimmed to the user's limit.
                // clipboardIdsByText is not changed here but only when the clipboard loader
                // reports.
                String applicationName = "";
                AccessibilityNodeInfo rootNodeInfo = getRootInActiveWindow();
                if (rootNodeInfo != null)
                    applicationName = rootNodeInfo.getPackageName().toString();
                TextEntry textEntry = new TextEntry
                        (copiedText.toString().trim(), System.currentTimeMillis(),
                                applicationName);
                AppUtils.isAlwaysEnabled();
                int historyLimit = settings.clipboardHistoryLimit;
                Log.e(PhraseRepository.TAG, String.format("addClpbrdHistoryItem: there are %d items in clipboard history",
                        clipboardTimestamps.size()));
                ContentValues values = new ContentValues();
                values.put("clipboard_content", textEntry.content);
                values.put("copied_at", textEntry.timestamp);
                values.put("origin", textEntry.origin);
                Uri uri = phraseRepository.context.getContentResolver().insert(CoreContentProvider.CLIPBOARD_HISTORY_URI, values);
                phraseRepository.trimClipboardHistory(historyLimit);
                // The new row id is parsed from the last path segment of the returned uri; a null
                // uri skips the duplicate cleanup.
                if (uri != null)
                    phraseRepository.removeClipboardDuplicates(Long.valueOf(uri.getLastPathSegment()));
            }
        }
    }

    /**
     * Asks the overlay thread to show the assistant; the N and permission checks happen there.
     */
    private void showInputAssistant() {
        Message message = overlayHandler.obtainMessage
                (TextExpansionAccessibilityServicePro.MESSAGE_OVERLAY_UI_MANAGEMENT,
                        MESSAGE_SHOW_INPUT_ASSISTANT, OVERLAY_ACTION_SHOW);
        overlayHandler.sendMessage(message);
    }

    /**
     * Reads every package_name from app_exclusions through a new DatabaseHelper; the cursor and
     * database are closed in finally, even when reading throws.
     */
    private ArrayList<String> loadExclusionList() {
        Cursor exclusionCursor = null;
        ArrayList<String> exclusionList = new ArrayList<>();
        SQLiteDatabase database = null;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("app_exclusions");
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        try {
            database = databaseHelper.getReadableDatabase();
            if (database != null)
                exclusionCursor = queryBuilder.query
                        (database, AppExclusionsTable.COLUMNS, null,
                                null, null, null, null);
            int exclusionColumnIndex = exclusionCursor.getColumnIndexOrThrow("package_name");
            while (exclusionCursor.moveToNext())
                exclusionList.add(exclusionCursor.getString(exclusionColumnIndex));
        } finally {
            if (exclusionCursor != null)
                exclusionCursor.close();
            if (database != null)
                database.close();
        }
        return exclusionList;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Ignores all events while expansion is disabled or when the event has no source node.
        if (expansionEnabled && event != null && event.getSource() != null)
            switch (event.getEventType()) {
                case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                    // A focus event stores the input-focused node only when it is editable and
                    // neither it nor the active window is excluded, then sends the condition query
                    // and clears overlays left from the previous field.
                    if (!isExcludedNode(getRootInActiveWindow())) {
                        AccessibilityNodeInfo focusedNode = findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
                        Log.d(logTag, "onAccessibilityEvent: view focused event");
                        boolean editable = focusedNode != null && focusedNode.isEditable()
                                && !isExcludedNode(focusedNode);
                        if (editable) {
                            Log.d(logTag, "onAccessibilityEvent: editable view focused");
                            this.focusedNode = focusedNode;
                            AppUtils.isAlwaysEnabled();
                            sendBroadcast(taskerQueryIntent);
                            hideOverlays();
                        }
                    }
                    break;
                case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                    if (!isExcludedNode(getRootInActiveWindow())) {
                        // Change types are compared with ==, so only events whose sole change type
                        // is SUBTREE or TEXT are handled here. A subtree change hides overlays
                        // when the stored editable node can no longer be refreshed or throws.
                        if (event != null && event.getContentChangeTypes()
                                == AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE) {
                            AccessibilityNodeInfo nodeInfo = focusedNode;
                            if (nodeInfo != null) {
                                try {
                                    boolean editable = nodeInfo.isEditable();
                                    if (editable && !nodeInfo.refresh()) {
                                        hideOverlays();
                                    }
                                } catch (IllegalStateException ise) {
                                    ise.printStackTrace();
                                    hideOverlays();
                                }
                            }
                        }
                        if (event != null && event.getContentChangeTypes()
                                == AccessibilityEvent.CONTENT_CHANGE_TYPE_TEXT) {
                            // From O, a text change that leaves its editable source showing hint
                            // text, meaning the field is empty, hides all overlays.
                            if (AppUtils.isAtLeastOreo()) {
                                AccessibilityNodeInfo nodeInfo = event.getSource();
                                if (nodeInfo != null) {
                                    boolean editable = nodeInfo.isEditable();
                                    if (editable && nodeInfo.isShowingHintText()) {
                                        Log.d(logTag, "onAccessibilityEvent: empty text " +
                                                "removing all overlay UIs");
                                        hideOverlays();
                                    }
                                }
                            }
                        }
                    }
                    break;

                case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
                    // A selection change counts only when the source has text and a non-empty
                    // selection; the source becomes focusedNode before the exclusion check, and
                    // the snapshot goes to the text thread like a text change.
                    if (event.getSource() != null && event.getSource().getText() != null
                            && !TextUtils.isEmpty(event.getSource().getText())) {
                        focusedNode = event.getSource();
                        CharSequence viewText = focusedNode.getText();
                        if (!isExcludedNode(focusedNode) && focusedNode.getTextSelectionStart()
                                != focusedNode.getTextSelectionEnd()) {
                            Bundle dataBundle = new Bundle();
                            dataBundle.putCharSequence(TEXT_ON_FIELD, viewText);
                            dataBundle.putInt(START_OF_SELECTION, focusedNode.getTextSelectionStart());
                            dataBundle.putInt(END_OF_SELECTION, focusedNode.getTextSelectionEnd());
                            Message textUpdatedMessage = Message.obtain(textHandler, MESSAGE_PROCESS_TEXT);
                            textUpdatedMessage.setData(dataBundle);
                            // Removing queued MESSAGE_PROCESS_TEXT first means a burst of events
                            // is matched only against the newest text.
                            textHandler.removeMessages(MESSAGE_PROCESS_TEXT);
                            textHandler.sendMessage(textUpdatedMessage);
                        }
                    }
                    break;
                case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
                    // Text changes count only for editable, non-password sources; null text is
                    // sent as an empty string, and from O the hint state goes along so
                    // MESSAGE_PROCESS_TEXT can report onCancel for a field showing its hint.
                    if (event.getSource() != null && event.getSource().isEditable() && !event.isPassword()) {
                        AppUtils.isAlwaysEnabled();
                        sendBroadcast(taskerQueryIntent);
                        focusedNode = event.getSource();
                        CharSequence viewText = focusedNode.getText() == null ? "" : focusedNode.getText();
                        if (!isExcludedNode(focusedNode)) {
                            Bundle dataBundle = new Bundle();
                            dataBundle.putCharSequence(TEXT_ON_FIELD, viewText);
                            if (AppUtils.isAtLeastOreo()) {
                                dataBundle.putBoolean(TEXT_FIELD_SHOWING_HINT,
                                        focusedNode.isShowingHintText());
                                dataBundle.putCharSequence(TEXT_FILED_HINT,
                                        focusedNode.getHintText());
                            }
                            dataBundle.putInt(START_OF_SELECTION, focusedNode.getTextSelectionStart());
                            dataBundle.putInt(END_OF_SELECTION, focusedNode.getTextSelectionEnd());
                            Message textUpdatedMessage = Message.obtain(textHandler, MESSAGE_PROCESS_TEXT);
                            textUpdatedMessage.setData(dataBundle);
                            textHandler.removeMessages(MESSAGE_PROCESS_TEXT);
                            textHandler.sendMessage(textUpdatedMessage);
                        }
                    }
                    break;
            }
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // Removes this service as clipboard listener.
        clipboardManager.removePrimaryClipChangedListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Resources res = getResources();
        // Resources are updated for the new configuration first, so R.bool.isNight reflects the
        // new night mode.
        res.updateConfiguration(newConfig, Resources.getSystem().getDisplayMetrics());
        boolean isNight = getResources().getBoolean(R.bool.isNight);
        Log.d(logTag, String.format("onConfigurationChanged: isNight: %b", isNight));
        // OverlayController listens for these and re-themes the overlays.
        sendBroadcast(new Intent(isNight ? "ACTION_SET_OVERLAY_UI_NIGHT_MODE_YES" : "ACTION_SET_OVERLAY_UI_NIGHT_MODE_NO"));
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            Log.d(logTag, "onConfigurationChanged: changed to landscape orientation");
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            Log.d(logTag, "onConfigurationChanged: changed to portraint orientation");

        // Copies the current display size into each overlay's metrics, so later placement clamps
        // use the rotated width and height. Both orientation branches make the same copy, and an
        // undefined orientation leaves the old metrics.
        if (overlayManager != null) {
            OverlayController controller = overlayManager;
            int orientation = newConfig.orientation;

            FabOverlay fabOverlay = controller.fabOverlay;
            DisplayMetrics fabMetrics = new DisplayMetrics();
            fabOverlay.windowManager.getDefaultDisplay().getMetrics(fabMetrics);
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                fabOverlay.metrics.heightPixels = fabMetrics.heightPixels;
                fabOverlay.metrics.widthPixels = fabMetrics.widthPixels;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                fabOverlay.metrics.heightPixels = fabMetrics.heightPixels;
                fabOverlay.metrics.widthPixels = fabMetrics.widthPixels;
            }

            SuggestionOverlay listOverlay = controller.phraseListOverlay;
            DisplayMetrics listMetrics = new DisplayMetrics();
            listOverlay.windowManager.getDefaultDisplay().getMetrics(listMetrics);
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                listOverlay.metrics.heightPixels = listMetrics.heightPixels;
                listOverlay.metrics.widthPixels = listMetrics.widthPixels;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                listOverlay.metrics.heightPixels = listMetrics.heightPixels;
                listOverlay.metrics.widthPixels = listMetrics.widthPixels;
            }

            if (AppUtils.isAtLeastOreo()) {
                PositionalShortcutWindow positionalWindow = controller.positionalShortcutWindow;
                DisplayMetrics positionalMetrics = new DisplayMetrics();
                positionalWindow.windowManager.getDefaultDisplay().getMetrics(positionalMetrics);
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    positionalWindow.metrics.heightPixels = positionalMetrics.heightPixels;
                    positionalWindow.metrics.widthPixels = positionalMetrics.widthPixels;
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    positionalWindow.metrics.heightPixels = positionalMetrics.heightPixels;
                    positionalWindow.metrics.widthPixels = positionalMetrics.widthPixels;
                }
            }
            // From N the assistant learns the orientation and rebuilds its layout.
            if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.N)) {
                controller.inputAssistantOverlay.isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
                controller.inputAssistantOverlay.refreshLayout(true);
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLoadComplete(Loader loader, Object data) {
        // Phrase changes replace the matcher's shortcut map and send the left-key code to the
        // assistant; clipboard changes, from N, rebuild both clipboard maps and send the right-key
        // code. The cursor passed in data is not read.
        if (loader.getId() == PHRASES_LOADER) {
            Log.d(logTag, "onLoadComplete: phrases changed");
            phraseMatcher.shortcutIds = phraseRepository.getShortcutIdMap("shortcut");
            Message msgUpdatePhraseListSuggestion = overlayHandler.obtainMessage(MESSAGE_OVERLAY_UI_MANAGEMENT);
            msgUpdatePhraseListSuggestion.arg1 = MESSAGE_SHOW_INPUT_ASSISTANT;
            msgUpdatePhraseListSuggestion.arg2 = MESSAGE_INPUT_ASSISTANT_PRESS_LEFT;
            overlayHandler.sendMessage(msgUpdatePhraseListSuggestion);

        } else if (loader.getId() == CLIPBOARD_HISTORY_LOADER) {
            Log.d(logTag, "onLoadComplete: clipboard history changed");
            if (AppUtils.isNougatOrLater()) {
                clipboardIdsByText = phraseRepository.getClipboardIdMap
                        ("copied_at DESC");
                clipboardTimestamps = phraseRepository.getClipboardTimestampMap
                        ("copied_at");
                Message msgShowClipboardSuggestion = overlayHandler.obtainMessage(MESSAGE_OVERLAY_UI_MANAGEMENT);
                msgShowClipboardSuggestion.arg1 = MESSAGE_SHOW_INPUT_ASSISTANT;
                msgShowClipboardSuggestion.arg2 = MESSAGE_INPUT_ASSITANT_PRESS_RIGHT;
                overlayHandler.sendMessage(msgShowClipboardSuggestion);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Announces the stop, then unregisters both receivers; the controller registered itself on
        // its own context, so it is unregistered there.
        sendBroadcast(new Intent("ACCESSIBILITY_SERVICE_DISABLED"));
        unregisterReceiver(broadcastReceiver);
        if (overlayManager != null) {
            OverlayController controller = overlayManager;
            controller.context.unregisterReceiver(controller);
        }
        // Listeners are removed before cancelling, so no late result reaches onLoadComplete during
        // teardown.
        if (phraseLoader != null) {
            phraseLoader.unregisterListener(this);
            phraseLoader.cancelLoad();
            phraseLoader.stopLoading();
        }

        if (clipboardLoader != null) {
            clipboardLoader.unregisterListener(this);
            clipboardLoader.cancelLoad();
            clipboardLoader.stopLoading();
        }
        // Removed here as well as in unbindService.
        clipboardManager.removePrimaryClipChangedListener(this);
        // Both handler threads end once the work already queued on them is done.
        textHandler.getLooper().quitSafely();
        overlayHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    @Override
    public void onPrimaryClipChanged() {
        // Called by the clipboard manager on each primary clip change while this service is
        // registered.
        handleClipboardChange();
    }

    @Override
    public final void onCancel() {
        // Only logs; MESSAGE_PROCESS_TEXT keeps matching after calling it.
        Log.d(logTag, "fieldEmptied: field emptied");
    }

    @Override
    public final void onExpanded(ExpansionState detailsObject) {
        // Called from MESSAGE_PROCESS_TEXT on the text thread. The replacement message is built up
        // front but sent to the main handler only on the immediate paths.
        Phrase matchedPhrase = detailsObject.matchedPhrase;
        String matchedText = detailsObject.typedShortcut;
        Message message = Message.obtain(mainHandler, MESSAGE_REPLACE_TARGET);
        message.obj = detailsObject;
        boolean selectionAvailable = detailsObject.isSelection;
        String replacement = detailsObject.processedPhrase;
        // This is stored before any branch, so undo, applyLastReplacement and list selection can
        // work from this match even when it was only previewed.
        lastReplacement = detailsObject;
        // A phrase that does not expand immediately is only previewed when overlays are on;
        // applyLastReplacement can later send it from lastReplacement. The positional preview needs
        // O and character bounds; otherwise the floating expand button is shown.
        if (!matchedPhrase.expands_immediately && settings.overlayEnabled) {
            if (AppUtils.isAtLeastOreo()) {
                RectF anchorPosition = getCharacterBounds(detailsObject.startOfTypedShortcut);
                if (anchorPosition != null)
                    showPositionalShortcut(anchorPosition, matchedPhrase,
                            replacement, detailsObject.matchedClassification,
                            OUI_SHOW_EXPANSION_PREVIEW);
                else
                    showOverlayCommand(OUI_COMMAND_SHOW_EXPAND_BUTTON);
            } else
                showOverlayCommand(OUI_COMMAND_SHOW_EXPAND_BUTTON);
        } else {
            // Expanding paths first hide the floating button. With inline expansion on and a
            // phrase that does not expand within words, the replacement is sent only when the
            // state records trigger characters; undo is then offered, showing the typed shortcut,
            // when undo and overlays are on and suggestions are not hidden.
            postWindowCommand(MESSAGE_SHOW_OVERLAY_LAUNCH_BUTTON);
            if (settings.inlineExpansion && !matchedPhrase.expands_within_word) {
                if (detailsObject.hasExpansionTriggerChars) {
                    // Any queued replacement is dropped, so only this match is written.
                    mainHandler.removeMessages(MESSAGE_REPLACE_TARGET);
                    mainHandler.sendMessage(message);

                    if (settings.undoEnabled && settings.overlayEnabled
                            && !settings.hideSuggestions)
                        if (AppUtils.isAtLeastOreo()) {
                            RectF anchorPosition = getCharacterBounds(detailsObject.startOfTypedShortcut);
                            if (anchorPosition != null)
                                showPositionalShortcut(anchorPosition, matchedPhrase,
                                        matchedText, null, OUI_SHOW_UNDO_BUTTON);
                            else
                                showOverlayCommand(OUI_COMMAND_SHOW_UNDO_BUTTON);
                        } else
                            showOverlayCommand(OUI_COMMAND_SHOW_UNDO_BUTTON);
                }
            } else if (!selectionAvailable) {
                // Otherwise the replacement is sent at once unless the match came from a
                // selection; for example, with inline expansion off, a typed shortcut whose phrase
                // expands immediately is replaced here.
                mainHandler.removeMessages(MESSAGE_REPLACE_TARGET);
                mainHandler.sendMessage(message);
            }
        }
    }

    @Override
    public final void onPhraseSelected(Phrase phrase, boolean isTriggerdWhileTyping) {
        // Ignored until a preview has been stored. A list phrase closes the current list and opens
        // this phrase's list, anchored at the preview's shortcut start from O.
        if (suggestionReplacement != null)
            if (phrase.is_list) {
                postWindowCommand(MESSAGE_SHOW_PHRASE_LIST_OVERLAY);
                if (AppUtils.isAtLeastOreo()) {
                    RectF anchorPosition = getCharacterBounds(suggestionReplacement.startOfTypedShortcut);
                    showPhraseListWindow(anchorPosition, phrase,
                            false);
                } else
                    showPhraseListWindow(null, phrase,
                            false);
            } else {
                // Picked while typing: the node is refreshed and the phrase text replaces the
                // node's current selection, with the hint passed when the field is showing one;
                // the result is not stored in lastReplacement.
                if (isTriggerdWhileTyping) {
                    try {
                        focusedNode.refresh();
                        CharSequence hint = AppUtils.isAtLeastOreo()
                                && focusedNode.isShowingHintText() ? focusedNode.getHintText() : null;
                        ExpansionState expansionState = phraseMatcher.getTextReplacement(
                                phrase.phrase, phrase,
                                focusedNode.getTextSelectionStart(),
                                focusedNode.getTextSelectionEnd(),
                                focusedNode.getTextSelectionStart(),
                                focusedNode.getText(),
                                hint);
                        Message message = Message.obtain(mainHandler, MESSAGE_REPLACE_TARGET);
                        message.obj = expansionState;
                        mainHandler.removeMessages(MESSAGE_REPLACE_TARGET);
                        mainHandler.sendMessage(message);
                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    }
                } else {
                    // Otherwise the phrase replaces the preview's shortcut range and becomes
                    // lastReplacement so undo can reverse it. With undo on, the undo window is
                    // anchored one character before the replaced range's end: an end of 10 anchors
                    // at index 9, and ends of 0 or 1 at index 0.
                    ExpansionState expansionDetails = phraseMatcher.getTextReplacement
                            (phrase, suggestionReplacement.typedShortcut,
                                    suggestionReplacement.startOfReplacementTarget,
                                    suggestionReplacement.endOfReplacementTarget,
                                    suggestionReplacement.startOfSelection,
                                    suggestionReplacement.textOnField);
                    Message operationMessage = Message.obtain(mainHandler, MESSAGE_REPLACE_TARGET);
                    operationMessage.obj = expansionDetails;
                    lastReplacement = expansionDetails;
                    mainHandler.removeMessages(MESSAGE_REPLACE_TARGET);
                    mainHandler.sendMessage(operationMessage);
                    if (settings.undoEnabled) {
                        int replacementEnd = lastReplacement.endOfReplacementTarget;
                        String typedShortcut = lastReplacement.typedShortcut;
                        if (AppUtils.isAtLeastOreo()) {
                            Log.d(logTag, String.format("onSuggestionItemClicked: endOfReplacedPhrase = %d", replacementEnd));
                            RectF anchorPosition = getCharacterBounds(replacementEnd > 1 ? replacementEnd - 1 : 0);
                            if (anchorPosition != null)
                                showPositionalShortcut(anchorPosition, phrase,
                                        typedShortcut, null, OUI_SHOW_UNDO_BUTTON);
                            else {
                                Log.d(logTag, "onSuggestionItemClicked: suggetion position is null");
                                showOverlayCommand(OUI_COMMAND_SHOW_UNDO_BUTTON);
                            }
                        } else
                            showOverlayCommand(OUI_COMMAND_SHOW_UNDO_BUTTON);
                    }
                }
            }
    }

    @Override
    public final void onListItemSelected(PhraseListItem item, Phrase phrase,
                                         boolean isTypingShortcut, boolean fromPhrase) {
        // Handles a pick from a phrase list and is ignored until a preview exists. Picked while
        // typing, the item's content replaces the node's current selection, read fresh from the
        // node.
        if (suggestionReplacement != null)
            if (isTypingShortcut) {
                try {
                    focusedNode.refresh();
                    CharSequence hint = AppUtils.isAtLeastOreo()
                            && focusedNode.isShowingHintText() ? focusedNode.getHintText() : null;
                    ExpansionState expansionState = phraseMatcher.getTextReplacement(
                            item.item_content, phrase,
                            focusedNode.getTextSelectionStart(),
                            focusedNode.getTextSelectionEnd(),
                            focusedNode.getTextSelectionStart(),
                            focusedNode.getText(),
                            hint);
                    Message message = Message.obtain(mainHandler, MESSAGE_REPLACE_TARGET);
                    message.obj = expansionState;
                    mainHandler.removeMessages(MESSAGE_REPLACE_TARGET);
                    mainHandler.sendMessage(message);
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                }
            } else {
                Log.d(logTag, String.format("overlayPhraseListItemSelected: typed => %b | replacementInfo == null => %b", fromPhrase, lastReplacement == null));
                // The outer check guarantees suggestionReplacement is set, so one of the two
                // branches below builds the state.
                ExpansionState expansionState = null;
                // When fromPhrase is true and an expansion is stored, the last expansion is the
                // target; otherwise the last preview is used.
                if (fromPhrase && lastReplacement != null) {
                    expansionState = phraseMatcher.getTextReplacement(phrase,
                            lastReplacement.typedShortcut, item,
                            lastReplacement.startOfReplacementTarget,
                            lastReplacement.endOfReplacementTarget,
                            lastReplacement.startOfSelection,
                            lastReplacement.textOnField);
                    Log.d(logTag, String.format("overlayPhraseItemSelected: 1. typedShortcut = %s", expansionState.typedShortcut));
                } else if (suggestionReplacement != null) {
                    expansionState = phraseMatcher.getTextReplacement(phrase,
                            suggestionReplacement.typedShortcut, item,
                            suggestionReplacement.startOfReplacementTarget,
                            suggestionReplacement.endOfReplacementTarget,
                            suggestionReplacement.startOfSelection,
                            suggestionReplacement.textOnField);
                    Log.d(logTag, String.format("overlayPhraseItemSelected: 2. typedShortcut = %s", expansionState.typedShortcut));
                }
                // The result becomes lastReplacement, is sent for writing and gets the same undo
                // window as onPhraseSelected.
                Message operationMessage = Message.obtain(mainHandler, MESSAGE_REPLACE_TARGET);
                operationMessage.obj = expansionState;
                lastReplacement = expansionState;
                mainHandler.removeMessages(MESSAGE_REPLACE_TARGET);
                mainHandler.sendMessage(operationMessage);
                if (settings.undoEnabled) {
                    int replacementEnd = lastReplacement.endOfReplacementTarget;
                    String typedShortcut = lastReplacement.typedShortcut;
                    if (AppUtils.isAtLeastOreo()) {
                        Log.d(logTag, String.format("overlayPhraseListItemSelected: undoing phrase-list selection and typed shortcut is %s", typedShortcut));
                        RectF anchorPosition = getCharacterBounds(replacementEnd > 1 ? replacementEnd - 1 : 0);
                        if (anchorPosition != null)
                            showPositionalShortcut(anchorPosition, phrase,
                                    typedShortcut, null, OUI_SHOW_UNDO_BUTTON);
                        else
                            showOverlayCommand(OUI_COMMAND_SHOW_UNDO_BUTTON);
                    } else
                        showOverlayCommand(OUI_COMMAND_SHOW_UNDO_BUTTON);
                }
            }
    }

    @Override
    public final void performUndo() {
        // Rebuilds the earlier text: in the full field text that was written, the replaced range
        // is swapped back for the typed shortcut. For "ok be right back " with range 3 to 16 and
        // shortcut "brb", that gives "ok brb ".
        if (lastReplacement != null && lastReplacement.replacementText != null) {
            Phrase phrase = lastReplacement.matchedPhrase;
            CharSequence originalText = lastReplacement.typedShortcut;
            SpannableStringBuilder replacementText = new SpannableStringBuilder(lastReplacement.replacementText);
            CharSequence deSystemifiedText = replacementText.replace(
                    lastReplacement.startOfReplacementTarget,
                    lastReplacement.endOfReplacementTarget,
                    lastReplacement.typedShortcut);
            // A whitespace last character, the trigger, is removed. For example, "ok brb " becomes
            // "ok brb".
            if (deSystemifiedText.length() > 0 && Character.isWhitespace(deSystemifiedText.charAt(deSystemifiedText.length() - 1)))
                deSystemifiedText = deSystemifiedText.subSequence(0, deSystemifiedText.length() - 1);
            // The field is restored only when the phrase does not expand immediately or inline
            // expansion is on.
            if (!phrase.expands_immediately || settings.inlineExpansion)
                if (deSystemifiedText != null) {
                    Bundle arguments = new Bundle();
                    arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, deSystemifiedText);
                    try {
                        if (focusedNode != null) {
                            focusedNode.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
                            // The cursor returns to just after the restored shortcut: start 3 plus
                            // the three characters of "brb" gives 6. Below N it moves only with
                            // selectionReplaceEnabled and a match not at the end.
                            int textEnd = lastReplacement.startOfReplacementTarget + originalText.length();
                            if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.N)) {
                                Bundle selectionBounds = new Bundle();
                                Log.d(logTag, String.format("performUndo: endofTriggerText %d", textEnd));
                                selectionBounds.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, textEnd);
                                selectionBounds.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, textEnd);
                                focusedNode.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, selectionBounds);
                            } else {
                                if (settings.selectionReplaceEnabled && !lastReplacement.isMatchAtEnd) {
                                    Bundle selectionBounds = new Bundle();
                                    selectionBounds.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT,
                                            lastReplacement.startOfReplacementTarget);
                                    selectionBounds.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT,
                                            textEnd);
                                    focusedNode.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, selectionBounds);
                                    focusedNode.performAction(AccessibilityNodeInfo.ACTION_CLEAR_FOCUS);
                                    focusedNode.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
                                }
                            }
                            // The node is recycled after its last action here; later writes use
                            // whatever focusedNode the next event stores.
                            focusedNode.recycle();
                        }
                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    }
                    // The usage count and saved characters go down by the amounts
                    // MESSAGE_REPLACE_TARGET added.
                    phrase.usageCount -= 1;
                    settings.putInt(KEY_AMOUNT_OF_CHARACTERS_SAVED, settings.savedCharacters - lastReplacement.replacementText.length());
                    phraseRepository.updatePhrase(phrase);
                }
        } else
            Log.d(logTag, "performUndo: no replacement info");
        // The floating button is hidden whether or not anything was undone.
        postWindowCommand(MESSAGE_SHOW_OVERLAY_LAUNCH_BUTTON);
    }

    @Override
    public void removeTypedShortcut(boolean suggestion) {
        // true picks the stored preview, false the last expansion; TextExpander.removeSelection
        // builds the state that MESSAGE_REPLACE_TARGET then writes.
        if (suggestion) {
            ExpansionState expansionState = TextExpander.removeSelection(suggestionReplacement);
            Message operationMessage = Message.obtain(mainHandler, MESSAGE_REPLACE_TARGET);
            operationMessage.obj = expansionState;
            mainHandler.removeMessages(MESSAGE_REPLACE_TARGET);
            mainHandler.sendMessage(operationMessage);
        } else {
            ExpansionState expansionState = TextExpander.removeSelection(lastReplacement);
            Message operationMessage = Message.obtain(mainHandler, MESSAGE_REPLACE_TARGET);
            operationMessage.obj = expansionState;
            mainHandler.removeMessages(MESSAGE_REPLACE_TARGET);
            mainHandler.sendMessage(operationMessage);
        }
    }

    @Override
    public void applyLastReplacement() {
        // Writes the stored lastReplacement, such as one onExpanded only previewed, then offers
        // undo anchored one character before the end of the replaced range, falling back to the
        // floating button.
        if (lastReplacement != null) {
            Message operationMessage = Message.obtain(mainHandler, MESSAGE_REPLACE_TARGET);
            operationMessage.obj = lastReplacement;
            mainHandler.removeMessages(MESSAGE_REPLACE_TARGET);
            mainHandler.sendMessage(operationMessage);
            if (settings.undoEnabled) {
                if (AppUtils.isAtLeastOreo()) {
                    String typedShortcut = lastReplacement.typedShortcut;
                    int replacementEnd = lastReplacement.endOfReplacementTarget;
                    Phrase matchedPhrase = lastReplacement.matchedPhrase;
                    Log.d(logTag, String.format("onSuggestionItemClicked: endOfReplacedPhrase = %d", replacementEnd));
                    RectF anchorPosition = getCharacterBounds(replacementEnd > 1 ? replacementEnd - 1 : 0);
                    if (anchorPosition != null)
                        showPositionalShortcut(anchorPosition, matchedPhrase,
                                typedShortcut, null, OUI_SHOW_UNDO_BUTTON);
                    else
                        showOverlayCommand(OUI_COMMAND_SHOW_UNDO_BUTTON);
                } else
                    showOverlayCommand(OUI_COMMAND_SHOW_UNDO_BUTTON);
            }

        }
    }

    @Override
    public final void onPhraseListFound(ExpansionState expansionDetails) {
        // Kept as lastReplacement so openMatchedPhraseList can later open the list for this phrase.
        lastReplacement = expansionDetails;
        // The list marker is anchored at the shortcut start from O when bounds are found;
        // otherwise the floating list button is shown.
        int startOfTypedShortcut = expansionDetails.startOfTypedShortcut;
        if (AppUtils.isAtLeastOreo()) {
            RectF anchorPosition = getCharacterBounds(startOfTypedShortcut);
            if (anchorPosition != null)
                showPositionalShortcut(anchorPosition, expansionDetails.matchedPhrase,
                        expansionDetails.typedShortcut, null, OUI_SHOW_PHRASE_LIST_ICON);
            else
                showOverlayCommand(OUI_COMMAND_SHOW_PHRASE_LIST_BUTTON);
        } else
            showOverlayCommand(OUI_COMMAND_SHOW_PHRASE_LIST_BUTTON);
    }

    @Override
    public void onPreview(ExpansionState expansionDetails) {
        // Stores each preview as suggestionReplacement. A query with matching phrases and at least
        // two characters shows the suggestion marker when overlays are on; a one-character query
        // hides the positional window and button, and the list unless it is showing. No matches
        // hide all three, so "b" hides, while "br" with one match shows the marker.
        suggestionReplacement = expansionDetails;
        String query = expansionDetails.typedShortcut;
        int messageCommand;
        if (query != null) {
            query = query.trim();
            // The match count comes from searchPhrases on the shortcut column with the trimmed
            // query.
            int matchCount = phraseRepository.searchPhrases("shortcut",
                    query == null ? null : query.trim()).size();
            int queryLenght = query.length();
            if (matchCount > 0) {
                AppUtils.isAlwaysEnabled();
                sendBroadcast(taskerQueryIntent);
                if (queryLenght >= 2) {
                    if (settings.overlayEnabled) {
                        messageCommand = OUI_COMMAND_SHOW_SUGGESTION_WINDOWN_BUTTON;
                        if (AppUtils.isAtLeastOreo()) {
                            RectF anchorPosition = getCharacterBounds(expansionDetails.startOfTypedShortcut);
                            if (anchorPosition != null)
                                showPositionalShortcut(anchorPosition, null,
                                        query, null, OUI_SHOW_SUGGESTION_WINDOWN_ICON);
                            else
                                showOverlayCommand(messageCommand);
                        } else
                            showOverlayCommand(messageCommand);
                    }
                } else {
                    if (overlayManager != null)
                        if (!overlayManager.isPhraseListShowing())
                            postWindowCommand(MESSAGE_SHOW_PHRASE_LIST_OVERLAY);
                    postWindowCommand(MESSAGE_SHOW_POSITIONAL_SHORTCUT);
                    postWindowCommand(MESSAGE_SHOW_OVERLAY_LAUNCH_BUTTON);
                }
            } else {
                postWindowCommand(MESSAGE_SHOW_PHRASE_LIST_OVERLAY);
                postWindowCommand(MESSAGE_SHOW_POSITIONAL_SHORTCUT);
                postWindowCommand(MESSAGE_SHOW_OVERLAY_LAUNCH_BUTTON);
            }
        }
    }

    @Override
    public void openSuggestionList() {
        // Opens the suggestion list for the preview's typed shortcut, anchored at its start from
        // O; does nothing before any preview.
        if (suggestionReplacement != null) {
            if (AppUtils.isAtLeastOreo()) {
                RectF anchorPosition = getCharacterBounds(suggestionReplacement.startOfTypedShortcut);
                showSuggestionList(anchorPosition, suggestionReplacement.typedShortcut);
            } else
                showSuggestionList(null, suggestionReplacement.typedShortcut);
        }
    }

    @Override
    public void openMatchedPhraseList() {
        // Opens the list for the phrase in lastReplacement, as stored by onPhraseListFound, with
        // the typed-shortcut flag set.
        if (lastReplacement != null) {
            if (AppUtils.isAtLeastOreo()) {
                RectF anchorPosition = getCharacterBounds(lastReplacement.startOfTypedShortcut);
                showPhraseListWindow(anchorPosition, lastReplacement.matchedPhrase, true);
            } else
                showPhraseListWindow(null, lastReplacement.matchedPhrase, true);
        }
    }

    @Override
    public void onOverlayRemoved() {
        // Clears the tracked overlay directly, on the caller's thread rather than through the
        // overlay handler.
        overlayManager.currentOverlay = null;
    }


}
