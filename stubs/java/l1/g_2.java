// Stand-in for the Firebase app (push is not rebuilt here): the default app of this Context.
package l1;

import android.content.Context;

public final class g_2 {
    private static g_2 defaultApp;

    public final Context context;
    /** The configured app id; the app asks for a push token only when it is set. */
    public final String b_2;

    private g_2(Context context) {
        this.context = context;
        this.b_2 = context.getPackageName();
    }

    /** Makes, or returns, the default app for this application. */
    public static synchronized g_2 e(Context context) {
        Context application = context.getApplicationContext();
        if (defaultApp == null || defaultApp.context != application) defaultApp = new g_2(application);
        return defaultApp;
    }

    public static synchronized g_2 b() {
        if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return defaultApp;
    }

    /** Checks that the app was not deleted; the stand-in is never deleted. */
    public void a() {
    }
}
