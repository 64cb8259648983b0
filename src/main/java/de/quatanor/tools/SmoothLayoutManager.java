/*
 * A LinearLayoutManager whose smoothScrollToPosition uses a slower LinearSmoothScroller, built
 * from the context saved at construction, aimed at the requested position.
 */
package de.quatanor.tools;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SmoothLayoutManager extends LinearLayoutManager
{
    public SmoothLayoutManager(Context context)
    {
        super(context);
        this.context = context;
    }
    public Context context;

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position)
    {
        RecyclerView.SmoothScroller linearSmoothScroller = new LinearSmoothScroller(this.context)
        {
            @Override
            public float calculateSpeedPerPixel(DisplayMetrics displayMetrics)
            {
                // Returns milliseconds per pixel, which works out to 50 ms per inch. At densityDpi
                // 480 that is about 0.104 ms per pixel, so a 1000-pixel scroll takes roughly 104
                // ms.
                return 50f / displayMetrics.densityDpi;
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition)
            {
                // Hands direction finding to LinearLayoutManager, which bases it on its
                // orientation and layout.
                return SmoothLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }
        };

        linearSmoothScroller.setTargetPosition(position);
        this.startSmoothScroll(linearSmoothScroller);
    }
}
