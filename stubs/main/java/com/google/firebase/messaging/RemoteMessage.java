// Stand-in for Firebase Cloud Messaging's RemoteMessage (Google's push server can't be reached
// here): made from the data map the server sends.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
