package app.ui;

/**
 * A donor of the home screen's donor gallery.
 */
public class Donator {
    private final String name;
    private final String state;
    private final String userId;
    private final boolean enabled;

    public Donator(String name, String state, String userId, boolean enabled) {
        this.name = name;
        this.state = state;
        this.userId = userId;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    /** The user_admin code, used for the button colour. */
    public String getState() {
        return state;
    }

    public String getUserId() {
        return userId;
    }

    /** Whether the donor's profile can be opened (clickable). */
    public boolean isEnabled() {
        return enabled;
    }
}
