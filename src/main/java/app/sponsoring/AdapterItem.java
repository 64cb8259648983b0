/*
 * Base of every list entry; getViewType selects the holder SponsoringAdapter creates.
 */
package app.sponsoring;

public abstract class AdapterItem {
    public abstract int getViewType();

}
