/*
 * ItemProvider that returns, on each call, the Item given at construction.
 */
package app.provider;

import app.model.Item;

public class ItemHolder implements ItemProvider{

    public Item item;

    public ItemHolder(Item item){
        this.item = item;
    }

    @Override
    public Item provide() {
        return getItem();
    }

    public Item getItem() {
        return item;
    }
}
