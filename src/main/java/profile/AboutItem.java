/*
 * Holds the free text for a profile's about row and selects the layout that displays it.
 */
package profile;

import de.quatanor.R;

public class AboutItem extends Item {

    private String text;

    public AboutItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.profile_details_about;
    }
}
