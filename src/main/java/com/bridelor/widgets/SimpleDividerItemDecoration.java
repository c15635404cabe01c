/*
 * Draws a thin light-grey line under each visible RecyclerView row except the last, spanning the
 * width inside the list's padding.
 */
package com.bridelor.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint mPaint = new Paint();

    public SimpleDividerItemDecoration(Context context) {
        mPaint.setColor(Color.LTGRAY);
        // A stroke width equal to the display density comes to one dp in pixels, so the line looks
        // the same thickness at every density.
        mPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Stops one short of the child count so no line is drawn under the last visible row; for
        // example, 5 visible rows get 4 lines. onDrawOver paints after the rows, so the lines sit
        // on top of them.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            c.drawLine(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(), child.getBottom(), mPaint);
        }
    }
}
