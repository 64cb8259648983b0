/*
 * Robolectric tests of the chat screens against the test store, which both seeds data and is
 * polled for what the app sent. They cover a room opened from the overview with its history,
 * socket login, sending with the ack tick, answering via the message menu, the online list and a
 * quoted author's profile. They also cover private conversations with an unread badge, a kept
 * draft, and deleting a message and a whole conversation. Finally, they cover a private chat left
 * before its history loads and a kicked user sent home. Helpers seed messages, wait for sent ones,
 * and read ChatFragment's private fields by reflection.
 */
package app.chat;

import static de.quatanor.Screens.row;
import static de.quatanor.Screens.shows;
import static de.quatanor.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.afollestad.materialdialogs.DialogAction;
import com.kennyc.bottomsheet.BottomSheet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;

import de.quatanor.MainActivity;
import de.quatanor.MainScreenTest;
import de.quatanor.R;
import de.quatanor.StandInRule;
import standin.Store;

/** Issue 8, chat: room overview, a room over the socket with answers from the message menu, online list, private messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @Rule public final StandInRule standIn = new StandInRule();

    /**
     * Puts a message straight into the store under a fresh id and registers its room if absent, so
     * the app sees it as existing history.
     */
    private Store.Message message(String room, Store.User author, String text) {
        Store.Message message = new Store.Message();
        message.id = standIn.store().id();
        message.room = room;
        message.authorId = author.id;
        message.text = text;
        standIn.store().messages.put(message.id, message);
        standIn.store().rooms.putIfAbsent(room, "");
        return message;
    }

    /**
     * Waits until the store holds a message with that room, author and text, then returns the
     * first one matching the text alone, so texts must be unique within a test.
     */
    private Store.Message awaitSent(String room, Store.User author, String text) {
        standIn.await("\"" + text + "\" on the server", () -> standIn.store().messages.values().stream()
                .anyMatch(m -> m.room.equals(room) && m.authorId.equals(author.id) && m.text.equals(text)));
        return standIn.store().messages.values().stream().filter(m -> m.text.equals(text)).findFirst().get();
    }

    /**
     * Types into the message field and taps send, the same path a user takes.
     */
    private void send(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.frg_chat_message)).setText(text);
        main.findViewById(R.id.frg_chat_send).performClick();
    }

    @Test
    public void roomFromTheOverview_historySendAnswerAndOnlineList() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.User bob = standIn.account("BobBob", "bob@example.org", "secret2");
        message("1", bob, "Good morning");
        Store.Message hello = message("1", bob, "Hello Lobby");
        // A mutable copy, since the app's login to the room is later awaited in this set.
        standIn.store().online.put("1", new HashSet<>(java.util.Set.of(bob.id)));

        MainActivity main = MainScreenTest.home(standIn, alice);
        // Opens the room overview through the intent action the activity handles.
        main.handleIntentAction("MAIN_CHAT", new Intent("MAIN_CHAT"));
        standIn.await("the rooms", () -> MainScreenTest.content(main) instanceof ChatOverviewFragment && shows(main, "Lobby") && shows(main, "Night owls"));
        row(main, "Lobby").findViewById(R.id.cti_container).performClick();
        standIn.await("the room's history", () -> MainScreenTest.content(main) instanceof ChatFragment && shows(main, "Hello Lobby"));
        assertTrue(String.valueOf(main.toolbar.getTitle()).endsWith("Lobby"));
        // Hello Lobby was seeded after Good morning, and position 0 is the bottom, so the newer
        // message has the lower position.
        assertTrue("the newest at the bottom", position(row(main, "Hello Lobby")) < position(row(main, "Good morning")));
        // The client has joined the room once its user appears in the room's online set.
        standIn.await("logged in to the room", () -> standIn.store().online.get("1").contains(alice.id));

        send(main, "Hi Bob");
        awaitSent("1", alice, "Hi Bob");
        standIn.await("the sent row, ticked on the server's ack", () -> row(main, "Hi Bob") != null
                && StandInRule.visibleTexts(row(main, "Hi Bob")).stream().anyMatch(t -> t.endsWith("\u2714")));

        // Message menu on Bob's message: "answer", then a tap on the answer bar cancels it, so the next message is a plain one.
        text(main.getWindow().getDecorView(), "Hello Lobby").performClick();
        menuItem(0);
        standIn.await("the answer bar", () -> main.findViewById(R.id.frg_chat_answer_container).isShown());
        main.findViewById(R.id.frg_chat_answer_container).performClick();
        standIn.await("the answer bar gone", () -> !main.findViewById(R.id.frg_chat_answer_container).isShown());
        send(main, "Never mind");
        assertNull(awaitSent("1", alice, "Never mind").answerTo);

        // "answer" again; this time the next message answers it.
        text(main.getWindow().getDecorView(), "Hello Lobby").performClick();
        menuItem(0);
        standIn.await("the answer bar", () -> main.findViewById(R.id.frg_chat_answer_container).isShown());
        send(main, "Sure");
        assertEquals(hello.id, awaitSent("1", alice, "Sure").answerTo);

        // A toolbar tap opens the online list, which must show the seeded online user and the room
        // name.
        main.toolbar.performClick();
        standIn.await("the online list", () -> standIn.dialog() != null && standIn.dialog().isShowing()
                && StandInRule.visibleTexts(standIn.dialog().getWindow().getDecorView()).contains("BobBob"));
        assertTrue(StandInRule.visibleTexts(standIn.dialog().getWindow().getDecorView()).contains("Lobby"));

        // The ticked answer's quoted name still opens the quoted author's profile.
        standIn.await("the answer row, ticked", () -> row(main, "Sure") != null
                && StandInRule.visibleTexts(row(main, "Sure")).stream().anyMatch(t -> t.endsWith("\u2714")));
        row(main, "Sure").findViewById(R.id.cao_answer_name).performClick();
        // The profile fragment is recognised by its tag, U followed by the user id.
        standIn.await("Bob's profile", () -> ("U" + bob.id).equals(MainScreenTest.content(main).getTag()));
    }

    /** A chat row's place in the list, 0 being the bottom one. */
    private static int position(android.view.View row) {
        // Works only for a row that is a direct child of the RecyclerView.
        return ((androidx.recyclerview.widget.RecyclerView) row.getParent()).getChildAdapterPosition(row);
    }

    /** Picks an entry of the message menu (0 answer, 1 copy, 2 delete). */
    private void menuItem(int index) {
        // The message menu is a BottomSheet whose entries sit in a GridView, clicked by position.
        standIn.await("the message menu", () -> standIn.dialog() instanceof BottomSheet && standIn.dialog().isShowing());
        grid(standIn.dialog().getWindow().getDecorView()).performItemClick(null, index, 0);
    }

    /**
     * Reads ChatFragment's private connected flag; a renamed field turns into an AssertionError
     * and fails the test.
     */
    private static boolean loggedIn(Object chat) {
        try {
            java.lang.reflect.Field connected = ChatFragment.class.getDeclaredField("connected");
            connected.setAccessible(true);
            return connected.getBoolean(chat);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first search that returns the first GridView in child order, or null when there is
     * none.
     */
    private static GridView grid(android.view.View view) {
        if (view instanceof GridView) return (GridView) view;
        if (!(view instanceof android.view.ViewGroup)) return null;
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            GridView found = grid(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void privateMessages_listedWithUnreadCount_conversationAndDelete() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.User bob = standIn.account("BobBob", "bob@example.org", "secret2");
        // The private room's id is derived from both user ids by the store.
        String room = Store.pmRoom(alice.id, bob.id);
        message(room, bob, "Psst, Alice");

        MainActivity main = MainScreenTest.home(standIn, alice);
        main.drawer.setSelection(2L, true);
        standIn.await("the conversation with Bob", () -> MainScreenTest.content(main) instanceof ChatOverviewFragment && shows(main, "BobBob"));
        // One unread message from the other user gives a badge of 1.
        assertTrue("unread badge", StandInRule.visibleTexts(row(main, "BobBob")).contains("1"));
        row(main, "BobBob").findViewById(R.id.cti_container).performClick();
        standIn.await("the private history", () -> MainScreenTest.content(main) instanceof ChatFragment && shows(main, "Psst, Alice"));
        standIn.await("logged in to the private chat", () -> loggedIn(MainScreenTest.content(main)));
        // A draft keeps the last thing typed, however fast it follows the one before.
        sleep(600);
        ((EditText) main.findViewById(R.id.frg_chat_message)).setText("See you");
        ((EditText) main.findViewById(R.id.frg_chat_message)).setText("See you at 8");
        // Leaving via the drawer and reopening the conversation must bring back only the second of
        // the two texts typed back to back.
        main.drawer.setSelection(2L, true);
        standIn.await("the overview", () -> MainScreenTest.content(main) instanceof ChatOverviewFragment && shows(main, "BobBob"));
        row(main, "BobBob").findViewById(R.id.cti_container).performClick();
        standIn.await("the draft back", () -> MainScreenTest.content(main) instanceof ChatFragment
                && "See you at 8".contentEquals(((EditText) main.findViewById(R.id.frg_chat_message)).getText()));
        send(main, "Hi Bob");
        awaitSent(room, alice, "Hi Bob");
        standIn.await("the sent row, ticked", () -> row(main, "Hi Bob") != null
                && StandInRule.visibleTexts(row(main, "Hi Bob")).stream().anyMatch(t -> t.endsWith("\u2714")));
        ((android.view.View) text(main.getWindow().getDecorView(), "Hi Bob").getParent()).performClick();
        // The tap on the text's parent row opened the message menu; entry 2 deletes.
        menuItem(2);
        // Deletion must reach both the store and the visible list.
        standIn.await("the message deleted", () -> standIn.store().messages.values().stream().noneMatch(m -> m.text.equals("Hi Bob")) && row(main, "Hi Bob") == null);

        main.drawer.setSelection(2L, true);
        standIn.await("the overview again", () -> MainScreenTest.content(main) instanceof ChatOverviewFragment && shows(main, "BobBob"));
        // A long press on the conversation row asks for confirmation, which the next line accepts.
        row(main, "BobBob").findViewById(R.id.cti_container).performLongClick();
        standIn.awaitDialog(main.getString(R.string.code_chat_delete_conversation_title)).getActionButton(DialogAction.POSITIVE).performClick();
        // The room and all its messages must be gone from the store.
        standIn.await("the conversation deleted", () -> !standIn.store().rooms.containsKey(room)
                && standIn.store().messages.values().stream().noneMatch(m -> m.room.equals(room)));
    }

    @Test
    public void privateChatLeftBeforeItsHistoryLoads_logsInOnReturn() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.User bob = standIn.account("BobBob", "bob@example.org", "secret2");
        message(Store.pmRoom(alice.id, bob.id), bob, "Psst, Alice");
        MainActivity main = MainScreenTest.home(standIn, alice);
        main.drawer.setSelection(2L, true);
        standIn.await("the conversation with Bob", () -> MainScreenTest.content(main) instanceof ChatOverviewFragment && shows(main, "BobBob"));
        // A one-element array lets the lambda below store the fragment it finds, since lambdas
        // can't assign local variables.
        ChatFragment[] chat = new ChatFragment[1];
        // Opening the chat and leaving it both happen while this thread holds the store's monitor;
        // the socket is awaited only after release.
        synchronized (standIn.store()) {
            row(main, "BobBob").findViewById(R.id.cti_container).performClick();
            standIn.await("the private chat", () -> (chat[0] = (ChatFragment) main.getSupportFragmentManager().findFragmentByTag("ChatFragment")) != null);
            main.handleIntentAction("MAIN_CHAT", new Intent("MAIN_CHAT"));
            // The chat fragment is no longer added once another screen replaces it.
            standIn.await("another screen", () -> !chat[0].isAdded());
        }
        // The left fragment's socket still connects meanwhile, read by reflection.
        standIn.await("the socket connected meanwhile", () -> socketOf(chat[0]) != null && socketOf(chat[0]).connected());
        // The drawer that the start leaves open is swiped shut, so the back press goes to the screens.
        main.drawer.getDrawerLayout().closeDrawer(android.view.Gravity.START, false);
        // Back must return to the same chat instance, which must now be logged in.
        main.onBackPressed();
        standIn.await("logged in on return", () -> MainScreenTest.content(main) == chat[0] && loggedIn(chat[0]));
    }

    private static io.socket.client.Socket socketOf(ChatFragment chat) {
        try {
            java.lang.reflect.Field socket = ChatFragment.class.getDeclaredField("socket");
            socket.setAccessible(true);
            return (io.socket.client.Socket) socket.get(chat);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Wraps the interruption as an AssertionError so callers need no throws clause.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void kickedFromAChatShowsTheCauseAndGoesHome() {
        MainActivity main = MainScreenTest.home(standIn, standIn.loggedIn("Alice", "alice@example.org", "secret1"));
        // The extras point the chat at id 99, which the store has no chat for, as the kick message
        // shows.
        main.getOrCreateExtras().putInt("chat_mode", 1);
        main.getOrCreateExtras().putString("chat_id", "99");
        main.showFragmentByName("ChatFragment");
        // Waits for the dialog titled with the kicked string and checks that the server's cause is
        // in its content.
        com.afollestad.materialdialogs.MaterialDialog kicked = standIn.awaitDialog(main.getString(R.string.code_chat_kicked_title));
        assertTrue(kicked.getContentView().getText().toString().contains("This chat does not exist."));
        // Confirming the dialog must take the user to the home screen.
        kicked.getActionButton(DialogAction.POSITIVE).performClick();
        standIn.await("the home screen", () -> MainScreenTest.content(main) instanceof app.ui.HomeFragment);
    }
}
