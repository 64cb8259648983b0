/*
 * Fetches a user's profile on a background thread and turns the reply into profile rows, which
 * LoadCallback receives on the main thread. The rows come in a fixed order: the header built from
 * "user", one row per entry of attributes_primary, a spacer, an about row when the user has about
 * text, and one row per entry of attributes_secondary. Each row gets the click or action listener
 * passed in, so taps reach the caller. A failed request or any exception while building the rows
 * ends in onError instead.
 */
package profile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.io.IOException;

import app.api.ApiClient;
import app.api.ApiClient2;
import app.api.JsonPayload;
import app.api.JsonResponse;

import de.quatanor.ui.profiles.DetailsUser;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public class ProfileLoader extends Thread {

    private Handler handler;
    private Context context;
    private String userId;
    private ItemClickListener itemClickListener;
    private ActionListener actionListener;
    private ProfileLoader.LoadCallback callback;


    public ProfileLoader(Context context, String userId, ItemClickListener itemClickListener, ActionListener actionListener, ProfileLoader.LoadCallback callback) {
        // The handler is bound to the main looper, so both callback methods run on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());

        this.context = context;
        this.userId = userId;
        this.itemClickListener = itemClickListener;
        this.actionListener = actionListener;
        this.callback = callback;
    }


    @Override
    public void run() {
        super.run();


        try {
            JsonResponse response = fetchProfile();
            // A reply marked as failed becomes an exception with the server's error_message, or a
            // fixed text, so it takes the onError path.
            if (!response.isSuccess()) {
                throw new RemoteException(response.getSecureString("error_message", "Remote error."));
            }

            // ProfileFragment reads item 0 as the header, so the header has to stay the first row
            // added.
            ArrayList<Item> items = new ArrayList<>();

            // header
            items.add(parseUser(response.getJson().getObject("user")));

            // primary items
            JSONArray attributesPrimary = response.getJson().getJSONArray("attributes_primary");
            for (int i = 0; i < attributesPrimary.length(); i++) {
                // Each entry is rebuilt as a JsonPayload from its JSON string, so the parse
                // methods can use the payload's getters.
                JsonPayload payload = new JsonPayload(attributesPrimary.getJSONObject(i).toString());

                PrimaryItem item = parsePrimaryAttribute(payload);

                items.add(item);
            }


            // spacer
            items.add(new SpacerItem());


            // about
            String about = response.getJson().getObject("user").optSecureString("about", null);
            // A missing about value gives null and adds no row.
            if (about != null) {
                items.add(new AboutItem(response.getJson().getObject("user").optSecureString("about", "")));
            }


            // secondary items
            JSONArray attributesSecondary = response.getJson().getJSONArray("attributes_secondary");
            for (int i = 0; i < attributesSecondary.length(); i++) {
                JsonPayload payload = new JsonPayload(attributesSecondary.getJSONObject(i).toString());

                LinkItem item = parseSecondaryAttribute(payload);

                items.add(item);
            }


            // Posted only after every row is built, so the main thread never receives a partial
            // list.
            this.handler.post(() -> deliverItems(items));
        } catch (Exception ex) {
            ex.printStackTrace();

            // Any exception raised while fetching or building rows reaches onError, and no rows
            // are delivered.
            this.handler.post(() -> deliverError(ex));
        }


    }

    private void deliverItems(ArrayList<Item> items) {
        this.callback.onLoaded(items);
    }

    private void deliverError(Exception ex) {
        this.callback.onError(ex);
    }

    private JsonResponse fetchProfile() throws JsonResponse.ResponseException, IOException {
        JsonResponse response = new ApiClient2.ClientBuilder(this.context)
                .setIncludeDefaults(true)
                .addPage("da_get_user_profile")
                .addIfNotNull("id", this.userId)
                .fetchResult();

        return response;
    }

    /**
     * id, name and admin are read with get calls that have no fallback. The opt reads default to
     * messaging allowed, blocking allowed, and cuddle, follow and blocked off. Any exception from
     * here propagates and fails the whole load.
     */
    private HeaderItem parseUser(JsonPayload payload) throws JSONException {

        String id = payload.getString("id");
        String name = payload.getSecureString("name");
        // The admin code is used twice: here it is turned into the rank text together with the
        // gender flag, and below it is stored raw as the state.
        String rank = ApiClient.getStateText(payload.getString("admin"), payload.optBoolean("gender", false));
        String about = payload.optSecureString("about", null);
        String small = payload.optSecureString("image_small", null);
        String full = payload.optSecureString("image_full", null);
        String header = payload.optSecureString("image_header", null);
        boolean pmAllowed = payload.optBoolean("pm_allowed", true);
        boolean cuddleAllowed = payload.optBoolean("cuddle_allowed", false);
        boolean followed = payload.optBoolean("followed", false);
        boolean gender = payload.optBoolean("gender", false);
        boolean blocked = payload.optBoolean("blocked", false);
        boolean blockable = payload.optBoolean("blockable", true);


        DetailsUser user = new DetailsUser(id, name, rank, about, small, full, header, pmAllowed, cuddleAllowed, followed, gender, blocked, blockable);
        // The avatar border colour is looked up by the state code, not by the rank text.
        user.setState(payload.getString("admin"));

        return new HeaderItem(user, this.itemClickListener);
    }


    /**
     * Any failure while reading an entry yields an empty row with a null action and data, so one
     * bad attribute leaves the other rows in place.
     */
    private PrimaryItem parsePrimaryAttribute(JsonPayload payload) {
        try {
            String content = payload.getSecureString("content");
            String caption = payload.getSecureString("caption");
            String actionString = payload.optString("action");
            String data = payload.optSecureString("data", null);
            PrimaryItem item = new PrimaryItem(content, caption, actionString, data, this.actionListener);

            return item;
        } catch (Exception ex) {
            ex.printStackTrace();

            PrimaryItem item = new PrimaryItem("", "", null, null, this.actionListener);

            return item;
        }
    }

    /**
     * Same fallback as for primary rows; the empty row's null action makes LinkViewHolder show it
     * without an icon or a tap handler.
     */
    private LinkItem parseSecondaryAttribute(JsonPayload payload) {
        try {
            String caption = payload.getSecureString("caption");
            String content = payload.getSecureString("content");
            String actionString = payload.optString("action");
            String data = payload.optSecureString("data", null);
            LinkItem item = new LinkItem(caption, content, actionString, data, this.actionListener);

            return item;
        } catch (Exception ex) {
            ex.printStackTrace();

            LinkItem item = new LinkItem("", "", null, null, this.actionListener);

            return item;
        }
    }


    /**
     * Implemented by the caller. Each run calls exactly one of these methods, always on the main
     * thread.
     */
    public interface LoadCallback {

        void onLoaded(Collection<Item> items);

        void onError(Throwable error);
    }

}
