/*
 * Static checks read through the application context: whether any network is connected, whether
 * automatic downloads may run on the current network, and whether external storage is mounted.
 * Both network checks read the active network from the ConnectivityManager.
 */
package com.renmevia.almuslim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for the audio cache, through the application's context.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network, so both network checks then return
        // false.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isAvailable() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isStorageReady() {
        // Read-only media reports a different state string, so only writable mounted storage
        // passes.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued tracks download by themselves only on Wi-Fi, not on a metered mobile connection.
     */
    public static boolean isAutoDownloadAllowed() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
