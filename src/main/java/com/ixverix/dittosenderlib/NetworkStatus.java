/*
 * Tracks whether the device has a connected Wi-Fi or Ethernet network and reports this to a
 * listener. start() registers this object as a ConnectivityManager callback and computes an
 * initial status, and onAvailable and onLost then recompute it. Each update stores the network to
 * inspect and derives the ready flag from that network's capabilities and connection state. It
 * calls the listener's change method when the flag changes or the call counts as a first run, and
 * calls its status method every time. Listener calls are skipped on API levels up to LOLLIPOP or
 * when no listener is set.
 */
package com.ixverix.dittosenderlib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import java.net.NetworkInterface;
import java.net.SocketException;

public class NetworkStatus extends ConnectivityManager.NetworkCallback implements NetworkStatusListener {
    private static final String TAG = "DT-NetworkStatus";
    /**
     * Receives the forwarded calls; null until setListener is called.
     */
    private NetworkStatusListener listener;
    /**
     * Network that getStatus() inspects; each update sets it before the status is computed.
     */
    private Network network;
    /**
     * Last reported ready flag; null until the first update, which makes that update count as a
     * change.
     */
    private Boolean status;

    private Context context;

    public NetworkStatus(Context context) {
        this.context = context;
        this.listener = null;
        this.status = null;
        this.network = null;
    }

    @Override
    public void onAvailable(Network network) {
        // An available network becomes the tracked one and the status is recomputed from it.
        update(network, getEthernet(network));
    }

    @Override
    public void onLost(Network network) {
        // A lost network is not tracked; the status is recomputed from the active network, which
        // may be another one that is still connected.
        update();
    }

    public boolean update() {
        Network network = getActiveNetwork();
        return update(network, getEthernet(network));
    }

    public boolean update(Network network, boolean ethernet) {
        this.network = network;
        // Passing firstRun as true makes every update through this method count as a change, and
        // that includes each callback and start().
        return update(getStatus(), ethernet, true);
    }

    public boolean update(boolean status, boolean ethernet, boolean firstRun) {
        Logger.i(TAG, "Network status is updating...");
        // Example: a stored status of true, a new status of true and firstRun false give false, so
        // only updateNetworkStatus is called.
        boolean hasChanged = (this.status == null || !this.status.equals(status)) || firstRun;
        if (hasChanged) {
            this.status = status;

            Logger.i(TAG, "Network status has changed! Ready? " + status + " Ethernet? " + ethernet);

            updateNetworkStatusChange(status, ethernet);
        }

        // Runs on every update, changed or not, so the listener always hears the current Ethernet
        // flag.
        updateNetworkStatus(ethernet);

        return hasChanged;
    }

    public ConnectivityManager getConnectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public NetworkInterface getInterface(Network network) {
        if (network == null) {
            return null;
        }

        ConnectivityManager connectivity = getConnectivity();
        LinkProperties linkProperties = connectivity.getLinkProperties(network);

        if (linkProperties == null) {
            return null;
        } else {
            NetworkInterface nwInterface = null;
            try {
                // A SocketException is printed and swallowed, which leaves null as the result.
                nwInterface = NetworkInterface.getByName(linkProperties.getInterfaceName());
            } catch (SocketException e) {
                e.printStackTrace();
            }
            return nwInterface;
        }
    }

    public NetworkInfo getInfo(Network network) {
        if (network == null) {
            return null;
        }

        ConnectivityManager connectivity = getConnectivity();
        return connectivity.getNetworkInfo(network);

    }

    public NetworkCapabilities getCapabilities(Network network) {
        if (network == null) {
            return null;
        }

        ConnectivityManager connectivity = getConnectivity();
        return connectivity.getNetworkCapabilities(network);
    }

    public boolean getEthernet(Network network) {
        NetworkCapabilities capabilities = getCapabilities(network);
        // False for a null network, for a network with no capabilities and for any non-Ethernet
        // transport.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    /**
     * Reads the stored network field, not a parameter, so update(Network, boolean) must set that
     * field first.
     */
    public boolean getStatus() {
        NetworkCapabilities capabilities = getCapabilities(network);
        NetworkInfo info = getInfo(network);

        // A null network gives null info and null capabilities, so having no network counts as not
        // ready.
        if (info == null || capabilities == null) {
            return false;
        }

        if (!info.isConnected()) {
            return false;
        } else {
            boolean hasWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            boolean hasEthernet = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);

            // A connected network on another transport, such as cellular, counts as not ready.
            return hasWifi || hasEthernet;
        }
    }

    public Network getActiveNetwork() {
        // Below M, the active network is the one whose NetworkInfo has the active type; each
        // lookup returns a new NetworkInfo, so references never match. It returns null when
        // nothing matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getConnectivity().getActiveNetwork();
        }

        NetworkInfo activeNetwork = getConnectivity().getActiveNetworkInfo();
        Network[] allNetworks = getConnectivity().getAllNetworks();
        for (int i = 0; i != allNetworks.length; i++) {
            Network nw = allNetworks[i];
            NetworkInfo info = getInfo(nw);
            if (activeNetwork != null && info != null && info.getType() == activeNetwork.getType()) {
                return nw;
            }
        }

        return null;
    }

    public void start() {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
        // Adding several transport types makes the request match a network that has any one of
        // them.
        builder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkRequest request = builder.build();
        getConnectivity().registerNetworkCallback(request, this);

        // Computes the status right away from the active network instead of waiting for a
        // callback.
        update();
    }

    public void stop() {
        getConnectivity().unregisterNetworkCallback(this);
    }

    public void updateNetworkStatusChange(boolean status, boolean ethernet) {
        // API levels up to LOLLIPOP get no listener calls at all.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (listener == null) {
            return;
        }

        listener.updateNetworkStatusChange(status, ethernet);
    }

    public void updateNetworkStatus(boolean ethernet) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (listener == null) {
            return;
        }

        listener.updateNetworkStatus(ethernet);
    }

    public void setListener(NetworkStatusListener listener) {
        this.listener = listener;
    }
}
