/*
 * Builds sets of onboarding pages from string, color and drawable resources and shows them through
 * showOnboarding. That method hides the action bar and swaps in an OnboardingFragment under a tag;
 * the bar comes back when the fragment stops. The public show methods differ only in their pages
 * and their tag.
 */
package app.onboarding;

import de.quatanor.MainActivity;
import de.quatanor.R;

import com.ramotion.paperonboarding.PaperOnboardingPage;

import app.core.ResourceHelper;

import java.util.ArrayList;

public class OnboardingHelper {

	/**
	 * When the user finishes, the callback calls act.onBackPressed(); when the fragment stops, it
	 * shows the action bar again. So the bar returns whether the user swipes out or the fragment
	 * is stopped some other way.
	 */
	public static void showOnboarding(ArrayList<PaperOnboardingPage> slides, final MainActivity act, String tag) {
		OnboardingFragment frag = OnboardingFragment.newInstance(slides);
		frag.setListener(new OnboardingCallback() {

			// Called from the fragment's swipe-out handlers.
			@Override
			public void onFinished() {
				act.onBackPressed();
			}

			@Override
			public void onStopped() {
				act.setActionBarShownAsync(true);
			}
		});

		// The bar is hidden before the fragment replaces the current one, and only onStopped shows
		// it again.
		act.setActionBarShownAsync(false);
		act.replaceFragment(frag, tag);
	}

	/**
	 * Three pages about cuddles, shown in list order under the tag "CuddleOB".
	 */
	public static void showCuddleOnboarding(MainActivity act) {
		final ArrayList<PaperOnboardingPage> slides = new ArrayList<>();

		// Each page takes a title, a message, a background color, a content drawable and the pager
		// icon; every page in this class uses the same onboarding_pager_circle_icon.
		slides.add(new PaperOnboardingPage(ResourceHelper.getString(R.string.code_onboarding_cuddle_intro_title),
			ResourceHelper.getString(R.string.code_onboarding_cuddle_intro_message),
			ResourceHelper.getColor(R.color.pink_700),
			R.drawable.onboarding_cuddle_cookie,
			R.drawable.onboarding_pager_circle_icon));

		// Each page gets its own color (pink, purple, amber here), so the background changes as
		// the user swipes from page to page.
		slides.add(new PaperOnboardingPage(ResourceHelper.getString(R.string.code_onboarding_cuddle_getting_started_title),
			ResourceHelper.getString(R.string.code_onboarding_cuddle_getting_started_message),
			ResourceHelper.getColor(R.color.purple_700),
			R.drawable.onboarding_cuddle_person,
			R.drawable.onboarding_pager_circle_icon));

		slides.add(new PaperOnboardingPage(ResourceHelper.getString(R.string.code_onboarding_cuddle_chart_title),
			ResourceHelper.getString(R.string.code_onboarding_cuddle_chart_message),
			ResourceHelper.getColor(R.color.amber_700),
			R.drawable.onboarding_cuddle_chart,
			R.drawable.onboarding_pager_circle_icon));

		// Each set passes its own tag to replaceFragment: CuddleOB, HomeOB, JokeOB or NotOB.
		showOnboarding(slides, act, "CuddleOB");
	}

	/**
	 * Three home-screen pages, on the gallery, pinning and random, shown in that order.
	 */
	public static void showHomeOnboarding(MainActivity act) {
		final ArrayList<PaperOnboardingPage> slides = new ArrayList<>();

		slides.add(new PaperOnboardingPage(ResourceHelper.getString(R.string.code_onboarding_home_gallery_title),
			ResourceHelper.getString(R.string.code_onboarding_home_gallery_message),
			ResourceHelper.getColor(R.color.teal_700),
			R.drawable.onboarding_home_cards,
			R.drawable.onboarding_pager_circle_icon));

		slides.add(new PaperOnboardingPage(ResourceHelper.getString(R.string.code_onboarding_home_pin_title),
			ResourceHelper.getString(R.string.code_onboarding_home_pin_message),
			ResourceHelper.getColor(R.color.do_700),
			R.drawable.onboarding_home_pin,
			R.drawable.onboarding_pager_circle_icon));

		slides.add(new PaperOnboardingPage(ResourceHelper.getString(R.string.code_onboarding_home_random_title),
			ResourceHelper.getString(R.string.code_onboarding_home_random_message),
			ResourceHelper.getColor(R.color.cyan_700),
			R.drawable.onboarding_home_dices,
			R.drawable.onboarding_pager_circle_icon));

		showOnboarding(slides, act, "HomeOB");
	}

