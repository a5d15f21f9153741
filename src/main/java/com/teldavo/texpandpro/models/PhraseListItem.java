package com.teldavo.texpandpro.models;

import android.support.annotation.Keep;

import java.io.Serializable;

public class PhraseListItem extends BaseModel implements Serializable {

    /**
     * phraseRowId and itemRowId carry no annotations, unlike sort_position and item_content.
     */
    public long phraseRowId;

    public long itemRowId;

    @com.google.gson.annotations.Expose
    @Keep
    public int sort_position;

    @com.google.gson.annotations.Expose
    @Keep
    public String item_content;


    public PhraseListItem(long phraseRowId, long itemRowId, int sort_position, String item_content) {
        this.phraseRowId = phraseRowId;
        this.itemRowId = itemRowId;
        this.sort_position = sort_position;
        this.item_content = item_content;
    }


}
