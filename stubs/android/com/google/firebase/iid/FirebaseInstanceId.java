/*
 * Stand-in for Firebase Instance ID (not served here): one id and token per process, made locally,
 * with no Google service behind them.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getId() {
        return id;
    }

    /**
     * The token here is never null, unlike Firebase, which gives null until a token has been made.
     */
    public String getToken() {
        return id + ":local";
    }
}
