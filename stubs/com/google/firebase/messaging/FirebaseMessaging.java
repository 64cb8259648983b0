// Stand-in for Firebase Messaging (com.google.firebase.messaging.FirebaseMessaging; the service can't be
// reached here): getToken completes with this installation's token, made once and kept in the app's private
// preferences. getInstance takes no context, so the application is looked up from the running app.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized Task<String> getToken() {
        try {
            SharedPreferences prefs = application().getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
            if (!prefs.contains("token")) prefs.edit().putString("token", UUID.randomUUID().toString()).apply();
            return Tasks.forResult(prefs.getString("token", null));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private static Context application() throws ReflectiveOperationException {
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
