/*
 * Stores one MessageDraft row for each pair of this instance's mode and a chat id in DataStore.
 * The held Activity serves as the context for every query. saveRecord calls recordExists and then
 * updates or inserts, while getRecord, recordExists and deleteRecord read or remove rows with the
 * same mode and chat filter. Each method catches any exception, prints it and returns a fallback
 * instead of failing. clearAll removes the drafts of every mode and chat.
 */
package app.cache;

import android.app.Activity;
import android.content.Context;

import app.model2.MessageDraft;

import database.DataStore;

public class ChatModeCache {

    public Activity activity;
    public int mode;

    public ChatModeCache(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    public static void clearAll(Context context) {
        try {
            DataStore.getInstance(context).delete(MessageDraft.class).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false both when no row matches and when the query throws, so callers cannot tell the
     * two apart from the result.
     */
    public boolean recordExists(String id) {
        boolean exists = false;
        try {
            exists = DataStore.getInstance(getActivity()).select(MessageDraft.class)
                    .where("mode = ? AND chat = ?", mode, id).fetchFirst() != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exists;
    }

    public final Activity getActivity() {
        return activity;
    }

    public MessageDraft getRecord(String chat) {
        try {
            MessageDraft result = DataStore.getInstance(getActivity()).select(MessageDraft.class)
                    .where("mode = ? AND chat = ?", mode, chat).fetchFirst();
            if (result == null) {
                // A missing row is raised here so that it lands in the same catch as a failing
                // query, and both cases return the placeholder below.
                throw new IllegalStateException("Row does no exist.");
            }
            return result;
        }catch (Exception e) {
            e.printStackTrace();
            // Callers never get null from this method; a new placeholder draft is built on each
            // failure.
            return new MessageDraft(1, "", "");
        }

    }

    // Deletes the matching rows and reports whether at least one was removed.
    public boolean deleteRecord(String chat) {
        boolean deleted = false;
        try {
            deleted = DataStore.getInstance(getActivity()).delete(MessageDraft.class)
                    .where("mode = ? AND chat = ?", mode, chat).execute() >= 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleted;
    }

    public void saveRecord(String id, MessageDraft draft) {
        try {

            // The existence check uses the instance mode and the id argument, but the insert
            // branch writes the draft as given, so the draft's own fields decide which row it
            // becomes.
            if (recordExists(id)) {
                // Matches rows by mode and chat, as recordExists does.
                DataStore.getInstance(getActivity()).update(MessageDraft.class)
                        .where("mode = ? AND chat = ?", mode, id)
                        .objects(draft)
                        .execute();

            } else {
                DataStore.getInstance(getActivity()).insert(MessageDraft.class)
                        .objects(draft)
                        .execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
