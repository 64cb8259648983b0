/* Part of the stand-in for the app's servers (see StandInServer). */
package standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static standin.Pages.b64;
import static standin.Pages.error;
import static standin.Pages.ok;
import static standin.Pages.unb64;

/** Accounts, tokens, sessions, settings and the start-up pages. */
class AccountPages {
    /** Settings the app reads Base64-encoded. */
    private static final Set<String> TEXT_SETTINGS = Set.of("nickname", "about", "user_email", "invite_code", "zip_code", "save_joke", "language_names");

    static void register(Pages pages) {
        Store store = pages.store;
        pages.page("register", r -> {
            boolean guest = "1".equals(r.get("user_guest"));
            String name = r.text("user_nickname"), email = r.text("user_email"), password = r.text("user_password");
            if (!guest) {
                if (email.isEmpty() || password.isEmpty() || name.isEmpty()) return error("Please fill in every field.");
                if (store.byEmail(email) != null) return error("This e-mail address is already registered.");
                if (store.byName(name) != null) return error("This user name is taken.");
            }
            Store.User user = store.register(name, email, password, guest);
            addSession(store, user, r);
            return ok().put("token", b64(user.token)).put("user_id", user.id).toString();
        });
        pages.page("da_token_lookup", r -> {
            if (r.f.containsKey("email")) {
                Store.User user = store.byEmail(r.text("email"));
                if (user == null || user.guest || !user.password.equals(r.text("password")))
                    return error("Wrong e-mail address or password.");
                addSession(store, user, r);
                return ok().put("token", b64(user.token)).put("user_id", user.id).toString();
            }
            if (r.me == null) return error("Invalid token.");
            return ok().put("user_id", r.me.id).put("user_name", b64(r.me.name)).put("user_admin", r.me.state)
                    .put("user_image", b64(pages.image(r.me))).put("user_header", b64(r.me.header == null ? "" : r.self + "headers/" + r.me.id))
                    .put("user_hasimage", r.me.picture != null).put("user_sex", "2".equals(String.valueOf(r.me.settings.get("gender"))))
                    .put("user_guest", r.me.guest).put("user_mod", r.me.mod).toString();
        });
        pages.page("da_loader_init", r -> {
            Json answer = ok().put("update", store.offersUpdate(r.get("v"))).put("token_valid", r.me != null)
                    .put("tos_update", r.me != null && r.me.termsAccepted < store.terms);
            if (r.me != null) {
                answer.put("settings_update", String.valueOf(r.me.settingsUpdate)).put("fcm_set", r.me.settings.containsKey("fcm_token"));
            }
            return answer.toString();
        });
        pages.page("loader_update", r -> ok().put("title", b64("Update available")).put("content", b64("Version " + store.newestVersion + " is out."))
                .put("force", store.updateForced).put("type", store.updatePackage != null ? "package" : "market")
                .put("data", store.updatePackage != null ? r.self + "updates/quatanor.apk" : "market://details?id=de.quatanor").toString());
        pages.page("loader_tos", r -> ok().put("content", b64("Be kind to each other.")).put("callback", b64(r.self)).toString());
        // The terms' callback: the loader posts p="" to the address loader_tos names when the member accepts them.
        pages.page("", r -> {
            r.me.termsAccepted = store.terms;
            return ok().toString();
        });
        pages.page("restore_password", r -> store.byEmail(r.get("email")) != null
                ? ok().put("error_message", b64("We sent you an e-mail to reset your password.")).toString()
                : error("No account with this e-mail address."));
        pages.page("da_change_password", r -> {
            if (!r.me.token.equals(r.get("old_token"))) return error("Your session has expired.");
            String password = r.text("new_password");
            if (password.length() < 6) return error("The password is too short.");
            r.me.password = password;
            r.me.token = UUID.randomUUID().toString();
            return ok().put("token", b64(r.me.token)).toString();
        });
        pages.page("da_delete_account", r -> {
            if (!r.me.guest && !r.me.password.equals(r.text("user_password"))) return error("Wrong password.");
            store.users.remove(r.me.id);
            return ok().toString();
        });
        pages.page("da_logout", r -> {
            r.me.token = UUID.randomUUID().toString();
            r.me.sessions.clear();
            return ok().toString();
        });
        pages.page("da_get_sessions", r -> {
            List<Json> sessions = new ArrayList<>();
            for (Store.Session session : r.me.sessions) {
                sessions.add(new Json().put("session_id", session.id).put("session_type", "app").put("session_name", session.name)
                        .put("session_details", b64(session.details)).put("session_can_delete", true));
            }
            return ok().put("sessions", sessions).toString();
        });
        pages.page("da_remove_session", r -> r.me.sessions.removeIf(s -> s.id.equals(r.get("session_id")))
                ? ok().toString() : error("No such session."));
        pages.page("da_settings_get_keys", r -> {
            Json answer = ok();
            for (String part : r.get("keys").split(";")) {
                for (String key : unb64(part).split(";")) {
                    if (!key.isEmpty()) answer.put(key, setting(store, r.me, key));
                }
            }
            return answer.toString();
        });
        pages.page("da_settings_set_key", r -> {
            String key = r.text("key"), type = r.text("type"), value = r.text("value");
            Object typed = "integer".equals(type) ? (Object) Integer.valueOf(value)
                    : "boolean".equals(type) ? (Object) Boolean.valueOf(value) : value;
            switch (key) {
                case "nickname":
                    if (value.isEmpty() || (store.byName(value) != null && store.byName(value) != r.me)) return error("This user name is taken.");
                    r.me.name = value;
                    break;
                case "about": r.me.about = value; break;
                case "invisible": r.me.invisible = Boolean.parseBoolean(value); break;
                default:
            }
            r.me.settings.put(key, typed);
            r.me.settingsUpdate = System.currentTimeMillis();
            return ok().toString();
        });
        pages.page("da_set_profile_image", r -> upload(r, true));
        pages.page("da_set_profile_header_image", r -> upload(r, false));
        pages.page("da_delete_profile_image", r -> {
            r.me.picture = null;
            return ok().toString();
        });
        pages.page("da_delete_profile_header_image", r -> {
            r.me.header = null;
            return ok().toString();
        });
        pages.page("da_get_changelog", r -> ok().put("content", b64("<h3>Build " + r.get("build") + "</h3><ul><li>Lists of favourite jokes and comments</li><li>Private messages with answers</li></ul>")).toString());
        pages.page("da_get_mentionable_users", r -> {
            List<Json> users = new ArrayList<>();
            for (Store.User user : store.users.values()) {
                if (user == r.me || user.guest) continue;
                users.add(new Json().put("user_name", b64(user.name)).put("user_id", user.id).put("user_admin", user.state)
                        .put("user_image", b64(pages.image(user))));
            }
            return Pages.list(ok(), users);
        });
        pages.page("da_get_user_chart", r -> ok().put("chart_data", Pages.lastSevenDays(r, noon -> store.points(r.me.id, noon))).toString());
        pages.page("da_get_nav_counter", r -> {
            int pms = SocialPages.unreadMessages(store, r.me);
            long notifications = store.notifications.values().stream().filter(n -> n.userId.equals(r.me.id) && !n.read).count();
            long cuddles = store.cuddles.values().stream().filter(c -> c.to.equals(r.me.id) && !c.seen).count();
            return ok().put("counter_pm", b64(pms + " new")).put("counter_notifications", b64(notifications + " new"))
                    .put("counter_cuddle", b64(cuddles + " new")).put("counter_total", String.valueOf(pms + notifications + cuddles)).toString();
        });
        pages.page("da_get_sponsoring_info", r -> ok().put("points", String.valueOf(store.points(r.me.id, Long.MAX_VALUE)))
                .put("admin", r.me.state).toString());
    }

