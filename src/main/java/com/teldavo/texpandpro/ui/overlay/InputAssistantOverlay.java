/*
 * A floating window over other apps that lists phrases or clipboard history filtered by a search
 * box. The text of a row is dragged into whatever app lies below. The constructor builds the
 * window parameters, inflates the layout, and wires the toolbar, search field, two adapters and
 * the two page keys, in an order the adapters depend on. showPage records the page and makes
 * ContentAdapter query the repository with the current search text. Tapping a list phrase swaps in
 * ListItemAdapter's view of its items. The caller adds rootView and sets isAdded; hide removes it
 * and reports through the ExpansionListener.
 */
package com.teldavo.texpandpro.ui.overlay;

import android.content.ClipData;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.view.textclassifier.TextClassification;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.core.AnchorParser;
import com.teldavo.texpandpro.core.listeners.ExpansionListener;
import com.teldavo.texpandpro.db.PhraseRepository;
import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.models.PhraseListItem;
import com.teldavo.texpandpro.models.TextEntry;
import com.teldavo.texpandpro.ui.customviews.OverlayBackExitableCoordinatorLayout;
import com.teldavo.texpandpro.utils.AppUtils;

/**
 * Focusable window over other apps showing the phrases (left key) or the clipboard history (right
 * key); rows are dragged into the app below. The service adds rootView and sets isAdded; hide()
 * removes it.
 */
public class InputAssistantOverlay extends OverlayWindow {

    public static final String TAG = InputAssistantOverlay.class.getSimpleName();

    /**
     * Besides naming the pages, these values are the view types ContentAdapter returns.
     */
    static final int PAGE_PHRASES = 0, PAGE_CLIPBOARD = 1;

    public Context context;
    public WindowManager windowManager;
    public OverlayBackExitableCoordinatorLayout rootView;
    public WindowManager.LayoutParams layoutParams;
    /**
     * Guards hide and layout updates, so nothing touches a window that is not added.
     */
    public boolean isAdded;
    /**
     * Read only by refreshLayout; the code here sets it only in the constructor.
     */
    public boolean isPortrait;
    public KeyRow keyRow;

    // pinned is the inverse of the closeWindowOnAction menu check, which starts checked.
    boolean pinned;
    /**
     * When set, each new showing empties the search box, which also reloads the list.
     */
    boolean clearSearchOnOpen;
    /**
     * Set by showPhraseList and checked on the next attach to restore the phrase view.
     */
    boolean phraseListShown;
    /**
     * Picks what ContentAdapter queries and which row type it creates.
     */
    int page = PAGE_PHRASES;

    Toolbar toolbar;
    View searchContainer, controlsView;
    EditText searchField;
    RecyclerView contentList, phraseListView;

    private ExpansionListener listener;
    private PhraseRepository repository;
    private InputMethodManager inputMethodManager;
    private ContentAdapter contentAdapter;
    private ListItemAdapter listItemAdapter;

    public InputAssistantOverlay(Context context, ExpansionListener listener) {
        this.context = context;
        this.listener = listener;
        repository = PhraseRepository.getInstance(context);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Any orientation other than landscape, undefined included, counts as portrait.
        isPortrait = context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

        // Without FLAG_NOT_FOCUSABLE the search field can take the keyboard; touches outside still
        // reach the app below.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        // Gravity bottom-end places the half-sized window along the bottom in portrait and along
        // the right side in landscape.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.END;
        // rootView does not exist yet; with false, and isAdded still false, refreshLayout never
        // touches it.
        refreshLayout(false);

        // It is inflated with no parent, since it becomes the root of its own window.
        rootView = (OverlayBackExitableCoordinatorLayout) LayoutInflater.from(context)
                .inflate(R.layout.overlay_input_assistant_layout, null);
        rootView.setOverlayInputAssistant(this);

        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_input_assistant);
        toolbar.setOnMenuItemClickListener(new ToolbarMenuListener(this));
        toolbar.setNavigationIcon(R.drawable.ic_cancel);
        toolbar.setNavigationOnClickListener(new PhraseListToggleListener(this));

        searchContainer = rootView.findViewById(R.id.searchContainer);
        searchField = rootView.findViewById(R.id.searchField);
        rootView.findViewById(R.id.clearSearch).setOnClickListener(new ClearSearchListener(this));
        controlsView = rootView.findViewById(R.id.controlsView);
        contentList = rootView.findViewById(R.id.contentList);
        phraseListView = rootView.findViewById(R.id.phraseListView);

