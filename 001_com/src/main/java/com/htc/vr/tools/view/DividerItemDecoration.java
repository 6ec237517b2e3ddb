/*
 * Draws a divider drawable under each attached child of a RecyclerView. The divider spans the
 * list's width inside its horizontal padding. The drawable comes either from the theme's
 * android:listDivider or from a drawable resource id.
 */
package com.htc.vr.tools.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final int[] ATTRS = new int[]{android.R.attr.listDivider};
    private Drawable divider;

    public DividerItemDecoration(Context context) {
        // Index 0 matches the single attribute in ATTRS; recycle releases the TypedArray once the
        // drawable has been taken from it.
        TypedArray a = context.obtainStyledAttributes(this.ATTRS);
        this.divider = a.getDrawable(0);
        a.recycle();
    }

    public DividerItemDecoration(Context context, int divider) {
        // The divider parameter is a drawable resource id, not a color or size.
        this.divider = ContextCompat.getDrawable(context, divider);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // left and right are the same for every row: the content width between the paddings.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();

        // Only attached children are visited, the last one included, so a divider is drawn below
        // every visible row.
        for(int i = 0; i < childCount; ++i) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            // A child with bottom 200, bottomMargin 8 and a 2px intrinsic height gets bounds 208
            // to 210; onDraw runs before the children are drawn, so item views paint over any
            // overlap.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + this.divider.getIntrinsicHeight();
            this.divider.setBounds(left, top, right, bottom);
            this.divider.draw(c);
        }

    }
}
