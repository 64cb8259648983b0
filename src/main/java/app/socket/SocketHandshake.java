/*
 * Parses a socket handshake JSON object into its session id, the list of offered upgrades and the
 * two ping timings; any missing key or wrongly typed value throws JSONException from the getter.
 */
package app.socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketHandshake {
    public String sid;
    public String[] upgrades;
    public long pingInterval;
    public long pingTimeout;

    public SocketHandshake(String raw) throws JSONException {
        this(new JSONObject(raw));
    }

    public SocketHandshake(JSONObject json) throws JSONException {
        JSONArray jsnUpgrades = json.getJSONArray("upgrades");

        String[] upgrades = new String[jsnUpgrades.length()];
        // Copies each upgrade in order; an empty JSON array gives a zero-length array.
        for (int i = 0; i < upgrades.length; i++) {
            upgrades[i] = jsnUpgrades.getString(i);
        }

        this.sid = json.getString("sid");
        this.upgrades = upgrades;
        this.pingInterval = json.getLong("pingInterval");
        this.pingTimeout = json.getLong("pingTimeout");
    }
}
