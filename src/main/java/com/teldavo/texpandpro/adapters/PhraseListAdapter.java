package com.teldavo.texpandpro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.db.PhraseRepository;
import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.models.PhraseListItem;
import com.teldavo.texpandpro.utils.AppUtils;

/**
 * Binds phrases held in a SparseArray. Binding reads by index through keyAt, while addItem,
 * removeItem, getItem and the selection use the position as the sparse key. The two agree while
 * the keys run 0..n-1 with no gaps, which addItem and removeItem keep by moving the later keys.
 */
public class PhraseListAdapter extends RecyclerView.Adapter {

    public static final String TAG = PhraseListAdapter.class.getSimpleName();

    PhraseRepository database;

    // The phrases shown in the list.
    public SparseArray<Phrase> phrases = new SparseArray<>();

    /**
     * Selected phrases, keyed by list position. Each entry holds the phrase that getItem returned
     * for that position when it was selected.
     */
    private SparseArray<Phrase> selectedPhrases = new SparseArray<>();

    private Context context;

    private PhraseActionListener listener;

    /**
     * Constructs a phrase list adapter.
     **/

    public PhraseListAdapter(SparseArray<Phrase> phrases, Context context, PhraseActionListener listener) {
        this.phrases = phrases;
        this.context = context;
        this.listener = listener;
        // The repository is fetched once here. View holders reach it through their adapter to load
        // list items while binding.
        database = PhraseRepository.getInstance(context);

    }

    @Override
    public final int getItemCount() {
        return phrases.size();
    }

    /**
     * Determines the position of a data item given the item's database id.
     * @param id The id of the item in the database.
     * @return The position of the item in the {@link RecyclerView}, or <code>-1</code> if the
     * item is not present in the list.
     */
    public final int findPositionById(long id) {
        // Looks phrases up by key x for x in 0..size-1, so a match is found only when the keys
        // equal the positions.
        for (int x = 0; x < phrases.size(); x++) {
            if (phrases.get(x).rowId == id) {
                return x;
            }
        }
        return -1;
    }

    @Override
    public final long getItemId(int position) {
        // keyAt turns the adapter position into the sparse key. The method returns -1 when no
        // phrase is stored under that key.
        int key = phrases.keyAt(position);
        return phrases.get(key) != null ? phrases.get(key).rowId : -1;
    }

