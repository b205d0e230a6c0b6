package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Firebase's pushed message: a data message built from its key/value map, which is
 * how a push is handed to the messaging service here. Data messages carry no notification part.
 */
public class RemoteMessage {

    private final String messageId = UUID.randomUUID().toString();
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public String getMessageId() {
        return messageId;
    }

    public Notification getNotification() {
        return null;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** The display part of a notification message; data messages have none. */
    public static class Notification {
    }
}
