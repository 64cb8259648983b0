// Stand-in for the kennyc bottom sheet library's menu item (not served; obfuscated v3.b_2): a MenuItem
// with an id, a title and an icon, added to a sheet with BottomSheet.Builder.addMenuItem.
package app.sheet;

import android.content.Context;

import androidx.appcompat.view.menu.ActionMenuItem;

public class SheetItem extends ActionMenuItem {

    public SheetItem(Context context, int id, CharSequence title, int iconRes) {
        super(context, 0, id, 0, 0, title);
        setIcon(iconRes);
    }
}
