/*
 * Shows a floating shortcut bubble through the window manager as a non-focusable accessibility
 * overlay anchored at the top-start corner. Taps on the container or the action icon go through
 * handleAction, which picks an ExpansionListener action from interactionMode. The launch icon
 * defers to launchListener. A long press on the container in preview mode drags clipText out as
 * plain text. Tap paths hide the window before calling out, and hide notifies the
 * ExpansionListener once per visible period.
 */
package com.teldavo.texpandpro.ui.overlay;

import android.content.ClipData;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.core.AnchorParser;
import com.teldavo.texpandpro.core.listeners.ExpansionListener;
import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.utils.AppPreferences;
import com.teldavo.texpandpro.utils.AppUtils;

import static com.teldavo.texpandpro.core.TextExpansionAccessibilityServicePro.OUI_SHOW_EXPANSION_PREVIEW;
import static com.teldavo.texpandpro.core.TextExpansionAccessibilityServicePro.OUI_SHOW_PHRASE_LIST_ICON;
import static com.teldavo.texpandpro.core.TextExpansionAccessibilityServicePro.OUI_SHOW_SUGGESTION_WINDOWN_ICON;
import static com.teldavo.texpandpro.core.TextExpansionAccessibilityServicePro.OUI_SHOW_UNDO_BUTTON;

public class PositionalShortcutWindow extends OverlayWindow implements View.OnClickListener,
        View.OnLongClickListener {
    public static final String TAG = PositionalShortcutWindow.class.getSimpleName();
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public DisplayMetrics metrics = new DisplayMetrics();
    public View rootView;
    public ImageView suggestionIcon;
    public TextView text;
    public ImageView actionIcon;
    public ImageView launchIcon;
    public Context context;
    public Phrase phrase;
    public String clipText;
    public boolean visible;
    public View.OnClickListener launchListener;
    private ExpansionListener actionHandler;
    private AnchorParser valueSource;
    private RelativeLayout actionContainer;
    /**
     * Chooses what handleAction does with a tap and starts at 4004. A value that matches no case
     * makes taps do nothing and leaves the window open.
     */
    public int interactionMode = 4004;
    private AppPreferences preferences;

    public PositionalShortcutWindow(Context context, ExpansionListener actionHandler) {
        // Both arguments are required; either one being null throws IllegalArgumentException
        // before anything is built.
        if (context == null || actionHandler == null) {
            throw new IllegalArgumentException();
        }

        this.context = context;
        this.actionHandler = actionHandler;
        this.preferences = AppPreferences.getInstance(context);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Get the screen real estate available
        windowManager.getDefaultDisplay().getMetrics(metrics);

        valueSource = AnchorParser.getInstance(context);

        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // The x and y in layoutParams are offsets from the top-start corner.
        layoutParams.gravity = Gravity.TOP | Gravity.START;

        rootView = LayoutInflater.from(context).
                inflate(R.layout.overlay_positional_shortcut_layout, null);

        actionContainer = rootView.findViewById(R.id.actionContainer);
        suggestionIcon = rootView.findViewById(R.id.suggestionIcon);
        text = rootView.findViewById(R.id.text);
        actionIcon = rootView.findViewById(R.id.actionIcon);
        launchIcon = rootView.findViewById(R.id.launchWithApp);

        actionContainer.setOnClickListener(this);
        actionContainer.setOnLongClickListener(this);
        actionIcon.setOnClickListener(this);
        launchIcon.setOnClickListener(this);

        AppUtils.isAlwaysEnabled();
        // Starts with the light colours; the change lands once the posted Runnable runs.
        applyTheme(1);
    }

    private void handleAction(int id) {
        // Each tap case hides first, so the overlay is removed, and onOverlayRemoved has fired if
        // it was visible, before the requested action starts.
        switch (interactionMode) {
            // A tap on the container applies the previewed replacement; a tap on the action icon
            // only dismisses.
            case OUI_SHOW_EXPANSION_PREVIEW: {
                hide();
                if (id == R.id.actionContainer) {
                    actionHandler.applyLastReplacement();
                }
                break;
            }
            // Any tap undoes the last replacement.
            case OUI_SHOW_UNDO_BUTTON: {
                hide();
                actionHandler.performUndo();
                break;
            }
            // A tap on the action icon only dismisses; a tap on the container opens the suggestion
            // list.
            case OUI_SHOW_SUGGESTION_WINDOWN_ICON: {
                if (id == R.id.actionIcon) {
                    hide();
                    break;
                }
                hide();
                actionHandler.openSuggestionList();
                break;
            }
            // Same split as 4002, but the container opens the matched phrase list.
            case OUI_SHOW_PHRASE_LIST_ICON: {
                if (id == R.id.actionIcon) {
                    hide();
                    break;
                }
                hide();
                actionHandler.openMatchedPhraseList();
                break;
            }
        }
    }

    @Override
    public final void hide() {
        // Because of the visible guard, repeated calls remove the view and fire onOverlayRemoved
        // only once.
        if (visible) {
            // Cleared before removeView, so a hide call made again during removal or from
            // onOverlayRemoved finds it false and does nothing.
            visible = false;
            windowManager.removeView(rootView);
            actionHandler.onOverlayRemoved();
        }
    }

    // 2 selects the dark colours, 1 the light ones
    public final void applyTheme(final int theme) {
        AppUtils.isAlwaysEnabled();
        // Runs through the root view's message queue, so the colour changes happen on its UI
        // thread after pending work. A theme other than 1 or 2 changes nothing.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (theme == 2) {
                    rootView.setBackground(context.getDrawable(R.drawable.overlay_positional_bg_dark));
                    text.setTextColor(context.getColor(R.color.white));
                    suggestionIcon.setColorFilter(context.getColor(R.color.mercury));
                    actionIcon.setColorFilter(context.getColor(R.color.light_green));
                } else if (theme == 1) {
                    rootView.setBackground(context.getDrawable(R.drawable.overlay_positional_bg));
                    text.setTextColor(context.getColor(R.color.black));
                    suggestionIcon.setColorFilter(context.getColor(R.color.dove_gray));
                    actionIcon.setColorFilter(context.getColor(R.color.primary));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionContainer: {
                handleAction(v.getId());
                break;
            }
            case R.id.actionIcon: {
                handleAction(v.getId());
                break;
            }
            case R.id.launchWithApp: {
                // Without a launchListener the tap is ignored and the window stays open. With one,
                // the window is hidden before the listener runs.
                if (launchListener != null) {
                    Log.d(TAG, "onClick: launching classification");
                    hide();
                    launchListener.onClick(v);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        boolean handled = false;

        // Only a long press on the container in preview mode starts a drag. Any other long press
        // returns false and so is not consumed.
        if (v.getId() == R.id.actionContainer && interactionMode == OUI_SHOW_EXPANSION_PREVIEW) {
            actionHandler.removeTypedShortcut(false);

            View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(v);

            // DRAG_FLAG_GLOBAL lets the plain-text clip, labelled with the package name, be
            // dropped into other apps' windows. The overlay hides only after the drag has started,
            // and returning true keeps a click from following the long press.
            v.startDragAndDrop(ClipData.newPlainText(context.getPackageName(), clipText), dragShadowBuilder, null,
                    View.DRAG_FLAG_GLOBAL);

            hide();
            handled = true;
        }

        return handled;
    }
}
