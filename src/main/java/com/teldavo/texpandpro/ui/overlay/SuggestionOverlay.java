/*
 * Shows a draggable floating list of phrase suggestions over other apps. show and hide add and
 * remove rootView from the WindowManager and track windowShown, so each is a no-op when the window
 * is already in that state. SuggestionAdapter binds Phrase and PhraseListItem models into
 * SuggestionViewHolder rows, expanding each phrase through AnchorParser and, on Oreo and later,
 * the system text classifier. Row taps call back into the ExpansionListener, hiding the window
 * first unless it is pinned; tapping a list phrase replaces the rows with its items and resizes
 * the list. Long presses start a global drag of the row's shown text.
 */
package com.teldavo.texpandpro.ui.overlay;

import android.content.ClipData;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.textclassifier.TextClassification;
import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.core.AnchorParser;
import com.teldavo.texpandpro.core.listeners.ExpansionListener;
import com.teldavo.texpandpro.db.PhraseRepository;
import com.teldavo.texpandpro.models.BaseModel;
import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.models.PhraseListItem;
import com.teldavo.texpandpro.utils.AppPreferences;
import com.teldavo.texpandpro.utils.AppUtils;
import com.teldavo.texpandpro.utils.ListDividerDecoration;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

public class SuggestionOverlay extends OverlayWindow implements View.OnClickListener, View.OnTouchListener {

    public static final String TAG = SuggestionOverlay.class.getSimpleName();

    /**
     * When true, row taps and long presses leave the window open; hide clears it and updatePinIcon
     * recolors the pin button to match.
     */
    public boolean pinned;

    /**
     * Passed through to onListItemSelected; nothing in this class sets it, so it stays false
     * unless set from outside.
     */
    public boolean closeOnAction;

    public DisplayMetrics metrics = new DisplayMetrics();

    public WindowManager windowManager;

    public SuggestionAdapter adapter;

    private Context context;

    private ExpansionListener callback;

    private AppPreferences prefs;

    private AnchorParser expansionEngine;

    public PhraseRepository database;

    private TextClassificationManager classificationManager;

    /**
     * Created only on Oreo and later, and bind only calls classifyText on those versions.
     */
    private TextClassifier textClassifier;

    private WindowManager.LayoutParams layoutParams;

    private int listState = 1;

    private int startX = 0, startY = 0;

    private float touchX = 0, touchY = 0;

    /**
     * Static, so all SuggestionOverlay instances share the last inflated root view; the drag
     * listener in SuggestionViewHolder fades it through this field.
     */
    private static RelativeLayout rootView;

    private RecyclerView recyclerView;

    private ListDividerDecoration itemDecoration;

    private RelativeLayout bottomBar;

    private View windowDivider;

    /**
     * hasPosition records whether the current show was anchored to text bounds; windowShown tracks
     * whether rootView is attached to the window manager.
     */
    private boolean hasPosition, windowShown;

    private ImageView dragHandle, closeButton, pinButton;

    private Pattern variablePattern = Pattern.compile("\\%[A-Z0-9]*");


    public SuggestionOverlay(Context context, ExpansionListener callback) {
        // Throws only when both arguments are null.
        if (context == null && callback == null) throw new IllegalArgumentException();

        this.context = context;
        this.callback = callback;
        prefs = AppPreferences.getInstance(context);
        database = PhraseRepository.getInstance(context);
        adapter = new SuggestionAdapter(context, this);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        expansionEngine = AnchorParser.getInstance(context);
        if (AppUtils.isAtLeastOreo()) {
            classificationManager = context.getSystemService(TextClassificationManager.class);
            textClassifier = classificationManager.getTextClassifier();
        }

        // Same window choices as the floating button: accessibility overlay on Marshmallow and
        // later, not focusable, translucent.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                AppUtils.isSdkAtLeast(Build.VERSION_CODES.M) ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Top-start gravity makes x and y offsets from the screen's top-left corner, matching the
        // stored preference coordinates.
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.x = prefs.suggestionWindowX;
        layoutParams.y = prefs.suggestionWindowY;

        // Inflated with no parent because the window manager becomes its parent when show adds it.
        rootView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.overlay_list_window_layout, null);

        recyclerView = rootView.findViewById(R.id.windowList);
        itemDecoration = new ListDividerDecoration(context);
        recyclerView.addItemDecoration(itemDecoration);
        // LinearLayoutManager defaults to a vertical list.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        bottomBar = rootView.findViewById(R.id.bottomController);
        windowDivider = rootView.findViewById(R.id.windowDivider);

