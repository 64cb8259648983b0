/*
 * Holds a user level and experience as strings plus a color that is parsed once into an Android
 * color int; fromJson reads all three keys from a JSON object string.
 */
package app.model;

import android.graphics.Color;

import lombok.Getter;

import org.json.JSONException;
import org.json.JSONObject;

@Getter
public class Level2 {
    public String level;
    public String experience;
    public int color;

    public Level2(String level, String experience, String color) {
        this.level = level;
        this.experience = experience;
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException for
        // a string it cannot parse, which makes the constructor fail.
        this.color = Color.parseColor(color);
    }

    public static Level2 fromJson(String entry) throws JSONException {
        JSONObject jsonObj = new JSONObject(entry);
        return new Level2(jsonObj.getString("level"), jsonObj.getString("experience"), jsonObj.getString("color"));
    }
}
