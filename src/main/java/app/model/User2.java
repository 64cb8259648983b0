/*
 * Extends the basic user fields with a Level2, parsing both from one JSON object in which the
 * level is a nested "level" object.
 */
package app.model;

import app.api.JsonPayload;

import lombok.Getter;

import org.json.JSONException;

@Getter
public class User2 extends UserInfo {
    public Level2 level;

    public User2(String id, String name, String rank, String image, String imageFull, Level2 level) {
        super(id, name, rank, image, imageFull);
        this.level = level;
    }

    public static User2 fromJson(String entry) throws JSONException {
        final JsonPayload jsonPayload = new JsonPayload(entry);
        // The level is parsed before the rest, so a missing or malformed level or color aborts the
        // parse before the user object is built.
        final Level2 userLevel = Level2.fromJson(jsonPayload.getJSONObject("level").toString());

        return new User2(jsonPayload.getString("id"),
                jsonPayload.getSecureString("name"),
                jsonPayload.getString("rank"),
                jsonPayload.optSecureString("image", null),
                jsonPayload.optSecureString("image_full", null),
                userLevel);
    }
}
