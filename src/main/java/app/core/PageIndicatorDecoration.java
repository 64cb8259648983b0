package app.core;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Paints a page indicator, which indicates the user's progress along the dataset.
 *
 * This component attaches itself to the {@link androidx.recyclerview.widget.RecyclerView} as an
 * item decoration.
 */

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class PageIndicatorDecoration extends RecyclerView.ItemDecoration {

    // Pixel sizes are fixed once at class load from the system display density. At density 2.0:
    // bottomInset 32, dotWidth 32, dotSpacing 8, strokeWidth 4.
    public static final float density = Resources.getSystem().getDisplayMetrics().density;
    public static final int bottomInset = (int)(16f * density);
    public static final float strokeWidth = 2f * density;
    public static final float dotWidth = 16f * density;
    public static final float dotSpacing = 4f * density;



    // Default values, please override with setters
    public int activeColor = 0xFF0F0F0F;
    // Colors are read on every draw, so changing them takes effect on the next frame.
    public int inactiveColor = 0x66FFFFFF;

    public final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    public final Paint paint = new Paint();



    public PageIndicatorDecoration() {
        // Round caps extend each line by half the stroke width at both ends, so dots look slightly
        // longer than dotWidth.
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeWidth(strokeWidth);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setAntiAlias(true);
    }

    public PageIndicatorDecoration(int activeColor, int inactiveColor) {
        // Runs the default constructor first so the paint is configured before the colors are set.
        this();

        this.activeColor = activeColor;
        this.inactiveColor = inactiveColor;
    }

    //region Drawing helpers

    public final void drawActiveDots(Canvas c, float left, float launchY, int itemPosition, float offset, int itemCount) {
        // Called after drawInactiveDots, so these strokes paint over the track. The offset runs
        // from 0, fully on the active item, toward 1, fully on the next one.
        paint.setColor(activeColor);

        // Left edge of the active dot. At density 1, position 2 gives left + 2 * (16 + 4) = left +
        // 40.
        float dx = left + (itemPosition * (dotWidth + dotSpacing));

        // The active item is fully in place, so paint one whole dot
        if (offset == 0f) {
            c.drawLine(dx, launchY, dx + dotWidth, launchY, paint);

            // If we are within 1 positions then paint the 2 associated dots
        } else {
            // The active dot shrinks from its left while the next dot grows by the same fraction.
            // With offset 0.25 and dotWidth 16, the active line spans dx+4 to dx+16 and the next
            // spans its first 4 px.
            float x = dx + (dotWidth * offset);
            c.drawLine(x, launchY, dx + dotWidth, launchY, paint);

            // Only paint the next dot if there is a next item
            if (itemPosition < itemCount - 1) {
                // Skipped for the last item so nothing is drawn past the track.
                c.drawLine(dx + (dotWidth + dotSpacing), launchY, dx + (dotWidth + dotSpacing) + (dotWidth * offset), launchY, paint);
            }
        }
    }

    // Draws one full dot per item. With zero items nothing is drawn.
    public final void drawInactiveDots(Canvas c, float left, float launchY, int itemCount) {
        paint.setColor(inactiveColor);

        // width of item indicator including padding
        final float itemWidth = dotWidth + dotSpacing;

        float start = left;

        for (int i = 0; i < itemCount; i++) {
            // draw the line for every item
            c.drawLine(start, launchY, start + dotWidth, launchY, paint);

            start += itemWidth;
        }
    }

    //endregion

    //region Overrides

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Reserves bottomInset below every item. That strip is where onDrawOver paints the
        // indicator.
        outRect.bottom = bottomInset;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        // Fail if the adapter is not yet set
        if (parent.getAdapter() == null) {
            throw new IllegalArgumentException("RecyclerView must have an adapter attached!");
        }

        // Fail if the layout manager is not yet set
        if (parent.getLayoutManager() == null) {
            throw new IllegalArgumentException("RecyclerView must have a layout-manager attached!");
        }

        // Only a linear layout manager can report the first visible item
        if (!(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            throw new IllegalArgumentException("Layout-manager must be an instance of LinearLayoutManager!");
        }

        final int itemCount = parent.getAdapter().getItemCount();

        // Center horizontally, calculate width and subtract half from center
        float totalLength = (dotWidth * itemCount);
        // max keeps the spacing at 0 for an empty adapter. At density 1 with 3 items: 48 + 8 = 56
        // wide, starting at (width - 56) / 2.
        float paddingBetweenItems = Math.max(0, itemCount - 1) * dotSpacing;
        float indicatorTotalWidth = totalLength + paddingBetweenItems;
        // This is negative when the indicator is wider than the RecyclerView, so dots are clipped
        // on both sides.
        float indicatorStartX = (parent.getWidth() - indicatorTotalWidth) / 2F;

        // Center vertically in the allotted space
        float indicatorPosY = parent.getHeight() - bottomInset / 2F;

        // To draw our indicators we only need to know the amount of items in our list
        // and whether or not an item is active.
        // Therefore a one-pixel line element (rounded) is perfect.
        this.drawInactiveDots(c, indicatorStartX, indicatorPosY, itemCount);

        // When we are having a layout-manager calculating the visible items,
        // its way more elegant to use its capabilities to calculate visible dimensions
        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();

        // Find out which position in the adapter is currently active through the layout manager,
        // because we are having a linear layout manager, this will only return the leftmost item
        // (the one on top, if it was vertical)
        int activePosition = layoutManager.findFirstVisibleItemPosition();

        // If there are no active items, don't waste time
        if (activePosition == RecyclerView.NO_POSITION) {
            return;
        }

        // A position can be reported without a laid-out view. In that case only the track is
        // drawn.
        final View activeChild = layoutManager.findViewByPosition(activePosition);
        if (activeChild == null) {
            return;
        }

        // And indicator for the current active child
        int left = activeChild.getLeft();
        // progress = -left / width, eased by the interpolator. For example, left -270 and width
        // 1080 give 0.25, which eases to about 0.15.
        int activeChildWidth = activeChild.getWidth();

        // How much of the active child is visible?
        float progress = interpolator.getInterpolation((left * -1) / (float) activeChildWidth);

        // Draw our active dots
        drawActiveDots(c, indicatorStartX, indicatorPosY, activePosition, progress, itemCount);
    }

    //endregion
}
