package app.model;

import lombok.Getter;

/**
 * Plain holder; order is stored here, but nothing in this class sorts by it.
 */
@Getter
public class Option {
    public String key, value, label;
    public int order;

    public Option(String key, String value, String label, int order) {
        this.key = key;
        this.value = value;
        this.label = label;
        this.order = order;
    }
}
