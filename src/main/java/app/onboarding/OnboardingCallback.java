package app.onboarding;

/**
 * Told by OnboardingFragment when the slides are finished (done, skip or swiped out) and when the
 * fragment stops.
 */
public interface OnboardingCallback {

	void onFinished();

	void onStopped();
}
