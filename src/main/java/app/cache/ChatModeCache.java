package app.cache;

import android.app.Activity;
import android.content.Context;

import app.model2.MessageDraft;

import b3.c_2;

public class ChatModeCache {

    public Activity activity;
    /**
     * Every lookup and delete filters by this mode as well as by the chat id.
     */
    public int mode;

    public ChatModeCache(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    public static void clearAll(Context context) {
        try {
            c_2.n(context).i(MessageDraft.class).k();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean recordExists(String id) {
        boolean exists = false;
        try {
            // Any query failure is reported as the record not existing.
            exists = c_2.n(getActivity()).w(MessageDraft.class)
                    .s("mode = ? AND chat = ?", mode, id).c() != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exists;
    }

    public final Activity getActivity() {
        return activity;
    }

    /**
     * Never returns null. A missing row or a failure yields a new MessageDraft(1, "", "").
     */
    public MessageDraft getRecord(String chat) {
        try {
            MessageDraft result = c_2.n(getActivity()).w(MessageDraft.class)
                    .s("mode = ? AND chat = ?", mode, chat).c();
            if (result == null) {
                throw new IllegalStateException("Row does no exist.");
            }
            return result;
        }catch (Exception e) {
            e.printStackTrace();
            return new MessageDraft(1, "", "");
        }

    }

    // Deletes the matching rows and reports whether at least one was removed.
    public boolean isRecordStored(String chat) {
        boolean exists = false;
        try {
            exists = ((Integer)c_2.n(getActivity()).i(MessageDraft.class)
                    .s("mode = ? AND chat = ?", mode, chat).k()) >= 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exists;
    }

    /**
     * Updates when recordExists(id) finds a row for this mode and inserts otherwise. Failures are
     * printed and not reported.
     */
    public void saveRecord(String id, MessageDraft eventHistory) {
        try {

            if (recordExists(id)) {
                // This branch matches rows by chat alone, not by mode, while recordExists checks
                // both.
                c_2.n(getActivity()).y(MessageDraft.class)
                        .s("chat = ?", id)
                        .p(eventHistory)
                        .k();

            } else {
                c_2.n(getActivity()).s(MessageDraft.class)
                        .p(eventHistory)
                        .k();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
