/* Part of the stand-in for the app's servers (see StandInServer). */
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.Pages.b64;
import static standin.Pages.error;
import static standin.Pages.ok;

/** Categories, jokes, comments, votes, feeds, search and reports. */
class JokePages {
    private static final int PREVIEW = 300;

    static String time(long millis) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date(millis));
    }

    static void register(Pages pages) {
        Store store = pages.store;
        pages.page("da_get_cats", r -> {
            List<Json> items = new ArrayList<>();
            items.add(new Json().put("type", 2).put("name", b64("Categories")).put("cat_id", "0").put("mode_all", true));
            items.add(category(store, r.me, null).put("name", b64("All jokes")).put("cat_id", "-1").put("mode_all", true));
            for (Store.Category category : store.categories.values()) items.add(category(store, r.me, category));
            return Pages.list(ok(), items);
        });
        pages.page("da_set_category_pinned", r -> {
            if (!store.categories.containsKey(r.get("cat_id"))) return error("No such category.");
            if ("true".equals(r.get("pinned"))) r.me.pinned.add(r.get("cat_id"));
            else r.me.pinned.remove(r.get("cat_id"));
            return ok().toString();
        });
        pages.page("da_move_joke_cats", r -> {
            List<Json> items = new ArrayList<>();
            for (Store.Category category : store.categories.values()) {
                if (category.readOnly && !r.me.mod) continue;
                items.add(new Json().put("id", category.id).put("name", b64(category.name)).put("icon", category.icon).put("max_length", 2000));
            }
            return Pages.list(ok().put("dialog_title", b64("Category")).put("dialog_message", b64("Choose a category."))
                    .put("dialog_positive", b64("Move")), items);
        });
        pages.page("da_add_joke", r -> {
            if (r.me.guest) return error("Guests cannot post jokes.");
            Store.Category category = store.categories.get(r.get("cat"));
            if (category == null || (category.readOnly && !r.me.mod)) return error("Please choose a category.");
            String text = r.text("text").trim();
            if (text.length() < 10) return error("Your joke is too short.");
            if (!"1".equals(r.get("confirm")) && !jokes(store, j -> j.text.equals(text)).isEmpty()) {
                return new Json().put("check", false).put("show_dialog", true).put("dialog_title", b64("Already posted"))
                        .put("dialog_content", b64("This joke is already posted. Post it anyway?"))
                        .put("dialog_button_positive", b64("Post")).put("dialog_button_negative", b64("Cancel"))
                        .put("error_message", b64("")).toString();
            }
            Store.Joke joke = new Store.Joke();
            joke.id = store.id();
            joke.catId = category.id;
            joke.authorId = r.me.id;
            joke.text = text;
            store.jokes.put(joke.id, joke);
            for (Store.User user : store.users.values()) {
                if (user.following.contains(r.me.id)) {
                    store.notify(user.id, r.me.name + " posted a joke", preview(text), new String[]{"2", b64("Read"), joke.id});
                }
            }
            return ok().put("show_dialog", false).put("error_message", b64("Your joke was posted.")).put("id", joke.id).toString();
        });
        pages.page("da_move_joke", r -> {
            Store.Joke joke = store.jokes.get(r.get("id"));
            if (joke == null || !(r.me.mod || r.me.id.equals(joke.authorId))) return error("You may not move this joke.");
            if (!store.categories.containsKey(r.get("cat_id"))) return error("No such category.");
            joke.catId = r.get("cat_id");
            return ok().toString();
        });
        pages.page("da_delete_joke", r -> {
            Store.Joke joke = store.jokes.get(r.get("id"));
            if (joke == null || joke.deleted || !(r.me.mod || r.me.id.equals(joke.authorId))) return error("You may not delete this joke.");
            joke.deleted = true;
            return ok().toString();
        });
        pages.page("da_get_joke", r -> {
            Store.Joke joke = store.jokes.get(r.get("id"));
            if (joke == null || joke.deleted) {
                return ok().put("joke_exists", false).put("unavailable_title", b64("Not available"))
                        .put("unavailable_message", b64("This joke was deleted.")).toString();
            }
            Json answer = pages.author(ok(), joke.authorId, joke.anonymous)
                    .put("joke_likes", String.valueOf(joke.likes.size())).put("joke_dislikes", String.valueOf(joke.dislikes.size()))
                    .put("joke_is_favourite", favourite(store, r.me, "joke", joke.id)).put("joke_timestamp_text", b64(time(joke.time)))
                    .put("joke_text", b64(joke.text)).put("joke_category_text", b64(store.categories.get(joke.catId).name))
                    .put("joke_can_delete", r.me.mod || r.me.id.equals(joke.authorId)).put("joke_can_vote", canVote(r.me, joke.authorId, joke.likes, joke.dislikes))
                    .put("joke_notifications", joke.notify.contains(r.me.id)).put("comments_enabled", joke.commentsAllowed)
                    .put("joke_anonymous", joke.anonymousCommentsOnly ? 2 : joke.anonymous ? 1 : 0).put("share_link", b64(r.self + "joke/" + joke.id));
            return answer.toString();
        });
        pages.page("da_joke_vote", r -> {
            Store.Joke joke = store.jokes.get(r.get("id"));
            if (joke == null || joke.deleted) return error("This joke was deleted.");
            if (r.me.guest) return ok().put("authorized", false).toString();
            if (!canVote(r.me, joke.authorId, joke.likes, joke.dislikes)) return error("You cannot vote on this joke.");
            ("1".equals(r.get("plus")) ? joke.likes : joke.dislikes).add(r.me.id);
            return ok().put("authorized", true).put("newLikes", String.valueOf(joke.likes.size()))
                    .put("newDislikes", String.valueOf(joke.dislikes.size())).put("newComments", String.valueOf(commentCount(store, joke.id))).toString();
        });
        pages.page("da_comment_vote", r -> {
            Store.Comment comment = store.comments.get(r.get("id"));
            if (comment == null || comment.deleted) return error("This comment was deleted.");
            if (r.me.guest) return ok().put("authorized", false).toString();
            if (!canVote(r.me, comment.authorId, comment.likes, comment.dislikes)) return error("You cannot vote on this comment.");
            ("1".equals(r.get("plus")) ? comment.likes : comment.dislikes).add(r.me.id);
            return ok().put("authorized", true).put("newLikes", String.valueOf(comment.likes.size()))
                    .put("newDislikes", String.valueOf(comment.dislikes.size())).toString();
        });
        pages.page("da_cat_overview", r -> {
            String cat = r.get("cat");
            List<String> excluded = List.of(r.get("cat_filter").split(";"));
            return feed(store, r, j -> ("-1".equals(cat) || cat.isEmpty() ? !excluded.contains(j.catId) : j.catId.equals(cat)));
        });
        pages.page("da_get_liked", r -> feed(store, r, j -> j.likes.contains(r.me.id)));
        pages.page("da_get_followed_users_feed", r -> feed(store, r, j -> !j.anonymous && r.me.following.contains(j.authorId)));
        pages.page("da_get_user_jokes", r -> feed(store, r, j -> !j.anonymous && j.authorId.equals(r.get("id"))));
        pages.page("da_get_joke_favourites", r -> {
            Store.User user = store.users.getOrDefault(r.get("id"), r.me);
            return feed(store, r, j -> favourite(store, user, "joke", j.id));
        });
        pages.page("da_get_offer_jokes", r -> {
            List<Store.Joke> best = jokes(store, j -> true);
            best.sort(Comparator.comparingInt(j -> j.dislikes.size() - j.likes.size()));
            List<Json> items = new ArrayList<>();
            for (Store.Joke joke : Pages.page(best, 0, 5)) {
                items.add(new Json().put("id", joke.id).put("title", b64(store.categories.get(joke.catId).name))
                        .put("text", b64(preview(joke.text))).put("read_more", joke.text.length() > PREVIEW)
                        .put("likes", String.valueOf(joke.likes.size())).put("dislikes", String.valueOf(joke.dislikes.size()))
                        .put("comments", String.valueOf(commentCount(store, joke.id))).put("can_vote", canVote(r.me, joke.authorId, joke.likes, joke.dislikes)));
            }
            return Pages.list(ok(), items);
        });
        pages.page("da_set_joke_notification", r -> {
            Store.Joke joke = store.jokes.get(r.get("joke"));
            if (joke == null) return error("This joke was deleted.");
            if ("1".equals(r.get("enable"))) joke.notify.add(r.me.id);
            else joke.notify.remove(r.me.id);
            return ok().toString();
        });
        pages.page("damod_set_joke_comments_allowed", r -> {
            Store.Joke joke = store.jokes.get(r.get("joke_id"));
            if (joke == null || !r.me.mod) return error("Only moderators may do this.");
            joke.commentsAllowed = Boolean.parseBoolean(r.get("comments_allowed"));
            return ok().toString();
        });
        pages.page("da_get_comments", r -> {
            Store.Joke joke = store.jokes.get(r.get("id"));
            if (joke == null || joke.deleted) return Pages.listError("This joke was deleted.");
            List<Store.Comment> all = comments(store, c -> c.jokeId.equals(joke.id));
            if ("1".equals(r.get("sort"))) all.sort(Comparator.comparingInt(c -> c.dislikes.size() - c.likes.size()));
            List<Json> items = new ArrayList<>();
            int pos = r.number("pos", 0), count = r.number("count", 8);
            for (Store.Comment comment : Pages.page(all, pos, count)) items.add(comment(pages, r.me, comment));
            return Pages.list(ok().put("comments_enabled", joke.commentsAllowed).put("no_comments", all.isEmpty())
                    .put("end", pos + count >= all.size()), items);
        });
        pages.page("da_add_comment", r -> {
            Store.Joke joke = store.jokes.get(r.get("id"));
            if (joke == null || joke.deleted) return error("This joke was deleted.");
            if (!joke.commentsAllowed) return error("Comments are closed.");
            String text = mentions(store, r.text("text").trim());
            if (text.isEmpty()) return error("Your comment is empty.");
            Store.Comment comment = new Store.Comment();
            comment.id = store.id();
            comment.jokeId = joke.id;
            comment.authorId = r.me.id;
            comment.text = text;
            comment.anonymous = "1".equals(r.get("anonymous"));
            Store.Comment parent = store.comments.get(r.get("comment_id"));
            if (parent != null) comment.answerTo = parent.id;
            store.comments.put(comment.id, comment);
            String who = comment.anonymous ? "Someone" : r.me.name;
            if (!joke.authorId.equals(r.me.id)) {
                store.notify(joke.authorId, who + " commented on your joke", preview(text), new String[]{"2", b64("Read"), joke.id});
            }
            if (parent != null && !parent.authorId.equals(r.me.id)) {
                store.notify(parent.authorId, who + " answered your comment", preview(text), new String[]{"2", b64("Read"), joke.id});
            }
            for (String userId : joke.notify) {
                if (!userId.equals(r.me.id)) store.notify(userId, "New comment", preview(text), new String[]{"2", b64("Read"), joke.id});
            }
            for (Store.User user : store.users.values()) {
                if (user != r.me && (text.contains("@" + user.name) || text.contains("@user:" + user.id + ":"))) {
                    store.notify(user.id, who + " mentioned you", preview(text), new String[]{"2", b64("Read"), joke.id});
                }
            }
            return ok().put("error_message", b64("Your comment was posted.")).toString();
        });
        pages.page("da_edit_comment", r -> {
            Store.Comment comment = store.comments.get(r.get("comment_id"));
            if (comment == null || comment.deleted || !comment.authorId.equals(r.me.id)) return error("You may not edit this comment.");
            String text = mentions(store, r.text("text").trim());
            if (text.isEmpty()) return error("Your comment is empty.");
            comment.text = text;
            return ok().toString();
        });
        pages.page("da_delete_comment", r -> {
            Store.Comment comment = store.comments.get(r.get("id"));
            if (comment == null || comment.deleted || !(r.me.mod || comment.authorId.equals(r.me.id))) return error("You may not delete this comment.");
            comment.deleted = true;
            return ok().toString();
        });
        pages.page("da_comment_lookup", r -> {
            Store.Comment comment = store.comments.get(r.get("id"));
            if (comment == null || comment.deleted) return error("This comment was deleted.");
            return ok().put("joke_id", comment.jokeId).toString();
        });
        pages.page("da_get_user_comments", r -> commentFeed(pages, r, c -> !c.anonymous && c.authorId.equals(r.get("id"))));
        pages.page("da_get_comment_favourites", r -> {
            Store.User user = store.users.getOrDefault(r.get("id"), r.me);
            return commentFeed(pages, r, c -> favourite(store, user, "comment", c.id));
        });
        pages.page("da_search", r -> {
            String query = r.text("search").trim().toLowerCase(Locale.ROOT), what = r.text("search_for");
            List<Json> items = new ArrayList<>();
            if (query.length() < 2) return Pages.listError("Please enter at least two characters.");
            // The search screen's operators: "!CAT:<id>!" keeps jokes (and their comments) of the named categories,
            // "!OR!" separates alternatives, "!AND!" terms that must all occur.
            List<String> cats = new ArrayList<>();
            Matcher cat = Pattern.compile("!cat:(\\w+)!").matcher(query);
            while (cat.find()) cats.add(cat.group(1));
            String terms = cat.replaceAll(" ");
            Predicate<String> matches = s -> Arrays.stream(terms.split("!or!")).anyMatch(any -> Arrays.stream(any.split("!and!"))
                    .allMatch(term -> s.toLowerCase(Locale.ROOT).contains(term.trim())));
            if (what.equals("all") || what.equals("jokes")) {
                for (Store.Joke joke : jokes(store, j -> (cats.isEmpty() || cats.contains(j.catId)) && matches.test(j.text))) {
                    items.add(new Json().put("type", 1).put("joke_id", joke.id).put("text", b64(preview(joke.text))).put("read_more", joke.text.length() > PREVIEW));
                }
            }
            if (what.equals("all") || what.equals("comments")) {
                for (Store.Comment comment : comments(store, c -> (cats.isEmpty() || cats.contains(store.jokes.get(c.jokeId).catId)) && matches.test(c.text))) {
                    items.add(new Json().put("type", 2).put("joke_id", comment.jokeId).put("text", b64(preview(comment.text)))
                            .put("comment_read_more", comment.text.length() > PREVIEW));
                }
            }
            if (what.equals("all") || what.equals("users")) {
                for (Store.User user : store.users.values()) {
                    if (user.guest || !cats.isEmpty() || !matches.test(user.name)) continue;
                    items.add(pages.author(new Json().put("type", 3), user.id, false).put("user_has_image", user.picture != null));
                }
            }
            if (items.isEmpty()) items.add(new Json().put("type", 5).put("message", b64("Nothing found.")));
            return Pages.list(ok(), Pages.page(items, 0, r.number("count", 50)));
        });
        for (String type : new String[]{"joke", "user", "comment"}) {
            pages.page("da_report_" + type + "_reasons", r -> {
                List<Json> items = new ArrayList<>();
                String[] reasons = {"Spam", "Insult", "Offensive content", "Other"};
                for (int i = 0; i < reasons.length; i++) items.add(new Json().put("text", b64(reasons[i])).put("id", String.valueOf(i + 1)));
                return Pages.list(ok(), items);
            });
            pages.page("da_report_" + type, r -> {
                String id = r.get("id");
                boolean exists = type.equals("joke") ? store.jokes.containsKey(id) : type.equals("user") ? store.users.containsKey(id) : store.comments.containsKey(id);
                if (!exists) return error("There is nothing to report.");
                Store.Report report = new Store.Report();
                report.id = store.id();
                report.type = type;
                report.objectId = id;
                report.reporterId = r.me.id;
                report.reasonId = r.get("reason_id");
                report.text = r.text("reason_text");
                store.reports.put(report.id, report);
                return ok().put("error_message", b64("Thank you, the moderators will look at it.")).toString();
            });
        }
    }

    static String preview(String text) {
        return text.length() > PREVIEW ? text.substring(0, PREVIEW) + "…" : text;
    }

    /** The app sends a picked member as "@user:<id>" and reads a stored mention as "@user:<id>:<Base64 name>". */
    static String mentions(Store store, String text) {
        return Pattern.compile("@user:(\\d+)(?![\\d:])").matcher(text).replaceAll(m -> store.users.containsKey(m.group(1))
                ? m.group() + ":" + b64(store.users.get(m.group(1)).name) : m.group());
    }

    static boolean canVote(Store.User me, String authorId, java.util.Set<String> likes, java.util.Set<String> dislikes) {
        return !me.guest && !me.id.equals(authorId) && !likes.contains(me.id) && !dislikes.contains(me.id);
    }

    static int commentCount(Store store, String jokeId) {
        return comments(store, c -> c.jokeId.equals(jokeId)).size();
    }

    static List<Store.Joke> jokes(Store store, Predicate<Store.Joke> filter) {
        List<Store.Joke> out = new ArrayList<>();
        for (Store.Joke joke : store.jokes.values()) if (!joke.deleted && filter.test(joke)) out.add(joke);
        Collections.reverse(out);
        return out;
    }

    static List<Store.Comment> comments(Store store, Predicate<Store.Comment> filter) {
        List<Store.Comment> out = new ArrayList<>();
        for (Store.Comment comment : store.comments.values()) {
            Store.Joke joke = store.jokes.get(comment.jokeId);
            if (!comment.deleted && joke != null && !joke.deleted && filter.test(comment)) out.add(comment);
        }
        return out;
    }

    /** Whether the item is in one of the user's favourite lists. */
    static boolean favourite(Store store, Store.User user, String type, String id) {
        if (user == null) return false;
        for (Store.FavList list : store.lists.values()) {
            if (!list.ownerId.equals(user.id)) continue;
            for (String[] entry : list.entries) if (entry[1].equals(type) && entry[2].equals(id)) return true;
        }
        return false;
    }

    private static Json category(Store store, Store.User me, Store.Category category) {
        Json json = new Json().put("type", 1).put("mode_all", false).put("remote_icon", false).put("counter", "0");
        if (category == null) return json.put("icon", b64("0")).put("read_only", true).put("pinned", false)
                .put("counter", String.valueOf(jokes(store, j -> true).size()));
        return json.put("cat_id", category.id).put("name", b64(category.name)).put("icon", b64(category.icon))
                .put("counter", String.valueOf(jokes(store, j -> j.catId.equals(category.id)).size()))
                .put("read_only", category.readOnly && !me.mod).put("pinned", me.pinned.contains(category.id));
    }

    private static String feed(Store store, Pages.Request r, Predicate<Store.Joke> filter) {
        List<Store.Joke> all = jokes(store, filter);
        String sort = r.get("sort");
        if ("2".equals(sort)) all.sort(Comparator.comparingInt(j -> j.dislikes.size() - j.likes.size()));
        if ("4".equals(sort)) Collections.shuffle(all, new Random());
        int pos = r.number("pos", 0), count = r.number("count", 20);
        List<Json> items = new ArrayList<>();
        for (Store.Joke joke : Pages.page(all, pos, count)) {
            items.add(new Json().put("id", joke.id).put("text", b64(preview(joke.text))).put("likes", String.valueOf(joke.likes.size()))
                    .put("dislikes", String.valueOf(joke.dislikes.size())).put("comments", String.valueOf(commentCount(store, joke.id)))
                    .put("can_vote", canVote(r.me, joke.authorId, joke.likes, joke.dislikes))
                    .put("category_name", b64(store.categories.get(joke.catId).name)).put("read_more", joke.text.length() > PREVIEW));
        }
        return Pages.list(ok().put("end_reached", pos + count >= all.size()), items);
    }

    private static Json comment(Pages pages, Store.User me, Store.Comment comment) {
        Store.Comment parent = pages.store.comments.get(comment.answerTo);
        return pages.author(new Json(), comment.authorId, comment.anonymous).put("id", comment.id).put("text", b64(comment.text))
                .put("likes", String.valueOf(comment.likes.size())).put("dislikes", String.valueOf(comment.dislikes.size()))
                .put("answer_to", parent == null ? null : parent.id).put("comment_timestamp_text", b64(time(comment.time)))
                .put("timestamp_text", b64(time(comment.time))).put("level", parent == null ? 0 : 1)
                .put("can_vote", canVote(me, comment.authorId, comment.likes, comment.dislikes))
                .put("can_delete", me.mod || me.id.equals(comment.authorId)).put("editable", me.id.equals(comment.authorId))
                .put("is_favourite", favourite(pages.store, me, "comment", comment.id));
    }

    private static String commentFeed(Pages pages, Pages.Request r, Predicate<Store.Comment> filter) {
        List<Store.Comment> all = comments(pages.store, filter);
        Collections.reverse(all);
        int pos = r.number("pos", 0), count = r.number("count", 15);
        List<Json> items = new ArrayList<>();
        for (Store.Comment comment : Pages.page(all, pos, count)) items.add(comment(pages, r.me, comment));
        return Pages.list(ok().put("end", pos + count >= all.size()), items);
    }
}
