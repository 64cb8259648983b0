/*
 * Shows jokes one per page in a ViewPager, with a floating button that opens a comment dialog for
 * the joke on screen. createInstance puts category, sorting and source mode in the arguments.
 * setArguments copies them into fields and sets the first title, and the item list and start page
 * are set after that. onCreateView builds the adapter around that list and, except in source mode
 * 5, attaches a PageListener. That listener asks JokeFetcher for the next page when the user nears
 * the end and appends what arrives. Item edits and loaded batches go on to an optional
 * ItemListener.
 */
package app.comment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.core.Preferences;
import app.core.TitleFragment;
import app.feed.view.ItemPagerAdapter;

import de.quatanor.MainActivity;
import de.quatanor.R;
import de.quatanor.jokes.model.User;
import de.quatanor.jokes.util.AddCommentDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.model.Comment;
import app.model.Joke;

public class SingleJokePagerFragment extends TitleFragment {
	public static final String TAG = SingleJokePagerFragment.class.getSimpleName();

	private ItemListener<Joke> itemListener;
	private OnPageSelectedListener pageSelectedListener;

	private FloatingActionButton fab;
	private ItemPagerAdapter adapter;
	private ViewPager pager;

	private ArrayList<Joke> items;
	private String categoryId;
	private String categoryName;
	private String sorting;
	/**
	 * -1 means there is no page to restore. onPageSelected overwrites it with the last selected
	 * page, so a rebuilt view reopens there.
	 */
	private int pendingPosition = -1;
	private int sourceMode;

	public static SingleJokePagerFragment newInstance(String jokeId, Collection<String> commentIds) {
		ArrayList<Joke> items = new ArrayList<>();
		Joke j = new Joke(jokeId);
		j.setFavouriteCommentIds(commentIds);
		items.add(j);
		// A single-joke view uses source mode 5, for which no page listener is attached, so it
		// never fetches more.
		return createInstance(5, null, null, null, true, items, 0);
	}

	public static SingleJokePagerFragment createInstance(int sourceMode, String categoryId, String categoryName, String sorting, boolean readOnly, ArrayList<Joke> items, int startIndex) {
		SingleJokePagerFragment fragment = new SingleJokePagerFragment();
		Bundle args = new Bundle();
		args.putString("category_id", categoryId);
		args.putString("category_name", categoryName);
		args.putString("sorting", sorting);
		args.putBoolean("read_only", readOnly);
		args.putInt("source_mode", sourceMode);
		// The overridden setArguments reads the bundle and sets the title straight away, before
		// the items are set.
		fragment.setArguments(args);
		fragment.setItems(items);
		fragment.setStartPosition(startIndex);
		return fragment;
	}

	public void setItemListener(ItemListener<Joke> itemListener) {
		this.itemListener = itemListener;
	}

	public void setStartPosition(int pendingPosition) {
		this.pendingPosition = pendingPosition;
	}

	public void setItems(ArrayList<Joke> jokes) {
		this.items = jokes;
	}

	public interface TitleListener {
		void onTitleChanged(int position, String newTitle);
	}

	public interface OnPageSelectedListener {
		void onPageSelected(int newPosition);
	}

	public interface OnItemChangedListener {
		void onItemChanged(int position, Joke updatedJoke);
	}

