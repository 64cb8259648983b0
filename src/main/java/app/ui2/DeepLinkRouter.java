/*
 * Turns an app link action and object id into a screen shown through the given BasePresenter.
 * route sends each known action to one of three paths: a single-joke pager, a comment command
 * passed to LinkHandler, or a fragment built by openProfile or openDetails. Unknown, "none" and
 * null actions show nothing.
 */
package app.ui2;

import android.os.Bundle;

import de.quatanor.MainActivity;
import de.quatanor.tools.LinkHandler;

import app.comment.SingleJokePagerFragment;
import app.model.ActionItem;
import app.report.BasePresenter;
import app.ui.providers.ProviderListFragment;
import profile.ProfileFragment;

public class DeepLinkRouter {

    public static final void route(BasePresenter presenter, String appLinkAction, String appLinkObjectId) {
        // A null action is mapped to the empty string because a switch on a null String throws
        // NullPointerException; it then falls to default and does nothing.
        switch (appLinkAction != null ? appLinkAction : "") {
            case "joke":
                presenter.showFragment(SingleJokePagerFragment.newInstance(appLinkObjectId, null));
                break;
            case "comment":
                // LinkHandler takes a MainActivity, so from any other context the comment link is
                // silently dropped; for example, id 42 becomes the command @comment:42.
                if (presenter.getContext() instanceof MainActivity) {
                    LinkHandler.handleCommand((MainActivity) presenter.getContext(), "@comment:" + appLinkObjectId);
                }
                break;
            case "user":
                openProfile(presenter, appLinkObjectId);
                break;
            case "user_details":
            case "joke_details":
            case "comment_details":
                openDetails(presenter, appLinkAction, appLinkObjectId);
                break;
            case "none":
            default:
        }
    }

    /**
     * Builds the arguments for a details list: provider is always details, object_id is the link
     * id and object_type comes from the action. Any other action leaves object_type unset, and a
     * null action throws at the switch; route passes only the three details actions.
     */
    public static void openDetails(BasePresenter presenter, String appLinkAction, String appLinkObjectId) {
        Bundle args = new Bundle();
        args.putString("provider", "details");
        args.putString("object_id", appLinkObjectId);
        switch (appLinkAction) {
            case "joke_details":
                args.putString("object_type", ActionItem.ActionKind.JOKE.getValue());
                break;
            case "user_details":
                args.putString("object_type", ActionItem.ActionKind.USER.getValue());
                break;
            case "comment_details":
                args.putString("object_type", ActionItem.ActionKind.COMMENT.getValue());
                break;
        }
        presenter.showFragment(ProviderListFragment.newInstance(args));
    }

    public static void openProfile(BasePresenter presenter, String appLinkObjectId) {
        presenter.showFragment(ProfileFragment.newInstanceById(appLinkObjectId));
    }
}
