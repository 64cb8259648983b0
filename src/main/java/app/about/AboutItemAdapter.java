/*
 * Shows a list of typed about rows in a RecyclerView. Each AboutItem subclass reports a fixed type
 * constant. getItemViewType passes that constant to onCreateViewHolder, which picks the layout,
 * and onBindViewHolder casts the row back to its subclass and fills the views. The item list is
 * held by reference and changed through add and clear, which send the matching change notices.
 * Click handlers read the holder's current adapter position when tapped and pass it, with the row,
 * to the AboutItemListener.
 */
package app.about;

import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import app.api.ApiClient;
import app.image.ImageUtils;

import de.quatanor.R;

import java.util.ArrayList;

/**
 * Rows of the about screens: overview cards, titles, HTML text, separators, users and image links.
 * Taps on cards, users and links go to the listener with the row's position.
 */
public class AboutItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives row taps. The index is the holder's adapter position at tap time, which
     * RecyclerView reports as NO_POSITION (-1) when the row is no longer in the adapter.
     */
    public interface AboutItemListener {
        void onOverviewClick(AboutItem.OverviewItem item, int index);

        void onUserClick(AboutItem.UserItem item, int index);

        void onLinkClick(AboutItem.LinkItem item, int index);
    }

    /**
     * One row; its type picks the layout.
     */
    public abstract static class AboutItem {
        /**
         * These are the view type values. Any value other than 1, 2, 3, 5 or 6 falls to the
         * separator layout in onCreateViewHolder, so 4 and unknown types look alike.
         */
        public static final int TYPE_OVERVIEW = 1, TYPE_TITLE = 2, TYPE_TEXT = 3, TYPE_SEPARATOR = 4, TYPE_USER = 5, TYPE_LINK = 6;

        /**
         * Must return one of the constants above; getItemViewType returns it unchanged.
         */
        public abstract int getType();

        /**
         * A card with a title, description, optional image and button label; a null or empty image
         * leaves the image view blank.
         */
        public static class OverviewItem extends AboutItem {
            public final String title, description, image, button, id;

            public OverviewItem(String title, String description, String image, String button, String id) {
                this.title = title;
                this.description = description;
                this.image = image;
                this.button = button;
                this.id = id;
            }

            public String getId() {
                return id;
            }

            @Override
            public int getType() {
                return TYPE_OVERVIEW;
            }
        }

        public static class TitleItem extends AboutItem {
            public final String title;

            public TitleItem(String title) {
                this.title = title;
            }

            @Override
            public int getType() {
                return TYPE_TITLE;
            }
        }

        public static class TextItem extends AboutItem {
            public final String html;

            public TextItem(String html) {
                this.html = html;
            }

            @Override
            public int getType() {
                return TYPE_TEXT;
            }
        }

        public static class SeparatorItem extends AboutItem {
            @Override
            public int getType() {
                return TYPE_SEPARATOR;
            }
        }

        /**
         * admin selects the name colour through ApiClient.getStateColor. The image is loaded only
         * when hasImage is true and image is non-empty; otherwise the name-based avatar stays.
         */
        public static class UserItem extends AboutItem {
            public final String id, name, admin, about, image;
            public final boolean hasImage;

            public UserItem(String id, String name, String admin, String about, String image, boolean hasImage) {
                this.id = id;
                this.name = name;
                this.admin = admin;
                this.about = about;
                this.image = image;
                this.hasImage = hasImage;
            }

            public String getId() {
                return id;
            }

            @Override
            public int getType() {
                return TYPE_USER;
            }
        }

        /**
         * An image row: the adapter shows only image, while link travels with the item to
         * onLinkClick.
         */
        public static class LinkItem extends AboutItem {
            public final String image, link;

            public LinkItem(String image, String link) {
                this.image = image;
                this.link = link;
            }

            public String getImage() {
                return image;
            }

            @Override
            public int getType() {
                return TYPE_LINK;
            }
        }
    }

    /**
     * This is the caller's list, kept by reference. Changing it directly rather than through add
     * or clear means the caller must notify the adapter itself.
     */
    public final ArrayList<AboutItem> items;
    public final AboutItemListener listener;

    public AboutItemAdapter(ArrayList<AboutItem> items, AboutItemListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Appends and announces the new last index: a list of 2 grows to 3, and position 2 is
     * reported.
     */
    public void add(AboutItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Announces a full change, since every position is gone.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // TYPE_SEPARATOR has no case of its own and reaches the default branch.
        int layout;
        switch (viewType) {
            case AboutItem.TYPE_OVERVIEW:
                layout = R.layout.about_item_overview;
                break;
            case AboutItem.TYPE_TITLE:
                layout = R.layout.about_item_title;
                break;
            case AboutItem.TYPE_TEXT:
                layout = R.layout.about_item_text;
                break;
            case AboutItem.TYPE_USER:
                layout = R.layout.about_item_user;
                break;
            case AboutItem.TYPE_LINK:
                layout = R.layout.about_item_link;
                break;
            default:
                layout = R.layout.about_item_separator;
        }
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; views are
        // looked up again on each bind.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Holders are recycled, so each branch resets every view it uses, including image requests
        // and click listeners, before filling it for this row.
        View view = holder.itemView;
        AboutItem item = items.get(position);
        switch (item.getType()) {
            case AboutItem.TYPE_OVERVIEW: {
                AboutItem.OverviewItem overview = (AboutItem.OverviewItem) item;
                ((TextView) view.findViewById(R.id.about_overview_title)).setText(overview.title);
                ((TextView) view.findViewById(R.id.about_overview_description)).setText(overview.description);
                ImageView image = view.findViewById(R.id.about_overview_image);
                // An entry without an image keeps the image view empty (Picasso refuses an empty path).
                Picasso.get().cancelRequest(image);
                image.setImageDrawable(null);
                if (!TextUtils.isEmpty(overview.image)) {
                    ImageUtils.loadImageInto(view.getContext(), overview.image, overview.title, image);
                }
                Button button = view.findViewById(R.id.about_overview_button);
                button.setText(overview.button);
                // The button and the whole card both report the overview. The position is read
                // when tapped rather than captured now, so it stays right after rows are inserted
                // above.
                button.setOnClickListener(v -> listener.onOverviewClick(overview, holder.getAdapterPosition()));
                view.setOnClickListener(v -> listener.onOverviewClick(overview, holder.getAdapterPosition()));
                break;
            }
            case AboutItem.TYPE_TITLE:
                ((TextView) view.findViewById(R.id.about_title_text)).setText(((AboutItem.TitleItem) item).title);
                break;
            case AboutItem.TYPE_TEXT: {
                TextView text = view.findViewById(R.id.about_text_text);
                // Html.fromHtml turns the markup into styled text; the LinkMovementMethod set
                // below makes its links respond to taps.
                text.setText(Html.fromHtml(((AboutItem.TextItem) item).html));
                text.setMovementMethod(LinkMovementMethod.getInstance());
                break;
            }
            case AboutItem.TYPE_USER: {
                AboutItem.UserItem user = (AboutItem.UserItem) item;
                TextView name = view.findViewById(R.id.about_user_name);
                name.setText(user.name);
                name.setTextColor(ApiClient.getStateColor(user.admin));
                ((TextView) view.findViewById(R.id.about_user_about)).setText(user.about);
                ImageView avatar = view.findViewById(R.id.about_user_image);
                // Cancels a load still pending from the previous row, which could otherwise finish
                // later and overwrite this user's avatar.
                Picasso.get().cancelRequest(avatar);
                // The name-based drawable is the fallback, and it stays as the placeholder until
                // an image load, if any, replaces it.
                avatar.setImageDrawable(ImageUtils.createAvatarDrawable(user.name));
                if (user.hasImage && !TextUtils.isEmpty(user.image)) {
                    ImageUtils.loadImageInto(view.getContext(), user.image, user.name, avatar);
                }
                view.setOnClickListener(v -> listener.onUserClick(user, holder.getAdapterPosition()));
                break;
            }
            case AboutItem.TYPE_LINK: {
                AboutItem.LinkItem link = (AboutItem.LinkItem) item;
                ImageView image = view.findViewById(R.id.about_link_image);
                Picasso.get().cancelRequest(image);
                image.setImageDrawable(null);
                if (!TextUtils.isEmpty(link.image)) {
                    // No name is passed for link images, unlike overview and user rows.
                    ImageUtils.loadImageInto(view.getContext(), link.image, null, image);
                }
                view.setOnClickListener(v -> listener.onLinkClick(link, holder.getAdapterPosition()));
                break;
            }
        }
    }
}