	private void onAddCommentClicked(View view) {
		// Guests get the guest dialog, and no comment dialog opens.
		if (getActivity() != null && ((MainActivity) getActivity()).isGuest()) {
			((MainActivity) getActivity()).showGuestDialogAsync();
			return;
		}
		// Indexes items by pager position, so nothing is done when no item exists there.
		if (pager.getCurrentItem() >= items.size()) {
			return;
		}
		Joke currentItem = items.get(pager.getCurrentItem());
		// Builds the users offered to the dialog: the joke's author first, then each distinct
		// comment author by id. For example, a joke by A with comments by B, A and B gives [A, B].
		ArrayList<User> userList = new ArrayList<>();
		try {
			if (currentItem.getUser() != null) {
				userList.add(currentItem.getUser());
			}
			if (adapter.getCurrentFragment() != null && adapter.getCurrentFragment().getComments() != null) {
				for (Comment comment : adapter.getCurrentFragment().getComments()) {
					User author = comment.getAuthor();
					if (author == null) continue;
					boolean found = false;
					for (User user : userList) {
						if (user.getId().equals(author.getId())) {
							found = true;
						}
					}
					if (!found) {
						userList.add(author);
					}
				}
			}
		} catch (Exception e) {
			// A failure while collecting users is only logged, and the dialog still opens with the
			// users gathered so far.
			e.printStackTrace();
		}
		AddCommentDialog addCommentDialog = new AddCommentDialog();
		addCommentDialog.setTitle(resolveString(R.string.code_single_joke_add_comment_title));
		addCommentDialog.setJokeId(currentItem.getId());
		addCommentDialog.setAnswerTo("");
		addCommentDialog.setUsers(userList);
		addCommentDialog.setAnonymousMode(currentItem.getAnonymousMode());
		addCommentDialog.setListener(new AddCommentDialog.PublishListener() {
			@Override
			public void onSuccess() {
				showInfoRes(R.string.code_joke_pager_comment_added);
				// Refreshes whichever page is current when the callback runs, so the new comment
				// appears on screen.
				adapter.updateItem(pager.getCurrentItem(), items.get(pager.getCurrentItem()), false);
			}

			@Override
			public void onFailure(Throwable e) {
				showWarning(e.getMessage());
			}
		});
		addCommentDialog.show(getFragmentManager(), "AddComment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_single_joke_pager, container, false);
		fab = root.findViewById(R.id.joke_pager_add);
		pager = root.findViewById(R.id.joke_pager_pager);

		// setup floating action button
		setFab(fab);
		fab.show();

		fab.setOnClickListener(this::onAddCommentClicked);

		// items is null when setItems was never called; the adapter always gets a list.
		if (items == null) {
			items = new ArrayList<>();
		}
		adapter = new ItemPagerAdapter(getChildFragmentManager(), items, new OnItemChangedListener() {
			@Override
			public void onItemChanged(int position, Joke updatedJoke) {
				try {
					// Keeps the fragment's list in step with the adapter before telling the
					// outside listener. An out-of-range position is caught and logged, and then
					// nothing is forwarded.
					items.set(position, updatedJoke);
					adapter.updateItem(position, updatedJoke, true);
					if (itemListener != null) {
						itemListener.onItemChanged(position, updatedJoke);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new SingleJokeFragment.ActionCallback() {
			@Override
			public void onHideButton() {
				fab.hide();
			}

			@Override
			public void onShowButton() {
				fab.show();
			}
		}, this::updateTitle) {
			@Override
			public int getCurrentPosition() {
				// Ties the adapter's current position to the pager's selected page.
				return pager.getCurrentItem();
			}
		};
		pager.setAdapter(adapter);

		if (pendingPosition != -1) {
			// Runs after setAdapter because ViewPager ignores setCurrentItem while it has no
			// adapter; false skips the scroll animation.
			pager.setCurrentItem(pendingPosition, false);
		}

		if (sourceMode != 5)
			pager.addOnPageChangeListener(new PageListener(this));

		return root;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		categoryId = args.getString("category_id");
		categoryName = args.getString("category_name");
		sorting = args.getString("sorting");
		sourceMode = args.getInt("source_mode");

		// The title is the category name, or the app name when the user turned category titles off
		// or no name was given.
		String initialTitle = Preferences.getBoolean("user_disable_cat_title", false) ? resolveString(R.string.app_name) : (categoryName != null ? categoryName : resolveString(R.string.app_name));
		setTitle(initialTitle);
	}

	private void updateTitle(int position, String title) {
		// Pages report titles as they load, and only the page now shown may change the title.
		if (position == pager.getCurrentItem() && !Preferences.getBoolean("user_disable_cat_title", false)) {
			setTitle(title);
		}
	}

	public void setPageSelectedListener(OnPageSelectedListener pageSelectedListener) {
		this.pageSelectedListener = pageSelectedListener;
	}

	private static class PageListener implements ViewPager.OnPageChangeListener {
		private final SingleJokePagerFragment fragment;
		/**
		 * True while a fetch is running or after the source reported its end, which blocks further
		 * requests.
		 */
		private boolean loading;

		private PageListener(SingleJokePagerFragment fragment) {
			this.fragment = fragment;
			this.loading = false;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			fragment.fab.show();
			// Kept both for restoring the page and as the reference point for the remaining-items
			// check below.
			fragment.pendingPosition = position;
			try {
				if (fragment.adapter.getCurrentFragment().getJokeText() != null && !Preferences.getBoolean("user_disable_cat_title", false))
					fragment.setTitle(fragment.adapter.getCurrentFragment().getJokeText());
				if (fragment.pageSelectedListener != null) {
					fragment.pageSelectedListener.onPageSelected(position);
				}
				// load more when fewer than 2 items are left
				if (fragment.items.size() - fragment.pendingPosition < 2 && !loading) {
					loading = true;
					List<Joke> existingItems = null;
					// With fewer than 20 items loaded, null is passed and duplicate filtering is
					// off.
					if (fragment.adapter.getCount() >= 20) {
						// subList's end is exclusive: with 40 items this passes indices 20..39, the
						// last 20 jokes, for duplicate filtering.
						existingItems = fragment.adapter.getItems().subList(fragment.adapter.getCount() - 20, fragment.adapter.getCount());
					}
					JokeFetcher.FetchBuilder builder = new JokeFetcher.FetchBuilder(fragment.getActivity());
					// The next page starts at the adapter's current count and asks for 20 jokes.
					// The callbacks run on the main thread because JokeFetcher posts them through
					// a main-looper Handler.
					builder.setCategoryId(fragment.categoryId)
							.setSourceMode(fragment.sourceMode)
							.setCategoryName(fragment.categoryName)
							.setPosition(fragment.adapter.getCount()).setItemCount(20)
							.setExistingItems(existingItems).setSorting(fragment.sorting)
							.setCallback(new FetchCallback(this)).execute();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		/**
		 * Maps fetch events onto the listener's loading flag and appends results to the pager.
		 */
		private static class FetchCallback implements JokesPreviewFragment.LoadCallback {
			private final PageListener pageListener;

			public FetchCallback(PageListener pageListener) {
				this.pageListener = pageListener;
			}

			@Override
			public void onLoaded(ArrayList<Joke> items) {
				// Clearing the flag lets the next page selection fetch again. An onEnd from the
				// same fetch arrives afterwards and sets it back.
				pageListener.loading = false;
				pageListener.fragment.adapter.addItems(items);
				if (pageListener.fragment.itemListener != null) {
					pageListener.fragment.itemListener.onItemsLoaded(items);
				}
			}

			@Override
			public void onError(Throwable error) {
				// Resetting on error allows a retry on the next page selection.
				pageListener.loading = false;
				pageListener.fragment.showWarning(String.format(pageListener.fragment.resolveString(R.string.code_joke_pager_fetching_failed), error.getMessage()));
			}

			@Override
			public void onStart() {
				pageListener.loading = true;
			}

			@Override
			public void onEnd() {
				// Stays true from then on, so this listener stops fetching once the source is
				// exhausted.
				pageListener.loading = true;
			}
		}
	}
}
