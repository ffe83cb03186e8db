// Stand-in for Firebase's instance id: the push token is one this stand-in makes and keeps for
// the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    public String getToken(String senderId, String scope) {
        // Sender and scope ignored, unlike Firebase.
        return getToken();
    }
}
