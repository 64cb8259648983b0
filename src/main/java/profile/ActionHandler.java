/*
 * Carries out taps on profile rows. A row holder calls onAction with an action keyword and a data
 * string, and the switch sends them to a handler. Those handlers open a web link, copy text,
 * replace the current fragment with a list, comment or joke feed, or show a snackbar message.
 * Every handler works through the MainActivity passed in at construction, which supplies system
 * services, snackbars and fragment replacement.
 */
package profile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.comment.CommentsFragment;
import app.comment.JokesPreviewFragment;
import app.lists.FavoriteListFragment;

import de.quatanor.MainActivity;
import de.quatanor.R;

public class ActionHandler implements ActionListener {

    private de.quatanor.MainActivity activity;


    public ActionHandler(de.quatanor.MainActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onAction(int position, String action, String data) {

        // Every branch needs both strings, so a row that lacks an action or data does nothing. The
        // position argument is never read.
        if (data == null || action == null) {
            return;
        }


        // An action keyword that matches no case falls through the switch and is ignored.
        switch (action) {
            case "web":
                openUrl(data);
                break;

            case "copy":
                copyToClipboard(data);
                break;

            case "list":
                openFavList(data);
                break;

            case "lists":
                openFavListOverview(data);
                break;

            case "comment_feed":
                openComments(data);
                break;

            case "message":
                showMessage(data);
                break;

            case "joke_feed":
                openJokeFeed(data);
                break;

        }
    }

    private void copyToClipboard(String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

            // The copied text also serves as the clip's label.
            ClipData clip = ClipData.newPlainText(text, text);

            clipboard.setPrimaryClip(clip);

            getActivity().showSnackbarResource(R.string.code_copied_to_clipboard, 4);
        } catch (Exception ex) {
            ex.printStackTrace();
            getActivity().showSnackbarLevel("Accessing clipboard failed.", 2);
        }
    }

    private MainActivity getActivity() {
        return activity;
    }

    private void openComments(String data) {
        // The fragment tag is a prefix joined with the data, so user "42" gives "C42". The joke
        // feed and list openers build their tags the same way with their own prefixes.
        getActivity().replaceFragment(CommentsFragment.newInstance(CommentsFragment.CommentSource.USER, data), "C" + data);
    }

    private void openJokeFeed(String data) {
        JokesPreviewFragment fragment = new JokesPreviewFragment();
        fragment.setKeyword(data);
        fragment.setFeedType(3);
        fragment.setFabHidden(true);
        fragment.setSort("3");
        // The data string is used both as the feed keyword and in the "U" tag.
        getActivity().replaceFragment(fragment, "U" + data);
    }

    private void openFavList(String data) {
        String id = data;
        FavoriteListFragment fragment = FavoriteListFragment.newInstance(2, id);
        // The list and overview openers differ only in the first argument to newInstance and in
        // the tag prefix.
        getActivity().replaceFragment(fragment, "FavList" + id);
    }

    private void openFavListOverview(String data) {
        String id = data;
        FavoriteListFragment fragment = FavoriteListFragment.newInstance(1, id);
        getActivity().replaceFragment(fragment, "FavListOverview" + id);
    }

    private void openUrl(String url) {
        try {
            // If no installed app can handle the URL, startActivity throws, and the catch below
            // turns that into a snackbar.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getActivity().startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            getActivity().showSnackbarLevel("Opening URL failed.", 2);
        }
    }

    private void showMessage(String text) {
        getActivity().showSnackbarLevel(text, 1);
    }
}
