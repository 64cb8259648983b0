package app.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What a favourite list holds, and what a list entry is. value is the string the server sends and
 * receives as "type".
 */
@AllArgsConstructor
@Getter
public enum ItemType {
    TYPE_JOKES("joke"),
    TYPE_COMMENTS("comment");

    public String value;

    /**
     * Throws IllegalArgumentException for a value that is neither type.
     */
    public static ItemType fromString(String value) {
        for (ItemType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown item type: " + value);
    }
}
