/*
 * Dialog fragment for writing a new comment, or editing an existing one, with @-mention
 * suggestions. The setters must run before the dialog is shown, because onCreateView reads Title,
 * AnonymousMode, editedText and Users. onCreateView starts a worker thread that merges locally
 * stored mentionable users into Users and wires a WordTokenizer to a popup whose rows come from
 * Users. It then fills the text box from the Base64 draft cached in Preferences, or from
 * editedText. On Add, mention spans become " @user:<id>" tokens, and the text goes to
 * PublishThread (new comment) or publishEdit (edit), which report to the PublishListener. The
 * draft is cached on cancel and on a failed publish, and removed by the cancel button or a
 * successful publish.
 */
package de.quatanor.jokes.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.linkedin.android.spyglass.mentions.Mentionable;
import com.linkedin.android.spyglass.mentions.MentionsEditable;
import com.linkedin.android.spyglass.ui.MentionsEditText;

import app.api.ApiClient2;
import app.api.JsonPayload;
import app.core.AnalyticsTracker;
import app.core.Base64Utils;
import app.core.Preferences;
import app.core.RemoteConfigHelper;
import app.image.ImageUtils;
import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig;
import app.model2.MentionableUser;

import de.quatanor.MainActivity;
import de.quatanor.R;
import de.quatanor.jokes.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddCommentDialog extends DialogFragment
{
    public MentionsEditText mentionsEditText;
    /**
     * 0 hides the anonymous checkbox, 2 shows it checked and disabled and forces anonymous
     * posting, and any other value shows it enabled.
     */
    public int AnonymousMode;
    public String answerTo;
    /**
     * Written by the loadUsers worker thread while buildSuggestions reads it on the UI thread, so
     * additions and suggestion scans both lock on this list.
     */
    public ArrayList<User> Users;
    public String JokeId;
    public String CommentId;
    /**
     * Null means a new comment is being written; non-null selects the edit path in onCreateView
     * and onAddClicked.
     */
    public String editedText;
    public String Title;
    public PublishListener Listener;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View fragmentView = inflater.inflate (R.layout.add_comment_dialog, container, false);

        setCancelable (true);

        if (getActivity () == null)
            return null;

        ((TextView) fragmentView.findViewById (R.id.acd_title)).setText (Title);

        // Users may still be growing while the first suggestions are built, which is why both
        // sides synchronize on it.
        new Thread (this::loadUsers).start ();

        mentionsEditText = fragmentView.findViewById (R.id.acd_content);

        final ListPopupWindow popup = new ListPopupWindow (getActivity ());
        final SuggestionAdapter suggestionAdapter = new SuggestionAdapter (getActivity (), new ArrayList<> ());

        TextInputLayout textInputLayout = fragmentView.findViewById (R.id.acd_content_container);
        textInputLayout.setHintEnabled (false);
        textInputLayout.setCounterEnabled (true);
        // The same remote limit is checked again in onAddClicked, where text over it is silently
        // not sent.
        textInputLayout.setCounterMaxLength (RemoteConfigHelper.getRemoteInt ("comment_max_char_count"));

        final WordTokenizerConfig config = new WordTokenizerConfig.Builder ().setThreshold (2).build ();
        final WordTokenizer tokenizer = new WordTokenizer (config);

        mentionsEditText.setTokenizer (tokenizer);
        // buildSuggestions fills the popup itself; the list it returns holds only the matched
        // names.
        mentionsEditText.setQueryTokenReceiver (query -> buildSuggestions (suggestionAdapter, popup, query));
        // Ties spyglass's show and hide requests directly to the popup window.
        mentionsEditText.setSuggestionsVisibilityManager (new SuggestionsVisibilityManager ()
        {
            @Override
            public boolean isDisplayingSuggestions ()
            {
                return popup.isShowing ();
            }

            @Override
            public void displaySuggestions (boolean display)
            {
                if (display)
                    popup.show ();
                else
                    popup.dismiss ();
            }
        });

        popup.setAnchorView (mentionsEditText);
        popup.setAdapter (suggestionAdapter);
        // The clicked position indexes the adapter's suggestion list, which buildSuggestions
        // refilled for the current query.
        popup.setOnItemClickListener ((parent, view, position, id) -> onMentionClicked (suggestionAdapter, parent, view, position, id));

        fragmentView.findViewById (R.id.acd_cancel).setOnClickListener ( view -> onCancelClicked (view) );
        fragmentView.findViewById (R.id.acd_add).setOnClickListener (view -> onAddClicked (view));
        fragmentView.findViewById (R.id.acd_anonymous).setVisibility (AnonymousMode == 0 ? View.GONE : View.VISIBLE);
        fragmentView.findViewById (R.id.acd_anonymous).setEnabled (AnonymousMode != 2);

        ((CheckBox) fragmentView.findViewById (R.id.acd_anonymous)).setChecked (Preferences.getBoolean("user_anonymous_comments", true) || AnonymousMode == 2);
        ((CheckBox) fragmentView.findViewById (R.id.acd_anonymous)).setOnCheckedChangeListener ((compoundButton, b) -> onAnonymousToggled (compoundButton, b) );

        try
        {
            if (editedText == null)
                mentionsEditText.setText ( Base64Utils.decodeOrDefault (Preferences.getString ("user_cached_comment", null), "") );
            else
            {
                String content = editedText;

                // Reduce every stored mention to its "@user:<id>" form
                Pattern mentionPattern = Pattern.compile ( "(?:\\s|\\A|^)@user:+([A-Za-z0-9-_+/?#.=])+([:])+([A-Za-z0-9-_+/?#.=]+)" );
                Matcher matcher = mentionPattern.matcher ( content );
                int passes = 0;

                while (matcher.find () && passes < 1000)
                {
                    String groupStr = content.substring ( matcher.start (0), matcher.end (0) );
                    // For " @user:42:Bob" the split gives [" @user", "42", "Bob"]; keeping the
                    // first two yields " @user:42", whose leading space is kept because the match
                    // included it.
                    String[] groupSplit = groupStr.split (":");

                    content = matcher.replaceFirst (groupSplit[0] + ":" + groupSplit[1]);
                    editedText = content;
                    // replaceFirst returns a new string, so the matcher must be reset onto it; the
                    // reduced token no longer matches, and the cap of 1000 passes bounds the loop
                    // regardless.
                    matcher.reset (content);
                    passes ++;
                }

                mentionsEditText.setText ( content );
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace ();
        }

        return fragmentView;
    }

    /**
     * Touches views, so it must run on the main thread; worker code goes through
     * lockInputsOnMainThread instead.
     */
    private void lockInputs ()
    {
        if (getView () == null)
            return;

        // Stops back and outside taps from cancelling the dialog while a request is in flight.
        setCancelable (false);

        getView().findViewById (R.id.acd_content).setEnabled (false);
        getView().findViewById (R.id.acd_cancel).setEnabled (false);
        getView().findViewById (R.id.acd_add).setEnabled (false);
    }

    public final void lockInputsOnMainThread ()
    {
        new Handler (Looper.getMainLooper ())
            .post (() -> lockInputs ());
    }

    /**
     * Does nothing when setUsers was never called, so mentions then have no candidates. Users
     * whose id is already present are skipped, so repeated entries from storage are not
     * duplicated.
     */
    private void loadUsers ()
    {
        if (Users == null)
            return;

        try
        {
            for (MentionableUser u : MentionableUser.loadAll (getActivity ()))
            {
                boolean alreadyListed = false;

                for (User user : Users)
                {
                    if (user.getId ().equals (u.getUserId ()))
                        alreadyListed = true;
                }

                if (!alreadyListed)
                    synchronized (Users)
                    {
                        Users.add ( new User (u.getUserId (), u.getUserName (), u.getUserRank (), null, u.getUserImage ()) );
                    }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace ();
        }
    }

    private List buildSuggestions (SuggestionAdapter suggestionAdapter, ListPopupWindow listPopupWindow, QueryToken query)
    {
        List<String> mentionableUsers = new ArrayList<> ();
        List<UserSuggestion> searchUserList = new ArrayList <> ();

        if (Users != null && Users.size () > 0)
        {
            synchronized (Users)
            {
                for (User user : Users)
                {
                    if (query.getTokenString ().startsWith ("@"))
                    {
                        if (user.getName () != null)
                        {
                            if (user.getName ().toLowerCase ().contains (query.getKeywords ().toLowerCase ()))
                            {
                                mentionableUsers.add ( user.getName () );
                                searchUserList.add ( new UserSuggestion (user.getName (), user.getId (), user.getImageUrl ()) );
                            }
                        }
                    }
                }
            }
        }

        SuggestionsResult result = new SuggestionsResult (query, searchUserList);

        if (result.getSuggestions() != null && result.getSuggestions ().size () > 0)
        {
            // ArrayAdapter works on the list it was constructed with, so clear and addAll also
            // update the suggestions field that getCount and onMentionClicked read.
            suggestionAdapter.clear ();
            suggestionAdapter.addAll (searchUserList);

            listPopupWindow.show ();
        }
        else
            listPopupWindow.dismiss ();

        return mentionableUsers;
    }

    private void onMentionClicked (SuggestionAdapter suggestionAdapter, AdapterView view, View mention, int mentionIndex, long id)
    {
        mentionsEditText.insertMention ( (Mentionable) suggestionAdapter.getSuggestions ().get (mentionIndex) );

        new AnalyticsTracker.EventBuilder ("comment_insert_mention").log ();
    }

    /**
     * Discards the draft; dismiss does not trigger onCancel, so nothing is re-cached here.
     */
    private void onCancelClicked (View view)
    {
        Preferences.remove ("user_cached_comment");
        dismiss ();
    }

    private void onAddClicked (View view)
    {
        // getMentionsText counts mentions by their displayed names, so the limit applies to what
        // the user sees, not to the longer " @user:<id>" form that is sent.
        if (mentionsEditText.getMentionsText ().length() > RemoteConfigHelper.getRemoteInt ("comment_max_char_count"))
            return;

        lockInputs ();

        // A null editedText means a new comment, posted on a worker thread; otherwise the existing
        // comment is edited through an async request.
        if (editedText == null)
            new PublishThread ( replaceMentions (mentionsEditText.getMentionsText()) ).start ();
        else
            publishEdit ( replaceMentions (mentionsEditText.getMentionsText()) );
    }

    /**
     * Only persists the choice; PublishThread reads the preference again when it sends.
     */
    public static void onAnonymousToggled (CompoundButton compoundButton, boolean checked)
    {
        Preferences.putBoolean ("user_anonymous_comments", checked);
    }

    // Turns every mention span into a plain " @user:<id>" token
    public final String replaceMentions (MentionsEditable mentionsEditable)
    {
        for (MentionSpan span : mentionsEditable.getMentionSpans())
        {
            int start = mentionsEditable.getSpanStart (span);
            int end = mentionsEditable.getSpanEnd (span);

            mentionsEditable.removeSpan (span);
            mentionsEditable.replace (start, end, " @user:" + ((UserSuggestion) span.getMention()).getId ());
        }

        return mentionsEditable.toString ();
    }

    public void setAnonymousMode (int anonymousMode)
    {
        this.AnonymousMode = anonymousMode;
    }

    public void setAnswerTo (String answerTo)
    {
        this.answerTo = answerTo;
    }

    public void setListener (PublishListener listener)
    {
        this.Listener = listener;
    }

    public void setCommentId (String commentId)
    {
        this.CommentId = commentId;
    }

    public void setJokeId (String jokeId)
    {
        this.JokeId = jokeId;
    }

    public void setEditedText (String editedText)
    {
        this.editedText = editedText;
    }

    public void setTitle (String title)
    {
        this.Title = title;
    }

    public void setUsers (ArrayList<User> users)
    {
        this.Users = users;
    }

    /**
     * Back or outside-tap cancellation keeps the draft as Base64 so the next new-comment dialog
     * restores it; the edit path ignores this cache.
     */
    @Override
    public void onCancel (DialogInterface dialog)
    {
        super.onCancel (dialog);

        try
        {
            Preferences.putString ("user_cached_comment", Base64Utils.encodeBase64 (replaceMentions (mentionsEditText.getMentionsText ())));
        }
        catch (Exception ex)
        {
            ex.printStackTrace ();
        }
    }

    /**
     * Listener must be set before this runs, since the method references bind to it here.
     * comment_id is only sent when CommentId is non-null, and the dialog is dismissed once the
     * request completes, whatever its outcome.
     */
    public final void publishEdit (String editText)
    {
        lockInputsOnMainThread ();

        new ApiClient2.ClientBuilder (getActivity ())
            .addPage ("da_edit_comment")
            .addIfNotNull ("comment_id", CommentId)
            .addString ("text", editText)
            .setListener (Listener::onSuccess)
            .setErrorListener (Listener::onFailure)
            .setCompleteListener (this::dismissAllowingStateLoss)
            .executeAsync ();
    }

    public interface PublishListener
    {
        void onSuccess ();
        void onFailure (Throwable e);
    }

    /**
     * Rows show a name and an avatar; the suggestions list is shared with ArrayAdapter, see
     * buildSuggestions.
     */
    public class SuggestionAdapter extends ArrayAdapter<UserSuggestion>
    {
        public ArrayList<UserSuggestion> suggestions;

        public SuggestionAdapter (Context context, ArrayList<UserSuggestion> suggestions)
        {
            super (context, R.layout.add_comment_suggestion, R.id.acs_name, suggestions);
            this.suggestions = suggestions;
        }

        public ArrayList<UserSuggestion> getSuggestions ()
        {
            return this.suggestions;
        }

        @Override
        public int getCount ()
        {
            return suggestions.size ();
        }

        /**
         * Reuses recycled rows through a holder stored in the row's tag, avoiding repeated view
         * lookups.
         */
        @Override
        public View getView (int position, View convertView, ViewGroup parent)
        {
            SuggestionViewHolder holder;

            if (convertView == null)
            {
                convertView = LayoutInflater.from ( getContext () ).inflate (R.layout.add_comment_suggestion, parent, false);

                holder = new SuggestionViewHolder ();

                holder.avatar = convertView.findViewById (R.id.acs_image);
                holder.nameView = convertView.findViewById (R.id.acs_name);

                convertView.setTag ( holder );
            }
            else
                holder = (SuggestionViewHolder) convertView.getTag ();

            UserSuggestion suggestion = suggestions.get (position);

            holder.nameView.setText (suggestion.getName ());

            // The avatar's tag holds the id of the user whose image it shows
            if (holder.avatar.getTag () != suggestion.getId ())
                holder.avatar.setImageDrawable ( ImageUtils.createAvatarDrawable (suggestion.getName ()) );

            if (suggestion.getImageUrl () != null)
            {
                // Records which user the image belongs to before starting the load, for the check
                // above on later reuse.
                holder.avatar.setTag (suggestion.getId ());
                ImageUtils.loadImageInto ( getContext (), suggestion.getImageUrl (), suggestion.getName (), holder.avatar );
            }

            return convertView;
        }

        public class SuggestionViewHolder
        {
            public TextView nameView;
            public ImageView avatar;
        }
    }

    /**
     * Mentionable payload inserted into the text; its id is what replaceMentions writes out.
     */
    public static class UserSuggestion implements Mentionable
    {
        public String id;
        public String name;
        public String imageUrl;

        public UserSuggestion (String name, String id, String imageUrl)
        {
            this.id = id;
            this.name = name;
            this.imageUrl = imageUrl;
        }

        public String getId ()
        {
            return id;
        }

        public String getImageUrl ()
        {
            return imageUrl;
        }

        public String getName ()
        {
            return name;
        }

        /**
         * Reads name, id and imageUrl in the order writeToParcel writes them, which matches the
         * constructor's parameter order.
         */
        public static final Parcelable.Creator<UserSuggestion> CREATOR = new Parcelable.Creator<UserSuggestion> ()
        {
            @Override
            public UserSuggestion createFromParcel (Parcel in)
            {
                return new UserSuggestion (in.readString (), in.readString (), in.readString ());
            }

            @Override
            public UserSuggestion[] newArray (int size)
            {
                return new UserSuggestion[size];
            }
        };

        @Override
        public String getTextForDisplayMode (Mentionable.MentionDisplayMode mode)
        {
            // Full and partial display both show the plain name, while any other mode shows
            // nothing.
            switch (mode)
            {
                case FULL:
                    return getName ();
                case PARTIAL:
                    return getName ();
                default:
                    return "";
            }
        }

        @Override
        public Mentionable.MentionDeleteStyle getDeleteStyle ()
        {
            // Backspace inside a mention removes it whole rather than character by character.
            return Mentionable.MentionDeleteStyle.FULL_DELETE;
        }

        @Override
        public String getSuggestiblePrimaryText ()
        {
            return "@user:" + getId ();
        }

        // The suggestion's id for spyglass; describeContents (Parcelable flags) is 0.
        @Override
        public int getSuggestibleId ()
        {
            // Two suggestions with the same id and name report the same id.
            return (id + name).hashCode ();
        }

        @Override
        public int describeContents ()
        {
            return 0;
        }

        @Override
        public void writeToParcel (Parcel dest, int flags)
        {
            dest.writeString (name);
            dest.writeString (id);
            dest.writeString (imageUrl);
        }
    }

    /**
     * Sends a new comment off the UI thread and posts every result back through its handler.
     */
    public class PublishThread extends Thread
    {
        /**
         * Created when the thread object is constructed in onAddClicked on the UI thread, so posts
         * run on the main looper, not on this worker.
         */
        public Handler handler = new Handler ();
        public String content;

        public PublishThread (String content)
        {
            this.content = content;
        }

        private void onPublished ()
        {
            if (Listener != null)
                Listener.onSuccess ();

            // The draft is dropped only here, after the server confirmed the comment.
            Preferences.remove ("user_cached_comment");

            new AnalyticsTracker.EventBuilder ("comment_publish")
                .putLong ("content_length", content.length ())
                .log ();
        }

        private void onError (Exception ex)
        {
            Listener.onFailure (ex);
        }

        @Override
        public void run ()
        {
            super.run ();

            lockInputsOnMainThread ();

            try
            {
                // Anonymous is always true in mode 2 and always false in mode 0; in other modes it
                // follows the preference (default true). The text is Base64 encoded before
                // sending.
                String response = ((MainActivity) getActivity ()).getApi ()
                        .addComment (JokeId, answerTo, Base64Utils.encodeBase64 (content),
                        AnonymousMode == 2 || (AnonymousMode != 0 && Preferences.getBoolean("user_anonymous_comments", true)));
                JsonPayload payload = new JsonPayload (response);

                // A response whose "check" is not true counts as failure: the draft is cached so
                // it survives, and the thrown exception carries the server's error_message into
                // the shared catch path.
                if (payload.optBoolean ("check", false))
                    handler.post (this::onPublished);
                else
                {
                    Preferences.putString ("user_cached_comment", Base64Utils.encodeBase64 (content));
                    throw new Exception (payload.optSecureString ("error_message", "Remote error."));
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace ();

                // onError does not check Listener itself, so the check here guards it.
                if (Listener != null)
                    handler.post ( () -> onError (ex) );
            }
            finally
            {
                // Runs after success and failure alike, so the dialog always closes once the
                // request ends, but only while the fragment is still attached.
                handler.post ( () ->
                {
                    if (isAdded ())
                        dismissAllowingStateLoss ();
                } );
            }
        }
    }
}
