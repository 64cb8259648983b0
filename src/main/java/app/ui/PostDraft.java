package app.ui;

import app.model.Joke;

/**
 * Mutable copy of a post's editable fields that can be turned back into a Joke with toEntry.
 */
public class PostDraft {
    public String id;

    public String title;
    public String subtitle;
    public String description;

    public String link;
    public String image;

    public boolean visible;
    public boolean pinned;

    public PostDraft(String id, String title, String link, String thumb, String image, String subtitle, String description, boolean visible, boolean pinned) {
        this.id = id;
        this.title = title;
        this.link = link;
        this.image = image;

        this.subtitle = subtitle;
        this.description = description;

        this.visible = visible;
        this.pinned = pinned;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Static accessor, so it can be passed as a method reference; the draft must not be null.
     */
    public static boolean isPinned(PostDraft draft) {
        return draft.pinned;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Joke toEntry() {
        // Visibility is passed as an int, 0 when visible and 2 when hidden.
        Joke entry = new Joke(id, link, null, null, image, subtitle, description, (visible ? 0 : 2), pinned);
        return entry;
    }
}
