/*
 * Builds the action menus for a joke or comment: a comment action list, a share bottom sheet, a
 * move-to-category picker and joke deletion. Network calls run on fresh threads through ApiClient
 * and report back by posting to the handler made in the constructor. A JSON reply counts as
 * success only when its "check" flag is true; otherwise, or on any exception, the failure callback
 * runs. The move flow chains ReportOptionsLoader, which fetches options, ReportOptionsDialog,
 * which shows them on the handler, and ReportSubmitThread, which sends the choice. Together they
 * report to the listener given to showMoveDialog.
 */
package app.content;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.api.ApiClient;
import app.chat.ChatOverviewFragment;
import app.core.AnalyticsTracker;
import app.core.Base64Utils;
import app.core.Preferences;
import app.core.ResourceHelper;
import app.model.ItemType;
import app.image.ImageUtils;
import app.lists.AddToListDialog;
import app.model.Comment;
import app.model.Joke;
import app.ui.ReportDialogFragment;

import de.quatanor.MainActivity;
import de.quatanor.R;

import app.sheet.SheetListener;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.kennyc.bottomsheet.BottomSheet;

import java.util.ArrayList;

import org.json.JSONObject;

public class ContentActions {
    public Context context;
    public ApiClient api;
    public Handler handler;

    public ContentActions(Context context, ApiClient api) {
        this.context = context;
        this.api = api;
        // The no-argument Handler binds to the constructing thread's looper. Build this object on
        // the UI thread so posted dialogs and listener calls run there.
        this.handler = new Handler();
    }

    /**
     * position is handed back unchanged to listener.onDeleted, and item is not used here.
     */
    public void showCommentMenu(Joke item, Comment comment, int position, FragmentManager fm, CommentActionListener listener) {
        final String title = ResourceHelper.getString(R.string.code_comment_actions_title);
        final ArrayList<MaterialSimpleListItem> mListItems = new ArrayList<>();
        // The id(...) value is the action code that handleCommentAction switches on. Entries must
        // keep the same codes as the switch cases.
        mListItems.add(new MaterialSimpleListItem.Builder(context).content(R.string.menu_comment_copy).icon(R.drawable.ic_copy).backgroundColorAttr(R.attr.bg_secondary).id(1L).build());
        mListItems.add(new MaterialSimpleListItem.Builder(context).content(R.string.menu_comment_copy_link).icon(R.drawable.ic_link).backgroundColorAttr(R.attr.bg_secondary).id(8L).build());
        mListItems.add(new MaterialSimpleListItem.Builder(context).content(R.string.menu_comment_report).icon(R.drawable.ic_flag).backgroundColorAttr(R.attr.bg_secondary).id(2L).build());
        // Delete and edit appear only when the comment allows them, so list positions shift.
        // Dispatch therefore uses each entry's id rather than its position.
        if (comment.canDelete()) {
            mListItems.add(new MaterialSimpleListItem.Builder(context).content(R.string.menu_comment_delete).icon(R.drawable.ic_delete).backgroundColorAttr(R.attr.bg_secondary).id(3L).build());
        }
        if (comment.canEdit()) {
            mListItems.add(new MaterialSimpleListItem.Builder(context).content(R.string.menu_comment_edit).icon(R.drawable.ic_pencil).backgroundColorAttr(R.attr.bg_secondary).id(6L).build());
        }
        mListItems.add(new MaterialSimpleListItem.Builder(context).content(R.string.menu_comment_add_bookmark).icon(R.drawable.ic_list_add).backgroundColorAttr(R.attr.bg_secondary).id(7L).build());
        mListItems.add(new MaterialSimpleListItem.Builder(context).content(R.string.menu_comment_answer).icon(R.drawable.ic_reply).backgroundColorAttr(R.attr.bg_secondary).id(4L).build());

        MaterialSimpleListAdapter items = new MaterialSimpleListAdapter((dialogInterface, which, entry) -> handleCommentAction(comment, fm, listener, position, dialogInterface, which, entry));
        for (MaterialSimpleListItem listItem : mListItems) items.add(listItem);

        // The title resource is a format string that receives the comment id.
        new MaterialDialog.Builder(context).title(String.format(title, comment.getId())).adapter(items, new LinearLayoutManager(context)).cancelable(true).show();
    }

