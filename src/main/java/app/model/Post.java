/*
 * Parses a post from a flat JSON object into an ActionItem that also holds an id, a title,
 * content, like and dislike counts kept as strings, and an author. The author is parsed first from
 * the nested "author" object through User2.fromJson.
 */
package app.model;

import app.api.JsonPayload;

import lombok.Getter;

import org.json.JSONException;

@Getter
public class Post extends ActionItem {
    public String id;
    public String title, content;
    public String likes, dislikes;
    public User2 author;

    public Post(String action, String payload, String id, String title, String content, String likes, String dislikes, User2 author) {
        super(action, payload);
        this.id = id;
        this.title = title;
        this.content = content;
        this.likes = likes;
        this.dislikes = dislikes;
        this.author = author;
    }

    public static Post fromJson(String entry) throws JSONException {
        JsonPayload jsonPayload = new JsonPayload(entry);
        // The nested author object is serialized back to a string because User2.fromJson takes a
        // string, not a parsed object.
        User2 user = User2.fromJson(jsonPayload.getJSONObject("author").toString());
        // action, payload and title are optional and default to null; id, content, likes and
        // dislikes are required.
        return new Post(jsonPayload.optString("action", null),
                jsonPayload.optString("payload", null),
                jsonPayload.getString("id"),
                jsonPayload.optSecureString("title", null),
                jsonPayload.getSecureString("content"),
                jsonPayload.getString("likes"),
                jsonPayload.getString("dislikes"),
                user);
    }
}
