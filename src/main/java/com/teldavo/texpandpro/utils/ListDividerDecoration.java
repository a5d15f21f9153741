/*
 * Paints a divider in a fixed colour beneath the rows of a RecyclerView. Each row is given a
 * bottom gap one divider high, and onDraw fills that gap under every attached child except the
 * last.
 */
package com.teldavo.texpandpro.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.teldavo.texpandpro.R;

/**
 * Draws a thin line below every row of a list but the last.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int height;

    public ListDividerDecoration(Context context) {
        paint.setColor(context.getResources().getColor(R.color.mercury));
        // The gap height comes from the line_list_divider_inset dimension, already converted to
        // whole pixels.
        height = context.getResources().getDimensionPixelSize(R.dimen.line_list_divider_inset);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every row, the last one included, reserves the gap, so the list's end keeps the same
        // spacing even though no line is drawn there.
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Stopping at getChildCount() - 1 skips the last attached child; with no children or only
        // one, nothing is drawn.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            canvas.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + height, paint);
        }
    }
}
