package com.teldavo.texpandpro.models;

public final class TextEntry {

    public String keyword;
    public long rowId;
    public long timestamp;
    public String text;

    public TextEntry(long rowId, String keyword, long timestamp, String text) {
        this.rowId = rowId;
        this.keyword = keyword;
        this.timestamp = timestamp;
        this.text = text;
    }

    /**
     * rowId is left at 0, the default for an unset long field.
     */
    public TextEntry(String keyword, long timestamp, String text) {
        this.keyword = keyword;
        this.timestamp = timestamp;
        this.text = text;
    }
}
