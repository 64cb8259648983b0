/*
 * Shrinks the larger of the two measured sizes to the smaller one and measures the children with
 * both as exact sizes, so the layout stays square.
 */
package de.quatanor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLayout extends LinearLayout {
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		double ratio = 16.0 / 16.0;

		// keep within constraints
		if (width > height * ratio) {
			// With ratio 1.0, width 300 and height 200 give width (int)(200 + .5) = 200.
			width = (int) (height * ratio + .5);
		} else {
			height = (int) (width / ratio + .5);
		}

		int newWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int newHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		super.onMeasure(newWidthSpec, newHeightSpec);
	}

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareLayout(Context context) {
		super(context);
	}
}
