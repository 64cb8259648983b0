/*
 * Plain data for an action-message row, which ActionMessageViewHolder reads through the getters;
 * every field is public and mutable.
 */
package app.sponsoring;

public class PagerActionMessage extends AdapterItem {
    public String title;
    public String message;
    public String buttonText;
    public int icon;
    /**
     * When this is null the holder hides the button; otherwise onClick receives this message.
     */
    public OnActionClickListener listener;

    public interface OnActionClickListener {
        void onClick(PagerActionMessage action);
    }

    public PagerActionMessage(String title, String message, String buttonText, int icon, OnActionClickListener listener) {
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
        this.icon = icon;
        this.listener = listener;
    }

    public PagerActionMessage() {}

    public String getButtonText() {
        return buttonText;
    }

    public OnActionClickListener getListener() {
        return listener;
    }

    public int getIcon() {
        return icon;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getViewType() {
        // Must match case 34 in SponsoringAdapter.onCreateViewHolder, which maps it to
        // ActionMessageViewHolder.
        return 34;
    }
}
