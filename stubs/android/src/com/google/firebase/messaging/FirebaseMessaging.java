/*
 * Stand-in for Firebase's FirebaseMessaging: it records the topics the app subscribes to. Nothing
 * here delivers pushes; whoever plays the push server hands a RemoteMessage to the service.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        // Only kept in the set; Firebase sends the subscription to its servers.
        topics.add(topic);
    }

    public Set<String> getTopics() {
        return topics;
    }
}
