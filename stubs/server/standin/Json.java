/* Part of the stand-in for the app's servers (see StandInServer). */
package standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A JSON object that the server writes (it only writes JSON, it reads form fields). */
public class Json {
    private final Map<String, Object> fields = new LinkedHashMap<>();

    /** A null value leaves the field out, as optional fields are absent rather than null. */
    public Json put(String key, Object value) {
        if (value == null) fields.remove(key);
        else fields.put(key, value);
        return this;
    }

    public Object get(String key) {
        return fields.get(key);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (out.length() > 1) out.append(',');
            out.append(quote(field.getKey())).append(':').append(value(field.getValue()));
        }
        return out.append('}').toString();
    }

    private static String value(Object value) {
        if (value == null) return "null";
        if (value instanceof Boolean || value instanceof Number || value instanceof Json) return value.toString();
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) out.append(out.length() > 1 ? "," : "").append(value(item));
            return out.append(']').toString();
        }
        return quote(value.toString());
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
