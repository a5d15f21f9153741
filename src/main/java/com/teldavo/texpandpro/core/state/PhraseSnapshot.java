package com.teldavo.texpandpro.core.state;

import java.io.Serializable;

/**
 * A dynamic value: its token, the string ids of its insertion and presentation names, its icon and
 * its current value.
 */
@SuppressWarnings("CanBeFinal")
public final class PhraseSnapshot implements Serializable {

    /**
     * Not set by the constructor, so it stays 0 until assigned directly.
     */
    public int id;

    public String text;

    public int insertionNameId;

    public int presentationNameId;

    public int iconId;

    public String value;

    public int position;

    /**
     * Stores the arguments as given; no check that the ids name existing resources.
     */
    public PhraseSnapshot(String text, int insertionNameId, int presentationNameId, int iconId, String value) {
        this.text = text;
        this.insertionNameId = insertionNameId;
        this.presentationNameId = presentationNameId;
        this.iconId = iconId;
        this.value = value;
    }


}
