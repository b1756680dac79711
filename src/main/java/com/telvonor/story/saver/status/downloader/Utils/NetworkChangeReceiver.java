/*
 * Reports network connectivity as a single boolean. When a broadcast arrives, onReceive asks the
 * system connectivity service for the active network and passes the result to the callback
 * registered through setConnectionChangeCallback. isNetworkAvailable runs the same check on
 * demand, using the Context given to the constructor. A broadcast that arrives before any callback
 * is set produces no notification.
 */
package com.telvonor.story.saver.status.downloader.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Null until setConnectionChangeCallback is called; onReceive skips notifying while it is
     * null.
     */
    ConnectionChangeCallback connectionChangeCallback;
    /**
     * Used only by isNetworkAvailable; onReceive uses the Context that comes with the broadcast
     * instead.
     */
    Context con;

    public NetworkChangeReceiver(Context con) {
        this.con = con;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = null;
        if (cm != null) {
            networkInfo = cm.getActiveNetworkInfo();
        }
        // A missing connectivity service and no active network both count as disconnected, while a
        // network that is still connecting counts as connected.
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        if (connectionChangeCallback != null) {
            connectionChangeCallback.onConnectionChange(isConnected);
        }
    }

    public void setConnectionChangeCallback(ConnectionChangeCallback connectionChangeCallback) {
        this.connectionChangeCallback = connectionChangeCallback;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = null;
        if (cm != null) {
            networkInfo = cm.getActiveNetworkInfo();
        }
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public interface ConnectionChangeCallback {
        void onConnectionChange(boolean isConnected);
    }
}
