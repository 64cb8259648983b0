package app.model;

import lombok.Getter;

/**
 * Plain holder for an action message: title, message text, button text and icon resource.
 */
@Getter
public class Option {
    public String title, message, actionText;
    public int iconRes;

    public Option(String title, String message, String actionText, int iconRes) {
        this.title = title;
        this.message = message;
        this.actionText = actionText;
        this.iconRes = iconRes;
    }
}
