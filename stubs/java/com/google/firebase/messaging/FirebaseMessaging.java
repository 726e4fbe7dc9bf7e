/*
 * Stand-in for Firebase Cloud Messaging's entry point: getToken() gives this install's token,
 * made once and kept in the app's preferences.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        SharedPreferences p = ActivityThread.currentApplication()
                .getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        synchronized (this) {
            String token = p.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                p.edit().putString("token", token).commit();
            }
            return new Task<>(token);
        }
    }
}
