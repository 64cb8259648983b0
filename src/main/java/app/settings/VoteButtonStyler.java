/*
 * Reads the vote-button style preference and sets the view's button order. "reverse" reverses it,
 * while "default", a missing value or any other string keeps the normal order.
 */
package app.settings;

import de.quatanor.widget.VoteButtonsView;

import app.core.Preferences;

public class VoteButtonStyler {
    public static void applyButtonStyle(VoteButtonsView view) {
        String selectedStyle = Preferences.getString("app_vote_button_style", "default");

        switch (selectedStyle) {
            case "reverse":
                view.setReverseOrder(true);
                break;
            case "default":
            default:
                view.setReverseOrder(false);
        }
    }
}
