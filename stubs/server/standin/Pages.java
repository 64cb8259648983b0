/* Part of the stand-in for the app's servers (see StandInServer). */
package standin;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.LongFunction;

/** The pages of the form API (field p) and the other addresses the app calls, answered from the Store. */
public class Pages {
    /** One request: its form fields, the user its token belongs to (or null) and this server's own address. */
    static class Request {
        final Map<String, String> f;
        final Store.User me;
        final String self;

        Request(Map<String, String> fields, Store.User me, String self) {
            this.f = fields;
            this.me = me;
            this.self = self;
        }

        String get(String key) {
            return f.getOrDefault(key, "");
        }

        String text(String key) {
            return unb64(get(key));
        }

        int number(String key, int fallback) {
            try {
                return Integer.parseInt(get(key).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    final Store store;
    private final Map<String, Function<Request, String>> pages = new HashMap<>();
    /** Pages that answer without a logged-in user. */
    private static final List<String> OPEN = List.of("register", "da_token_lookup", "da_loader_init", "restore_password", "loader_update", "loader_tos");

    Pages(Store store) {
        this.store = store;
        AccountPages.register(this);
        JokePages.register(this);
        SocialPages.register(this);
    }

    void page(String name, Function<Request, String> handler) {
        pages.put(name, handler);
    }

    static String b64(String text) {
        return Base64.getEncoder().encodeToString((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
    }

    static String unb64(String text) {
        if (text == null) return null;
        try {
            return new String(Base64.getDecoder().decode(text.replaceAll("\\s", "")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    static String error(String message) {
        return new Json().put("check", false).put("error_message", b64(message)).toString();
    }

    /** An error in the '#'-list form, for the pages that answer with a list. */
    static String listError(String message) {
        return list(new Json().put("check", false).put("error_message", b64(message)), List.of());
    }

    static Json ok() {
        return new Json().put("check", true);
    }

    /** The '#'-list: B64(header)#B64(item)#... */
    static String list(Json header, List<Json> items) {
        StringBuilder out = new StringBuilder(b64(header.toString()));
        for (Json item : items) out.append('#').append(b64(item.toString()));
        return out.toString();
    }

    static <T> List<T> page(List<T> all, int pos, int count) {
        int from = Math.max(0, Math.min(pos, all.size()));
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + Math.max(count, 0))));
    }

    /** This server's own address, as the current request reached it. */
    String self = "";

    /** The chart entries {time, count} of the last seven days (at noon) after the client's chart_timestamp. */
    static List<Json> lastSevenDays(Request r, LongFunction<Integer> count) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String after = r.get("chart_timestamp");
        List<Json> days = new ArrayList<>();
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, -6);
        for (int i = 0; i < 7; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            String time = format.format(day.getTime());
            if (after.isEmpty() || time.compareTo(after) > 0) days.add(new Json().put("time", time).put("count", count.apply(day.getTimeInMillis())));
        }
        return days;
    }

    String answer(String path, Map<String, String> fields, String self) {
        Store.User me = store.byToken(fields.get("t"));
        Request request = new Request(fields, me, self);
        synchronized (store) {
            this.self = self;
            switch (path) {
                case "/master/url.txt": return ok().put("apiurl", self).toString();
                case "/status": return SocialPages.sponsoringStatus(this, request);
                case "/verify": case "/subscribe": return error("This purchase could not be verified.");
                case "/rank": return SocialPages.rank(request);
                default:
            }
            String page = request.get("p");
            Function<Request, String> handler = pages.get(page);
            if (handler == null) return error("Unknown page: " + page);
            if (me == null && !OPEN.contains(page)) return error("Please log in again.");
            return handler.apply(request);
        }
    }

    /** The author fields of jokes, comments and users in the flat form: user_id, user_name, user_admin, .... */
    Json author(Json json, String userId, boolean anonymous) {
        Store.User user = store.users.get(userId);
        if (anonymous || user == null) {
            return json.put("user_id", "-1").put("user_name", b64(anonymous ? "Anonymous" : "Deleted user"))
                    .put("user_admin", "0").put("user_hasimage", false).put("user_has_image", false)
                    .put("user_image", b64("")).put("user_image_full", b64(""));
        }
        return json.put("user_id", user.id).put("user_name", b64(user.name)).put("user_admin", user.state)
                .put("user_hasimage", user.picture != null).put("user_has_image", user.picture != null)
                .put("user_image", b64(image(user))).put("user_image_full", b64(image(user))).put("user_about", b64(user.about));
    }

    /** An optional picture field: left out for a user without a picture, as the app reads absence as "none". */
    String picture(Store.User user) {
        return user == null || user.picture == null ? null : b64(image(user));
    }

    /** The author object of the moderation and list entries: {id, name, rank, image, image_full, level}. */
    Json authorObject(String userId) {
        Store.User user = store.users.get(userId);
        int points = user == null ? 0 : store.points(user.id, Long.MAX_VALUE);
        return new Json().put("id", user == null ? "-1" : user.id).put("name", b64(user == null ? "Deleted user" : user.name))
                .put("rank", user == null ? "0" : user.state).put("image", picture(user)).put("image_full", picture(user))
                .put("level", new Json().put("level", points / 100 + 1).put("experience", points % 100).put("color", "#2196f3"));
    }

    String image(Store.User user) {
        return user != null && user.picture != null ? self + "images/" + user.id : "";
    }
}
