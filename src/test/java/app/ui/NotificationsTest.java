/*
 * Robolectric tests of the notifications screen. start() seeds two notifications for the logged-in
 * user, one carrying an option array and one plain, then launches the app; open() shows
 * NotificationsFragment and waits for its list. Each test then taps a card, uses the action row's
 * buttons or swipes a card, and awaits the change in the store. The fields are set by start() and
 * read by the tests afterwards, so start() has to run first.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import profile.ProfileFragment;
import de.quatanor.MainActivity;
import de.quatanor.MainScreenTest;
import de.quatanor.R;
import de.quatanor.StandInRule;
import standin.Store;

/** Notifications (issue 7): the list from the server, a tap opens the option and marks it read, all read, delete all, swipe. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    @Rule public final StandInRule standIn = new StandInRule();
    /**
     * Set by start(); null until it runs.
     */
    private Store.User alice, bob;
    private Store.Notification follow, plain;

    /**
     * Opens the screen through Screens.open and waits for an item of type 3, which the first test
     * shows is the last one, so callers get a filled adapter.
     */
    private NotificationsFragment open(MainActivity main) {
        NotificationsFragment fragment = Screens.open(standIn, main, new NotificationsFragment());
        standIn.await("the list", () -> fragment.adapter.countOfType(3) > 0);
        return fragment;
    }

    private RecyclerView list(NotificationsFragment fragment) {
        return fragment.getView().findViewById(R.id.frg_notifications_container);
    }

    private MainActivity start() {
        alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        bob = standIn.account("Bob", "bob@example.org", "secret2");
        // The caption is the Base64 of "Profile" without line breaks. The option array is "1",
        // this caption and bob's id, and tapping this card in the first test leads to
        // ProfileFragment.
        String caption = Base64.encodeToString("Profile".getBytes(), Base64.NO_WRAP);
        follow = standIn.store().notify(alice.id, "Bob follows you now", "Say hello", new String[]{"1", caption, bob.id});
        plain = standIn.store().notify(alice.id, "Welcome", "Have fun");
        return MainScreenTest.home(standIn, alice);
    }

    @Test
    public void listShowsTheCards_tapOpensTheOptionAndMarksRead() {
        MainActivity main = start();
        NotificationsFragment fragment = open(main);
        List<Integer> types = new ArrayList<>();
        for (CategoryData item : fragment.adapter.getItems()) types.add(item.type);
        // One type 2 action row, then two type 1 cards with the newest first, then the type 3 end
        // message.
        assertEquals("action row, newest card first, end message", List.of(2, 1, 1, 3), types);

        // Position 2 holds follow, because it was created before plain and the newest card comes
        // first.
        NotificationListAdapter.NotificationViewHolder card = (NotificationListAdapter.NotificationViewHolder) Screens.row(standIn, list(fragment), 2);
        assertEquals("Bob follows you now", card.titleView.getText().toString());
        assertEquals("the card shows the text, not the id", "Say hello", card.contentView.getText().toString());

        card.cardView.performClick();
        standIn.await("the profile", () -> MainScreenTest.content(main) instanceof ProfileFragment);
        standIn.await("read on the server", () -> follow.read);
        // Only the tapped card is marked read; the other stays unread.
        assertFalse(plain.read);
    }

    @Test
    public void allReadMarksEveryCard_deleteAllDeletesOnTheServerWhenItsSnackbarCloses() {
        MainActivity main = start();
        NotificationsFragment fragment = open(main);
        NotificationListAdapter.ActionButtonsViewHolder actions = (NotificationListAdapter.ActionButtonsViewHolder) Screens.row(standIn, list(fragment), 0);
        assertEquals("All read", actions.allSeenButton.getText().toString());
        actions.allSeenButton.performClick();
        standIn.await("all read on the server", () -> follow.read && plain.read);
        // Items 1 and 2 in the adapter are the two cards, and both must be marked read locally as
        // well.
        standIn.await("all cards read", () -> fragment.adapter.getItems().get(1).read && fragment.adapter.getItems().get(2).read);

        actions.deleteAllButton.performClick();
        // The cards leave the adapter at once, but the next line shows the store still holds them,
        // because the server delete waits for the snackbar.
        standIn.await("the list cleared", () -> fragment.adapter.countOfType(1) == 0);
        assertTrue(standIn.store().notifications.containsKey(follow.id));
        // Advancing the main looper by five seconds lets the snackbar close, which is what sends
        // the delete to the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        standIn.await("deleted on the server", () -> standIn.store().notifications.values().stream().noneMatch(n -> n.userId.equals(alice.id)));
    }

    @Test
    public void swipeDeletesTheCardOnTheServer() {
        MainActivity main = start();
        NotificationsFragment fragment = open(main);
        RecyclerView list = list(fragment);
        // Row 1 is plain, the newest card.
        View card = Screens.row(standIn, list, 1).itemView;
        assertEquals(plain.title, ((NotificationListAdapter.NotificationViewHolder) list.getChildViewHolder(card)).titleView.getText().toString());
        int[] at = new int[2], origin = new int[2];
        card.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // The touch starts at 90% of the card's width and half its height, in list coordinates:
        // the card's window position minus the list's. For a 1000-pixel card at the list's left
        // edge, x is 900.
        float x = at[0] - origin[0] + card.getWidth() * 0.9f, y = at[1] - origin[1] + card.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 10 ms apart, each a tenth of the card width further left, so the finger ends
        // a full card width left of where it began.
        for (int i = 1; i <= 10; i++) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * card.getWidth() / 10f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - card.getWidth(), y, 0));
        // Two idle seconds let the swipe animation finish and the delete reach the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        standIn.await("deleted on the server", () -> !standIn.store().notifications.containsKey(plain.id));
        assertTrue(standIn.store().notifications.containsKey(follow.id));
        // Exactly one type 1 card, follow, is left.
        assertEquals(1, fragment.adapter.countOfType(1));
    }
}
