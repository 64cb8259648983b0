/*
 * Shows a list of onboarding pages in its own layout and turns each way of leaving them into
 * listener.onFinished, while onStop reports onStopped. newInstance supplies the pages, and
 * setListener must run before the user swipes past either end.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.quatanor.R;

import com.ramotion.paperonboarding.PaperOnboardingEngine;
import com.ramotion.paperonboarding.PaperOnboardingFragment;
import com.ramotion.paperonboarding.PaperOnboardingPage;

import java.util.ArrayList;

public class OnboardingFragment extends PaperOnboardingFragment {

	public OnboardingCallback listener;

	private void onFirstShow() {
		listener.onFinished();
	}

	private void onLastShow() {
		listener.onFinished();
	}

	private void onDoneClicked() {
		listener.onFinished();
	}

	private void onSkipClicked() {
		listener.onFinished();
	}

	public static OnboardingFragment newInstance(ArrayList<PaperOnboardingPage> slides) {
		OnboardingFragment frag = new OnboardingFragment();

		Bundle args = new Bundle();
		// Stored under "elements", the argument key that the library's getElements() reads back in
		// onCreateView.
		args.putSerializable("elements", slides);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup view, Bundle savedInstanceState) {
		View v = layoutInflater.inflate(R.layout.onboarding_main_layout, view, false);

		// Leaving the pages past the left end counts as skip and past the right end counts as
		// done; both call listener.onFinished.
		PaperOnboardingEngine adapter = new OnboardingPageAdapter(v.findViewById(R.id.onboardingRootView), getElements(), getActivity().getApplicationContext());
		adapter.setOnLeftOutListener(this::onSkipClicked);
		adapter.setOnRightOutListener(this::onDoneClicked);

		return v;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Unlike the swipe handlers, onStop allows the listener to be missing.
		if (listener != null) {
			listener.onStopped();
		}
	}

	public void setListener(OnboardingCallback cb) {
		listener = cb;

		setOnRightOutListener(this::onFirstShow);
		setOnLeftOutListener(this::onLastShow);
	}
}
