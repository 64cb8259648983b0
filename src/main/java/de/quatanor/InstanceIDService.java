/*
 * Handles FCM token refresh: it initializes preferences from the application context, then has
 * ApiClient register the token.
 */
package de.quatanor;

import com.google.firebase.messaging.FirebaseMessagingService;

import app.api.ApiClient;
import app.core.AppInit;

public class InstanceIDService extends FirebaseMessagingService {

    public static final String TAG = InstanceIDService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        AppInit.initPreferences(getApplicationContext());
        ApiClient.registerFcmToken(this);
    }

}
