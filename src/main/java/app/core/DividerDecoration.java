/*
 * Draws a Drawable divider between the items of a RecyclerView laid out by a LinearLayoutManager,
 * along the list's orientation. getItemOffsets reserves the divider's intrinsic height (vertical)
 * or width (horizontal) before every item except position 0. onDrawOver paints the divider into
 * that gap after the items are drawn, and can also draw one before the first visible child and
 * after the last one. A null divider turns both off, and any other layout manager makes both
 * throw.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends RecyclerView.ItemDecoration {
    public Drawable divider;
    public boolean drawFirstDivider = false;
    public boolean drawLastDivider = false;

    public DividerDecoration(Drawable divider) {
        this.divider = divider;
    }

    public DividerDecoration(Drawable divider, boolean drawFirstDivider, boolean drawLastDivider) {
        this(divider);
        this.drawFirstDivider = drawFirstDivider;
        this.drawLastDivider = drawLastDivider;
    }

    /**
     * Both getItemOffsets and onDrawOver call this, so a RecyclerView with no layout manager or
     * one that is not a LinearLayoutManager fails with IllegalStateException once offsets or
     * drawing are requested.
     */
    public final int getOrientation(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        } else {
            throw new IllegalStateException(
                    "DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (divider == null) {
            return;
        }
        // Position 0 and any negative position get no offset, so no gap opens before the first
        // item; every later item gets a gap on its top or left edge.
        if (parent.getChildPosition(view) < 1) {
            return;
        }

        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            outRect.top = divider.getIntrinsicHeight();
        } else {
            outRect.left = divider.getIntrinsicWidth();
        }
    }
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            super.onDrawOver(c, parent, state);
            return;
        }
        // Initialize needed objects
        int width, height;
        // Only the cross-axis pair is fixed before the loop; the other pair is recomputed for each
        // child inside it.
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        int orientation = getOrientation(parent);
        int childCount = parent.getChildCount();

        if (orientation == LinearLayoutManager.VERTICAL) {
            width = parent.getWidth();
            height = divider.getIntrinsicHeight();
            // A vertical divider spans the parent's width inside its left and right padding, e.g.
            // width 1080 with padding 16 on each side gives left 16 and right 1064.
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        } else {
            width = divider.getIntrinsicWidth();
            height = parent.getHeight();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }
        // Draw a divider before each item; before the first one only if drawFirstDivider is set
        boolean first = !this.drawFirstDivider;
        // Index i counts visible children, not adapter positions; starting at 1 skips the first
        // visible child unless drawFirstDivider is set.
        for (int i = first ? 1 : 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The divider ends at the outer edge of the child's margin and extends height
                // pixels outward from there.
                top = child.getTop() - params.topMargin - height;
                // For example, a child at top 200 with topMargin 8 and a 2 px divider gets top 190
                // and bottom 192, which fills the gap reserved by getItemOffsets.
                bottom = top + height;
            } else {
                left = child.getLeft() - params.leftMargin - width;
                right = left + width;
            }
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
        // Draw last divider
        if(!drawLastDivider || childCount <= 0)
            return;
        // The return above covers an empty list, where there is no child at childCount - 1. No
        // offset is reserved after the last item, so this divider sits just past the last child's
        // bottom or right margin and is drawn over whatever occupies that space.
        View lastChild = parent.getChildAt(childCount - 1);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)lastChild.getLayoutParams();
        if (orientation == LinearLayoutManager.VERTICAL) {
            top = lastChild.getBottom() + params.bottomMargin;
            bottom = top + height;
        } else {
            left = lastChild.getRight() + params.rightMargin;
            right = left + width;
        }
        divider.setBounds(left, top, right, bottom);
        divider.draw(c);
    }
}
