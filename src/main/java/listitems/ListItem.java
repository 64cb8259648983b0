/*
 * A list row model that reports the layout id it is drawn with.
 */
package listitems;

public interface ListItem {

  int getLayoutId();

}
