/* Part of the stand-in for the app's servers (see StandInServer). */
package standin;

import java.util.ArrayList;
import java.util.List;

import static standin.Pages.b64;
import static standin.Pages.error;
import static standin.Pages.ok;

/** The moderation pages (damod_*): reports by kind, rating and confirming them, and the reported objects. */
class ModerationPages {
    static void register(Pages pages) {
        Store store = pages.store;
        pages.page("damod_get_report_categories", r -> {
            if (!r.me.mod) return error("Only moderators may do this.");
            List<Json> events = new ArrayList<>();
            if (r.get("id").isEmpty()) {
                for (String type : new String[]{"joke", "comment", "user"}) {
                    long open = store.reports.values().stream().filter(x -> x.type.equals(type) && !x.decided).count();
                    events.add(new Json().put("id", type).put("type", "reports").put("caption", b64("Reported " + type + "s"))
                            .put("subtitle", b64(open + " open")));
                }
                events.add(new Json().put("id", "confirm").put("type", "confirm").put("caption", b64("Confirm reports")).put("subtitle", b64("Rated reports to decide")));
                events.add(new Json().put("id", "removed").put("type", "removed").put("caption", b64("Removed")).put("subtitle", b64("Decided reports")));
            }
            return ok().put("events", events).toString();
        });
        pages.page("damod_get_reports_overview", r -> {
            if (!r.me.mod) return error("Only moderators may do this.");
            boolean removed = "removed".equals(r.get("id")) || "removed".equals(r.get("type"));
            List<Json> items = new ArrayList<>();
            for (Store.Report report : store.reports.values()) {
                if (report.decided != removed) continue;
                if (!removed && !report.type.equals(r.get("id")) && !report.type.equals(r.get("type"))) continue;
                items.add(report(pages, report, report.type + "_details"));
            }
            return ok().put("items", Pages.page(items, r.number("pos", 0), 20)).toString();
        });
        pages.page("damod_rate_report", r -> {
            Store.Report report = store.reports.get(r.get("id"));
            if (!r.me.mod || report == null) return error("No such report.");
            if ("1".equals(r.get("accept"))) report.approvals++;
            else report.rejections++;
            return ok().put("accept", String.valueOf(report.approvals)).put("reject", String.valueOf(report.rejections)).toString();
        });
        pages.page("damod_get_confirmation_candidate", r -> {
            if (!r.me.mod) return error("Only moderators may do this.");
            // Positions count every rated report, decided or not, so that deciding one doesn't shift the next.
            List<Store.Report> rated = new ArrayList<>();
            for (Store.Report report : store.reports.values()) if (report.approvals + report.rejections > 0) rated.add(report);
            int pos = r.number("pos", 0);
            while (pos < rated.size() && rated.get(pos).decided) pos++;
            if (pos >= rated.size()) return ok().put("details", List.of()).put("drafts", List.of()).toString();
            Store.Report report = rated.get(pos);
            List<Json> drafts = List.of(new Json().put("id", "1").put("text", b64("The report was right.")),
                    new Json().put("id", "2").put("text", b64("The report was wrong.")));
            return ok().put("details", List.of(report(pages, report, report.type), object(pages, report.type, report.objectId)))
                    .put("drafts", drafts).put("next_pos", String.valueOf(pos + 1)).put("report_type", report.type).put("report_id", report.id).toString();
        });
        pages.page("damod_confirm_report", r -> {
            Store.Report report = store.reports.get(r.get("id"));
            if (!r.me.mod || report == null || report.decided) return error("No such report.");
            report.decided = true;
            boolean accept = Boolean.parseBoolean(r.get("accept"));
            if (accept) {
                if (report.type.equals("joke") && store.jokes.containsKey(report.objectId)) store.jokes.get(report.objectId).deleted = true;
                if (report.type.equals("comment") && store.comments.containsKey(report.objectId)) store.comments.get(report.objectId).deleted = true;
            }
            store.notify(report.reporterId, accept ? "Your report was accepted" : "Your report was declined", r.text("reason_text"));
            return ok().toString();
        });
        pages.page("damod_get_object_details", r -> {
            if (!r.me.mod) return error("Only moderators may do this.");
            Json details = object(pages, r.get("type"), r.get("id"));
            if (details == null) return error("This object does not exist.");
            return ok().put("details", List.of(details)).toString();
        });
    }

    private static Json report(Pages pages, Store.Report report, String action) {
        return new Json().put("type", "report").put("action", action).put("payload", report.objectId)
                .put("data", new Json().put("id", report.id).put("title", b64("Report on " + report.type + " " + report.objectId))
                        .put("category", b64(report.type)).put("content", b64(report.text)).put("approvals", String.valueOf(report.approvals))
                        .put("rejections", String.valueOf(report.rejections)).put("author", pages.authorObject(report.reporterId)));
    }

    /** The reported object in the form its provider parses: joke, comment or user. */
    static Json object(Pages pages, String type, String id) {
        Store store = pages.store;
        switch (type) {
            case "joke": {
                Store.Joke joke = store.jokes.get(id);
                if (joke == null) return null;
                return new Json().put("type", "joke").put("action", "joke").put("payload", joke.id).put("data", new Json().put("id", joke.id)
                        .put("title", b64(store.categories.get(joke.catId).name)).put("content", b64(joke.text))
                        .put("likes", String.valueOf(joke.likes.size())).put("dislikes", String.valueOf(joke.dislikes.size()))
                        .put("comments", String.valueOf(JokePages.commentCount(store, joke.id))).put("author", pages.authorObject(joke.authorId)));
            }
            case "comment": {
                Store.Comment comment = store.comments.get(id);
                if (comment == null) return null;
                return new Json().put("type", "comment").put("action", "comment").put("payload", comment.id).put("id", comment.id)
                        .put("content", b64(comment.text)).put("likes", String.valueOf(comment.likes.size()))
                        .put("dislikes", String.valueOf(comment.dislikes.size())).put("author", pages.authorObject(comment.authorId));
            }
            case "user": {
                Store.User user = store.users.get(id);
                if (user == null) return null;
                Json author = pages.authorObject(user.id);
                return new Json().put("type", "user").put("action", "user").put("payload", user.id).put("data", author.put("about", b64(user.about)));
            }
            default:
                return null;
        }
    }
}