    // Creates the view holder for a phrase row.
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhraseViewHolder(LayoutInflater.from(context).inflate(R.layout.phrase_list_item_layout, parent, false), this, listener);
    }

    public final void addItem(int position, Phrase item) {
        Log.d(TAG, String.format("addItem: inserting at %d", position));
        // The phrases from this position on move one key up, so nothing is overwritten.
        for (int key = phrases.size(); key > position; key--) {
            phrases.put(key, phrases.get(key - 1));
        }
        phrases.put(position, item);
        notifyItemInserted(position);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        PhraseViewHolder phraseHolder = (PhraseViewHolder) holder;

        // Binding uses the position-th smallest key, not the position itself.
        int key = phrases.keyAt(position);
        Log.d(TAG, String.format("onBindViewHolder: key and pos are different: %b key is %d and position is %d", key != position, key, position));
        phraseHolder.phrase = phrases.get(key);

        phraseHolder.shortcutView.setText(phraseHolder.phrase.shortcut.trim());
        // The usage count view shows usageCount. A value of 0 is replaced further down with the
        // not-applicable text.
        phraseHolder.usageCountView.setText(String.valueOf(phraseHolder.phrase.usageCount));

        SpannableStringBuilder phraseText = new SpannableStringBuilder(phraseHolder.phrase.phrase);
        if (phraseHolder.phrase.is_list) {
            AppUtils.isAlwaysEnabled();
            phraseHolder.phraseView.setVisibility(View.GONE);
            phraseHolder.listItemsContainer.setVisibility(View.VISIBLE);
            // Recycled holders still contain rows from their previous bind, so the container is
            // emptied before it is refilled.
            phraseHolder.listItemsContainer.removeAllViews();

            SparseArray<PhraseListItem> phraseListItems = phraseHolder.adapter.database.getListItems(phraseHolder.phrase);
            for (int i = 0; i < phraseListItems.size(); i++) {
                phraseText = new SpannableStringBuilder(phraseListItems.get(i).item_content);
                phraseText = AppUtils.applyAnchorSpans(phraseText, phraseHolder.itemView.getContext());
                RelativeLayout layout = (RelativeLayout) LayoutInflater.from(phraseHolder.itemView.getContext()).inflate(R.layout.list_phrase_text_view, null);
                TextView textView = layout.findViewById(R.id.listItemText);
                // At most three items are shown. On the fourth pass a "..." row without an icon is
                // added and the loop stops. For example, five items give three text rows plus
                // "...".
                if (i > 2) {
                    layout.findViewById(R.id.phraseListIcon).setVisibility(View.GONE);
                    textView.setText("...");
                    phraseHolder.listItemsContainer.addView(layout);
                    break;
                }

                textView.setText(phraseText);
                phraseHolder.listItemsContainer.addView(layout);

            }

        } else {
            phraseHolder.phraseView.setVisibility(View.VISIBLE);
            phraseHolder.listItemsContainer.setVisibility(View.GONE);
            phraseText = AppUtils.applyAnchorSpans(phraseText, phraseHolder.itemView.getContext());
            phraseHolder.phraseView.setText(phraseText);
        }


        // Under 5 minutes (300000 ms) since last use, the row shows "just now". Otherwise it
        // shows a relative span at minute granularity.
        if (System.currentTimeMillis() - phraseHolder.phrase.timestamp < 5 * DateUtils.MINUTE_IN_MILLIS) {
            phraseHolder.lastUsedView.setText(phraseHolder.itemView.getResources().getText(R.string.just_now));
        } else {
            phraseHolder.lastUsedView.setText(DateUtils.getRelativeTimeSpanString(phraseHolder.phrase.timestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL));
        }

        // A timestamp of 0 means the phrase was never used. This check runs after the text above
        // and overrides it.
        if (phraseHolder.phrase.timestamp == 0) {
            phraseHolder.lastUsedView.setText(phraseHolder.itemView.getResources().getString(R.string.not_used_phraseRow));
        }

        if (phraseHolder.phrase.usageCount == 0) {
            phraseHolder.usageCountView.setText(phraseHolder.itemView.getResources().getString(R.string.not_applicable));
        }

        // The activated state is set on every bind because a recycled holder keeps the state from
        // its previous row.
        phraseHolder.itemView.setActivated(selectedPhrases.size() > 0 && selectedPhrases.get(phrases.keyAt(position), null) != null);

    }

    /**
     * Sets the data set and refreshes the list.
     * @param phrases The data set to apply.
     */
    public final void setPhrases(SparseArray<Phrase> phrases) {
        this.phrases = phrases;
        notifyDataSetChanged();
    }

    /**
     * Clears the current selection.
     */
    public final void clearSelection() {
        selectedPhrases.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes a data item at the given position.
     */
    public final void removeItem(int position) {
        Log.d(TAG, String.format("removeItem: removing item at %d", position));
        // The later phrases move one key down, so no gap is left.
        for (int key = position; key < phrases.size() - 1; key++) {
            phrases.put(key, phrases.get(key + 1));
        }
        phrases.remove(phrases.size() - 1);
        notifyItemRemoved(position);
    }

    public final Phrase getItem(int position) {
        return phrases.get(position);
    }

    /**
     * Adds an item to the selection.
     * @param position The list position of the item.
     */
    public final void selectItem(int position) {
        // The selection is stored under the same key that getItem read.
        selectedPhrases.put(position, getItem(position));
        notifyItemChanged(position);
    }

    /**
     * Deselect the item.
     * @param position The list position of the item.
     */
    public final void deselectItem(int position) {
        selectedPhrases.remove(position);
        notifyItemChanged(position);
    }

}
