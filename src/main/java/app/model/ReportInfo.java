package app.model;

import lombok.Getter;
import lombok.Setter;

/**
 * The moderation note shown on a joke or comment: an HTML text on a coloured strip.
 */
@Getter
@Setter
public class ReportInfo {
    public String text;
    public int color;
}
