/*
 * Checks that one ReportViewHolder reused for two ConfirmCardItems of a FeedAdapter keeps each
 * card's comment apart. Typing writes into the card that is bound at the moment, and binding shows
 * that card's stored text.
 */
package app.feed.holder;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.model.DraftList;
import de.quatanor.R;
import listitems.ConfirmCardItem;

/** G5 §5.6: a confirm card's holder bound again to another card shows that card's comment and writes only into it. */
@RunWith(RobolectricTestRunner.class)
public class ReportViewHolderTest {
    @Test
    public void reboundConfirmCardShowsItsOwnCommentAndWritesOnlyIntoIt() {
        FeedAdapter adapter = new FeedAdapter();
        ConfirmCardItem first = card(), second = card();
        adapter.addItem(first);
        adapter.addItem(second);
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        // One holder is created and bound to both positions by hand, the way a recycled holder is.
        ReportViewHolder holder = (ReportViewHolder) adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));

        adapter.onBindViewHolder(holder, 0);
        holder.comment.setText("Spam");
        adapter.onBindViewHolder(holder, 1);
        // The second card has no text yet, so rebinding must clear what was typed for the first.
        assertEquals("", holder.comment.getText().toString());
        holder.comment.setText("Fine");
        assertEquals("Spam", first.getText());
        assertEquals("Fine", second.getText());
        adapter.onBindViewHolder(holder, 0);
        assertEquals("Spam", holder.comment.getText().toString());
    }

    private static ConfirmCardItem card() {
        // Both cards are built alike, so only the typed comment tells them apart.
        return new ConfirmCardItem(new DraftList(new ArrayList<>(), "1", "joke", "9"), null, null, null);
    }
}
