package app.ui;

/**
 * Fields are public and mutable. position is stored as given and never checked against any list
 * index.
 */
public class CategoryItem {
    public String iconPath;

    public String name;

    public int position;

    public String key;

    public CategoryItem(String key, String name, String iconPath, int position) {
        this.key = key;
        this.name = name;
        this.iconPath = iconPath;
        this.position = position;
    }

    public String getKey() {
        return key;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }
}
