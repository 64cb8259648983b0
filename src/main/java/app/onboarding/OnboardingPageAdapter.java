package app.onboarding;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import f5.a_2;
import f5.c_2;

import java.util.ArrayList;

public class OnboardingPageAdapter extends a_2 {

	public OnboardingPageAdapter(View controlsRoot, ArrayList<c_2> slides, Context ctx) {
		super(controlsRoot, slides, ctx);
	}

	/**
	 * Sets the text of the first two children of each slide's root to opaque white. Both children
	 * must be TextViews, or the cast throws.
	 */
	@Override
	public ViewGroup s(c_2 elm) {
		ViewGroup root = super.s(elm);

		((TextView) root.getChildAt(0)).setTextColor(0xFFFFFFFF);
		((TextView) root.getChildAt(1)).setTextColor(0xFFFFFFFF);

		return root;
	}
}
