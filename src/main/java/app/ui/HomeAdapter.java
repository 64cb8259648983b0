/*
 * Binds a mixed home feed held in one list of HomeItem, where each item's type field chooses among
 * seven holder classes plus a plain Space holder. The adapter's context must be an Activity, and
 * the click paths also cast it to MainActivity to swap fragments, show dialogs or show snackbars.
 * Category rows open either a preview feed or a tabbed category page, while system and sponsor
 * cards dispatch on a string action. The nested galleries set up their own horizontal child lists.
 * The add, set and clear methods change the shared list and send the matching RecyclerView
 * notification, so callers should go through them rather than editing getItems() directly.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.about.AboutDetailDialog;
import app.api.ApiClient;
import androidx.browser.customtabs.CustomTabsIntent;
import app.comment.JokesPreviewFragment;
import app.comment.SingleJokePagerFragment;
import app.core.ActivityAwareViewHolder;
import app.core.CategoryIcons;
import app.core.PageIndicatorDecoration;
import app.image.ImageUtils;
import app.model.Joke;
import profile.ProfileFragment;

import com.ismaeltoe.FlowLayout;
import com.squareup.picasso.Picasso;

import de.quatanor.MainActivity;
import de.quatanor.R;

import java.util.ArrayList;
import java.util.Collection;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final Context context;
    /**
     * Live backing list; it is also returned by getItems(), so changes made there skip the adapter
     * notifications.
     */
    public final ArrayList<HomeItem> items;

    public HomeAdapter(Context context, ArrayList<HomeItem> items) {
        this.context = context;
        this.items = items;
    }

    public final Activity requireActivity() {
        // Casts the constructor's context, so that context has to be an Activity or this throws
        // ClassCastException.
        return (Activity) context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Maps each item type to its holder: 2 pinnable category, 3 section header, 4 sponsor
        // card, 5 online users, 6 system info, 7 empty Space, 8 joke gallery, 9 donor gallery.
        switch (viewType) {
            case 2:
                return new PinnableCategoryHolder(LayoutInflater
                        .from(requireActivity())
                        .inflate(R.layout.default_cat_item, parent, false));
            case 3:
                return new SectionHeaderHolder(LayoutInflater
                        .from(requireActivity())
                        .inflate(R.layout.default_section_header, parent, false));
            case 4:
                return new SponsorCardHolder(LayoutInflater
                        .from(requireActivity())
                        .inflate(R.layout.sponsor_card, parent, false));
            case 5:
                return new OnlineListHolder(LayoutInflater
                        .from(requireActivity())
                        .inflate(R.layout.default_online_list, parent, false));
            case 6:
                return new SystemInfoHolder(LayoutInflater
                        .from(requireActivity())
                        .inflate(R.layout.system_info, parent, false));
            case 7:
                return new ActivityAwareViewHolder(new Space(requireActivity()));
            case 8:
                return new JokeGalleryHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.joke_card_gallery, parent, false));
            case 9:
                return new DonorGalleryHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.donator_gallery, parent, false));
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HomeItem item = items.get(position);
        // PinnableCategoryHolder extends CategoryItemHolder, so it is bound by this first branch.
        // The Space holder receives the activity instead of the item.
        if (holder instanceof CategoryItemHolder) {
            ((CategoryItemHolder) holder).bind(item);
        } else if (holder instanceof SectionHeaderHolder) {
            ((SectionHeaderHolder) holder).bind(item);
        } else if (holder instanceof SponsorCardHolder) {
            ((SponsorCardHolder) holder).bind(item);
        } else if (holder instanceof OnlineListHolder) {
            ((OnlineListHolder) holder).bind(item);
        } else if (holder instanceof SystemInfoHolder) {
            ((SystemInfoHolder) holder).bind(item);
        } else if (holder instanceof ActivityAwareViewHolder) {
            ((ActivityAwareViewHolder) holder).onActivityAttached(requireActivity());
        } else if (holder instanceof JokeGalleryHolder) {
            ((JokeGalleryHolder) holder).bind(item);
        } else if (holder instanceof DonorGalleryHolder) {
            ((DonorGalleryHolder) holder).bind(item);
        }
    }

    public void clearItems() {
        // The size is read before clearing because the removal notice needs the old count; for 5
        // items it reports positions 0 to 4 as removed.
        int itemCount = items.size();
        items.clear();
        notifyItemRangeRemoved(0, itemCount);
    }

    public void addItem(HomeItem item) {
        this.items.add(item);
        // The new item is last, so its position is the new size minus one.
        notifyItemInserted(this.items.size() - 1);
    }

    public void addItems(Collection<HomeItem> items) {
        // The old size is where the new block begins: with 3 existing items and 2 added, it
        // reports 2 items inserted starting at position 3.
        int previousSize = this.items.size();
        this.items.addAll(items);
        notifyItemRangeInserted(previousSize, items.size());
    }

    public int indexOfType(int type) {
        // Linear scan that returns the first position whose type matches; any later items of the
        // same type are never found.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == type) return i;
        }
        // Throws instead of returning -1 when no item has the type, so callers that are not sure
        // should catch it.
        throw new IllegalArgumentException(String.format("No item in list of type %1$s.", type));
    }

    public ArrayList<HomeItem> getItems() {
        return items;
    }

    public void setItem(int index, HomeItem item) {
        // ArrayList.set throws IndexOutOfBoundsException for a bad index before any notification
        // is sent.
        this.items.set(index, item);
        notifyItemChanged(index);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Base holder for category rows; it keeps the bound item so that click handlers read the
     * current row.
     */
    public class CategoryItemHolder extends RecyclerView.ViewHolder {

        public HomeItem item;

        public LinearLayout container;
        public ImageView icon;
        public TextView name;
        public TextView count;
        public ImageView pin;

        public CategoryItemHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.dci_container);
            icon = itemView.findViewById(R.id.dci_icon);
            name = itemView.findViewById(R.id.dci_name);
            count = itemView.findViewById(R.id.dci_count);
            pin = itemView.findViewById(R.id.dci_pin);
        }

        private void onClick(View view) {
            // Categories marked showAll open a keyword-filtered preview feed, and the rest open a
            // tabbed category page. Each case uses a fragment tag built from the category key.
            if (item.showAll) {
                JokesPreviewFragment page = new JokesPreviewFragment();
                page.setKeyword(item.key);
                page.setFabHidden(false);
                page.setSort("3");
                page.setQuery(item.name);
                page.setFeedType(8);
                ((MainActivity) requireActivity()).replaceFragment(page, "all" + item.key);
            } else {
                CategoryTabsFragment page = new CategoryTabsFragment();
                page.setReadOnly(item.readOnly);
                page.setQuery(item.name);
                page.setListMode(1);
                page.setCategory(item.key);
                // Guests start on tab 1 instead of the page's default tab.
                if (((MainActivity) requireActivity()).isGuest()) {
                    page.setInitialTab(1);
                }

                ((MainActivity) requireActivity()).replaceFragment(page, "tab" + item.key);
            }
        }

        private boolean onLongClick(View view) {
            // Uses the current adapter position rather than the position at bind time, since rows
            // may move after binding.
            return onPinLongClick(item, getAdapterPosition());
        }

        public void bind(HomeItem item) {
            this.item = item;
            this.name.setText(item.name);

            this.count.setText(this.item.count);
            this.pin.setVisibility(this.item.pinned ? View.VISIBLE : View.GONE);
            if (this.item.remoteIcon) {
                // Remote icons are loaded by URL from the icon field; otherwise the same field is
                // turned into a local drawable through CategoryIcons.
                Picasso.get().load(this.item.icon).into(this.icon);
            } else {
                // Cancels any pending Picasso load on this recycled ImageView, so an earlier
                // remote icon cannot finish later and overwrite the local drawable.
                Picasso.get().cancelRequest(this.icon);
                this.icon.setImageDrawable(requireActivity().getResources().getDrawable(CategoryIcons.getCategoryIconRes(this.item.icon)));
            }

            this.container.setOnClickListener(this::onClick);
            this.container.setFocusable(true);
            // Gives accessibility services the name and count together, for example "Jokes: 120".
            this.container.setContentDescription(String.format("%s: %s", this.item.name, this.item.count));

            // The long-click listener is set or cleared on every bind because views are recycled;
            // without clearing it, a showAll row could keep a listener left by an earlier
            // category.
            if (!this.item.showAll) {
                this.container.setOnLongClickListener(this::onLongClick);
            } else {
                this.container.setOnLongClickListener(null);
            }
        }

        /**
         * Returning false leaves the long press unconsumed, so plain category rows have no
         * long-press action.
         */
        public boolean onPinLongClick(HomeItem item, int position) {
            return false;
        }
    }

    public class PinnableCategoryHolder extends CategoryItemHolder {

        public PinnableCategoryHolder(View itemView) {
            super(itemView);
        }

        @Override
        public boolean onPinLongClick(HomeItem item, int position) {
            setCategoryPinned(item.key, !item.pinned);
            return true;
        }
    }

    public class SystemInfoHolder extends RecyclerView.ViewHolder {

        public HomeItem item;
        public TextView title;
        public CardView card;
        public TextView text;

        public SystemInfoHolder(View itemView) {
            super(itemView);

            this.title = itemView.findViewById(R.id.frg_home_sys_title);
            this.text = itemView.findViewById(R.id.frg_home_sys_text);
            this.card = itemView.findViewById(R.id.frg_home_sys_card);
        }

        private void onCardClick(View view) {
            // "joke" opens a one-entry joke pager at index 0 built from infoData as the ID, and
            // "view" opens infoData as a URL in a Custom Tab; any other action does nothing.
            switch (item.infoAction) {
                case "joke":
                    ArrayList<Joke> entry = new ArrayList<>();
                    entry.add(new Joke(item.infoData, "", null, null, null, null, null, 0));
                    SingleJokePagerFragment fragment = SingleJokePagerFragment.createInstance(5, null, null, null, false, entry, 0);
                    ((MainActivity) requireActivity()).replaceFragment(fragment, "SJ" + item.infoData);
                    break;
                case "view":
                    new CustomTabsIntent.Builder()
                            .build()
                            .launchUrl(requireActivity(), Uri.parse(item.infoData));
                    break;
            }
        }

        public void bind(HomeItem item) {
            this.item = item;
            this.title.setText(item.infoTitle);
            // infoText is read as HTML, so its markup is rendered rather than shown as raw text.
            this.text.setText(Html.fromHtml(this.item.infoText));
            this.card.setOnClickListener(this::onCardClick);
        }
    }

    public class OnlineListHolder extends RecyclerView.ViewHolder {

        public HomeItem item;
        public TextView header;
        public FlowLayout users;

        public OnlineListHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.dol_header);
            users = itemView.findViewById(R.id.dol_users);
        }

        private void openUser(String userId, View view) {
            ((MainActivity) requireActivity())
                    .replaceFragment(ProfileFragment.newInstanceById(userId), "U" + userId);
        }

        public void bind(HomeItem item) {
            this.item = item;
            // Old buttons are removed first, so a holder bound again shows only the new item's
            // header and users.
            users.removeAllViews();

            header.setText(this.item.header);

            // Adds one button per user entry, in list order, to the flow layout.
            for (app.ui.HomeItem.UserEntry user : item.users) {
                Button button = new Button(requireActivity());

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                // Horizontal padding is set to 8 dp converted to pixels, while the button's own
                // top and bottom padding is kept.
                int pad = (int) ImageUtils.dpToPx(8f, requireActivity());

                button.setPadding(
                        pad,
                        button.getPaddingTop(),
                        pad,
                        button.getPaddingBottom()
                );
                button.setLayoutParams(lp);
                button.setText(user.getName());
                // The background color depends on the user's state as mapped by ApiClient.
                button.setBackgroundColor(ApiClient.getStateColor(user.getState()));
                button.setTextColor(Color.WHITE);
                // Disabled users still appear, but their buttons ignore clicks.
                button.setEnabled(!user.isDisabled());
                button.setAllCaps(false);

                // The ID is copied into a local variable so the click lambda captures this user's
                // value instead of reading the loop variable.
                String userId = user.getUserId();
                button.setOnClickListener((view) -> openUser(userId, view));
                this.users.addView(button);
            }
        }
    }

    public class SponsorCardHolder extends RecyclerView.ViewHolder {

        public HomeItem item;
        public CardView card;
        public TextView title;
        public ImageView image;

        public SponsorCardHolder(View itemView) {
            super(itemView);
            this.card = itemView.findViewById(R.id.sc_card);
            this.title = itemView.findViewById(R.id.sc_title);
            this.image = itemView.findViewById(R.id.sc_image);
        }

        private void onCardClick(View view) {
            // The actionType string picks the behavior: "view" sends a generic ACTION_VIEW intent,
            // "joke" opens a single-joke pager, "about" shows an about dialog; any other value
            // does nothing.
            switch (item.actionType) {
                case "view":
                    // Any exception from launching, such as no app being able to handle the URI,
                    // is caught and reported with a snackbar instead of crashing.
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.actionTarget)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        ((MainActivity) requireActivity()).showSnackbarLevel("Cannot open that :(", 2);
                    }
                    break;
                case "joke":
                    ArrayList<Joke> entry = new ArrayList<>();
                    // actionTarget is used as the joke ID, and the pager opens at index 0 of this
                    // one-element list.
                    entry.add(new Joke(item.actionTarget, null, null, null, null, null, null, 0));
                    SingleJokePagerFragment fragment = SingleJokePagerFragment.createInstance(5, null, null, null, false, entry, 0);
                    ((MainActivity) requireActivity()).replaceFragment(fragment, "BSJ" + item.actionTarget);
                    break;
                case "about":
                    AboutDetailDialog dialog = new AboutDetailDialog();
                    dialog.setDetailKey(item.actionTarget);
                    dialog.show(((MainActivity) requireActivity()).getSupportFragmentManager(), "ADD" + item.actionTarget);
                    break;
            }

        }

        public void bind(HomeItem item) {
            this.item = item;
            this.title.setText(this.item.cardTitle);
            // Picasso loads the image into the ImageView, and a later load on the same view
            // replaces the pending one.
            Picasso.get().load(this.item.image).into(this.image);
            this.card.setOnClickListener(this::onCardClick);
        }
    }

    public class SectionHeaderHolder extends RecyclerView.ViewHolder {

        public HomeItem item;
        public TextView title;

        public SectionHeaderHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.dsh_title);
        }

        public void bind(HomeItem item) {
            this.item = item;
            this.title.setText(item.sectionTitle);
        }
    }

    public class JokeGalleryHolder extends RecyclerView.ViewHolder {

        public RecyclerView recycler;

        public JokeGalleryHolder(View itemView) {
            super(itemView);
            this.recycler = itemView.findViewById(R.id.joke_gallery_recycler);
        }

        public void bind(HomeItem item) {
            // A new child adapter is created on each bind, so a recycled holder shows the jokes of
            // the item it is bound to now.
            JokeCardAdapter adapter = new JokeCardAdapter(item.jokes, (MainActivity) requireActivity());
            this.recycler.setLayoutManager(
                    new LinearLayoutManager(
                            requireActivity(),
                            RecyclerView.HORIZONTAL,
                            false
                    )
            );
            this.recycler.setAdapter(adapter);
            // The fling-listener check lets the snap helper and page indicator be attached only
            // once per RecyclerView. Attaching a second snap helper would throw, and a second
            // decoration would draw the indicator twice.
            if (this.recycler.getOnFlingListener() == null) {
                new androidx.recyclerview.widget.PagerSnapHelper().attachToRecyclerView(this.recycler);
                this.recycler.addItemDecoration(new PageIndicatorDecoration(
                        0xaa000000,
                        0x88000000
                ));
            }
        }
    }

    public class DonorGalleryHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public RecyclerView recycler;

        public DonorGalleryHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.donors_gallery_title);
            this.recycler = itemView.findViewById(R.id.donors_gallery_container);
        }

        public void bind(HomeItem item) {
            this.title.setText(item.donorTitle);
            // The layout manager and adapter are replaced on every bind so a recycled holder shows
            // the current item's donors.
            this.recycler.setLayoutManager(new LinearLayoutManager(requireActivity(), RecyclerView.HORIZONTAL, false));
            DonatorAdapter adapter = new DonatorAdapter(item.donators, (MainActivity) requireActivity());
            this.recycler.setAdapter(adapter);

            // PagerSnapHelper sets itself as the fling listener, so this check attaches it only on
            // the first bind of this RecyclerView.
            if (this.recycler.getOnFlingListener() == null) {
                new androidx.recyclerview.widget.PagerSnapHelper().attachToRecyclerView(this.recycler);
            }
        }
    }

    public void setCategoryPinned(String key, boolean pinned) {
        // Always throws a NullPointerException.
        throw null;
    }
}
