/*
 * Parses a detailed post whose fields sit under a "data" object, adding a comment count kept as a
 * string to the fields of Post.
 */
package app.model;

import app.api.JsonPayload;

import lombok.Getter;

import org.json.JSONException;

@Getter
public class PostDetail extends Post {
    public String comments;

    public PostDetail(String action, String payload, String id, String title, String content, String likes, String dislikes, String comments, User2 author) {
        super(action, payload, id, title, content, likes, dislikes, author);
        this.comments = comments;
    }

    /**
     * action and payload are read from the top level, while every other field, including the
     * author, comes from the nested "data" object; this layout differs from the flat one that
     * Post.fromJson expects.
     */
    public static PostDetail parseDetail(String entry) throws JSONException {
        final JsonPayload jsonPayload = new JsonPayload(entry);
        final JsonPayload dataPayload = jsonPayload.getObject("data");

        final User2 user = User2.fromJson(dataPayload.getJSONObject("author").toString());
        return new PostDetail(jsonPayload.optString("action", null),
                jsonPayload.optString("payload", null),
                dataPayload.getString("id"),
                dataPayload.optSecureString("title", null),
                dataPayload.getSecureString("content"),
                dataPayload.getString("likes"),
                dataPayload.getString("dislikes"),
                dataPayload.getString("comments"),
                user);
    }
}
