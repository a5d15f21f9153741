/*
 * Mutable record of one phrase expansion: the offsets of the replacement target, the typed
 * shortcut and the selection within the field text, plus the matched phrase, its processed text
 * and flags about how the match was found. Every field except matchedPhraseListItem is public, so
 * callers read and write them directly, and toString prints every field for logging.
 */
package com.teldavo.texpandpro.core.state;

import android.view.textclassifier.TextClassification;

import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.models.PhraseListItem;

/**
 * Holds the state involved in the expansion of a phrase.
 */
@SuppressWarnings("unused")
public final class ExpansionState {

    /**
     * Offsets start at -1 until a position is recorded; a valid index into the field text is never
     * negative.
     */
    public int startOfReplacementTarget = -1;
    public int endOfReplacementTarget = -1;
    public int startOfTypedShortcut = -1;

    public int endOfTypedShortcut = -1;

    /**
     * Starts at 0 rather than -1, so its value alone cannot tell an unset anchor from one at the
     * start of the text.
     */
    public int cursorAnchorPosition;
    public int startOfSelection = -1;
    public int endOfSelection = -1;

    public boolean hasCursorAnchor;

    private PhraseListItem matchedPhraseListItem;

    public Phrase matchedPhrase;
    public String processedPhrase;
    public String typedShortcut;

    public boolean isMatchAtEnd;

    public boolean hasExpansionTriggerChars;

    public boolean isSelection;

    public CharSequence textOnField;
    public TextClassification matchedClassification;
    public CharSequence replacementText;

    @Override
    public String toString() {
        // Prints one field per line between dashed rulers; object fields print through their own
        // toString, or as null when unset.
        return "\n-----******------\n" +
                "startOfReplacementTarget: " + startOfReplacementTarget
                + "\nendOfReplacementTarget: " + endOfReplacementTarget
                + "\nstartOfTypedShortcut: " + startOfTypedShortcut
                + "\nendOfTypedShortcut: " + endOfTypedShortcut
                + "\ncursorAnchorPosition: " + cursorAnchorPosition
                + "\nstartOfSelection: " + startOfSelection
                + "\nendOfSelection: " + endOfSelection
                + "\nisSelection: " + isSelection
                + "\nisMatchAtEnd: " + isMatchAtEnd
                + "\nhasExpansionTriggerChars: " + hasExpansionTriggerChars
                + "\nhasCursorAnchor: " + hasCursorAnchor
                + "\nreplacementText: " + replacementText
                + "\ntextOnField: " + textOnField
                + "\ntypedShortcut: " + typedShortcut
                + "\nprocessedPhrase: " + processedPhrase
                + "\nmatchedPhrase" + matchedPhrase
                + "\nmatchedPhraseListItem: " + matchedPhraseListItem
                + "\n-----******-----";
    }
}