    /**
     * Dismisses the menu first, then acts on the chosen entry's id.
     */
    private void handleCommentAction(Comment comment, FragmentManager fm, CommentActionListener listener, int position, MaterialDialog dialogInterface, int which, MaterialSimpleListItem entry) {
        dialogInterface.dismiss();
        switch ((int) entry.getId()) {
            case 1: // Copy comment
                copyToClipboard(comment.getContent());
                break;
            case 2: // Report
                ReportDialogFragment reportFragment = new ReportDialogFragment();
                reportFragment.setTitle(String.format(ResourceHelper.getString(R.string.code_comment_report_title), comment.getId()));
                reportFragment.setTargetId(comment.getId());
                // Report type 3 is passed to the report fragment as is. The fragment tag combines
                // "RC" with the comment id, e.g. "RC42" for comment 42.
                reportFragment.setReportType(3);
                reportFragment.setReportService(api);
                reportFragment.show(fm, "RC" + comment.getId());
                break;
            case 3: // Delete
                // Deletion runs only after the user confirms with the positive button.
                new MaterialDialog.Builder(context).title(R.string.code_delete_comment_dialog_title).content(R.string.code_delete_comment_dialog_message).positiveText(R.string.code_yes).negativeText(R.string.code_cancel).onPositive((dialogInterface1, which1) -> deleteComment(comment, listener, position, dialogInterface1, which1)).cancelable(true).autoDismiss(true).show();
                break;
            case 4: // Answer/reply
                listener.onAnswer(comment);
                break;
            case 5: // view raw content
                new MaterialDialog.Builder(context).title("Raw content for #" + comment.getId()).content(comment.getContent()).cancelable(true).show();
                break;
            case 6: // Edit comment
                listener.onEdit(comment);
                break;
            case 7: // Add as bookmark
                // The list picker is created, then loadLists fetches the user's lists.
                AddToListDialog dialog = new AddToListDialog(context, ItemType.TYPE_COMMENTS, comment.getId(), ItemType.TYPE_COMMENTS);
                dialog.loadLists();
                break;
            case 8: // Copy comment url, internal url
                // Copies the internal reference rather than the text, e.g. "@comment:42".
                copyToClipboard("@comment:" + comment.getId());
                break;
        }
    }

