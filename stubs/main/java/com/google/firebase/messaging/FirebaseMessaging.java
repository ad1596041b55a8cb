// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Google's push server can't be reached
// here): keeps the set of subscribed topics in memory and logs each change.
package com.google.firebase.messaging;

import android.util.Log;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new TreeSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized void subscribeToTopic(String topic) {
        if (topics.add(topic)) Log.i(TAG, "subscribed to " + topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        if (topics.remove(topic)) Log.i(TAG, "unsubscribed from " + topic);
    }

    public synchronized Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(new TreeSet<>(topics));
    }
}
