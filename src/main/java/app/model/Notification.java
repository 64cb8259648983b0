/*
 * Parses a single notification from JSON into an id, a type, a caption, a subtitle and an optional
 * icon. The type string is mapped to one of four NotificationType constants by matching its value
 * exactly. An unrecognized type makes the whole parse fail.
 */
package app.model;

import app.api.JsonPayload;

import lombok.Getter;

import org.json.JSONException;

@Getter
public class Notification {
    public enum NotificationType {
        TYPE_REPORTS("reports"),
        TYPE_CONFIRM("confirm"),
        TYPE_REMOVED("removed"),
        TYPE_SUB("sub");

        public String value;

        NotificationType(String value) {
            this.value = value;
        }

        /**
         * Scans the constants in declaration order and compares each value with equals; no
         * constant matches null or any other unknown string, so both throw
         * IllegalArgumentException, e.g. "sub" gives TYPE_SUB but "Sub" throws.
         */
        public static NotificationType fromValue(String value) {
            for (NotificationType type : values()) {
                if (type.getValue().equals(value))
                    return type;
            }
            throw new IllegalArgumentException("Unknown category type.");
        }

        public String getValue() {
            return value;
        }
    }

    public String id;
    public NotificationType type;
    public String caption;
    public String subtitle;
    public String icon;

    public Notification(String id, NotificationType type, String caption, String subtitle, String icon) {
        this.id = id;
        this.type = type;
        this.caption = caption;
        this.subtitle = subtitle;
        this.icon = icon;
    }

    public static Notification fromJson(String entry) throws JSONException {
        final JsonPayload json = new JsonPayload(entry);
        return new Notification(json.getString("id"),
                NotificationType.fromValue(json.getString("type")),
                json.getSecureString("caption"),
                json.getSecureString("subtitle"),
                json.optSecureString("icon", null));
    }
}
