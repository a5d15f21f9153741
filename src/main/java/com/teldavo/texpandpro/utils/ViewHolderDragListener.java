package com.teldavo.texpandpro.utils;

import android.support.v7.widget.RecyclerView;

/**
 * Starts a drag of a row, e.g. when its drag handle is touched.
 */
public interface ViewHolderDragListener {

    void startDrag(RecyclerView.ViewHolder viewHolder);
}
