/*
 * Callback through which entry menus report a finished action, with the entry's adapter position.
 */
package app.list;

import app.model.ListEntry;

public interface EntryCallback {
    void onEntryAction(ListEntry item, int position);
}
