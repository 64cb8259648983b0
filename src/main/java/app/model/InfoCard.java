package app.model;

import lombok.Getter;

/**
 * A message card in a joke or comment list, with an optional action button. The listener gets the
 * card's adapter position; a null listener means no button.
 */
@Getter
public class InfoCard implements Item {
    public String title;
    public String message;
    public String action;
    public int iconRes;
    public ActionListener listener;

    public interface ActionListener {
        void onAction(int position);
    }

    public InfoCard(String title, String message, String action, int iconRes, ActionListener listener) {
        this.title = title;
        this.message = message;
        this.action = action;
        this.iconRes = iconRes;
        this.listener = listener;
    }

    @Override
    public int getType() {
        return TYPE_INFO_CARD;
    }
}
