/*
 * Plain holder for a piece of text with its timestamp, origin string and row id.
 */
package com.teldavo.texpandpro.models;

public final class TextEntry {

    public String content;
    public long rowId;
    public long timestamp;
    public String origin;

    public TextEntry(long rowId, String content, long timestamp, String origin) {
        this.rowId = rowId;
        this.content = content;
        this.timestamp = timestamp;
        this.origin = origin;
    }

    /**
     * Leaves rowId at its default of 0, unlike the four-argument constructor.
     */
    public TextEntry(String content, long timestamp, String origin) {
        this.content = content;
        this.timestamp = timestamp;
        this.origin = origin;
    }
}
