/*
 * Holds the views of one phrase row and turns taps on it into actions. PhraseListAdapter creates
 * each holder with itself and the shared listener, and onBindViewHolder fills phrase and the text
 * views for the current position. A tap goes to the listener first and opens an editor screen only
 * when there is no listener or it declines the tap. A long press goes only to the listener.
 */
package com.teldavo.texpandpro.adapters;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.ui.activities.PhraseActivity;
import com.teldavo.texpandpro.ui.activities.PhraseListActivity;
import com.teldavo.texpandpro.utils.AppUtils;

public final class PhraseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    public static final String TAG = PhraseListAdapter.class.getSimpleName();
    TextView shortcutView;
    TextView phraseView;
    LinearLayout listItemsContainer;
    TextView lastUsedView;
    TextView usageCountView;
    /**
     * Assigned by PhraseListAdapter on every bind, so it matches the row on screen; both click
     * handlers pass it on as it is.
     */
    Phrase phrase;
    PhraseListAdapter adapter;

    private PhraseActionListener listener;

    public PhraseViewHolder(View v, PhraseListAdapter adapter, PhraseActionListener listener) {
        super(v);

        this.adapter = adapter;
        this.listener = listener;

        v.setOnClickListener(this);
        v.setOnLongClickListener(this);
        v.setLongClickable(true);

        shortcutView = v.findViewById(R.id.shortcutText);
        phraseView = v.findViewById(R.id.phraseText);
        listItemsContainer = v.findViewById(R.id.listItems);
        lastUsedView = v.findViewById(R.id.lastUsedTextView);
        usageCountView = v.findViewById(R.id.usageCountTextView);
    }

    /**
     * Called when the user taps an item.
     */
    @Override
    public final void onClick(View v) {
        // The listener may consume the click.
        if (listener == null || !listener.onPhraseAction(phrase, getAdapterPosition(), false)) {
            // Otherwise open the phrase for editing.
            if (phrase.is_list) {
                AppUtils.isAlwaysEnabled();
                // List phrases open PhraseListActivity and other phrases open PhraseActivity; both
                // receive the phrase under the same extra key, which the putExtra overloads accept
                // only for a Parcelable or Serializable Phrase.
                Intent phraseListViewIntent = new Intent(itemView.getContext(), PhraseListActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the view's context is
                // not an Activity.
                phraseListViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                phraseListViewIntent.putExtra("PHRASE_ROW_FOR_UPDATING", phrase);
                itemView.getContext().startActivity(phraseListViewIntent);
            } else {
                Intent phraseViewIntent = new Intent(itemView.getContext(), PhraseActivity.class);
                phraseViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                phraseViewIntent.putExtra("PHRASE_ROW_FOR_UPDATING", phrase);
                itemView.getContext().startActivity(phraseViewIntent);
            }
        }
    }

    @Override
    public final boolean onLongClick(View v) {
        // Long clicks are always passed to the listener and always consumed.
        if (listener != null) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a row is being
            // removed, so the listener can receive -1 here as in onClick.
            listener.onPhraseAction(phrase, getAdapterPosition(), true);
        }
        // Returning true, whatever the listener answered, marks the long press as handled so no
        // ordinary click follows it.
        return true;
    }

}
