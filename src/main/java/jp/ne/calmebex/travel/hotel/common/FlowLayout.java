/*
 * Lays out visible children in rows that wrap at the content width. onMeasure walks the children,
 * measures each one and adds up row widths and heights to size the view. onLayout walks them again
 * with the width the view actually got and places them. Both passes must therefore keep one wrap
 * rule: start a new row when the row already holds a child and the next child would pass the
 * limit.
 */
package jp.ne.calmebex.travel.hotel.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child would not fit in
 * the width. Each child's LayoutParams gives the gap after it: horizontalSpacing to its right and
 * verticalSpacing below its row. One LayoutParams instance may be shared by many children, so
 * positions are worked out from the sizes each time and never stored in the params.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int limit = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // With an UNSPECIFIED width the spec size sets no limit, so wrapping is turned off and
        // every child goes on one row.
        boolean wrap = widthMode != MeasureSpec.UNSPECIFIED;

        int x = 0;
        int rowTop = 0;
        int rowHeight = 0;      // tallest child of the row
        int rowAdvance = 0;     // tallest child plus its vertical spacing
        int usedWidth = 0;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // measureChild gets the parent's specs together with the width and height from the
            // child's LayoutParams; GONE children are skipped in both passes, so they take no
            // space.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();

            // The x > 0 test stops a child wider than the limit from opening an empty row: it goes
            // first on a row of its own and overflows. Example: with limit 100, widths 60 then 50
            // and spacing 10, the second child would end at 70 + 50 = 120, so it starts a new row.
            if (wrap && x > 0 && x + w > limit) {
                rowTop += rowAdvance;
                x = 0;
                rowHeight = 0;
                rowAdvance = 0;
            }
            // usedWidth stops at the child's right edge, so the horizontal spacing after the last
            // child of a row never widens the view.
            usedWidth = Math.max(usedWidth, x + w);
            x += w + lp.horizontalSpacing;
            rowHeight = Math.max(rowHeight, h);
            // The advance is the largest child height plus that child's own spacing. Heights 40
            // (spacing 5) and 30 (spacing 20) give rowHeight 40 but an advance of 50.
            rowAdvance = Math.max(rowAdvance, h + lp.verticalSpacing);
        }

        int width = usedWidth + getPaddingLeft() + getPaddingRight();
        // The last row counts with rowHeight, not rowAdvance, so no vertical spacing is added
        // below it; with no visible children the size is the padding alone.
        int height = rowTop + rowHeight + getPaddingTop() + getPaddingBottom();
        width = Math.max(width, getSuggestedMinimumWidth());
        height = Math.max(height, getSuggestedMinimumHeight());
        // resolveSize keeps the wanted size under AT_MOST unless it passes the spec size, and
        // takes the spec size under EXACTLY.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        // Unlike onMeasure, this pass always wraps, against the width actually given; its rows
        // match the measured ones when that width equals the measured limit.
        int limit = r - l - getPaddingLeft() - getPaddingRight();

        int x = 0;
        int y = getPaddingTop();
        int rowAdvance = 0;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();

            if (x > 0 && x + w > limit) {
                y += rowAdvance;
                x = 0;
                rowAdvance = 0;
            }
            // Each child gets exactly its measured size; x is relative to the left padding, and y
            // already includes the top padding.
            child.layout(left + x, y, left + x + w, y + h);
            x += w + lp.horizontalSpacing;
            rowAdvance = Math.max(rowAdvance, h + lp.verticalSpacing);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false makes ViewGroup send an added child's params through
        // generateLayoutParams, so the casts in onMeasure and onLayout hold.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Used for a child added without params: it wraps its content and has no spacing.
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
    }

    /**
     * Children declared in XML arrive with plain params; they keep their size and get no spacing.
     */
    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height, 0, 0);
    }

    /**
     * Size of a child plus the gaps left after it.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        /** Gap below the row the child is in. */
        public final int verticalSpacing;

        /** Gap to the right of the child. */
        public final int horizontalSpacing;

        /**
         * The argument order is vertical spacing first, then horizontal.
         */
        public LayoutParams(int width, int height, int verticalSpacing, int horizontalSpacing) {
            super(width, height);
            this.verticalSpacing = verticalSpacing;
            this.horizontalSpacing = horizontalSpacing;
        }
    }
}
