package com.teldavo.texpandpro.ui.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The edit box of a phrase or of a list item; anchors and Tasker variables are inserted into it.
 */
public class PhraseEditText extends AppCompatEditText {

    public PhraseEditText(Context context) {
        super(context);
    }

    public PhraseEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhraseEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
