/*
 * Lays items out in a vertical staggered grid whose column count is recomputed on every measure,
 * and swaps visibility with an optional empty view. setAdapter moves a data observer from the old
 * adapter to the new one. That observer and setEmptyView both call updateEmptyState, so the two
 * views stay in step whichever of adapter and empty view is set first.
 */
package com.teldavo.texpandpro.ui.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vertical staggered grid whose span count comes from the measured width. When an empty view is
 * set, it takes this list's place while the adapter's getItemCount() returns 0.
 */
public class AutoFitRecyclerView extends RecyclerView {

    private StaggeredGridLayoutManager layoutManager;

    /**
     * Pixel width of one column, or -1 until an attribute or the dimension resource supplies it. A
     * value of 0 or less leaves spanCount unchanged in onMeasure.
     */
    private int columnWidth = -1;

    private int spanCount = 1;

    private View emptyView;
    /**
     * Rechecks emptiness on full changes, inserts and removals, the notifications that can change
     * the item count. Item-change and move notifications keep the default empty handlers.
     */
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public final void onChanged() {
            AutoFitRecyclerView.this.updateEmptyState();
        }

        @Override
        public final void onItemRangeInserted(int positionStart, int itemCount) {
            AutoFitRecyclerView.this.updateEmptyState();
        }

        @Override
        public final void onItemRangeRemoved(int positionStart, int itemCount) {
            AutoFitRecyclerView.this.updateEmptyState();
        }
    };

    public AutoFitRecyclerView(Context context) {
        super(context);
        this.readAttributes(context, null);
    }

    public AutoFitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.readAttributes(context, attrs);
    }

    public AutoFitRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            final int[] attrsArray = {android.R.attr.columnWidth};
            final TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            this.columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        // Starts with a span count of 1; onMeasure later sets the real count on this same
        // instance.
        this.layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);

        this.setLayoutManager(this.layoutManager);
    }

    private void updateEmptyState() {
        if (this.emptyView != null && this.getAdapter() != null) {
            final boolean emptyViewVisible = this.getAdapter().getItemCount() == 0;
            this.emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            // This list and the empty view always end up in opposite states, one VISIBLE and the
            // other GONE.
            this.setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }

    public int getSpanCount() {
        return this.spanCount;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // Re-read on every pass, this resource value replaces any columnWidth taken from the
        // layout attribute.
        columnWidth = getResources().getDimensionPixelSize(
                com.teldavo.texpandpro.R.dimen.auto_fit_list_column_width);
        if (this.columnWidth > 0) {
            // Counts the whole columns that fit, at least 1 and capped at 4. A 1080 px width with
            // 300 px columns gives 3, while 1600 px gives 5 and is cut to 4. A 200 px width gives
            // 0, which is raised to 1.
            this.spanCount = Math.max(1, this.getMeasuredWidth() / this.columnWidth);
            if (this.spanCount >= 5) {
                this.spanCount = 4;
            }
        }
        this.layoutManager.setSpanCount(this.spanCount);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Unregistering from the outgoing adapter first stops its later notifications from
        // toggling this view's visibility.
        final RecyclerView.Adapter currentAdapter = this.getAdapter();
        if (currentAdapter != null) {
            currentAdapter.unregisterAdapterDataObserver(this.observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(this.observer);
        }
        this.updateEmptyState();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        this.updateEmptyState();
    }
}
