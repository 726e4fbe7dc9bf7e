/*
 * Stand-in for Firebase Cloud Messaging's push message: the raw extras in bundle; data is left
 * null for the receiver to gather.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;

public class RemoteMessage {
    public Bundle bundle;
    public Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
