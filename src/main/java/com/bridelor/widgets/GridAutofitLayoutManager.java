/*
 * Grid layout manager that picks its column count from the space it has. Before each layout pass
 * it divides the width inside the padding by a fixed column width in pixels, so the grid gains or
 * loses columns as the RecyclerView is resized.
 */
package com.bridelor.widgets;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

public class GridAutofitLayoutManager extends GridLayoutManager {

    private final int mColumnWidth;

    public GridAutofitLayoutManager(Context context, int columnWidth) {
        // The span of 1 is only a starting value; onLayoutChildren replaces it before any children
        // are laid out.
        super(context, 1);
        mColumnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // For example, a width of 1080 with no padding and a column width of 300 gives 3 columns,
        // and anything narrower than one column still gives 1. columnWidth must be positive, or
        // this divides by zero.
        setSpanCount(Math.max(1, (getWidth() - getPaddingLeft() - getPaddingRight()) / mColumnWidth));
        super.onLayoutChildren(recycler, state);
    }
}
