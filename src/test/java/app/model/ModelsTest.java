/*
 * Parses hand-built JSON strings through the fromJson factories of Post, Report and Notification
 * and compares the getters with plain expected values. Text fields are sent Base64-encoded through
 * b64, so each match proves that the model decodes them, while ids and counts stay strings. The
 * shared AUTHOR object is embedded in both the post and the report, so the same user and level
 * parsing runs twice.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.graphics.Color;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The JSON models of the moderation screens (issue 9): b64 fields decoded, ids kept, optional fields null, unknown types refused. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    private static String b64(String text) {
        // NO_WRAP keeps the encoded text free of line breaks, which could not appear raw inside
        // the quoted JSON strings built below.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Only name and image are encoded; id, rank and the level fields are plain strings. The rank
     * value is read back through getState.
     */
    private static final String AUTHOR = "{\"id\":\"7\",\"name\":\"" + b64("Ann") + "\",\"rank\":\"400\",\"image\":\"" + b64("http://x/a.png")
            + "\",\"level\":{\"level\":\"3\",\"experience\":\"120\",\"color\":\"#336699\"}}";

    @Test
    public void postsReportsAndUsersParse() throws Exception {
        Post post = Post.fromJson("{\"id\":\"42\",\"content\":\"" + b64("Text") + "\",\"likes\":\"2\",\"dislikes\":\"1\",\"author\":" + AUTHOR + "}");
        assertEquals(List.of("42", "Text", "2", "1"), List.of(post.getId(), post.getContent(), post.getLikes(), post.getDislikes()));
        // The post JSON has no title or action keys, so these getters yield null rather than an
        // empty string.
        assertNull(post.getTitle());
        assertNull(post.getAction());
        assertEquals(List.of("7", "Ann", "400", "http://x/a.png"), List.of(post.getAuthor().getId(), post.getAuthor().getName(),
                post.getAuthor().getState(), post.getAuthor().getAvatar()));
        // The model turns the "#336699" string into a color int, so it is compared with what
        // Color.parseColor returns for the same string.
        assertEquals(Color.parseColor("#336699"), post.getAuthor().getLevel().getColor());

        // action and payload sit at the top level while the other fields are nested under data;
        // the Report getters read both levels.
        Report report = Report.fromJson("{\"action\":\"joke\",\"payload\":\"9\",\"data\":{\"id\":\"5\",\"title\":\"" + b64("Spam")
                + "\",\"category\":\"" + b64("Ads") + "\",\"content\":\"" + b64("Buy now") + "\",\"approvals\":\"3\",\"rejections\":\"0\",\"author\":" + AUTHOR + "}}");
        assertEquals(List.of("joke", "9", "5", "Spam", "Ads", "Buy now", "3", "0"), List.of(report.getAction(), report.getPayload(), report.getId(),
                report.getTitle(), report.getCategory(), report.getContent(), report.getApprovals(), report.getRejections()));

        Notification notification = Notification.fromJson("{\"id\":\"3\",\"type\":\"confirm\",\"caption\":\"" + b64("Done") + "\",\"subtitle\":\"" + b64("ok") + "\"}");
        assertEquals(Notification.NotificationType.fromValue("confirm"), notification.getType());
        assertEquals("Done", notification.getCaption());
        // The JSON has no icon key, so getIcon is null.
        assertNull(notification.getIcon());
        // "other" is not a known NotificationType, so parsing throws instead of falling back to a
        // default type.
        assertThrows(IllegalArgumentException.class, () -> Notification.fromJson("{\"id\":\"3\",\"type\":\"other\",\"caption\":\"\",\"subtitle\":\"\"}"));
    }
}
