/*
 * Describes one stored text-expansion entry: its shortcut, expansion text, description, behaviour
 * flags and, for list phrases, its ordered list items. Fields marked Expose travel through Gson,
 * as in the backup model. rowId, usageCount and tags are left out when Gson is set to honour only
 * Expose. Serializable lets a whole Phrase, list items included, be passed as one object.
 */
package com.teldavo.texpandpro.models;

import android.support.annotation.Keep;

import java.io.Serializable;
import java.util.List;

public class Phrase extends BaseModel implements Serializable {

    @com.google.gson.annotations.Expose
    @Keep
    public String shortcut;

    @com.google.gson.annotations.Expose
    @Keep
    public String phrase;

    @com.google.gson.annotations.Expose
    @Keep
    public String description;

    @com.google.gson.annotations.Expose
    @Keep
    public long timestamp;

    @com.google.gson.annotations.Expose
    @Keep
    public boolean expands_immediately;

    @com.google.gson.annotations.Expose
    @Keep
    public boolean expands_within_word;

    @com.google.gson.annotations.Expose
    @Keep
    public boolean disable_smart_case;

    @com.google.gson.annotations.Expose
    @Keep
    public boolean is_list;

    @com.google.gson.annotations.Expose
    @Keep
    public boolean show_in_sticky_window;

    /**
     * Items of a list phrase; the constructor never sets this, so it stays null until assigned.
     */
    @com.google.gson.annotations.Expose
    @Keep
    public List<PhraseListItem> phrase_list_items;

    /**
     * rowId, usageCount and tags carry neither annotation, unlike the fields above.
     */
    public long rowId;
    public int usageCount;
    public String tags;

    /**
     * Argument order differs from field order: tags and usageCount come before timestamp, so
     * callers must match positions carefully.
     */
    public Phrase(long rowId, String shortcut, String phrase, String description, String tags, int usageCount, long timestamp, boolean expands_immediately, boolean expands_within_word, boolean disable_smart_case, boolean is_list, boolean show_in_sticky_window) {
        this.rowId = rowId;
        this.shortcut = shortcut;
        this.phrase = phrase;
        this.description = description;
        this.usageCount = usageCount;
        this.tags = tags;
        this.timestamp = timestamp;
        this.expands_immediately = expands_immediately;
        this.expands_within_word = expands_within_word;
        this.disable_smart_case = disable_smart_case;
        this.is_list = is_list;
        this.show_in_sticky_window = show_in_sticky_window;
    }

    /**
     * A null description gives an empty string, so callers need no null check; otherwise outer
     * whitespace is stripped, e.g. "  hi " gives "hi".
     */
    public final String getTrimmedDescription() {
        if (description == null) return "";
        else
            return description.trim();
    }

}
