/*
 * Turns @-commands and YouTube URLs in a TextView into clickable spans and carries out the command
 * when one is tapped. linkify runs two regex passes through LinkSpannableBuilder. For @-commands,
 * makeSpan uses the command word and the number of colon-separated parts to choose between a
 * ClickableURLSpan that goes through one of the open* methods and a DefaultStyleURLSpan that gets
 * no listener. Every open* method ends in handleCommand with the original command text, which
 * opens a dialog or replaces the activity's fragment. @comment first looks the comment up on a
 * worker thread and posts the navigation back to the main thread, while YouTube spans go to
 * openYoutube.
 */
package de.quatanor.tools;

import app.core.Base64Utils;
import app.core.YouTubeUtils;
import app.core.Preferences;
import app.core.ResourceHelper;
import app.about.AboutDetailDialog;
import app.comment.SingleJokePagerFragment;
import app.lists.FavoriteListFragment;
import app.ui.CategoryTabsFragment;
import profile.ProfileFragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.quatanor.MainActivity;
import de.quatanor.R;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import org.json.JSONObject;

import app.model.Joke;

public class LinkHandler
{

    /**
     * The @-pass runs first and rewrites each match with its span's getURL, so the YouTube pass
     * scans text that has already been rewritten. Setting LinkMovementMethod is what makes the
     * spans respond to taps.
     */
    public static void linkify(final TextView textView, final MainActivity activity)
    {
        LinkSpannableBuilder spannableBuilder = new LinkSpannableBuilder(textView.getText().toString());
        // The character class includes ':', so a whole command such as @user:42:X is matched as
        // one link and reaches makeSpan intact. One or more leading @ are accepted, but a doubled
        // @ then falls to makeSpan's default case.
        spannableBuilder.addLinks("[@]+([A-Za-z0-9-_+:/?#.=]+)", (text) -> makeSpan(activity, textView, text))
                .addLinks("https?://(youtu.be/|m.youtube.com/watch\\?v=)+([A-Za-z0-9_/-]+)", LinkHandler::makeYoutubeSpan);
        spannableBuilder.setSpanFlags(Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        textView.setText(spannableBuilder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * All seven open* methods ignore title and view and pass only the original command text to
     * handleCommand, so they behave the same.
     */
    public static void openUser(MainActivity activity, String command, String title, View view)
    {
        LinkHandler.handleCommand(activity, command);
    }

    public static void openUserNamed(MainActivity activity, String command, String title, View view)
    {
        LinkHandler.handleCommand(activity, command);
    }

    public static void openJoke(MainActivity activity, String command, String title, View view)
    {
        LinkHandler.handleCommand(activity, command);
    }

    public static void openJokeNamed(MainActivity activity, String command, String title, View view)
    {
        LinkHandler.handleCommand(activity, command);
    }

    public static void openList(MainActivity activity, String command, String title, View view)
    {
        LinkHandler.handleCommand(activity, command);
    }

    public static void openListNamed(MainActivity activity, String command, String title, View view)
    {
        LinkHandler.handleCommand(activity, command);
    }

    public static void openDefault(MainActivity activity, String command, String title, View view)
    {
        LinkHandler.handleCommand(activity, command);
    }

    public static URLSpan makeSpan(MainActivity activity, TextView textView, String text)
    {
        String cmd[] = text.split(":");

        switch (cmd[0].trim())
        {
            case "@faq":
            case "@youtube":
            case "@jokesby":
            case "@team":
            {
                // These four commands are not length-checked, so '@faq' and '@faq:anything' both
                // become clickable. A bare '@jokesby', however, fails at cmd[1] inside
                // handleCommand, and that error is only printed there.
                return new ClickableURLSpan(text, (label, view) -> LinkHandler.openDefault(activity, text, label, view));
            }
            case "@user":
            {
                if (cmd.length == 2)
                {
                    return new ClickableURLSpan(text, (label, view) -> LinkHandler.openUser(activity, text, label, view));
                } else if (cmd.length == 3)
                {
                    // In the named form, the decoded name becomes the span's url and so replaces
                    // the command in the displayed text. The click still passes the full original
                    // text, so handleCommand finds the id in cmd[1].
                    return new ClickableURLSpan(Base64Utils.decodeOrDefault(cmd[2], text), (label, view) -> LinkHandler.openUserNamed(activity, text, label, view));
                } else
                {
                    return new de.quatanor.tools.DefaultStyleURLSpan(text, textView.getCurrentTextColor());
                }
            }
            case "@joke":
            {
                if (cmd.length == 2)
                {
                    return new ClickableURLSpan(text, (label, view) -> LinkHandler.openJoke(activity, text, label, view));
                } else if (cmd.length == 3)
                {
                    return new ClickableURLSpan(Base64Utils.decodeOrDefault(cmd[2], text), (label, view) -> LinkHandler.openJokeNamed(activity, text, label, view));
                } else
                {
                    return new de.quatanor.tools.DefaultStyleURLSpan(text, textView.getCurrentTextColor());
                }
            }
            // These three commands share the list click path, and only handleCommand tells them
            // apart.
            case "@listsby":
            case "@comment":
            case "@list":
            {
                if (cmd.length == 2)
                {
                    return new ClickableURLSpan(text, (label, view) -> LinkHandler.openList(activity, text, label, view));
                } else if (cmd.length == 3)
                {
                    return new ClickableURLSpan(Base64Utils.decodeOrDefault(cmd[2], text), (label, view) -> LinkHandler.openListNamed(activity, text, label, view));
                } else
                {
                    return new de.quatanor.tools.DefaultStyleURLSpan(text, textView.getCurrentTextColor());
                }
            }
            default:
            {
                return new de.quatanor.tools.DefaultStyleURLSpan(text, textView.getCurrentTextColor());
            }
        }
    }

    /**
     * With the compatibility preference on, the raw URL goes to a generic ACTION_VIEW intent, and
     * a failure shows a toast plus an error dialog. Otherwise the video id is extracted and the
     * YouTube app is started if it is installed; if not, only a toast appears.
     */
    public static void openYoutube(String command, String title, View view)
    {
        try
        {
            if (Preferences.getBoolean("user_youtube_compatibility", false))
            {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(command));
                    view.getContext().startActivity(intent);
                } catch (Exception e)
                {
                    e.printStackTrace();
                    Toast.makeText(view.getContext(), "Compatibility mode", Toast.LENGTH_SHORT).show();
                    MaterialDialog.Builder builder2 = new MaterialDialog.Builder(view.getContext());
                    builder2.title(R.string.code_error);
                    builder2.content(R.string.code_link_commands_youtube_failed_message);
                    builder2.positiveText(R.string.code_ok);
                    builder2.cancelable(true);
                    builder2.show();
                }
            } else
            {
                String id = YouTubeUtils.getVideoId(command);

                if (YouTubeUtils.isAppInstalled(view.getContext()))
                {
                    view.getContext().startActivity(YouTubeUtils.createAppIntent(view.getContext(), id));
                } else
                {
                    Toast.makeText(view.getContext(), "YouTube app not installed", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e)
        {
            // Reached only by exceptions outside the compatibility branch's own try, for example
            // from reading the preference, extracting the id or starting the app intent. It
            // retries with the generic ACTION_VIEW intent and then falls back to the same error
            // dialog.
            e.printStackTrace();
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(command));
                view.getContext().startActivity(intent);
            } catch (Exception e2)
            {
                e2.printStackTrace();
                Toast.makeText(view.getContext(), "Compatibility mode", Toast.LENGTH_SHORT).show();
                MaterialDialog.Builder builder2 = new MaterialDialog.Builder(view.getContext());
                builder2.title(R.string.code_error);
                builder2.content(R.string.code_link_commands_youtube_failed_message);
                builder2.positiveText(R.string.code_ok);
                builder2.cancelable(true);
                builder2.show();
            }
        }
    }

    /**
     * The span's url, which addLinks puts in place of the matched URL, is 'YouTube: ' followed by
     * the extracted id. The click handler keeps the untrimmed original URL as its command.
     */
    public static URLSpan makeYoutubeSpan(String text)
    {
        return new ClickableURLSpan(
                String.format("%1$s: %2$s", "YouTube", YouTubeUtils.getVideoId(text.trim())),
                (label, view) -> LinkHandler.openYoutube(text, label, view)
        );
    }

    public static void handleCommand(MainActivity activity, String text)
    {
        try
        {
            String cmd[] = text.trim().split(":", 4);

            switch (cmd[0])
            {
                case "@faq":
                {
                    AboutDetailDialog aboutDetailDialog = new AboutDetailDialog();
                    aboutDetailDialog.setDetailKey("2");
                    aboutDetailDialog.show(activity.getSupportFragmentManager(), "FAQ");
                    break;
                }
                case "@team":
                {
                    AboutDetailDialog aboutDetailDialog = new AboutDetailDialog();
                    aboutDetailDialog.setDetailKey("1");
                    aboutDetailDialog.show(activity.getSupportFragmentManager(), "Team");
                    break;
                }
                case "@youtube":
                {
                    Toast.makeText(activity, "Not available", Toast.LENGTH_SHORT).show();
                    break;
                }
                case "@user":
                {
                    // Each fragment tag joins a per-command prefix and the argument, for example
                    // 'U42' for @user:42.
                    activity.replaceFragment(ProfileFragment.newInstanceById(cmd[1]), "U" + cmd[1]);
                    break;
                }
                case "@jokesby":
                {
                    CategoryTabsFragment categoryTabsFragment = new CategoryTabsFragment();

                    categoryTabsFragment.setQuery(ResourceHelper.getString(R.string.code_user_jokes_title));
                    categoryTabsFragment.setCategory(cmd[1]);
                    categoryTabsFragment.setReadOnly(true);
                    categoryTabsFragment.setInitialTab(3);
                    categoryTabsFragment.setListMode(3);
                    activity.replaceFragment(categoryTabsFragment, "user" + cmd[1]);
                    break;
                }
                case "@listsby":
                {
                    activity.replaceFragment(FavoriteListFragment.newInstance(1, cmd[1]), "FavList" + cmd[1]);
                    break;
                }
                case "@list":
                {
                    activity.replaceFragment(FavoriteListFragment.newInstance(2, cmd[1]), "FavListOverview" + cmd[1]);
                    break;
                }
                case "@comment":
                {
                    // lookupComment returns its result directly, so each tap starts a new thread
                    // to make the call. Navigation is posted to the main looper because fragment
                    // transactions run on the UI thread.
                    Thread thread = new Thread()
                    {
                        // Builds the main-thread task that opens a single-item joke pager for the
                        // looked-up joke, tagged 'SJ' plus the joke id.
                        private Runnable getRun(final ArrayList<Joke> jokes, final String jokeId)
                        {
                            return () -> {
                                activity.replaceFragment(SingleJokePagerFragment.createInstance(5, null, null, null, false, jokes, 0), "SJ" + jokeId);
                            };
                        }
                        @Override
                        public void run()
                        {
                            super.run();

                            // Gives this new worker thread a Looper so that code run here that
                            // requires one, such as creating a Handler for the current thread,
                            // does not throw. loop() is never called on it.
                            Looper.prepare();
                            try
                            {
                                activity.setProgressVisible(true);
                                String result = activity.getApi().lookupComment(cmd[1]);

                                JSONObject jsonObject = new JSONObject(result);
                                // The response is parsed as JSON, and a missing 'check' flag
                                // counts as failure.
                                boolean ok = jsonObject.optBoolean("check", false);

                                if (ok)
                                {
                                    // A missing joke_id falls back to '0'. The joke is built from
                                    // its id alone, and the comment id from cmd[1] is attached as
                                    // its only favourite comment id.
                                    String jokeId = jsonObject.optString("joke_id", "0");
                                    ArrayList<Joke> jokes = new ArrayList<>();

                                    // select joke
                                    ArrayList<String> tags = new ArrayList<>();
                                    jokes.add(new Joke(jokeId, null, null, null, null, null, null, 0));
                                    tags.add(cmd[1]);
                                    jokes.get(0).setFavouriteCommentIds(tags);
                                    Handler handlerUi = new Handler(Looper.getMainLooper());
                                    handlerUi.post(getRun(jokes, jokeId));
                                } else
                                {
                                    String error = jsonObject.optString("error_message", null);

                                    if (error != null)
                                    {
                                        // The message is treated as Base64 and decoded before
                                        // display. If decoding throws, the catch below shows the
                                        // generic lookup error instead.
                                        activity.showSnackbarLevel(Base64Utils.decodeBase64(jsonObject.getString("error_message")), 3);
                                    } else
                                    {
                                        activity.showSnackbarLevel(activity.getString(R.string.code_link_commands_lookup_error), 3);
                                    }
                                }
                            } catch (Exception e)
                            {
                                // Network, JSON and decoding failures all end here with the
                                // generic lookup error.
                                e.printStackTrace();
                                activity.showSnackbarLevel(activity.getString(R.string.code_link_commands_lookup_error), 3);
                            } finally
                            {
                                // Runs on every path so that the progress indicator shown at the
                                // start is hidden again. A failure here is only printed.
                                try
                                {
                                    activity.setProgressVisible(false);
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }

                        }
                    };
                    thread.start();


                    break;
                }
                case "@joke":
                {
                    // Unlike @comment, @joke opens the pager directly from the joke id in cmd[1],
                    // with the tag prefix 'sj'.
                    activity.replaceFragment(SingleJokePagerFragment.newInstance(cmd[1], null), "sj" + cmd[1]);
                    break;
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
