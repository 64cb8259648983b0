/*
 * Callback fired when a purchasable sponsoring tile is tapped, with the tile's adapter position.
 */
package app.sponsoring;

public interface ItemClickListener {
    void onItemClicked(int position, SponsoringItem item);
}
