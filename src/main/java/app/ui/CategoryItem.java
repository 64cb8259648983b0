/*
 * Holds one category's key, display name, icon id and maximum length, set in the constructor and
 * read through getters; CategoryAdapter draws rows from the icon id and name.
 */
package app.ui;

/**
 * Fields are public and mutable.
 */
public class CategoryItem {
    public String iconId;

    public String name;

    public int maxLength;

    public String key;

    public CategoryItem(String key, String name, String iconId, int maxLength) {
        this.key = key;
        this.name = name;
        this.iconId = iconId;
        this.maxLength = maxLength;
    }

    public String getKey() {
        return key;
    }

    public String getIconId() {
        return iconId;
    }

    public String getName() {
        return name;
    }

    public int getMaxLength() {
        return maxLength;
    }
}
