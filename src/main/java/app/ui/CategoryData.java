/*
 * Plain data holder with public, mutable fields and no logic of its own; callers read and write
 * the fields directly, and every reference field stays null until a caller assigns it.
 */
package app.ui;

import java.util.List;

public class CategoryData {
    public List<String> newItemIds;
    public String title;
    public String messageText;
    public String seenButtonText;
    public String deleteButtonText;
    public List<CategoryEntry> entries;
    public String id;
    public String text;
    public int indicatorColor;

    public int type;
    public boolean read;

    /**
     * Nested entry record whose three fields are public and also reachable through the getters and
     * setters, which read and write them with no checks or conversion.
     */
    public static class CategoryEntry {
        public String name;
        public String target;
        public int type;

        public CategoryEntry() {
        }

        public String getName() {
            return name;
        }

        public String getTarget() {
            return target;
        }

        public int getType() {
            return type;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

}
