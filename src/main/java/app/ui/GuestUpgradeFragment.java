/*
 * Shows a dialog listing a header row and eight feature rows in a vertical RecyclerView, with a
 * separate action button that clears the API caches, opens LoginActivity and finishes the host
 * activity. Each row type reports a layout resource, and GuestAdapter uses that value both as the
 * view type and as the layout to inflate, then binds each holder to the row at its position. The
 * header's click action is a lambda built in onCreateView that captures the list and scrolls it.
 * The rows are built once, in a fixed order, each time the view is created.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;

import de.quatanor.R;
import de.quatanor.loader.LoginActivity;

import java.util.ArrayList;

public class GuestUpgradeFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Holds the row list it is given without copying it, so the caller's list and the adapter stay
     * the same object.
     */
    public static class GuestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ArrayList<GuestRow> rows;

        public GuestAdapter(ArrayList<GuestRow> rows) {
            this.rows = rows;
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the row's layout resource ID as its view type, so onCreateViewHolder can
            // switch on it directly; a header row yields dialog_guest_header and an item row
            // yields dialog_guest_item.
            return rows.get(position).getLayoutRes();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The casts hold because a holder's class comes from the view type, and the view type
            // comes from the row at the same position.
            if (holder instanceof GuestItemViewHolder) {
                ((GuestItemViewHolder) holder).bind((GuestItem) rows.get(position));
            } else if (holder instanceof GuestHeaderViewHolder) {
                ((GuestHeaderViewHolder) holder).bind((GuestHeader) rows.get(position));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case R.layout.dialog_guest_header:
                    return new GuestHeaderViewHolder(LayoutInflater
                            .from(parent.getContext())
                            .inflate(R.layout.dialog_guest_header, parent, false));
                case R.layout.dialog_guest_item:
                    return new GuestItemViewHolder(LayoutInflater
                            .from(parent.getContext())
                            .inflate(R.layout.dialog_guest_item, parent, false));
            }
            return null;
        }
    }

    /**
     * Row with no content of its own; it carries only the action to run when its title is tapped.
     */
    public static class GuestHeader implements GuestRow {

        public ClickAction action;

        public GuestHeader(ClickAction action) {
            this.action = action;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.dialog_guest_header;
        }

        public ClickAction getAction() {
            return action;
        }
    }

    /**
     * The value returned is both the RecyclerView view type and the layout that gets inflated for
     * the row.
     */
    public interface GuestRow {
        int getLayoutRes();
    }

    /**
     * Feature row pairing a drawable resource with a caption string that is already resolved.
     */
    public static class GuestItem implements app.ui.GuestUpgradeFragment.GuestRow {

        public int iconRes;
        public String caption;

        public GuestItem(int iconRes, String caption) {
            this.iconRes = iconRes;
            this.caption = caption;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.dialog_guest_item;
        }

        public String getCaption() {
            return caption;
        }

        public int getIconRes() {
            return iconRes;
        }
    }

    public static class GuestHeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public GuestHeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.dialog_upgrade_header_title);
        }

        /**
         * Only a click listener is attached; the title text comes from the inflated layout. Each
         * bind replaces any listener left by a previous row.
         */
        public void bind(GuestHeader header) {
            title.setOnClickListener((view) -> {
                header.getAction().run();
            });
        }
    }

    public static class GuestItemViewHolder extends RecyclerView.ViewHolder {

        public AppCompatImageView icon;
        public TextView caption;

        public GuestItemViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.dialog_upgrade_item_icon);
            caption = itemView.findViewById(R.id.dialog_upgrade_item_caption);
        }

        public void bind(GuestItem item) {
            icon.setImageResource(item.getIconRes());
            caption.setText(item.getCaption());
        }
    }

    public interface ClickAction {
        void run();
    }

    public static void scrollToBottom(RecyclerView container) {
        // Scrolls down by one viewport height, not to a computed end position. For a list 1200 px
        // tall it moves 1200 px, or less when fewer pixels of content remain below.
        container.smoothScrollBy(0, container.getHeight());
    }

    private void openLogin(View unused) {
        // Returns without doing anything once the fragment has no host, since the intent and
        // finish() both need a context and an activity.
        if (getActivity() == null || getContext() == null)
            return;
        // Caches are cleared before LoginActivity starts. finish() then closes the current
        // activity, so back navigation does not return to it.
        ApiClient.clearCaches(getContext());
        getContext().startActivity(new Intent(getContext(), LoginActivity.class));
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_guest_upgrade, container, false);

        RecyclerView list = root.findViewById(R.id.dialog_upgrade_container);
        list.setLayoutManager(new LinearLayoutManager(getContext()));

        ArrayList<GuestRow> rows = new ArrayList<>();
        // The lambda captures the local list, which is why list must stay effectively final.
        rows.add(new GuestHeader(() -> GuestUpgradeFragment.scrollToBottom(list)));
        rows.add(new GuestItem(R.drawable.ic_account_star, getString(R.string.dialog_upgrade_item_account)));
        rows.add(new GuestItem(R.drawable.ic_binoculars, getString(R.string.dialog_upgrade_item_follow)));
        rows.add(new GuestItem(R.drawable.ic_comment_multiple, getString(R.string.dialog_upgrade_item_comments)));
        rows.add(new GuestItem(R.drawable.ic_palette, getString(R.string.dialog_upgrade_item_personalize)));
        rows.add(new GuestItem(R.drawable.ic_fire, getString(R.string.dialog_upgrade_item_push)));
        rows.add(new GuestItem(R.drawable.ic_message_outline, getString(R.string.dialog_upgrade_item_chat)));
        rows.add(new GuestItem(R.drawable.ic_cake, getString(R.string.dialog_upgrade_item_free)));
        rows.add(new GuestItem(R.drawable.ic_lock, getString(R.string.dialog_upgrade_item_privacy)));

        list.setAdapter(new GuestAdapter(rows));

        // The unused View parameter lets openLogin serve as a click listener through a method
        // reference.
        root.findViewById(R.id.dialog_upgrade_action).setOnClickListener(this::openLogin);

        return root;
    }
}
