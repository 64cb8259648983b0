/*
 * Supplies an Item on demand; each implementation decides where it comes from.
 */
package app.provider;

import app.model.Item;

public interface ItemProvider {

    Item provide();
}
