package callbacks;

import com.evdavia.evdavia_webview.MainActivity;

import java.util.function.Consumer;

/** Kind 6: the push token's success listener, run on the main thread; saves the token for the next refresh. */
public final class ActivityCallback implements Consumer<Object> {
    public final int kind;
    public final MainActivity activity;

    public ActivityCallback(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void accept(Object token) {
        activity.storage.prefs.edit().putString("fcm_token", (String) token).apply();
    }
}