        dragHandle = rootView.findViewById(R.id.dragHandle);
        closeButton = rootView.findViewById(R.id.closeWindow);
        pinButton = rootView.findViewById(R.id.pinWindow);

        // Only the drag handle moves the window; pin and close taps go to onClick.
        dragHandle.setOnTouchListener(this);
        pinButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        if (AppUtils.isAtLeastOreo()) {
            dragHandle.setTooltipText(context.getString(R.string.move_window));
            closeButton.setTooltipText(context.getString(R.string.close_window));
        }

        AppUtils.isAlwaysEnabled();
    }

    public static void prepare() {

    }

    private void updatePinIcon() {
        // Primary color while pinned, mid gray otherwise.
        pinButton.setColorFilter(pinned ?
                context.getResources().getColor(R.color.primary) :
                context.getResources().getColor(R.color.mid_gray));
    }

    @Override
    public final void hide() {
        Log.d(TAG, "removeFromWindowManager: removing window");
        if (windowShown) {
            // Removal also unpins the window and recolors the pin, so the next show starts
            // unpinned; the adapter is emptied through a posted Runnable rather than inline.
            Runnable clearItems = new Runnable() {
                @Override
                public void run() {
                    adapter.setItems(new SparseArray<>());
                }
            };

            rootView.post(clearItems);
            windowManager.removeView(rootView);
            windowShown = false;
            pinned = false;
            updatePinIcon();
            callback.onOverlayRemoved();
        }
    }

    public final void resizeList(int count) {
        // Height grows with the row count up to maxListItems, after which the list scrolls.
        int maxItems = prefs.maxListItems;

        count = count < maxItems ? count : maxItems;
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();

        // Each row takes the divider inset plus the item height; e.g. with a 1px inset, 48px rows,
        // count 12 and maxListItems 5, the height is 49 * 5 = 245px.
        params.height = (context.getResources().getDimensionPixelSize(R.dimen.line_list_divider_inset)
                + context.getResources().getDimensionPixelSize(R.dimen.overlay_list_item_height))
                * count;
        recyclerView.setLayoutParams(params);
    }

    /**
     * With bounds, places the window at the text's top-left shifted to fit on screen; with null,
     * uses the saved preference position.
     */
    public final void show(RectF renderBounds) {
        if (!windowShown) {
            hasPosition = renderBounds != null;
            if (hasPosition) {
                // Measuring with UNSPECIFIED gives the content's natural size before the window is
                // added, and layout is needed because getWidth reads the laid-out size, not the
                // measured one.
                int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

                rootView.measure(measureSpec, measureSpec);
                rootView.layout(0, 0, rootView.getMeasuredWidth(), rootView.getMeasuredHeight());
                // Example with a 1080px-wide screen and a 400px-wide window: left 800 gives 1200
                // >= 1080, so left becomes 1080 - 400 - 50 = 630; a left of 20 is raised to 50.
                if ((int) renderBounds.left + rootView.getWidth() >= metrics.widthPixels) {
                    renderBounds.left = metrics.widthPixels - rootView.getWidth() - 50;
                }
                if (renderBounds.left < 50) renderBounds.left = 50;
                layoutParams.x = (int) renderBounds.left;
                // Only the horizontal position is corrected; top is used as given.
                layoutParams.y = (int) renderBounds.top;
            } else {
                layoutParams.x = prefs.suggestionWindowX;
                layoutParams.y = prefs.suggestionWindowY;
            }
            if (!windowShown) {
                windowManager.addView(rootView, layoutParams);
                windowShown = true;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.closeWindow:
                hide();
                break;
            case R.id.pinWindow:
                // Pinning only toggles the flag and icon; the window stays shown either way.
                pinned = !pinned;
                updatePinIcon();
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Drag handler for the handle: ACTION_DOWN records the start, ACTION_MOVE repositions, and
        // both those and ACTION_UP are consumed.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = layoutParams.x;
                startY = layoutParams.y;
                touchX = motionEvent.getRawX();
                touchY = motionEvent.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
                return true;
            case MotionEvent.ACTION_MOVE:
                // Offsets come from the position and touch point captured at ACTION_DOWN, not from
                // the previous move.
                int x = startX + (int) (motionEvent.getRawX() - touchX);
                int y = startY + (int) (motionEvent.getRawY() - touchY);
                // Crossing the right or bottom edge snaps the window back so its far edge meets
                // that screen edge; e.g. screen width 1080, window 400, x 1100 becomes 680.
                x = x >= metrics.widthPixels ? metrics.widthPixels - rootView.getWidth() : x;
                y = y >= metrics.heightPixels ? metrics.heightPixels - rootView.getHeight() : y;
                layoutParams.x = x;
                layoutParams.y = y;
                // Only a window shown at the saved position stores its new place; a window
                // anchored to text bounds moves without overwriting the saved spot.
                if (!hasPosition) {
                    prefs.putInt("X_FOR_SUGGESTION_WINDOW", layoutParams.x);
                    prefs.putInt("Y_FOR_SUGGESTION_WINDOW", layoutParams.y);
                }

                windowManager.updateViewLayout(rootView, layoutParams);
                return true;
        }
        return false;
    }

    /**
     * Rows are read with items.get(position), so keys must run from 0 to size-1; a missing key
     * gives null, which fails every instanceof check in bind and throws.
     */
    public static final class SuggestionAdapter extends RecyclerView.Adapter {
        public SparseArray<BaseModel> items = new SparseArray<>();
        private Context context;
        private SuggestionOverlay window;

        public SuggestionAdapter(Context context, SuggestionOverlay window) {
            this.context = context;
            this.window = window;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // The holder receives the window through a WeakReference and resolves it at once in
            // its constructor.
            return new SuggestionViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.overlay_window_list_item, parent, false), context, new WeakReference<>(window));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SuggestionViewHolder viewHolder = (SuggestionViewHolder) holder;
            BaseModel item = items.get(position);

            viewHolder.item = item;

            String phrase;

            // A list item shows only its content, a list phrase shows its shortcut as a title, and
            // a plain phrase shows both shortcut and phrase.
            if (item instanceof PhraseListItem) {
                phrase = ((PhraseListItem) item).item_content;
                viewHolder.shortcutView.setVisibility(View.GONE);
            } else if (item instanceof Phrase) {
                // Returns early, so list phrases skip parsing and classification; the icon's
                // listener is cleared so a recycled row keeps no earlier launch action.
                if (((Phrase) item).is_list) {
                    viewHolder.shortcutView.setVisibility(View.GONE);
                    viewHolder.phraseView.setText(((Phrase) item).shortcut.trim());
                    viewHolder.classifiedIcon.setImageResource(R.drawable.ic_phrase_list);
                    viewHolder.classifiedIcon.setOnClickListener(null);
                    viewHolder.classifiedIcon.setVisibility(View.VISIBLE);

                    return;
                } else {
                    viewHolder.shortcutView.setVisibility(View.VISIBLE);
                    viewHolder.shortcutView.setText(((Phrase) item).shortcut.trim());
                    phrase = ((Phrase) item).phrase;
                }
            } else {
                // Any other model type is rejected.
                throw new IllegalArgumentException("Illegal object passed to this function");
            }

            // The raw phrase goes through AnchorParser, and the text under PARSED_PHRASE then has
            // the tasker_variables string array applied by AppUtils.replaceVariables before
            // display.
            Bundle parsedPhrase = window.expansionEngine.parsePhrase(phrase);

            phrase = AppUtils.replaceVariables(parsedPhrase
                            .getString("PARSED_PHRASE"),
                    viewHolder.context.getResources()
                            .getStringArray(R.array.tasker_variables));
            viewHolder.phraseView.setText(phrase);

            boolean isPhraseList =
                    viewHolder.item instanceof Phrase && ((Phrase) viewHolder.item).is_list;

            if (AppUtils.isAtLeastOreo() && !isPhraseList) {

                classifyText(viewHolder, phrase);
            } else {
                viewHolder.classifiedIcon.setVisibility(View.GONE);
            }
        }

        private void classifyText(SuggestionViewHolder viewHolder, String phrase) {
            // Classifies the whole expanded string with the default locales, synchronously while
            // the row is bound.
            TextClassification classification = viewHolder.window.textClassifier
                    .classifyText(phrase, 0, phrase.length(), LocaleList.getDefault());

            // Only results with a click action show the icon; otherwise it is hidden so a recycled
            // row does not keep an earlier icon.
            if (classification != null && classification.getOnClickListener() != null) {
                viewHolder.classifiedIcon.setVisibility(View.VISIBLE);
                viewHolder.classifiedIcon
                        .setTooltipText(String
                                .format(viewHolder.context.getString(R.string.launch_with), classification.getLabel()));
                viewHolder.classifiedIcon
                        .setContentDescription(String
                                .format(viewHolder.context.getString(R.string.launch_with),
                                        classification.getLabel()));

                if (classification.getIcon() != null)
                    viewHolder.classifiedIcon.setImageDrawable(classification.getIcon());
                viewHolder.classifiedIcon.setOnClickListener(new SuggestionLaunchClickListener(viewHolder, classification));
            } else {
                viewHolder.classifiedIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Keeps the given array itself, and the notify call rebinds every row.
         */
        public final void setItems(SparseArray<BaseModel> items) {
            this.items = items;
            // notify the adapter's observers
            notifyDataSetChanged();
        }

    }

    /**
     * Row view holder that forwards taps and long presses to the owning window's callback, adapter
     * and drag-and-drop.
     */
    static final class SuggestionViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        private TextView shortcutView;

        private TextView phraseView;

        private BaseModel item;

        private ImageView classifiedIcon;

        private Context context;

        SuggestionOverlay window;

        public SuggestionViewHolder(View view, Context context,
                                    WeakReference<SuggestionOverlay> reference) {
            super(view);

            this.context = context;
            // Resolved once into a strong field, so the holder keeps the window reachable while it
            // lives; a cleared reference throws.
            window = reference.get();

            if (reference.get() == null)
                throw new IllegalArgumentException("Cotaining window referenc can't be null");

            shortcutView = view.findViewById(R.id.suggestionShortcutTextView);
            phraseView = view.findViewById(R.id.suggestionPhraseTextView);
            classifiedIcon = view.findViewById(R.id.classifiedLaunch);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (item instanceof PhraseListItem) {
                if (window.callback != null) {
                    // hide resets pinned, but it only runs when pinned is false, so the pinned
                    // value passed next is unchanged.
                    if (!window.pinned)
                        window.hide();
                    // The list item's parent phrase is looked up by phraseRowId and passed along
                    // with it.
                    window.callback
                            .onListItemSelected((PhraseListItem) item,
                                    window.database.getPhraseById(((PhraseListItem) item).phraseRowId),
                                    window.pinned, window.closeOnAction);
                }
            } else if (item instanceof Phrase) {
                if (((Phrase) item).is_list) {
                    // Tapping a list phrase drills down in place: rows become its items and the
                    // list is resized to their count.
                    window.adapter
                            .setItems(window.database.getListItemsAsBase((Phrase) item));
                    window.resizeList(window.adapter.items.size());
                } else if (window.callback != null) {
                    if (!window.pinned)
                        window.hide();
                    window.callback.onPhraseSelected((Phrase) item, window.pinned);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // startDragAndDrop and DRAG_FLAG_GLOBAL need API 24, so older versions return false
            // and treat the long press as unhandled.
            if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.N)) {
                // When unpinned, the typed shortcut is removed and the window hidden before the
                // drag starts.
                if (!window.pinned) {
                    window.callback.removeTypedShortcut(true);
                    window.hide();
                }

                // List phrases have no single text to drag, so they fall through and return false.
                if (!(item instanceof Phrase) || !((Phrase) item).is_list) {

                    // Fades the shared root view to 40% opacity while the drag runs and restores
                    // it when the drag ends.
                    view.setOnDragListener(new View.OnDragListener() {
                        @Override
                        public boolean onDrag(View view, DragEvent dragEvent) {
                            switch (dragEvent.getAction()) {
                                case DragEvent.ACTION_DRAG_STARTED:
                                    rootView.setAlpha(0.4f);

                                    return true;
                                case DragEvent.ACTION_DRAG_ENDED:
                                    rootView.setAlpha(1.0f);

                                    return true;
                            }

                            return false;
                        }
                    });

                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);

                    // DRAG_FLAG_GLOBAL lets the drag cross into other apps' windows; the clip is
                    // plain text labelled with the package name, holding the row's displayed,
                    // already expanded text.
                    view.startDragAndDrop(ClipData.newPlainText(context.getPackageName(), phraseView
                            .getText()), shadowBuilder, null, View.DRAG_FLAG_GLOBAL);

                    return true;
                }
            }
            return false;
        }
    }

}
