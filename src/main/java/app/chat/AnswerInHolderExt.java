/*
 * Row holder for incoming answers that sends reply taps to the given adapter's onReply and taps on
 * a user to its onSelect.
 */
package app.chat;

import android.view.View;

public class AnswerInHolderExt extends ChatAdapter.AnswerInHolder {

    public final ChatAdapter mParentAdapter;

    public AnswerInHolderExt(ChatAdapter parentAdapter, View itemView) {
        // The qualified super call makes parentAdapter the enclosing instance, so the inherited
        // bind calls colorForState on it.
        parentAdapter.super(itemView);
        mParentAdapter = parentAdapter;
    }

    @Override
    public void onReply(String id, String msg, String name) {
        mParentAdapter.onReply(id, msg, name);
    }

    @Override
    public void onAnswerClick(String id) {
        super.onAnswerClick(id);
        mParentAdapter.onSelect(id);
    }
}
