/*
 * Holds one entry of a list phrase: its text, its sort position and two row ids. Only
 * sort_position and item_content are marked Expose, so a Gson setup honouring only Expose drops
 * both ids.
 */
package com.teldavo.texpandpro.models;

import android.support.annotation.Keep;

import java.io.Serializable;

public class PhraseListItem extends BaseModel implements Serializable {

    /**
     * itemRowId and phraseRowId carry no annotations, unlike sort_position and item_content.
     */
    public long itemRowId;

    public long phraseRowId;

    @com.google.gson.annotations.Expose
    @Keep
    public int sort_position;

    @com.google.gson.annotations.Expose
    @Keep
    public String item_content;


    public PhraseListItem(long itemRowId, long phraseRowId, int sort_position, String item_content) {
        this.itemRowId = itemRowId;
        this.phraseRowId = phraseRowId;
        this.sort_position = sort_position;
        this.item_content = item_content;
    }


}
