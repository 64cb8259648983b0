/*
 * Parses a user profile in which the action and payload sit at the top level and the user fields,
 * level and optional "about" text sit under "data".
 */
package app.model;

import app.api.JsonPayload;

import lombok.Getter;

import org.json.JSONException;

@Getter
public class UserDetail extends User2 {
    public String action;
    public String payload;
    public String about;

    public UserDetail(String id, String name, String rank, String image, String imageFull, Level2 level, String action, String payload, String about) {
        super(id, name, rank, image, imageFull, level);
        this.action = action;
        this.payload = payload;
        this.about = about;
    }

    /**
     * A missing "data" or "level" object or a required id, name or rank fails the parse, while
     * action, payload, image, image_full and about each default to null when absent.
     */
    public static UserDetail parseDetail(String entry) throws JSONException {
        final JsonPayload jsonPayload = new JsonPayload(entry);
        final JsonPayload dataPayload = jsonPayload.getObject("data");
        final Level2 userLevel = Level2.fromJson(dataPayload.getJSONObject("level").toString());

        return new UserDetail(dataPayload.getString("id"),
                dataPayload.getSecureString("name"),
                dataPayload.getString("rank"),
                dataPayload.optSecureString("image", null),
                dataPayload.optSecureString("image_full", null),
                userLevel,
                jsonPayload.optString("action", null),
                jsonPayload.optString("payload", null),
                dataPayload.optSecureString("about", null));
    }
}
