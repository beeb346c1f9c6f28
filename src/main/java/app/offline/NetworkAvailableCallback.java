/*
 * When a network becomes available, runs a StartupTask of kind 4 on the activity's UI thread,
 * since connectivity callbacks arrive on a background thread.
 */
package app.offline;

import android.net.ConnectivityManager;
import android.net.Network;

import com.evdavia.evdavia_webview.MainActivity;

public final class NetworkAvailableCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public NetworkAvailableCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAvailable(Network network) {
        network.getClass();
        MainActivity activity2 = activity;
        activity2.runOnUiThread(new StartupTask(activity2, 4));
    }
}
