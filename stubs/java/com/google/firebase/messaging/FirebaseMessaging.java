// Stand-in for Firebase Cloud Messaging (push is not rebuilt here): makes and keeps one token per install.
package com.google.firebase.messaging;

import android.content.Context;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.firebase.FirebaseApp;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;

    public final FirebaseApp app;
    public final Metadata metadata = new Metadata();
    /** The messaging executor that fetches tokens. */
    public final ExecutorService tokenExecutor = Executors.newSingleThreadExecutor();

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseMessaging getInstance(FirebaseApp app) {
        if (instance == null || instance.app != app) instance = new FirebaseMessaging(app);
        return instance;
    }

    /** This install's token: made once, then kept in the app's files. */
    public synchronized String token() {
        android.content.SharedPreferences prefs =
                app.context.getSharedPreferences("firebase_messaging_stand_in", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }

    public static final class Metadata {
        /** Set when the installation-id API is switched off. */
        public volatile boolean installationIdOff;

        public boolean isInstallationIdOff() {
            return installationIdOff;
        }
    }
}
