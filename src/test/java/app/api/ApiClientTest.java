/*
 * Robolectric tests of the request paths shared by the two API clients. One test sends the same
 * follow request for another account and then for the logged-in user itself. It records the
 * listener calls to check that success or the server's error message comes first and completion
 * comes last. The other test locks the base address to an unreachable one and checks the JSON
 * error answer.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.core.Base64Utils;
import app.core.Preferences;
import de.quatanor.StandInRule;
import standin.Store;

/** The request paths both API clients share (issue 6): session fields, server errors, no network. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Rule public final StandInRule standIn = new StandInRule();

    @Test
    public void serverAnswerReachesSuccessOrErrorListener_thenCompletion() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.User bob = standIn.account("BobBob", "bob@example.org", "secret2");
        List<String> calls = new ArrayList<>();
        for (String id : new String[]{bob.id, alice.id}) {
            new ApiClient2.ClientBuilder(RuntimeEnvironment.getApplication()).addPage("da_edit_follow").addIfNotNull("id", id)
                    .addInt("set", 1).addInt("lookup", 0)
                    .setListener(() -> calls.add("success")).setErrorListener(e -> calls.add(e.getMessage()))
                    .setCompleteListener(() -> calls.add("complete")).executeAsync();
            standIn.await("the completion", () -> calls.contains("complete"));
            // Each request finishes before the next starts, so calls stay in order. The bar marks
            // the boundary, and removing complete lets the next wait see a fresh completion.
            calls.add("|");
            calls.remove("complete");
        }
        assertEquals(List.of("success", "|", "You cannot follow this user.", "|"), calls);
        // Following oneself fails, so only the other account ends up in the follow set.
        assertEquals(java.util.Set.of(bob.id), alice.following);
    }

    @Test
    public void unreachableServerGivesTheNetworkError_lockedAddressStays() throws Exception {
        Preferences.putString("d_access_address", "http://127.0.0.1:1/");
        Preferences.putBoolean("d_access_force", true);
        ApiClient api = new ApiClient(RuntimeEnvironment.getApplication(), "device");
        api.setBaseUrl("http://elsewhere.example/");
        // With the force flag set, setBaseUrl leaves the stored address in place.
        assertEquals("http://127.0.0.1:1/", api.getBaseUrl());
        JSONObject answer = new JSONObject(api.getNavCounter());
        // Because the default is true, a missing check field also fails this assertion.
        assertFalse(answer.optBoolean("check", true));
        assertEquals("Network error!", Base64Utils.decodeBase64(answer.getString("error_message")));
    }
}
