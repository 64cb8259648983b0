/*
 * Abstract base for items that carry an optional action string and payload; ActionKind maps four
 * kinds to lowercase string values.
 */
package app.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public abstract class ActionItem {
    @AllArgsConstructor
    @Getter
    public enum ActionKind {
        JOKE("joke"),
        COMMENT("comment"),
        USER("user"),
        REPORT("report");

        public String value;
    }

    public String action;
    public String payload;
}
