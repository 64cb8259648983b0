/* Part of the stand-in for the app's servers (see StandInServer). */
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static standin.Pages.b64;
import static standin.Pages.error;
import static standin.Pages.ok;

/** Home, users, follows, cuddles, ranking, notifications, messages, lists, about texts, moderation and sponsoring. */
class SocialPages {
    static void register(Pages pages) {
        Store store = pages.store;
        pages.page("da_get_banner", r -> {
            Store.Joke newest = JokePages.jokes(store, j -> true).stream().findFirst().orElse(null);
            if (newest == null) return ok().put("show", false).toString();
            return ok().put("show", true).put("title", b64("Newest joke")).put("text", b64(JokePages.preview(newest.text)))
                    .put("action", "joke").put("data", b64(newest.id)).toString();
        });
        pages.page("da_get_system_info", r -> ok().put("title", b64(store.users.size() + " members, " + JokePages.jokes(store, j -> true).size() + " jokes"))
                .put("image", r.self + "images/banner").put("action", "about").put("data", "1").toString());
        pages.page("da_get_donors", r -> {
            List<Json> items = new ArrayList<>();
            for (Store.User user : store.users.values()) {
                if (user.state.equals("400") || user.state.equals("403")) items.add(userRow(user).put("clickable", true));
            }
            return Pages.list(ok(), items);
        });
        pages.page("da_get_active_users", r -> {
            List<Json> items = new ArrayList<>();
            for (Store.User user : store.users.values()) {
                if (!user.guest && !user.sessions.isEmpty()) items.add(userRow(user).put("user_invisible", user.invisible));
            }
            return Pages.list(ok().put("title", b64("Online (" + items.size() + ")")), items);
        });
        pages.page("da_get_birthday_users", r -> {
            String today = new SimpleDateFormat("MMdd", Locale.US).format(new Date());
            List<Json> items = new ArrayList<>();
            for (Store.User user : store.users.values()) {
                String birthday = String.valueOf(user.settings.getOrDefault("date_of_birth", ""));
                if (birthday.length() == 8 && birthday.endsWith(today)) items.add(userRow(user).put("user_invisible", user.invisible));
            }
            return Pages.list(ok().put("count", items.size()).put("title", b64("Birthdays today")), items);
        });
        pages.page("da_get_followed_users", r -> {
            List<Json> items = new ArrayList<>();
            for (String id : r.me.following) if (store.users.containsKey(id)) items.add(userRow(store.users.get(id)));
            return Pages.list(ok(), items);
        });
        pages.page("da_edit_follow", r -> {
            Store.User user = store.users.get(r.get("id"));
            if (user == null || user == r.me) return error("You cannot follow this user.");
            if (!"1".equals(r.get("lookup"))) {
                if ("1".equals(r.get("set"))) {
                    if (r.me.following.add(user.id)) {
                        store.notify(user.id, r.me.name + " follows you now", "", new String[]{"1", b64("Profile"), r.me.id});
                    }
                } else {
                    r.me.following.remove(user.id);
                }
            }
            return ok().put("followed", r.me.following.contains(user.id)).toString();
        });
        pages.page("da_block_user", r -> {
            Store.User user = store.users.get(r.get("id"));
            if (user == null || user == r.me) return error("You cannot block this user.");
            if (!r.me.blocked.remove(user.id)) r.me.blocked.add(user.id);
            return ok().toString();
        });
        pages.page("da_get_user_profile", r -> {
            Store.User user = store.users.get(r.get("id"));
            if (user == null) return error("This user does not exist.");
            boolean self = user == r.me;
            Json profile = new Json().put("id", user.id).put("name", b64(user.name)).put("admin", user.state)
                    .put("gender", "2".equals(String.valueOf(user.settings.get("gender")))).put("about", user.about.isEmpty() ? null : b64(user.about))
                    .put("image_small", pages.picture(user)).put("image_full", pages.picture(user))
                    .put("image_header", user.header == null ? null : b64(r.self + "headers/" + user.id))
                    .put("pm_allowed", !self && !user.blocked.contains(r.me.id)).put("cuddle_allowed", !self && !r.me.guest)
                    .put("followed", r.me.following.contains(user.id)).put("blocked", r.me.blocked.contains(user.id)).put("blockable", !self);
            List<Json> primary = new ArrayList<>(), secondary = new ArrayList<>();
            primary.add(attribute(String.valueOf(store.points(user.id, Long.MAX_VALUE)), "Points", "none", ""));
            primary.add(attribute(String.valueOf(JokePages.jokes(store, j -> !j.anonymous && j.authorId.equals(user.id)).size()), "Jokes", "joke_feed", user.id));
            primary.add(attribute(String.valueOf(JokePages.comments(store, c -> !c.anonymous && c.authorId.equals(user.id)).size()), "Comments", "comment_feed", user.id));
            secondary.add(attribute(JokePages.time(user.created), "Member since", "none", ""));
            secondary.add(attribute(String.valueOf(store.lists.values().stream().filter(l -> l.ownerId.equals(user.id)).count()), "Lists", "lists", user.id));
            return ok().put("user", profile).put("attributes_primary", primary).put("attributes_secondary", secondary).toString();
        });

        pages.page("da_get_cuddle_requests", r -> {
            List<Json> items = new ArrayList<>();
            for (Store.Cuddle cuddle : store.cuddles.values()) {
                Store.User from = store.users.get(cuddle.from);
                if (!cuddle.to.equals(r.me.id) || cuddle.seen || from == null) continue;
                items.add(userRow(from).put("user_has_own_image", from.picture != null).put("user_image", b64(pages.image(from)))
                        .put("text", b64(from.name + " cuddled you on " + JokePages.time(cuddle.time))));
            }
            return Pages.list(ok().put("count", items.size()).put("button_cuddle_back", b64("Cuddle back")).put("button_cuddle_seen", b64("Seen")), items);
        });
        pages.page("da_cuddle_back", r -> {
            Store.User user = store.users.get(r.get("id"));
            if (user == null || user == r.me || r.me.guest) return error("You cannot cuddle this user.");
            for (Store.Cuddle cuddle : store.cuddles.values()) {
                if (cuddle.from.equals(user.id) && cuddle.to.equals(r.me.id) && !cuddle.seen) {
                    cuddle.seen = true;
                    cuddle.back = "1".equals(r.get("cuddle_back"));
                }
            }
            if ("1".equals(r.get("cuddle_back"))) cuddle(store, r.me, user);
            return ok().toString();
        });
        pages.page("da_cuddle_all", r -> {
            int count = 0;
            for (Store.Cuddle cuddle : new ArrayList<>(store.cuddles.values())) {
                if (!cuddle.to.equals(r.me.id) || cuddle.seen) continue;
                cuddle.seen = true;
                cuddle.back = true;
                Store.User from = store.users.get(cuddle.from);
                if (from != null) cuddle(store, r.me, from);
                count++;
            }
            return count == 0 ? error("There is nobody to cuddle back.") : ok().toString();
        });
        pages.page("da_cuddle_user_stats", r -> {
            List<Json> chart = Pages.lastSevenDays(r, noon -> (int) store.cuddles.values().stream()
                    .filter(c -> c.to.equals(r.me.id) && c.time >= noon - 12 * 3600_000L && c.time < noon + 12 * 3600_000L).count());
            Map<String, Integer> counts = new HashMap<>();
            for (Store.Cuddle cuddle : store.cuddles.values()) if (cuddle.to.equals(r.me.id)) counts.merge(cuddle.from, 1, Integer::sum);
            List<Map.Entry<String, Integer>> ranked = new ArrayList<>(counts.entrySet());
            ranked.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
            List<Json> items = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : Pages.page(ranked, 0, r.number("stats_count", 10))) {
                Store.User user = store.users.get(entry.getKey());
                if (user == null) continue;
                items.add(userRow(user).put("pos", String.valueOf(items.size() + 1)).put("count_all", String.valueOf(entry.getValue()))
                        .put("count_text", b64(entry.getValue() + " cuddles")).put("disabled", false));
            }
            int max = counts.values().stream().max(Integer::compare).orElse(0);
            return Pages.list(ok().put("chart_data", chart).put("max_count", max), items);
        });
        pages.page("da_cuddle_global_stats", r -> {
            Map<String, Integer> pairs = new HashMap<>();
            for (Store.Cuddle cuddle : store.cuddles.values()) pairs.merge(Store.pmRoom(cuddle.from, cuddle.to).substring(3), 1, Integer::sum);
            List<Map.Entry<String, Integer>> ranked = new ArrayList<>(pairs.entrySet());
            ranked.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
            List<Json> items = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : Pages.page(ranked, 0, 10)) {
                Store.User a = store.users.get(entry.getKey().split(";")[0]), b = store.users.get(entry.getKey().split(";")[1]);
                if (a == null || b == null) continue;
                items.add(new Json().put("user_a_name", b64(a.name)).put("user_a_admin", a.state).put("user_a_id", a.id)
                        .put("user_b_name", b64(b.name)).put("user_b_admin", b.state).put("user_b_id", b.id)
                        .put("disabled", false).put("pos", String.valueOf(items.size() + 1)).put("count", String.valueOf(entry.getValue())));
            }
            return Pages.list(ok(), items);
        });
        pages.page("da_get_user_ranking", r -> {
            List<Store.User> members = new ArrayList<>();
            for (Store.User user : store.users.values()) if (!user.guest) members.add(user);
            members.sort(Comparator.comparingInt((Store.User u) -> store.points(u.id, Long.MAX_VALUE)).reversed());
            List<Json> items = new ArrayList<>();
            items.add(new Json().put("type", 1).put("name", b64("Best members")));
            for (int i = 0; i < members.size(); i++) {
                Store.User user = members.get(i);
                items.add(userRow(user).put("type", 2).put("user_rank", String.valueOf(i + 1))
                        .put("user_wat", String.valueOf(store.points(user.id, Long.MAX_VALUE))));
            }
            return Pages.list(ok(), items);
        });

        pages.page("da_get_notifications", r -> {
            List<Store.Notification> mine = new ArrayList<>();
            for (Store.Notification n : store.notifications.values()) if (n.userId.equals(r.me.id)) mine.add(0, n);
            int pos = r.number("pos", 0), count = r.number("count", 30);
            List<Json> items = new ArrayList<>();
            for (Store.Notification n : Pages.page(mine, pos, count)) {
                List<Json> options = new ArrayList<>();
                for (String[] option : n.options) options.add(new Json().put("type", Integer.parseInt(option[0])).put("caption", option[1]).put("data", option[2]));
                items.add(new Json().put("id", n.id).put("title", b64(n.title)).put("text", b64(n.text)).put("read", n.read)
                        .put("indicator", n.read ? null : "#2196F3").put("notification_new_items", List.of()).put("options", options));
            }
            return Pages.list(ok().put("end", pos + count >= mine.size()).put("button_seen_all", b64("All read"))
                    .put("button_delete_all", b64("Delete all")).put("button_seen", b64("Read")).put("button_delete", b64("Delete")), items);
        });
        pages.page("da_edit_notification", r -> {
            boolean read = "1".equals(r.get("read")), delete = "1".equals(r.get("delete"));
            String id = r.f.get("id");
            if (id != null) {
                Store.Notification n = store.notifications.get(id);
                if (n == null || !n.userId.equals(r.me.id)) return error("No such notification.");
                if (delete) store.notifications.remove(id);
                else n.read = read;
                return ok().toString();
            }
            if (delete) store.notifications.values().removeIf(n -> n.userId.equals(r.me.id));
            else for (Store.Notification n : store.notifications.values()) if (n.userId.equals(r.me.id)) n.read = true;
            return ok().put("error_message", b64(delete ? "All notifications deleted." : "All notifications read.")).toString();
        });

        pages.page("da_chat_overview", r -> {
            List<Json> items = new ArrayList<>();
            for (Map.Entry<String, String> room : store.rooms.entrySet()) {
                if (room.getKey().startsWith("pm:")) continue;
                items.add(roomRow(pages, room.getKey(), room.getValue(), null, ""));
            }
            return Pages.list(ok().put("end_reached", true), items);
        });
        pages.page("da_pm_overview", r -> {
            List<Json> items = new ArrayList<>();
            for (String room : store.rooms.keySet()) {
                if (!room.startsWith("pm:") || !List.of(room.substring(3).split(";")).contains(r.me.id)) continue;
                String[] ids = room.substring(3).split(";");
                Store.User other = store.users.get(ids[0].equals(r.me.id) ? ids[1] : ids[0]);
                if (other == null) continue;
                int unread = unread(store, r.me, room);
                items.add(roomRow(pages, other.id, other.name, other, unread == 0 ? "" : String.valueOf(unread)));
            }
            int pos = r.number("pos", 0), count = r.number("count", 30);
            return Pages.list(ok().put("end_reached", pos + count >= items.size()), Pages.page(items, pos, count));
        });
        pages.page("da_delete_pm_chat", r -> {
            String room = Store.pmRoom(r.me.id, r.get("id"));
            if (store.rooms.remove(room) == null) return error("No such chat.");
            store.messages.values().removeIf(m -> m.room.equals(room));
            return ok().toString();
        });
        pages.page("da_chat_get_block", r -> block(pages, r, r.get("room")));
        pages.page("da_pm_get_block", r -> {
            if (!store.users.containsKey(r.get("receiver"))) return Pages.listError("This user does not exist.");
            return block(pages, r, Store.pmRoom(r.me.id, r.get("receiver")));
        });
        pages.page("da_delete_pm_single", r -> {
            Store.Message message = store.messages.get(r.get("id"));
            if (message == null || !message.authorId.equals(r.me.id)) return error("You may not delete this message.");
            store.messages.remove(message.id);
            return ok().toString();
        });
        pages.page("da_chat_online_list", r -> {
            String name = store.rooms.get(r.get("room"));
            if (name == null) return Pages.listError("No such chat.");
            List<Json> items = new ArrayList<>();
            for (String id : store.online.getOrDefault(r.get("room"), Set.of())) {
                Store.User user = store.users.get(id);
                if (user == null) continue;
                items.add(userRow(user).put("user_status", b64(user.about)).put("user_has_image", user.picture != null)
                        .put("user_image", b64(pages.image(user))));
            }
            return Pages.list(ok().put("chat_title", b64(name)), items);
        });

        pages.page("da_get_fav_lists", r -> {
            String owner = r.get("user").isEmpty() ? r.me.id : r.get("user");
            List<Json> lists = new ArrayList<>();
            for (Store.FavList list : store.lists.values()) {
                if (!list.ownerId.equals(owner) || (!owner.equals(r.me.id) && "0".equals(list.access))) continue;
                lists.add(listRow(pages, r.me, list));
            }
            return ok().put("lists", lists).put("end", true).toString();
        });
        pages.page("da_get_fav_list", r -> {
            Store.FavList list = store.lists.get(r.get("list"));
            if (list == null || (!list.ownerId.equals(r.me.id) && "0".equals(list.access))) return error("This list is private.");
            int pos = r.number("position", 0);
            List<Json> entries = new ArrayList<>();
            for (String[] entry : Pages.page(list.entries, pos, 20)) {
                Json data = entryData(pages, r.me, entry);
                if (data != null) entries.add(new Json().put("id", entry[0]).put("type", entry[1]).put("data", data));
            }
            return ok().put("entries", entries).put("end", pos + 20 >= list.entries.size()).toString();
        });
        pages.page("da_create_fav_list", r -> {
            if (r.me.guest) return error("Guests cannot make lists.");
            String name = r.text("name").trim();
            if (name.isEmpty()) return error("Please give the list a name.");
            Store.FavList list = new Store.FavList();
            list.id = store.id();
            list.ownerId = r.me.id;
            list.type = r.get("type");
            list.name = name;
            list.description = r.text("description");
            list.access = r.get("access");
            store.lists.put(list.id, list);
            return ok().put("id", list.id).toString();
        });
        pages.page("da_modify_fav_list", r -> {
            Store.FavList list = ownList(store, r);
            if (list == null) return error("This is not your list.");
            list.name = r.text("name");
            list.description = r.text("description");
            list.updated = System.currentTimeMillis();
            return ok().toString();
        });
        pages.page("da_set_fav_list_access", r -> {
            Store.FavList list = ownList(store, r);
            if (list == null) return error("This is not your list.");
            list.access = r.get("modifier");
            return ok().toString();
        });
        pages.page("da_remove_fav_list", r -> {
            Store.FavList list = ownList(store, r);
            if (list == null) return error("This is not your list.");
            store.lists.remove(list.id);
            return ok().toString();
        });
        pages.page("da_add_fav_list_item", r -> {
            Store.FavList list = ownList(store, r);
            if (list == null) return error("This is not your list.");
            String type = r.get("type"), item = r.get("item");
            if (!type.equals(list.type)) return error("This list is for other entries.");
            for (String[] entry : list.entries) if (entry[2].equals(item)) return error("This entry is in the list already.");
            list.entries.add(new String[]{store.id(), type, item});
            list.updated = System.currentTimeMillis();
            return ok().toString();
        });
        pages.page("da_remove_fav_list_item", r -> {
            for (Store.FavList list : store.lists.values()) {
                if (list.ownerId.equals(r.me.id) && list.entries.removeIf(e -> e[0].equals(r.get("item")))) return ok().toString();
            }
            return error("No such entry.");
        });

        pages.page("da_about_overview", r -> {
            List<Json> items = new ArrayList<>();
            String[][] topics = {{"1", "Team", "The people behind the app"}, {"2", "FAQ", "Questions and answers"},
                    {"5", "Privacy", "How we handle your data"}, {"6", "Imprint", "Who runs this service"}};
            for (String[] topic : topics) {
                items.add(new Json().put("id", topic[0]).put("title", b64(topic[1])).put("description", b64(topic[2]))
                        .put("image", b64("")).put("button", b64("Open")));
            }
            return Pages.list(ok().put("title", b64("About")), items);
        });
        pages.page("da_about_details", r -> {
            List<Json> items = new ArrayList<>();
            switch (r.get("id")) {
                case "1":
                    items.add(new Json().put("type", 1).put("title", b64("Team")));
                    for (Store.User user : store.users.values()) {
                        if (user.mod) items.add(userRow(user).put("type", 4).put("user_about", b64(user.about))
                                .put("user_image", b64(pages.image(user))).put("user_has_image", user.picture != null));
                    }
                    break;
                case "2":
                    items.add(new Json().put("type", 1).put("title", b64("FAQ")));
                    items.add(new Json().put("type", 2).put("text", b64("<b>How do I post a joke?</b><br>Open a category and tap the plus button.")));
                    break;
                case "5":
                    items.add(new Json().put("type", 1).put("title", b64("Privacy")));
                    items.add(new Json().put("type", 2).put("text", b64("We keep what you post and your settings, nothing else.")));
                    break;
                case "6":
                    items.add(new Json().put("type", 1).put("title", b64("Imprint")));
                    items.add(new Json().put("type", 2).put("text", b64("Run by the community.")));
                    break;
                default:
                    return Pages.listError("Nothing here.");
            }
            return Pages.list(ok(), items);
        });
        ModerationPages.register(pages);
    }

    static Json userRow(Store.User user) {
        return new Json().put("user_id", user.id).put("user_name", b64(user.name)).put("user_admin", user.state);
    }

    private static Json attribute(String content, String caption, String action, String data) {
        return new Json().put("content", b64(content)).put("caption", b64(caption)).put("action", action).put("data", b64(data));
    }

    private static void cuddle(Store store, Store.User from, Store.User to) {
        Store.Cuddle cuddle = new Store.Cuddle();
        cuddle.id = store.id();
        cuddle.from = from.id;
        cuddle.to = to.id;
        store.cuddles.put(cuddle.id, cuddle);
    }

    static int unread(Store store, Store.User me, String room) {
        int last = store.readUpTo.getOrDefault(me.id, Map.of()).getOrDefault(room, 0);
        int count = 0;
        for (Store.Message message : store.messages.values()) {
            if (message.room.equals(room) && !message.authorId.equals(me.id) && Integer.parseInt(message.id) > last) count++;
        }
        return count;
    }

    static int unreadMessages(Store store, Store.User me) {
        int count = 0;
        for (String room : store.rooms.keySet()) {
            if (room.startsWith("pm:") && List.of(room.substring(3).split(";")).contains(me.id)) count += unread(store, me, room);
        }
        return count;
    }

    private static Json roomRow(Pages pages, String id, String name, Store.User user, String unread) {
        Store.Message last = null;
        String room = user == null ? id : null;
        for (Store.Message message : pages.store.messages.values()) {
            if (room != null ? message.room.equals(room) : message.room.startsWith("pm:") && List.of(message.room.substring(3).split(";")).contains(user.id)) last = message;
        }
        return new Json().put("room_id", id).put("room_name", b64(name)).put("room_image", b64(pages.image(user)))
                .put("last_message", b64(last == null ? "" : last.text)).put("timestamp_last", b64(last == null ? "" : JokePages.time(last.time)))
                .put("messages_total", unread).put("has_image", user != null && user.picture != null);
    }

    /** The messages of a room, newest first (the client adds them upwards), skipping the `last` newest ones the client shows already. */
    private static String block(Pages pages, Pages.Request r, String room) {
        Store store = pages.store;
        List<Store.Message> all = new ArrayList<>();
        for (Store.Message message : store.messages.values()) if (message.room.equals(room)) all.add(message);
        int shown = r.number("last", 0), count = r.number("count", 35);
        int to = Math.max(0, all.size() - shown), from = Math.max(0, to - count);
        List<Json> items = new ArrayList<>();
        for (int i = to - 1; i >= from; i--) items.add(messageRow(pages, r.me, all.get(i)));
        if (!all.isEmpty()) store.readUpTo.computeIfAbsent(r.me.id, k -> new HashMap<>()).put(room, Integer.parseInt(all.get(all.size() - 1).id));
        return Pages.list(ok().put("end_reached", from == 0), items);
    }

    static Json messageRow(Pages pages, Store.User me, Store.Message message) {
        Store.Message answer = message.answerTo == null ? null : pages.store.messages.get(message.answerTo);
        boolean own = message.authorId.equals(me.id);
        Json json = pages.author(new Json(), message.authorId, false).put("type", answer == null ? (own ? 3 : 1) : (own ? 4 : 2))
                .put("message_id", message.id).put("message_content", b64(message.text)).put("message_time", b64(JokePages.time(message.time)));
        if (answer != null) {
            Store.User author = pages.store.users.get(answer.authorId);
            json.put("answer_content", b64(answer.text)).put("answer_user_name", b64(author == null ? "" : author.name))
                    .put("answer_user_id", answer.authorId).put("answer_id", answer.id);
        }
        return json;
    }

    private static Store.FavList ownList(Store store, Pages.Request r) {
        Store.FavList list = store.lists.get(r.get("list"));
        return list != null && list.ownerId.equals(r.me.id) ? list : null;
    }

    private static Json listRow(Pages pages, Store.User me, Store.FavList list) {
        return new Json().put("id", list.id).put("caption", b64(list.name)).put("description", b64(list.description))
                .put("updated", b64(JokePages.time(list.updated))).put("count", list.entries.size()).put("type", list.type)
                .put("access", list.access).put("read_only", !list.ownerId.equals(me.id)).put("owner", pages.authorObject(list.ownerId));
    }

    private static Json entryData(Pages pages, Store.User me, String[] entry) {
        Store store = pages.store;
        if (entry[1].equals("joke")) {
            Store.Joke joke = store.jokes.get(entry[2]);
            if (joke == null || joke.deleted) return null;
            return new Json().put("id", joke.id).put("content", b64(joke.text)).put("votesPositive", String.valueOf(joke.likes.size()))
                    .put("votesNegative", String.valueOf(joke.dislikes.size())).put("commentCount", String.valueOf(JokePages.commentCount(store, joke.id)))
                    .put("votable", JokePages.canVote(me, joke.authorId, joke.likes, joke.dislikes));
        }
        Store.Comment comment = store.comments.get(entry[2]);
        if (comment == null || comment.deleted) return null;
        return new Json().put("id", comment.id).put("jokeID", comment.jokeId).put("content", b64(comment.text))
                .put("votesPositive", String.valueOf(comment.likes.size())).put("votesNegative", String.valueOf(comment.dislikes.size()))
                .put("info", b64(JokePages.time(comment.time))).put("votable", JokePages.canVote(me, comment.authorId, comment.likes, comment.dislikes))
                .put("author", pages.authorObject(comment.authorId));
    }

    /** The sponsoring server's product status: no subscription is paid here, so none is active. */
    static String sponsoringStatus(Pages pages, Pages.Request r) {
        List<Json> products = new ArrayList<>();
        String[][] skus = {{"donation_single_1", "100"}, {"donation_single_2", "250"}, {"donation_single_3", "500"},
                {"donation_monthly_1", "400"}, {"donation_monthly_2", "800"}, {"donation_yearly_1", "5000"}, {"donation_yearly_2", "10000"}};
        for (String[] sku : skus) products.add(new Json().put("sku", sku[0]).put("points", Integer.parseInt(sku[1])).put("active", false));
        return ok().put("products", products).toString();
    }

    /** A rank is granted only to a user who paid for it; "default" is always allowed. */
    static String rank(Pages.Request r) {
        if (r.me == null) return error("Please log in again.");
        String rank = r.get("rank");
        boolean paid = rank.equals("sponsor") ? r.me.state.equals("400") || r.me.state.equals("403") : rank.equals("plus") && r.me.state.equals("403");
        if (!rank.equals("default") && !paid) return error("This rank comes with a sponsorship.");
        return ok().toString();
    }
}
