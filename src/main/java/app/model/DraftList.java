/*
 * Parses a JSON page of drafts into a list of id and text pairs, together with a next_pos cursor
 * and a report type and id. fromJson reads the top-level "drafts" array and builds one Draft per
 * element. Each element's text goes through getSecureString, while ids and the top-level fields go
 * through getString.
 */
package app.model;

import app.api.JsonPayload;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Getter
public class DraftList {

    public static class Draft {
        public String id;
        public String text;

        public Draft(String id, String text) {
            this.id = id;
            this.text = text;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            // Only the text is returned, so converting a Draft to a string shows its text and
            // never its id.
            return text;
        }
    }

    public List<Draft> drafts;
    public String nextPos;
    public String reportType;
    public String reportId;

    public DraftList(List<Draft> drafts, String nextPos, String reportType, String reportId) {
        this.drafts = drafts;
        this.nextPos = nextPos;
        this.reportType = reportType;
        this.reportId = reportId;
    }

    public static DraftList fromJson(String json) throws JSONException {
        final JsonPayload payload = new JsonPayload(json);
        // The entries are read from the "drafts" key; an empty array produces an empty list, not
        // null.
        final JSONArray postsArray = payload.getJSONArray("drafts");

        final List<Draft> drafts = new ArrayList<>();
        for (int i = 0; i < postsArray.length(); i++) {
            JSONObject meta = postsArray.getJSONObject(i);
            // Each element is turned back into a JSON string so that it can be wrapped as a
            // JsonPayload and read with the same accessors as the top level.
            JsonPayload metaPayload = new JsonPayload(meta.toString());
            drafts.add(new Draft(metaPayload.getString("id"),
                    metaPayload.getSecureString("text")));
        }
        return new DraftList(drafts, payload.getString("next_pos"), payload.getString("report_type"), payload.getString("report_id"));
    }
}
