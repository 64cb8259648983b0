// Stand-in for the kennyc bottom sheet library's BottomSheetListener (not served; obfuscated t3.a_2).
package app.sheet;

import android.view.MenuItem;

import com.kennyc.bottomsheet.BottomSheet;

public interface SheetListener {

    /** An item of the sheet was tapped; the sheet dismisses itself afterwards. */
    void onSelect(BottomSheet sheet, MenuItem item, Object object);

    void onShow(BottomSheet sheet, Object object);

    /** which: BottomSheet.DISMISS_EVENT_ITEM_SELECTED or BottomSheet.DISMISS_EVENT_MANUAL. */
    void onDismiss(BottomSheet sheet, Object object, int which);
}
