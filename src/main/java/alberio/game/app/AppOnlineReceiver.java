/*
 * Broadcast receiver that App registers for connectivity changes. On each change it checks the
 * active network and reports online or offline to one static listener.
 */
package alberio.game.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class AppOnlineReceiver extends BroadcastReceiver {

    /**
     * A single global slot: setting it replaces any earlier listener, and the listener stays
     * referenced until the slot is cleared.
     */
    public static ConnectionListener listener;

    public interface ConnectionListener {
        void onConnectionChanged(boolean isOnline);
    }

    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;
            if (cm != null) {
                networkInfo = cm.getActiveNetworkInfo();
            }
            // A missing connectivity service, no active network, and a network that is not yet
            // connected all count as offline.
            if (networkInfo == null || !networkInfo.isConnected()) {
                Log.d("AppOnlineReceiver", "onReceive: offline");
                if (listener != null) {
                    listener.onConnectionChanged(false);
                }
                return;
            }
            Log.d("AppOnlineReceiver", networkInfo.getTypeName());
            if (listener != null) {
                listener.onConnectionChanged(true);
            }
        }
    }
}
