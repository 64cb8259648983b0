package app.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * A favourite list as the server describes it. type says whether it holds jokes or comments, user
 * is its owner and itemCount the number of its entries.
 */
@Getter
@Setter
public class FavoriteList {
    public String id;
    public String caption;
    public String description;
    public String updated;
    public int itemCount;
    public ItemType type;
    public Access access;
    public boolean readOnly;
    public UserInfo user;

    /**
     * value is the string the server sends and receives as "access".
     */
    @AllArgsConstructor
    @Getter
    public enum Access {
        PRIVATE("0"),
        PUBLIC("1");

        public String value;

        /**
         * Throws IllegalArgumentException for a value that is neither access.
         */
        public static Access fromString(String value) {
            for (Access access : values()) {
                if (access.value.equals(value)) {
                    return access;
                }
            }
            throw new IllegalArgumentException("Unknown access: " + value);
        }
    }

    public FavoriteList(String id, String caption, String description, String updated, int itemCount, ItemType type, Access access, boolean readOnly, UserInfo user) {
        this.id = id;
        this.caption = caption;
        this.description = description;
        this.updated = updated;
        this.itemCount = itemCount;
        this.type = type;
        this.access = access;
        this.readOnly = readOnly;
        this.user = user;
    }
}
