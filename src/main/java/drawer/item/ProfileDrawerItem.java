package drawer.item;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import drawer.Styleables;
import app.holder.ColorHolder;
import app.holder.ImageHolder;
import app.holder.TextHolder;
import model.DrawerItem;
import app.imaging.DrawerUtils;
import app.imaging.ImageLoader;
import helper.ColorUtils;
import helper.IconUtils;
import helper.StringHolderUtils;

/**
 * Drawer row for a profile: icon, optional name and email. Every view property is set again on
 * each bind, since the row view may be recycled from another item.
 */
public class ProfileDrawerItem extends AbstractDrawerItem<ProfileDrawerItem, ProfileDrawerItem.ProfileViewHolder> implements DrawerItem<ProfileDrawerItem> {
    public boolean showName = false;

    // The icon for the drawer item
    public ImageHolder icon;

    public ColorHolder selectedColor;
    public ColorHolder primaryTextColor;
    public ColorHolder selectedTextColor;
    public ColorHolder hintTextColor;
    public Pair<Integer, ColorStateList> cachedColorPair;
    private int cachedTextColor;

    public Typeface typeface = null;

    // The name and email for the drawer item
    public TextHolder email;
    public TextHolder name;

    @Override
    public void bindView(ProfileViewHolder viewHolder, List payloads) {
        super.bindView(viewHolder, payloads);

        //get the context
        Context ctx = viewHolder.itemView.getContext();

        //set the identifier from the drawerItem here
        viewHolder.itemView.setId(hashCode());

        //set the item enabled if it is
        viewHolder.itemView.setEnabled(isEnabled());

        //set the item selected if it is
        viewHolder.itemView.setSelected(isSelected());

        //get the correct color for the background
        int selectedColor = getSelectedColor(ctx);
        //get the correct color for the text
        int color = getTextColor(ctx);

        int selectedTextColor = getSelectedTextColor(ctx);

        //set the background for the item
        DrawerUtils.applyItemBackground(ctx, ProfileViewHolder.getRootView(viewHolder), selectedColor, isSelectedBackgroundAnimated());

        // Hidden with GONE, so the name view takes no space. Any text it had from an earlier bind
        // stays but is not shown.
        if (showName) {
            //set the text for the name
            ProfileViewHolder.getNameView(viewHolder).setVisibility(View.VISIBLE);
            StringHolderUtils.applyTo(getName(), ProfileViewHolder.getNameView(viewHolder));
        } else {
            ProfileViewHolder.getNameView(viewHolder).setVisibility(View.GONE);
        }

        //set the text for the email, or the name if there is no email and the name is hidden
        if (!showName && getEmail() == null && getName() != null) {
            // Set the name if email is null and !showName
            StringHolderUtils.applyTo(getName(), ProfileViewHolder.getEmailView(viewHolder));
        } else {
            // Also taken when both email and name are null, and when showName is true. The email
            // view then shows the email holder even if the name is shown too.
            StringHolderUtils.applyTo(getEmail(), ProfileViewHolder.getEmailView(viewHolder));
        }

        //define the typeface for our textViews
        if (getTypeface() != null) {
            ProfileViewHolder.getNameView(viewHolder).setTypeface(getTypeface());
            ProfileViewHolder.getEmailView(viewHolder).setTypeface(getTypeface());
        }

        // Both text views share one cached selector, because they are built from the same two
        // colors.
        if (showName) {
            //set the color for the primaryText
            ProfileViewHolder.getNameView(viewHolder).setTextColor(getCachedColorStateList(color, selectedTextColor));
        }
        //set the color for the secondaryText
        ProfileViewHolder.getEmailView(viewHolder).setTextColor(getCachedColorStateList(color, selectedTextColor));

        //set the image
        ImageLoader.getInstance().cancel(ProfileViewHolder.getIconView(viewHolder));
        // The cancel above drops any pending load still bound to this recycled image view. Without
        // it that load could land after the new icon is applied.
        IconUtils.applyIcon(getIcon(), ProfileViewHolder.getIconView(viewHolder), ImageLoader.PlaceholderType.PROFILE_DRAWER_ITEM.name());

        // Runs after applyItemBackground, so the background step cannot leave the row with other
        // padding.
        DrawerUtils.setDefaultPadding(ProfileViewHolder.getRootView(viewHolder));
        //call the onPostBindView method to trigger post bind view actions
        onPostBindView(this, viewHolder.itemView);
    }

