package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.quatanor.R;

import f5.a_2;
import f5.b_2;
import f5.c_2;

import java.util.ArrayList;

/**
 * listener must be set before any page callback fires. Only onStop checks it for null, and every
 * other handler calls it directly.
 */
public class OnboardingFragment extends b_2 {

	public OnboardingCallback listener;

	/**
	 * First show, last show, done and skip all end in onFinished.
	 */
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

	public static OnboardingFragment newInstance(ArrayList<c_2> slides) {
		OnboardingFragment frag = new OnboardingFragment();

		Bundle args = new Bundle();
		// The slides are stored in the arguments under "elements".
		args.putSerializable("elements", slides);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup view, Bundle savedInstanceState) {
		View v = layoutInflater.inflate(R.layout.onboarding_main_layout, view, false);

		a_2 adapter = new OnboardingPageAdapter(v.findViewById(R.id.onboardingRootView), g(), getLifecycleActivity().getApplicationContext());
		adapter.z(this::onSkipClicked);
		adapter.A(this::onDoneClicked);

		return v;
	}

	@Override
	public void onStop() {
		super.onStop();

		if (listener != null) {
			listener.onStopped();
		}
	}

	public void setListener(OnboardingCallback cb) {
		listener = cb;

		i(this::onFirstShow);
		h(this::onLastShow);
	}
}