	/**
	 * The longest set: six pages in the order share, move, notifications, report, reply and image.
	 */
	public static void showJokeOnboarding(MainActivity act) {
		final ArrayList<PaperOnboardingPage> slides = new ArrayList<>();

		slides.add(new PaperOnboardingPage(ResourceHelper.getString(R.string.code_onboarding_joke_share_title),
			ResourceHelper.getString(R.string.code_onboarding_joke_share_message),
			ResourceHelper.getColor(R.color.amber_700),
			R.drawable.onboarding_joke_share,
			R.drawable.onboarding_pager_circle_icon));

		slides.add(new PaperOnboardingPage(ResourceHelper.getString(R.string.code_onboarding_joke_move_title),
			ResourceHelper.getString(R.string.code_onboarding_joke_move_message),
			ResourceHelper.getColor(R.color.brown_700),
			R.drawable.onboarding_joke_move,
			R.drawable.onboarding_pager_circle_icon));

		// Each show call builds a new list, so no page list is shared between fragments.
		slides.add(new PaperOnboardingPage(ResourceHelper.getString(R.string.code_onboarding_joke_notifications_title),
			ResourceHelper.getString(R.string.code_onboarding_joke_notifications_message),
			ResourceHelper.getColor(R.color.bg_700),
			R.drawable.onboarding_joke_bell,
			R.drawable.onboarding_pager_circle_icon));

		slides.add(new PaperOnboardingPage(ResourceHelper.getString(R.string.code_onboarding_joke_report_title),
			ResourceHelper.getString(R.string.code_onboarding_joke_report_message),
			ResourceHelper.getColor(R.color.dp_700),
			R.drawable.onboarding_joke_report,
			R.drawable.onboarding_pager_circle_icon));

		slides.add(new PaperOnboardingPage(ResourceHelper.getString(R.string.code_onboarding_joke_reply_title),
			ResourceHelper.getString(R.string.code_onboarding_joke_reply_message),
			ResourceHelper.getColor(R.color.green_700),
			R.drawable.onboarding_joke_reply,
			R.drawable.onboarding_pager_circle_icon));

		// The last joke page uses cyan_700, the same color as the last home page.
		slides.add(new PaperOnboardingPage(ResourceHelper.getString(R.string.code_onboarding_joke_image_title),
			ResourceHelper.getString(R.string.code_onboarding_joke_image_message),
			ResourceHelper.getColor(R.color.cyan_700),
			R.drawable.onboarding_joke_image,
			R.drawable.onboarding_pager_circle_icon));

		showOnboarding(slides, act, "JokeOB");
	}

	/**
	 * Three notification pages, on in-app, read and customize, each with its own color resource.
	 */
	public static void showNotificationsOnboarding(MainActivity act) {
		final ArrayList<PaperOnboardingPage> slides = new ArrayList<>();

		slides.add(new PaperOnboardingPage(ResourceHelper.getString(R.string.code_onboarding_notifications_inapp_title),
			ResourceHelper.getString(R.string.code_onboarding_notifications_inapp_message),
			ResourceHelper.getColor(R.color.amber_700),
			R.drawable.onboarding_notifications_info,
			R.drawable.onboarding_pager_circle_icon));

		slides.add(new PaperOnboardingPage(ResourceHelper.getString(R.string.code_onboarding_notifications_read_title),
			ResourceHelper.getString(R.string.code_onboarding_notifications_read_message),
			ResourceHelper.getColor(R.color.bg_700),
			R.drawable.onboarding_notifications_eye,
			R.drawable.onboarding_pager_circle_icon));

		slides.add(new PaperOnboardingPage(ResourceHelper.getString(R.string.code_onboarding_notifications_customize_title),
			ResourceHelper.getString(R.string.code_onboarding_notifications_customize_message),
			ResourceHelper.getColor(R.color.do_500),
			R.drawable.onboarding_notifications_cogs,
			R.drawable.onboarding_pager_circle_icon));

		showOnboarding(slides, act, "NotOB");
	}
}
