/*
 * Receives Firebase Cloud Messaging messages: after the superclass handling, it assembles a text
 * summary of the sender, sent time, message ID and data payload.
 */
package de.quatanor;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends FirebaseMessagingService {

    public static final String TAG = MessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // The data map is rendered with Map.toString, for example {key=value}.
        new StringBuilder().append("FCM message received:\nFrom: ").append(remoteMessage.getFrom())
                .append("\nTime: ").append(remoteMessage.getSentTime())
                .append("\nID: ").append(remoteMessage.getMessageId())
                .append("\nData: ").append(remoteMessage.getData().toString())
                .append("\n-------------");
    }

}
