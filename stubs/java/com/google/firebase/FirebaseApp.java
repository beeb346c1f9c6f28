// Stand-in for the Firebase app (push is not rebuilt here): the default app of this Context.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;

    public final Context context;
    /** The configured app id; the app asks for a push token only when it is set. */
    public final String applicationId;

    private FirebaseApp(Context context) {
        this.context = context;
        this.applicationId = context.getPackageName();
    }

    /** Makes, or returns, the default app for this application. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context application = context.getApplicationContext();
        if (defaultApp == null || defaultApp.context != application) defaultApp = new FirebaseApp(application);
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return defaultApp;
    }

    /** Checks that the app was not deleted; the stand-in is never deleted. */
    public void checkNotDeleted() {
    }
}