    /**
     * Resolves from the holder set on this item, with the theme attribute and color resource
     * passed for when it is unset.
     */
    public int getSelectedTextColor(Context ctx) {
        return ColorUtils.getColor(getSelectedTextColorHolder(), ctx, drawer.Attrs.material_drawer_selected_text, drawer.Colors.material_drawer_selected_text);
    }

    public ColorHolder getSelectedTextColorHolder() {
        return selectedTextColor;
    }

    /**
     * Disabled items get the hint color, and enabled ones the primary text color.
     */
    public int getTextColor(Context ctx) {
        return isEnabled() ?
                ColorUtils.getColor(getPrimaryTextColorHolder(),ctx, drawer.Attrs.material_drawer_primary_text, drawer.Colors.material_drawer_primary_text) :
                ColorUtils.getColor(getHintTextColorHolder(), ctx, drawer.Attrs.material_drawer_hint_text, drawer.Colors.material_drawer_hint_text);
    }

    /**
     * Keeps one selector plus the colors it was built for. Name and email reuse it across binds
     * instead of creating a new one each time.
     */
    public ColorStateList getCachedColorStateList(int color, int selectedTextColor) {
        // the selector is only rebuilt when either of the two colors changes
        if (cachedColorPair == null || (color + selectedTextColor) != cachedColorPair.first || color != cachedTextColor) {
            cachedColorPair = new Pair<>(color + selectedTextColor, DrawerUtils.createSelectorColors(color, selectedTextColor));
            cachedTextColor = color;
        }
        return cachedColorPair.second;
    }

    /**
     * The theme flag picks the legacy selected-background resources. It is read as false when the
     * theme leaves it unset.
     */
    public int getSelectedColor(Context ctx) {
        //get the correct color for the background
        if (DrawerUtils.getThemeBoolean(ctx, Styleables.MaterialDrawer_material_drawer_legacy_style, false)) {
            return ColorUtils.getColor(getSelectedColorHolder(),ctx, drawer.Attrs.material_drawer_selected_legacy, drawer.Colors.material_drawer_selected_legacy);
        } else {
            return ColorUtils.getColor(getSelectedColorHolder(),ctx, drawer.Attrs.material_drawer_selected, drawer.Colors.material_drawer_selected);
        }
    }

    public ColorHolder getHintTextColorHolder() {
        return hintTextColor;
    }

    public ColorHolder getPrimaryTextColorHolder() {
        return primaryTextColor;
    }

    public ColorHolder getSelectedColorHolder() {
        return selectedColor;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    @Override
    public ProfileViewHolder createViewHolder(View v) {
        return new ProfileViewHolder(v);
    }

    /**
     * Always stores a new non-null holder, even for a null email. After any call, bindView's
     * fallback of showing the name in the email view no longer applies.
     */
    public ProfileDrawerItem setEmail(String email) {
        this.email = new TextHolder(email);
        return this;
    }

    public ProfileDrawerItem setIcon(String icon) {
        this.icon = new ImageHolder(icon);
        return this;
    }

    /**
     * Replaces the holder each call and returns this for chaining.
     */
    public ProfileDrawerItem setName(CharSequence name) {
        this.name = new TextHolder(name);
        return this;
    }

    @Override
    public int getLayoutRes() {
        return drawer.Layouts.material_drawer_item_profile;
    }

    @Override
    public ImageHolder getIcon() {
        return icon;
    }

    @Override
    public TextHolder getName() {
        return name;
    }

    @Override
    public int getType() {
        return drawer.Ids.material_drawer_item_profile;
    }

    @Override
    public TextHolder getEmail() {
        return email;
    }

    /**
     * our ViewHolder
     */
    public static class ProfileViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView iconView;
        public TextView nameView;
        public TextView emailView;

        public ProfileViewHolder(View view) {
            super(view);
            this.rootView = view;
            this.iconView = (ImageView) view.findViewById(drawer.Ids.material_drawer_profileIcon);
            this.nameView = (TextView) view.findViewById(drawer.Ids.material_drawer_name);
            this.emailView = (TextView) view.findViewById(drawer.Ids.material_drawer_email);
        }

        public static View getRootView(ProfileViewHolder viewHolder) {
            return  viewHolder.rootView;
        }

        public static ImageView getIconView(ProfileViewHolder viewHolder) {
            return  viewHolder.iconView;
        }

        public static TextView getNameView(ProfileViewHolder viewHolder) {
            return viewHolder.nameView;
        }

        public static TextView getEmailView(ProfileViewHolder viewHolder) {
            return  viewHolder.emailView;
        }

    }
}
