/*
 * Serves a pager with one SingleJokeFragment per Joke in items. That list is the one passed to the
 * constructor and is changed in place by updateItem and addItems. A subclass supplies
 * getCurrentPosition, which getCurrentFragment and updateItem use to reach the page on screen.
 * Each created fragment forwards edits, button show and hide, and title changes to the three
 * listeners held here. Forwarding reads the fields at call time, so replacing a listener also
 * affects fragments already built. getItemPosition matches by joke id so pages follow their joke
 * after notifyDataSetChanged.
 */
package app.feed.view;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import app.comment.SingleJokeFragment;
import app.comment.SingleJokePagerFragment;

import app.model.Joke;

/**
 * Each page is a SingleJokeFragment built from items by position. fragments maps a position to its
 * live fragment: instantiateItem adds the entry and destroyItem removes it.
 */
public abstract class ItemPagerAdapter extends FragmentStatePagerAdapter {

    public SparseArray<SingleJokeFragment> fragments = new SparseArray<>();
    public ArrayList<Joke> items;
    public SingleJokePagerFragment.OnItemChangedListener editListener;
    public SingleJokeFragment.ActionCallback pageListener;
    public SingleJokePagerFragment.TitleListener titleListener;

    public ItemPagerAdapter(FragmentManager fm, ArrayList<Joke> items, SingleJokePagerFragment.OnItemChangedListener editListener,
                     SingleJokeFragment.ActionCallback pageListener, SingleJokePagerFragment.TitleListener titleListener) {
        super(fm);
        this.items = items;
        this.editListener = editListener;
        this.pageListener = pageListener;
        this.titleListener = titleListener;
    }

    private void notifyTitleChanged(int pos, String title) {
        titleListener.onTitleChanged(pos, title);
    }

    public static SingleJokePagerFragment.OnItemChangedListener getEditListener(ItemPagerAdapter adapter) {
        return adapter.editListener;
    }

    public static SingleJokeFragment.ActionCallback getPageListener(ItemPagerAdapter adapter) {
        return adapter.pageListener;
    }

    public abstract int getCurrentPosition();

    public SingleJokeFragment getCurrentFragment() {
        return fragments.get(getCurrentPosition());
    }

    public ArrayList<Joke> getItems() {
        return items;
    }

    /**
     * The current page reloads its comments only for an outside update (internalUpdate false) at
     * the current position. Any exception, such as an index outside the list or no live fragment
     * for the current position, is caught and printed. When that happens, set may already have
     * replaced the item while notifyDataSetChanged is skipped.
     */
    public void updateItem(int i, Joke joke, boolean internalUpdate) {
        try {
            items.set(i, joke);
            if (i == getCurrentPosition() && !internalUpdate) {
                getCurrentFragment().loadComments("3");
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is removed before delegating, so fragments never keeps a page for a position
        // handed to destroyItem.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        SingleJokeFragment fragment = (SingleJokeFragment) object;
        String searchJid = fragment.getJokeId();
        // Find the page that currently holds the fragment's joke
        for (int i = 0; i < items.size(); i++) {
            // For example, if the fragment's joke now sits at index 3, the pager moves that page
            // to position 3.
            if (items.get(i).getId().equals(searchJid)) return i;
        }
        // With no matching id, the PagerAdapter default of POSITION_UNCHANGED applies and the page
        // keeps its old position.
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A null title is shown as an empty string. The title is the joke's text.
        return items.get(position).getText() == null ? "" : items.get(position).getText();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment restored from saved state without calling getItem,
        // so the map entry is recorded here rather than in getItem.
        SingleJokeFragment fragment = (SingleJokeFragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        // Each fragment keeps the position it was created for. If items shift later, its callbacks
        // still carry that old position.
        SingleJokeFragment frag = new SingleJokeFragment();
        frag.setJoke(items.get(position));
        frag.setPosition(position);
        frag.setResultListener(new SingleJokePagerFragment.OnItemChangedListener() {
            @Override
            public void onItemChanged(int itemPosition, Joke item) {
                // Reports the page position this fragment was created for
                getEditListener(ItemPagerAdapter.this).onItemChanged(position, item);
            }
        });
        frag.setPagingListener(new SingleJokeFragment.ActionCallback() {
            @Override
            public void onHideButton() {
                getPageListener(ItemPagerAdapter.this).onHideButton();
            }

            @Override
            public void onShowButton() {
                getPageListener(ItemPagerAdapter.this).onShowButton();
            }
        });
        // Title changes carry the fragment's own position on to titleListener.
        frag.setJokeListener((mPosition, newTitle) -> notifyTitleChanged(mPosition, newTitle));
        return frag;
    }

    public void addItems(List<Joke> newItems) {
        // Appending leaves existing indexes unchanged, so fragments already created keep matching
        // positions.
        items.addAll(newItems);
        notifyDataSetChanged();
    }
}
