/*
 * Page engine that keeps the library's text layout but makes the title and message text white on
 * every page.
 */
package app.onboarding;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ramotion.paperonboarding.PaperOnboardingEngine;
import com.ramotion.paperonboarding.PaperOnboardingPage;

import java.util.ArrayList;

public class OnboardingPageAdapter extends PaperOnboardingEngine {

	public OnboardingPageAdapter(View controlsRoot, ArrayList<PaperOnboardingPage> slides, Context ctx) {
		super(controlsRoot, slides, ctx);
	}

	@Override
	public ViewGroup createContentTextView(PaperOnboardingPage elm) {
		// Children 0 and 1 of the library's view group are cast to TextView, so the parent layout
		// must keep two text views first.
		ViewGroup root = super.createContentTextView(elm);

		((TextView) root.getChildAt(0)).setTextColor(Color.WHITE);
		((TextView) root.getChildAt(1)).setTextColor(Color.WHITE);

		return root;
	}
}
