// Stand-in for Firebase Messaging (com.google.firebase:firebase-messaging): the served library gets no token here (no Google token service).
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

import study.kjv.bible.ChewethAnothe;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    /**
     * Returns a stored random UUID, not a token issued by the Firebase service.
     */
    public synchronized Task<String> getToken() {
        SharedPreferences prefs = ChewethAnothe.getAppContext().getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
