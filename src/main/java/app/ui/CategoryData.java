package app.ui;

import java.util.List;

/**
 * Plain holder with public fields. Nothing is validated, so unset fields keep the Java defaults
 * (null, 0, false).
 */
public class CategoryData {
    public List<String> tags;
    public String title;
    public String imageUrl;
    public String message;
    public String link;
    public List<CategoryEntry> entries;
    public String body;
    public String author;
    public int version;

    public int total;
    public boolean checked;

    public static class CategoryEntry {
        public String name;
        public String value;
        public int size;

        /**
         * The public no-arg constructor and setters let an entry be filled field by field.
         */
        public CategoryEntry() {
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public int getSize() {
            return size;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setSize(int size) {
            this.size = size;
        }
    }

}
