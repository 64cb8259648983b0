/*
 * Parses a report item: action and payload come from the top level of the JSON, and the id, title,
 * category, content, approval and rejection counts and author come from its "data" object. The
 * author goes through User2.fromJson.
 */
package app.model;

import app.api.JsonPayload;

import lombok.Getter;
import lombok.Setter;

import org.json.JSONException;

@Getter
public class Report extends ActionItem {
    public String id, title, category, content;
    /**
     * Only approvals and rejections get setters, so these two counts can be changed after parsing
     * while every other field is set once in the constructor.
     */
    @Setter
    public String approvals, rejections;
    public User2 author;

    public Report(String action, String payload, String id, String title, String category, String content, String approvals, String rejections, User2 author) {
        super(action, payload);
        this.id = id;
        this.title = title;
        this.category = category;
        this.content = content;
        this.approvals = approvals;
        this.rejections = rejections;
        this.author = author;
    }

    /**
     * Unlike Post, the title here is required: the parse throws if it is missing, as it does for
     * category and content.
     */
    public static Report fromJson(String entry) throws JSONException {
        final JsonPayload jsonPayload = new JsonPayload(entry);
        final JsonPayload dataPayload = jsonPayload.getObject("data");
        final User2 user = User2.fromJson(dataPayload.getJSONObject("author").toString());
        return new Report(jsonPayload.optString("action", null),
                jsonPayload.optString("payload", null),
                dataPayload.getString("id"),
                dataPayload.getSecureString("title"),
                dataPayload.getSecureString("category"),
                dataPayload.getSecureString("content"),
                dataPayload.getString("approvals"),
                dataPayload.getString("rejections"),
                user);
    }
}
