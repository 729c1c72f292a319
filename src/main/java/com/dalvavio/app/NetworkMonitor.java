/*
 * Tracks whether a validated internet connection exists and reports it to a NetworkCallback
 * listener on the main looper. startMonitoring registers a system network callback. That callback
 * keeps the set of matching networks so that loss is reported only when the last one goes.
 * stopMonitoring unregisters the callback. isInternetAvailable and getConnectionType query the
 * active network directly and do not depend on monitoring.
 */
package com.dalvavio.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Monitors network connectivity changes and notifies via callback.
 * Handles WiFi, mobile data and Ethernet.
 */
public class NetworkMonitor {

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private final NetworkCallback callback;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean isRegistered = false;
    /**
     * Holds the networks that currently match the request. onAvailable adds to it and onLost
     * removes from it, and only the network callback touches it.
     */
    private final Set<Network> availableNetworks = new HashSet<>();

    public interface NetworkCallback {
        void onNetworkAvailable();
        void onNetworkLost();
    }

    public NetworkMonitor(Context context, NetworkCallback callback) {
        this.context = context;
        this.callback = callback;
        this.connectivityManager = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void startMonitoring() {
        // Capabilities combine with AND and transport types with OR. A network matches when it has
        // INTERNET and VALIDATED and any one of Wi-Fi, cellular or Ethernet.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .build();

        // Without a handler argument, these callbacks run on a ConnectivityManager thread rather
        // than the main thread, so every notification is posted to mainHandler.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // This fires once for each matching network, so with Wi-Fi and cellular both up,
                // the listener gets two onNetworkAvailable calls.
                availableNetworks.add(network);
                mainHandler.post(() -> callback.onNetworkAvailable());
            }

            @Override
            public void onLost(Network network) {
                // Fired when any single matching network goes away; the listener is told only when
                // no other matching network still provides internet.
                availableNetworks.remove(network);
                // For example, with Wi-Fi and cellular in the set, losing Wi-Fi leaves cellular
                // and sends nothing. Losing cellular then empties the set and sends onNetworkLost.
                if (availableNetworks.isEmpty()) mainHandler.post(() -> callback.onNetworkLost());
            }

            @Override
            public void onCapabilitiesChanged(Network network,
                                              NetworkCapabilities networkCapabilities) {
                // Each capability change that still shows validated internet posts another
                // onNetworkAvailable, so listeners must tolerate repeated calls. A change that
                // drops the capability posts nothing.
                boolean hasInternet = networkCapabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    networkCapabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                if (hasInternet) {
                    mainHandler.post(() -> callback.onNetworkAvailable());
                }
            }
        };

        try {
            // If registration throws, the exception is printed and isRegistered stays false, so
            // stopMonitoring then does nothing.
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
            isRegistered = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopMonitoring() {
        // The flag stops a second unregister, which would throw IllegalArgumentException for a
        // callback that is no longer registered.
        if (isRegistered && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                isRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Check if device currently has internet connectivity.
     */
    public boolean isInternetAvailable() {
        if (connectivityManager == null) return false;
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities capabilities =
            connectivityManager.getNetworkCapabilities(network);
        if (capabilities == null) return false;
        // Only INTERNET is required here, not VALIDATED as in the monitoring request, so a network
        // that has not passed validation still returns true.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /**
     * Returns the connection type as string.
     */
    public String getConnectionType() {
        if (connectivityManager == null) return "None";
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) return "None";
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
        if (caps == null) return "None";
        // Wi-Fi is checked first, so a network reporting both Wi-Fi and cellular reads as "WiFi".
        // Any other transport yields "Unknown".
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "WiFi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "Mobile Data";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "Ethernet";
        return "Unknown";
    }
}
