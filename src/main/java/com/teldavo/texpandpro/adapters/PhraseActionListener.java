package com.teldavo.texpandpro.adapters;

import com.teldavo.texpandpro.models.Phrase;

/**
 * Receives row taps and long presses from PhraseViewHolder. A false return from a tap lets the
 * holder open the editor. The result of a long press is ignored.
 */
public interface PhraseActionListener {

    /**
     * Called when a {@link Phrase} is tapped or long pressed.
     * @param item The item that is being tapped or long pressed.
     * @param position The position of the item.
     * @param longPress Whether or not this item was long pressed.
     * @return True if the event is consumed, otherwise false.
     */
    boolean onPhraseAction(Phrase item, int position, boolean longPress);

}
