/*
 * Robolectric test of the JODWidget app widget. A joke with five likes in category 2 is seeded,
 * and a widget instance is created through the shadow AppWidgetManager. The test waits until the
 * widget's content view shows the joke text, then checks the title and the read-more text.
 */
package de.quatanor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.Store;

/** The joke-of-the-day widget (issue 6): the best joke's category and text, a tap opens the app. */
@RunWith(RobolectricTestRunner.class)
public class JODWidgetTest {
    @Rule public final StandInRule standIn = new StandInRule();

    @Test
    public void widgetShowsTheJokeOfTheDay() {
        Store.User alice = standIn.loggedIn("Alice", "alice@example.org", "secret1");
        Store.Joke joke = MainScreenTest.joke(standIn.store(), alice.id, "What do you call a bear without teeth? A gummy bear.");
        joke.catId = "2";
        // Five like ids are added, and the widget is expected to pick this joke.
        joke.likes.addAll(java.util.Set.of("a", "b", "c", "d", "e"));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = widgets.createWidget(JODWidget.class, R.layout.jodwidget);
        // The widget is filled asynchronously, so getViewFor is called again on each poll.
        standIn.await("the joke in the widget", () -> joke.text.contentEquals(text(widgets.getViewFor(id), R.id.jod_widget_content)));
        assertEquals("Animals", text(widgets.getViewFor(id), R.id.jod_widget_title));
        // The read-more view is expected to hold empty text here.
        assertEquals("", text(widgets.getViewFor(id), R.id.jod_widget_read_more));
    }

    /**
     * String.valueOf turns a null text into "null" instead of throwing.
     */
    private static String text(View widget, int id) {
        return String.valueOf(((TextView) widget.findViewById(id)).getText());
    }
}
