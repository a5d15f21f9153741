/*
 * Manages the overlay windows the accessibility service shows and reacts to the app's night mode
 * broadcasts. The constructor builds the overlays the running Android version allows and registers
 * this object as a receiver. Both show methods hide any other current overlay, then show the
 * SuggestionOverlay, which serves the items of a list phrase and shortcut search results alike.
 * The hide methods hide their own overlay and reset currentOverlay. onReceive reapplies the theme
 * when night mode changes.
 */
package com.teldavo.texpandpro.core;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;

import com.teldavo.texpandpro.core.listeners.ExpansionListener;
import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.ui.overlay.FabOverlay;
import com.teldavo.texpandpro.ui.overlay.InputAssistantOverlay;
import com.teldavo.texpandpro.ui.overlay.OverlayPermissionWindow;
import com.teldavo.texpandpro.ui.overlay.OverlayWindow;
import com.teldavo.texpandpro.ui.overlay.PositionalShortcutWindow;
import com.teldavo.texpandpro.ui.overlay.SuggestionOverlay;
import com.teldavo.texpandpro.utils.AppUtils;

import java.lang.ref.WeakReference;

public final class OverlayController extends BroadcastReceiver {

    String TAG = this.getClass().getSimpleName();
    Context context;

    FabOverlay fabOverlay;

    InputAssistantOverlay inputAssistantOverlay;
    SuggestionOverlay phraseListOverlay;

    PositionalShortcutWindow positionalShortcutWindow;

    OverlayPermissionWindow permissionWindow;

    // The overlay window currently on screen, if any.
    OverlayWindow currentOverlay = null ;

    private ExpansionListener service;

    /**
     * The referenced service must still be alive and must be a
     * TextExpansionAccessibilityServicePro, since the reference is read without a null check and
     * cast to that class; its base context is shared by all overlays.
     */
    public OverlayController(WeakReference<AccessibilityService> accessibilityServiceWeakReferences) {
        context = accessibilityServiceWeakReferences.get().getBaseContext();
        service = (TextExpansionAccessibilityServicePro) accessibilityServiceWeakReferences.get();
        fabOverlay = new FabOverlay(context, service);

        // positionalShortcutWindow exists only on Oreo and later. Its callers repeat the version
        // check before using it.
        if(AppUtils.isAtLeastOreo()) {
            positionalShortcutWindow = new PositionalShortcutWindow(context, service);
        }

        // Below Nougat these two overlays stay null, which is why hideInputAssistant checks for
        // null.
        if(AppUtils.isNougatOrLater()) {
            inputAssistantOverlay = new InputAssistantOverlay(context, service);
            permissionWindow = new OverlayPermissionWindow(context, service);

        }

        // Created on every version, so the show methods and hidePhraseList use it without a
        // version check.
        phraseListOverlay = new SuggestionOverlay(context, service);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_SET_OVERLAY_UI_NIGHT_MODE_NO");
        intentFilter.addAction("ACTION_SET_OVERLAY_UI_NIGHT_MODE_YES");
        // Registered for the two night mode actions only. onReceive handles exactly those, sent by
        // this app alone, as for the service's own receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(this, intentFilter, "com.teldavo.texpandpro.permission.SERVICE_BROADCAST", null);
    }

    /**
     * Below Oreo this does nothing and leaves currentOverlay as it is; otherwise it clears
     * currentOverlay whichever overlay was current.
     */
    public final void hidePositionalShortcutWindow() {
        if (AppUtils.isAtLeastOreo()) {
            positionalShortcutWindow.hide();
            currentOverlay = null;
        }
    }

    public final void showPhraseList(RectF renderBounds, Phrase phrase, boolean showListOnlyUponAction) {

        // Only a different overlay is hidden; if the suggestion overlay is already current it
        // stays up and is refilled below.
        if (currentOverlay != null && currentOverlay instanceof SuggestionOverlay == false) {
            currentOverlay.hide();
        }

        phraseListOverlay.show(renderBounds);
        // Items are set before resizeList, which reads adapter.items; in the other order the list
        // would be sized for the previous contents.
        phraseListOverlay.adapter.setItems(phraseListOverlay.database.getListItemsAsBase(phrase));
        phraseListOverlay.resizeList(phraseListOverlay.adapter.items.size());
        // closeOnAction is set only here; showSuggestions leaves it at whatever the last
        // showPhraseList call chose.
        phraseListOverlay.closeOnAction = showListOnlyUponAction;
        currentOverlay = phraseListOverlay;

    }

    public final void showSuggestions(RectF renderBounds, String searchQuery) {

        if (currentOverlay != null && !(currentOverlay instanceof SuggestionOverlay)) {
            currentOverlay.hide();
        }

        Log.d(SuggestionOverlay.TAG, String.format("showSuggestionList: showing suggestion with query %s we have %d results", searchQuery,
                phraseListOverlay.database.searchPhrasesAsBase("usage_count", searchQuery).size()));
        phraseListOverlay.show(renderBounds);
        // The trimmed query is matched against the shortcut column, so " ab " and "ab" give the
        // same results.
        phraseListOverlay.adapter.setItems(phraseListOverlay.database.searchPhrasesAsBase("shortcut", searchQuery.trim()));
        phraseListOverlay.resizeList(phraseListOverlay.adapter.items.size());
        currentOverlay = phraseListOverlay;
    }

    public final void hideFabOverlay() {
        fabOverlay.hide();
        currentOverlay = null;
    }

    /**
     * Below Nougat the overlay was never created, so only currentOverlay is reset.
     */
    public final void hideInputAssistant() {
        if(inputAssistantOverlay != null){
            inputAssistantOverlay.hide();
        }
        currentOverlay = null;
    }

    public final void hidePhraseList() {
        phraseListOverlay.hide();
        currentOverlay = null;
    }

    /**
     * True only when the suggestion overlay is current and pinned; after any hide method has reset
     * currentOverlay it returns false.
     */
    public final boolean isPhraseListShowing() {
        Log.d(TAG, String.format("isCurrentOverlayWindowList: is current overlay list = %b", currentOverlay instanceof SuggestionOverlay ));
        return currentOverlay instanceof SuggestionOverlay && phraseListOverlay.pinned;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: theme changed");
        // Actions other than the two night mode ones match no case and change nothing.
        switch (intent.getAction()) {
            case "ACTION_SET_OVERLAY_UI_NIGHT_MODE_YES":
                Log.d(TAG, "onReceive: setting to night mode");
                // API 26 is Oreo, the same condition under which positionalShortcutWindow was
                // created.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    positionalShortcutWindow.applyTheme(2);
                }
                // Both branches call the same static prepare methods, so they differ only in the
                // applyTheme argument: 2 for night mode on, 1 for off.
                SuggestionOverlay.prepare();
                FabOverlay.prepare();
                break;
            case "ACTION_SET_OVERLAY_UI_NIGHT_MODE_NO":
                Log.d(TAG, "onReceive: setting to not night mode");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    positionalShortcutWindow.applyTheme(1);
                }
                SuggestionOverlay.prepare();
                FabOverlay.prepare();
                break;
        }
    }
}
