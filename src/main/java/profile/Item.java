/*
 * Base of every profile row; getLayoutRes names the layout that renders the row.
 */
package profile;

public abstract class Item {

    abstract public int getLayoutRes();
}
