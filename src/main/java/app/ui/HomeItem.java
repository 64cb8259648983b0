package app.ui;

import java.util.ArrayList;

/**
 * One card of the home feed; type is the view type of HomeAdapter: 2 category, 3 section header,
 * 4 info/sponsor card, 5 user list, 6 system notice, 7 end spacer, 8 joke gallery, 9 donors.
 */
public class HomeItem {
    public int type;

    // 2: category
    public String name;
    public String icon;
    public String key;
    public String count;
    public boolean remoteIcon;
    public boolean readOnly;
    public boolean showAll;
    public boolean pinned;

    // 3: section header
    public String sectionTitle;

    // 4: info/sponsor card
    public String cardTitle;
    public String image;
    public String actionType;
    public String actionTarget;

    // 5: user list
    public String header;
    public UserEntry[] users;

    // 6: system notice
    public String infoTitle;
    public String infoText;
    public String infoAction;
    public String infoData;

    // 8: joke gallery
    public ArrayList<PostDraft> jokes;

    // 9: donors
    public ArrayList<Donator> donators;
    public String donorTitle;

    public HomeItem() {
    }

    /** A category row (type 2). */
    public HomeItem(String name, String icon, String key, String count, boolean remoteIcon, boolean readOnly, boolean showAll, boolean pinned) {
        this.type = 2;
        this.name = name;
        this.icon = icon;
        this.key = key;
        this.count = count;
        this.remoteIcon = remoteIcon;
        this.readOnly = readOnly;
        this.showAll = showAll;
        this.pinned = pinned;
    }

    /** A user of the online and birthday lists. */
    public static class UserEntry {
        private final String userId;
        private final String name;
        private final String state;
        private final boolean disabled;

        public UserEntry(String userId, String name, String state, boolean disabled) {
            this.userId = userId;
            this.name = name;
            this.state = state;
            this.disabled = disabled;
        }

        public String getUserId() {
            return userId;
        }

        public String getName() {
            return name;
        }

        /** The user_admin code, used for the button colour. */
        public String getState() {
            return state;
        }

        /** Whether the user is invisible. */
        public boolean isDisabled() {
            return disabled;
        }
    }
}
