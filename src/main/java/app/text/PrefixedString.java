/*
 * Serializable string wrapper that can record a prefix character. getName drops the first
 * character whenever a marker is set, while equals and hashCode use only the full raw value, so
 * the marker never affects equality.
 */
package app.text;

import java.io.Serializable;

public class PrefixedString implements Serializable {
    public PrefixedString(String s) {
        value = s;
    }
    public PrefixedString(String s, char prefix) {
        this(s);
        prefixMarker = prefix;
    }

    // Returns the value without its first character when a prefix marker is set.
    public String getName() {
        return prefixMarker != 0 ? value.substring(1) : value;
    }
    public String getRawValue() {
        return this.value;
    }
    public boolean equals(Object o) {
        if (!(o instanceof PrefixedString)) return false;
        PrefixedString ps = (PrefixedString) o;
        return value != null && ps != null && value.equals(ps.getRawValue());
    }
    public int hashCode() {
        return value.hashCode();
    }
    public String value;
    public char prefixMarker = 0;
}