        // ContentAdapter's constructor installs listeners on contentList, so contentList must be
        // looked up first.
        contentAdapter = new ContentAdapter(this);
        contentList.setLayoutManager(new LinearLayoutManager(context));
        contentList.setAdapter(contentAdapter);
        listItemAdapter = new ListItemAdapter(this);
        phraseListView.setLayoutManager(new LinearLayoutManager(context));
        phraseListView.setAdapter(listItemAdapter);

        keyRow = new KeyRow();
        // The key order matches KeyRow: index 0 for phrases and index 1 for clipboard.
        keyRow.keys[0] = new AssistantKeyButton(this, controlsView.findViewById(R.id.phrasesKey), PAGE_PHRASES);
        keyRow.keys[1] = new AssistantKeyButton(this, controlsView.findViewById(R.id.clipboardKey), PAGE_CLIPBOARD);

        // Typing filters the page shown.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change reloads whichever page is current, so switching pages keeps the
                // filter.
                contentAdapter.reload();
            }
        });

        // Each showing starts on the phrases page, with an empty search under clearSearchOnOpen.
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                if (clearSearchOnOpen)
                    searchField.getText().clear();
                // A list phrase's items left open go back to the phrases, as the navigation button does.
                if (phraseListShown)
                    new PhraseListToggleListener(InputAssistantOverlay.this).onClick(view);
                // Every showing returns to the phrases page, even if clipboard history was left
                // open.
                showPage(PAGE_PHRASES);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
        // Fills the list once at construction; each later attach reloads it again.
        showPage(PAGE_PHRASES);
    }

    /**
     * Removes the window once per showing and tells the listener.
     */
    @Override
    public final void hide() {
        // A second call while not added does nothing, so the listener hears once per showing.
        if (isAdded) {
            Log.d(TAG, "removeFromWindowManager: removing input assistant");
            windowManager.removeView(rootView);
            isAdded = false;
            // A fade started by a drag must not leave the next showing transparent.
            rootView.animate().cancel();
            rootView.setAlpha(1f);
            // Reported only after a removal that really happened.
            listener.onOverlayRemoved();
        }
    }

    /**
     * Sizes the window for isPortrait: the lower half in portrait, the right half in landscape.
     * With updateWindow a shown window is re-laid out on its own thread.
     */
    public final void refreshLayout(boolean updateWindow) {
        // Example: on a 1080x2160 portrait screen the window is full width and 1080 tall. On
        // 2160x1080 landscape it is 1080 wide and full height.
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        layoutParams.width = isPortrait ? WindowManager.LayoutParams.MATCH_PARENT : metrics.widthPixels / 2;
        layoutParams.height = isPortrait ? metrics.heightPixels / 2 : WindowManager.LayoutParams.MATCH_PARENT;
        // Only a window already added is re-laid out, through a runnable posted to rootView's
        // queue.
        if (updateWindow && isAdded)
            rootView.post(new LayoutUpdater(this));
    }

    final void dismissSoftInput() {
        // The search field's token is the overlay window's token, so the keyboard opened for the
        // search is closed.
        inputMethodManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    final void showPage(int page) {
        this.page = page;
        // Setting the page before the reload makes the query, item count and view type all follow
        // the new page.
        contentAdapter.reload();
    }

    final void showPhraseList(Phrase phrase) {
        Log.d(TAG, "showPhraseList: showing phraselist ");
        // The items replace the adapter's list outright before it is refreshed.
        listItemAdapter.items = repository.getListItems(phrase);
        listItemAdapter.notifyDataSetChanged();
        phraseListView.setVisibility(View.VISIBLE);
        // The phrase list, search and keys are hidden so only the items show, under the phrase
        // shortcut as title.
        contentList.setVisibility(View.GONE);
        searchContainer.setVisibility(View.GONE);
        toolbar.setTitle(phrase.shortcut);
        controlsView.setVisibility(View.GONE);
        phraseListShown = true;
    }

    /**
     * The phrase text as it expands: anchors parsed and variables replaced.
     */
    final String expandedText(String phrase) {
        // Anchors are parsed first, then variables are replaced in the parsed text using the
        // tasker_variables array, which gives the text a row shows and drags.
        return AppUtils.replaceVariables(AnchorParser.getInstance(context).parsePhrase(phrase)
                .getString("PARSED_PHRASE"), context.getResources().getStringArray(R.array.tasker_variables));
    }

    /**
     * Starts a global drag of the row's text, labelled with the package name.
     */
    static boolean startDrag(View view, CharSequence text) {
        // DRAG_FLAG_GLOBAL lets the drop land in another app's window. The result is false when no
        // drag started.
        return view.startDragAndDrop(ClipData.newPlainText(view.getContext().getPackageName(), text),
                new View.DragShadowBuilder(view), null, View.DRAG_FLAG_GLOBAL);
    }

    static View inflateItem(ViewGroup parent) {
        // The row is not attached here, since the RecyclerView adds it itself.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.overlay_input_assistant_item, parent, false);
    }

    /**
     * The two page keys under the list: keys[0] phrases, keys[1] clipboard history.
     */
    public static final class KeyRow {
        /**
         * A fixed pair of keys, both filled in the overlay constructor.
         */
        public final AssistantKeyButton[] keys = new AssistantKeyButton[2];
    }

    public static final class AssistantKeyButton implements View.OnClickListener {
        final InputAssistantOverlay overlay;
        final int page;

        AssistantKeyButton(InputAssistantOverlay overlay, View view, int page) {
            this.overlay = overlay;
            this.page = page;
            // The view holds this object as its click listener, so no other reference is needed.
            view.setOnClickListener(this);
        }

        // Selects the phrases page and reloads it.
        public static void pressLeft(AssistantKeyButton key) {
            key.overlay.showPage(PAGE_PHRASES);
        }

        // Selects the clipboard history page and reloads it.
        public static void pressRight(AssistantKeyButton key) {
            key.overlay.showPage(PAGE_CLIPBOARD);
        }

        @Override
        public void onClick(View view) {
            // Any page other than phrases is treated as the clipboard page.
            if (page == PAGE_PHRASES)
                pressLeft(this);
            else
                pressRight(this);
        }
    }

    /**
     * Adapter of contentList: the phrases or clipboard entries matching the search. Clipboard text
     * the TextClassifier recognises gets its action icon.
     */
    static final class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final InputAssistantOverlay outer;
        /**
         * Both lists are keyed by position, and only the current page's list is refilled by
         * reload; the other keeps its last result.
         */
        SparseArray<Phrase> phrases = new SparseArray<>();
        SparseArray<TextEntry> entries = new SparseArray<>();

        ContentAdapter(InputAssistantOverlay outer) {
            this.outer = outer;
            // Scrolling or touching the list hides the keyboard.
            ScrollChangeListener scrollListener = new ScrollChangeListener(this);
            outer.contentList.setOnScrollChangeListener(scrollListener);
            outer.contentList.setOnTouchListener(new OverlayTouchDismissListener(scrollListener));
        }

        final void reload() {
            // Example: the search "ab" becomes "%ab%", matching "ab" anywhere in the text. An
            // empty search gives "%%", which matches every non-null value.
            String like = "%" + outer.searchField.getText() + "%";
            // Phrases match on shortcut or text, most used first; clipboard entries match on
            // content, newest first.
            if (outer.page == PAGE_PHRASES)
                phrases = outer.repository.queryPhrases("shortcut LIKE ? OR phrase LIKE ?",
                        new String[]{like, like}, "usage_count DESC");
            else
                entries = outer.repository.queryClipboardEntries("clipboard_content LIKE ?",
                        new String[]{like}, "copied_at DESC");
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return outer.page == PAGE_PHRASES ? phrases.size() : entries.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Each page has its own view type, so a phrase holder is never recycled into a
            // clipboard row or the other way round.
            return outer.page;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Phrase rows get holders that can open list phrases and fade the window; clipboard
            // rows get holders with the action icon.
            return viewType == PAGE_PHRASES ? new AnimatedDragItem(inflateItem(parent), outer)
                    : new HintedDragItem(inflateItem(parent), outer);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Phrase holders are bound and nothing more is done, as the icon logic applies only to
            // clipboard rows.
            if (holder instanceof AnimatedDragItem) {
                ((AnimatedDragItem) holder).bind(phrases.get(position));
                return;
            }
            HintedDragItem item = (HintedDragItem) holder;
            String text = entries.get(position).content;
            item.textView.setText(text);
            // The icon is hidden first, so a recycled holder does not keep the previous entry's
            // action.
            item.classifiedIcon.setVisibility(View.GONE);
            // TextClassification's click listener exists from Oreo.
            if (AppUtils.isAtLeastOreo()) {
                TextClassification classification = AppUtils.classifyText(outer.context, text);
                // The icon shows only for a classification that exists and offers a click action.
                if (classification != null && classification.getOnClickListener() != null) {
                    item.classifiedIcon.setVisibility(View.VISIBLE);
                    item.classifiedIcon.setContentDescription(String.format(
                            outer.context.getString(R.string.launch_with), classification.getLabel()));
                    if (classification.getIcon() != null)
                        item.classifiedIcon.setImageDrawable(classification.getIcon());
                    item.classifiedIcon.setOnClickListener(new TextClassificationClickListener(this, classification));
                }
            }
        }
    }

    /**
     * Adapter of phraseListView: the items of the list phrase opened.
     */
    static final class ListItemAdapter extends RecyclerView.Adapter<DragItem> {
        final InputAssistantOverlay overlay;
        /**
         * Keyed by position and replaced wholesale by showPhraseList.
         */
        SparseArray<PhraseListItem> items = new SparseArray<>();

        ListItemAdapter(InputAssistantOverlay overlay) {
            this.overlay = overlay;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public DragItem onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DragItem(inflateItem(parent), overlay);
        }

        @Override
        public void onBindViewHolder(DragItem holder, int position) {
            // Each row shows only the item content, read by position.
            holder.textView.setText(items.get(position).item_content);
        }
    }

    /**
     * A list phrase's item row; it is only dragged.
     */
    static final class DragItem extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        final InputAssistantOverlay overlay;
        final TextView textView;

        DragItem(View view, InputAssistantOverlay overlay) {
            super(view);
            this.overlay = overlay;
            textView = view.findViewById(R.id.assistantItemText);
            // Item rows have no title, so the title view is hidden once per holder.
            view.findViewById(R.id.assistantItemTitle).setVisibility(View.GONE);
            view.setOnLongClickListener(this);
            view.setOnDragListener(new DragDropHandler(this));
        }

        @Override
        public boolean onLongClick(View view) {
            return startDrag(view, textView.getText());
        }
    }

    /**
     * A phrase row: a list phrase opens its items on a tap, any other phrase is dragged and a tap
     * shows the drag hint. Unpinned, the window fades out as the drag starts and then hides.
     */
    static final class AnimatedDragItem extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        final InputAssistantOverlay overlay;
        final View view;
        final TextView titleView, textView;
        /**
         * Created once per holder and reused by every bind of a non-list phrase.
         */
        private final DragHintToastListener hintListener;
        private Phrase phrase;

        AnimatedDragItem(View view, InputAssistantOverlay overlay) {
            super(view);
            this.view = view;
            this.overlay = overlay;
            titleView = view.findViewById(R.id.assistantItemTitle);
            textView = view.findViewById(R.id.assistantItemText);
            hintListener = new DragHintToastListener(this);
            view.setOnLongClickListener(this);
            view.setOnDragListener(new AnimatedItemDragHandler(this));
        }

        final void bind(Phrase phrase) {
            // The phrase is kept for the tap and long-press handlers, which read it later.
            this.phrase = phrase;
            titleView.setText(phrase.shortcut.trim());
            // A list phrase shows no body text and opens its items on a tap. Other phrases show
            // their expanded text, and a tap shows the drag hint.
            textView.setText(phrase.is_list ? "" : overlay.expandedText(phrase.phrase));
            view.setOnClickListener(phrase.is_list ? this : hintListener);
        }

        @Override
        public void onClick(View view) {
            overlay.showPhraseList(phrase);
        }

        @Override
        public boolean onLongClick(View view) {
            // List phrases are not dragged.
            if (phrase.is_list)
                return false;
            // The expanded text shown in the row is what gets dragged.
            boolean started = startDrag(view, textView.getText());
            // A pinned window stays visible; otherwise the fade runs only after a drag really
            // started.
            if (started && !overlay.pinned)
                overlay.rootView.animate().alpha(0f).setListener(new HideAnimationListener(this));
            return started;
        }
    }

    /**
     * A clipboard row: dragged, a tap shows the drag hint.
     */
    static final class HintedDragItem extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        final InputAssistantOverlay overlay;
        final View view;
        final TextView textView;
        final ImageView classifiedIcon;

        HintedDragItem(View view, InputAssistantOverlay overlay) {
            super(view);
            this.view = view;
            this.overlay = overlay;
            textView = view.findViewById(R.id.assistantItemText);
            classifiedIcon = view.findViewById(R.id.classifiedLaunch);
            // Clipboard rows have no title, so the title view is hidden.
            view.findViewById(R.id.assistantItemTitle).setVisibility(View.GONE);
            view.setOnClickListener(new HintedItemToastListener(this));
            view.setOnLongClickListener(this);
            view.setOnDragListener(new HintedItemDragHandler(this));
        }

        @Override
        public boolean onLongClick(View view) {
            // The full clipboard text shown in the row is dragged; a tap only shows the hint.
            return startDrag(view, textView.getText());
        }
    }
}