    private static void addSession(Store store, Store.User user, Pages.Request r) {
        Store.Session session = new Store.Session();
        session.id = store.id();
        session.name = "App";
        session.details = "Device " + r.get("d") + ", since " + new Date();
        user.sessions.add(session);
    }

    private static Object setting(Store store, Store.User me, String key) {
        Object value = me.settings.get(key);
        switch (key) {
            case "nickname": value = me.name; break;
            case "about": value = me.about; break;
            case "user_email": value = me.email; break;
            case "invite_code": value = "INVITE" + me.id; break;
            case "invisible": value = me.invisible; break;
            case "language_names": return b64(b64("Deutsch") + "#" + b64("English"));
            case "language_ids": return "1#2";
            default:
        }
        if (value == null) {
            switch (key) {
                case "theme": case "language": case "gender": return 0;
                case "night_mode_start": return 22;
                case "night_mode_end": return 6;
                case "zip_code": case "save_joke": case "date_of_birth": value = ""; break;
                case "profile_picture_allowed": case "profile_header_allowed": return true;
                default: return false;
            }
        }
        return TEXT_SETTINGS.contains(key) ? b64(String.valueOf(value)) : value;
    }

    private static String upload(Pages.Request r, boolean picture) {
        byte[] file = Multipart.file(r.f.get("uploaded_file"));
        if (file == null || file.length == 0) return error("Upload failed.");
        if (picture) r.me.picture = file;
        else r.me.header = file;
        return ok().toString();
    }
}
