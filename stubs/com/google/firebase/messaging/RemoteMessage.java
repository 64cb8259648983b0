// Stand-in for Firebase Messaging's RemoteMessage (com.google.firebase.messaging; the service can't be
// reached here): a message that can be built and handed to a FirebaseMessagingService.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final long sentTime;
    private final String messageId;
    private final Map<String, String> data;

    public RemoteMessage(String from, long sentTime, String messageId, Map<String, String> data) {
        this.from = from;
        this.sentTime = sentTime;
        this.messageId = messageId;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public long getSentTime() {
        return sentTime;
    }

    public String getMessageId() {
        return messageId;
    }

    public Map<String, String> getData() {
        return data;
    }
}
