/*
 * Row with no layout resource; -1 is the value the span lookup matches to give it the full width.
 */
package profile;

public class SpacerItem extends Item {

    @Override
    public int getLayoutRes() {
        return -1;
    }
}
