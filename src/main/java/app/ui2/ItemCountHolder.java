/*
 * Reports an item count by asking the CountProvider given at construction on each call, without
 * storing a count itself.
 */
package app.ui2;

public class ItemCountHolder {
    public CountProvider provider;

    public ItemCountHolder(CountProvider provider) {
        this.provider = provider;
    }

    public interface CountProvider {
        public int getCount();
    }

    public int getItemCount() {
        return provider.getCount();
    }

    public void clear() {

    }
}
