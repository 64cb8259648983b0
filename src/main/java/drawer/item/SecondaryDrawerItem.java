/*
 * A secondary drawer entry that keeps BaseDrawerItem's behaviour and changes only its text colour,
 * layout and type id.
 */
package drawer.item;

import android.content.Context;

import helper.ColorUtils;

public class SecondaryDrawerItem extends BaseDrawerItem<SecondaryDrawerItem> {
    @Override
    public int getTextColor(Context ctx) {
        // Enabled items use the text colour holder with the secondary-text fallback. Disabled
        // items use the hint colour holder and its fallback.
        return isEnabled() ?
                ColorUtils.getColor(getTextColorHolder(),ctx, drawer.Attrs.material_drawer_secondary_text, drawer.Colors.material_drawer_secondary_text) :
                ColorUtils.getColor(getHintTextColorHolder(),ctx, drawer.Attrs.material_drawer_hint_text, drawer.Colors.material_drawer_hint_text);
    }

    @Override
    public int getLayoutRes() {
        return drawer.Layouts.material_drawer_item_secondary;
    }

    @Override
    public int getType() {
        return drawer.Ids.material_drawer_item_secondary;
    }
}
