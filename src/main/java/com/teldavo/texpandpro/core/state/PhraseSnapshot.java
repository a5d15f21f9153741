package com.teldavo.texpandpro.core.state;

import java.io.Serializable;

/**
 * A snapshot of a phrase's text, range, cursor position and label.
 */
@SuppressWarnings("CanBeFinal")
public final class PhraseSnapshot implements Serializable {

    /**
     * Not set by the constructor, so it stays 0 until assigned directly.
     */
    public int id;

    public String text;

    public int startIndex;

    public int endIndex;

    public int cursorPosition;

    public String label;

    public int position;

    /**
     * Stores the arguments as given; no check that startIndex, endIndex and cursorPosition fall
     * within text.
     */
    public PhraseSnapshot(String text, int startIndex, int endIndex, int cursorPosition, String label) {
        this.text = text;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.cursorPosition = cursorPosition;
        this.label = label;
    }


}