    /**
     * The input serves as both clip label and text. Any failure is logged and reported by toast
     * instead of being thrown.
     */
    public final void copyToClipboard(String input) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(input, input));
            Toast.makeText(context, R.string.code_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Unable to copy to clipboard", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs the request on a new thread. onDeleted(position) is posted only when "check" is true; a
     * false flag or any exception posts onFinished instead.
     */
    private  void deleteComment(Comment comment, CommentActionListener listener, int position, MaterialDialog dialogInterface2, DialogAction which2) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String response = api.deleteComment(comment.getId());
                    JSONObject result = new JSONObject(response);
                    if (result.optBoolean("check", false)) {
                        handler.post(() -> listener.onDeleted(position));
                    } else {
                        handler.post(listener::onFinished);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.post(listener::onFinished);
                }
            }
        }.start();
    }

    /**
     * Same pattern for a joke: onSuccess when "check" is true, otherwise onFailure, always posted
     * through the handler.
     */
    public void deleteJoke(Joke item, OutcomeListener listener) {
        new Thread() {
            @Override
            public void run() {
                this.setName("JAH-335383");
                try {
                    String response = api.deleteJoke(item.getId());
                    JSONObject result = new JSONObject(response);
                    if (result.optBoolean("check", false)) {
                        runOnHandler(listener::onSuccess);
                    } else {
                        runOnHandler(listener::onFailure);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnHandler(listener::onFailure);
                }
            }
        }.start();
    }

    /**
     * Starts the move flow. The joke and listener are kept by the loader for the later submit
     * step.
     */
    public void showMoveDialog(Joke item, OutcomeListener listener) {
        ReportOptionsLoader mThread = new ReportOptionsLoader(this, item, listener);
        mThread.start();
    }

    public final void runOnHandler(Runnable runnable) {
        handler.post(runnable);
    }

    public interface OutcomeListener {
        void onSuccess();
        void onFailure();
    }

    public interface CommentActionListener {
        void onEdit(Comment comment);
        void onAnswer(Comment comment);
        void onDeleted(int position);
        void onFinished();
    }

    /**
     * Expects a '#'-separated reply whose segments are each Base64-encoded JSON. The first segment
     * is a header with "check" and Base64 dialog texts, and each later segment is one category
     * with a Base64 "name" and a plain "id". For example, "H#A#B" yields two options.
     */
    public static class ReportOptionsLoader extends Thread {
        private final ContentActions contentActions;
        private final OutcomeListener listener;
        private final Joke joke;
        public ReportOptionsLoader(ContentActions contentActions, Joke joke, OutcomeListener listener) {
            this.contentActions = contentActions;
            this.joke = joke;
            this.listener = listener;
        }
        @Override
        public void run() {
            super.run();
            try {
                String result = contentActions.api.getMoveJokeCats();
                String[] elements = result.split("#");
                JSONObject prepObj = new JSONObject(Base64Utils.decodeBase64(elements[0]));
                // A header without a true "check" is treated as failure, and the listener gets
                // onFailure.
                if (!prepObj.optBoolean("check", false)) {
                    throw new IllegalStateException("Processing first item failed.");
                }
                String dialogTitle = Base64Utils.decodeBase64(prepObj.optString("dialog_title"));
                String dialogMessage = Base64Utils.decodeBase64(prepObj.optString("dialog_message"));
                String dialogPositive = Base64Utils.decodeBase64(prepObj.optString("dialog_positive"));
                ArrayList<String> titleReference = new ArrayList<>();
                ArrayList<String> valueReference = new ArrayList<>();
                // Starts at 1 to skip the header. titles and ids stay parallel, so the dialog's
                // index selects the matching id.
                for (int n = 1; n < elements.length; n++) {
                    JSONObject cat = new JSONObject(Base64Utils.decodeBase64(elements[n]));
                    titleReference.add(Base64Utils.decodeBase64(cat.optString("name")));
                    valueReference.add(cat.optString("id"));
                }
                // The dialog is built on the handler's thread because this loader thread may not
                // touch UI.
                contentActions.handler.post(new ReportOptionsDialog(this, dialogTitle, dialogMessage, dialogPositive, titleReference, valueReference));
            } catch (Exception e) {
                e.printStackTrace();
                contentActions.runOnHandler(listener::onFailure);
            }
        }

        /**
         * Inner class: it reaches the loader, and through it ContentActions, the joke and the
         * listener.
         */
        public class ReportOptionsDialog implements Runnable {
            private final ReportOptionsLoader loader;
            private final String title;
            private final ArrayList<String> titles;
            private final ArrayList<String> ids;
            private final String message;
            private final String positive;

            public ReportOptionsDialog(ReportOptionsLoader loader, String title, String message, String positive, ArrayList<String> titleReference, ArrayList<String> valueReference) {
                this.loader = loader;
                this.title = title;
                this.message = message;
                this.positive = positive;
                this.titles = titleReference;
                this.ids = valueReference;
            }

            @Override
            public void run() {
                // No item starts selected (-1). Picking one hands the index to
                // ReportOptionListener.
                new MaterialDialog.Builder(loader.contentActions.context).title(title).content(message).positiveText(positive).neutralText(R.string.code_cancel).items(titles.toArray(new String[titles.size()])).itemsCallbackSingleChoice(-1, new ReportOptionListener(this)).show();
            }

            /**
             * Sends the chosen category. All state comes through the listener.owner.loader chain,
             * and index selects from owner.ids.
             */
            public class ReportSubmitThread extends Thread {
                private final ReportOptionListener listener;
                private final int index;
                public ReportSubmitThread(ReportOptionListener listener, int index) {
                    this.listener = listener;
                    this.index = index;
                }
                @Override
                public void run() {
                    super.run();
                    try {
                        // Blocking call with the joke id and the id at the picked position.
                        String response = listener.owner.loader.contentActions.api.moveJoke(listener.owner.loader.joke.getId(), listener.owner.ids.get(index));
                        JSONObject result = new JSONObject(response);
                        if (!result.optBoolean("check", false)) {
                            throw new Exception("Request has broken response.");
                        }
                        // onSuccess goes to the listener passed to showMoveDialog, and only
                        // after the server confirms the move.
                        listener.owner.loader.contentActions.runOnHandler(listener.owner.loader.listener::onSuccess);
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.owner.loader.contentActions.runOnHandler(listener.owner.loader.listener::onFailure);
                    }
                }
            }

            /**
             * Bridges the dialog's selection to a background submit.
             */
            public class ReportOptionListener implements MaterialDialog.ListCallbackSingleChoice {
                private final ReportOptionsDialog owner;

                public ReportOptionListener(ReportOptionsDialog owner) {
                    this.owner = owner;
                }
                @Override
                public boolean onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                    final ReportSubmitThread thread = new ReportSubmitThread(this, position);
                    thread.start();
                    return true;
                }
            }
        }
    }

    /**
     * Builds a share bottom sheet for the joke. Errors while building it, and errors in image
     * sharing, are only logged.
     */
    public void showShareMenu(final Joke item, final Activity activity) {
        try {
            SheetListener listener = new SheetListener() {
                @Override
                public void onShow(BottomSheet bottomSheet, Object object) {
                }

                @Override
                public void onSelect(BottomSheet bottomSheet, MenuItem menuItem, Object object) {
                    switch (menuItem.getItemId()) {
                        case R.id.menu_share_image:
                            try {
                                AnalyticsTracker.logShare("image", item.getId());
                                // The image is rendered from the activity's main_content view
                                // together with the joke text.
                                ViewGroup contentView = activity.findViewById(R.id.main_content);
                                ImageUtils.shareImage(context, contentView, item.getText());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case R.id.menu_share_link:
                            // The share link is null until loading has filled it in, so a toast is
                            // shown instead of sharing.
                            if (item.getShareLink() == null) {
                                Toast.makeText(activity, "Not finished loading yet.", Toast.LENGTH_SHORT).show();
                            } else {
                                AnalyticsTracker.logShare("link", item.getId());
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, item.getShareLink());
                                context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.code_joke_view_share_chooser_title)));
                            }
                            break;
                        // Shares the raw joke text, with no link.
                        case R.id.menu_share_text:
                            AnalyticsTracker.logShare("content", item.getId());
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, item.getText());
                            context.startActivity(Intent.createChooser(sendIntent, ResourceHelper.getString(R.string.code_joke_view_share_chooser_title)));
                            break;
                        case R.id.menu_share_pm:
                            // This option only works when context is a MainActivity. It stores the
                            // chat overview mode before the fragment is shown and sets the draft
                            // "@joke:<id>", e.g. "@joke:42", for the chat picked next.
                            AnalyticsTracker.logShare("pm", item.getId());
                            ((MainActivity) context).getOrCreateExtras().putInt("chat_overview_mode", 2);
                            ChatOverviewFragment fragment = new ChatOverviewFragment();
                            fragment.setPendingDraft("@joke:" + item.getId());
                            ((MainActivity) context).replaceFragment(fragment, "COV_pre");
                            break;
                    }
                }

                @Override
                public void onDismiss(BottomSheet bottomSheet, Object object, int which) {
                }
            };
            final BottomSheet.Builder menu = new BottomSheet.Builder(context);
            // Texts longer than 500 characters get the long-text sheet unless
            // "user_no_share_limit" is true. For example, 501 characters with the flag unset uses
            // menu_share_long, while exactly 500 uses menu_share_joke.
            menu.setTitle(R.string.code_joke_view_share_as).setSheet(item.getText().length() > 500 && !Preferences.getBoolean("user_no_share_limit", false) ? R.menu.menu_share_long : R.menu.menu_share_joke).setIcon(R.drawable.ic_share, null).grid().setCancelable(true).setListener(listener).create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
