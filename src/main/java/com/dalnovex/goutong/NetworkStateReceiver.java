package com.dalnovex.goutong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;

/**
 * Broadcast receiver for network connection change events.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkStateReceiver";

    /**
     * Observers are guarded by synchronizing on this list, since registration may happen on other
     * threads.
     */
    private ArrayList<NetworkObserver> mObservers = new ArrayList<NetworkObserver>();

    private Context mContext;

    /**
     * Starts as disconnected and is only replaced by getNetworkType when a context is given.
     */
    private int mNetworkType = NETWORK_DISCONNECTED;

    private boolean mHasRegistered;

    public final static int NETWORK_DISCONNECTED = 0;

    public final static int NET_WIFI_CONNECTED = 1;

    public final static int NET_MOBILE_CONNECTED = 2;

    /**
     * Interface to observer network connectivity change events.
     */
    public interface NetworkObserver {

        void onNetworkChanged(int type);
    }

    /**
     * Create a new NetworkStateReceiver. To register the new receiver, call
     * {@link #registerReceiver()}.
     * 
     * @param context application context needed to register receiver
     */
    public NetworkStateReceiver(Context context) {
        if (context == null) {
            Log.w(TAG, "Could not get connectivity service without context");
        } else {
            // Keeps the application context so the receiver does not hold on to an activity.
            mContext = context.getApplicationContext();
            mNetworkType = getNetworkType();
        }
    }

    /**
     * Get the network connection type.
     * <p>
     * This method requires the caller to hold the permission {@code ACCESS_NETWORK_STATE}.
     * 
     * @return {@link #NET_WIFI_CONNECTED} for a Wi-Fi connection,
     *         {@link #NET_MOBILE_CONNECTED} for a mobile connection, otherwise
     *         {@link #NETWORK_DISCONNECTED}.
     * @see ConnectivityManager#TYPE_MOBILE
     * @see ConnectivityManager#TYPE_WIFI
     */
    public int getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        int type = NETWORK_DISCONNECTED;
        // No active network, or any type other than Wi-Fi or mobile, such as ethernet, is treated
        // as disconnected.
        if (activeNetworkInfo != null) {
            switch (activeNetworkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    type = NET_WIFI_CONNECTED;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    type = NET_MOBILE_CONNECTED;
                    break;
            }
        }
        return type;
    }

    /**
     * Get the current connectivity status.
     * 
     * @return {@code true} if connected.
     */
    public boolean isAvailable() {
        return mNetworkType != NETWORK_DISCONNECTED;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int type = getNetworkType();
        // Broadcasts that leave the type unchanged are dropped, so observers hear only real
        // transitions.
        if (type == mNetworkType) {
            return;
        }
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "onReceive: " + type);
        }
        mNetworkType = type;
        // Observers are copied under the lock and called outside it, so a callback can register or
        // unregister observers without deadlock or concurrent modification.
        NetworkObserver[] observers = null;
        synchronized (mObservers) {
            if (mObservers.size() > 0) {
                observers = new NetworkObserver[mObservers.size()];
                mObservers.toArray(observers);
            }
        }
        if (observers == null) {
            return;
        }
        for (NetworkObserver observer : observers) {
            observer.onNetworkChanged(mNetworkType);
        }
    }

    /**
     * Add a connectivity observer. Call
     * {@link #unregisterNetworkObserver(NetworkObserver)} to unregister the observer.
     * 
     * @param observer observer to be registered
     */
    public void registerNetworkObserver(NetworkObserver observer) {
        synchronized (mObservers) {
            // Duplicates are not checked; adding the same observer twice means it gets each change
            // twice.
            mObservers.add(observer);
        }
    }

    /**
     * Register the receiver. Call this API to register the receiver before this instance
     * can receive network connection change event.
     * <p>
     * This method requires the caller to hold permission {@code ACCESS_NETWORK_STATE}.
     * 
     * @return {@code true} if register successfully.
     * @see #unRegisterReceiver()
     */
    public boolean registerReceiver() {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "registerReceiver");
        }
        if (mContext == null) {
            Log.w(TAG, "Could not get register receiver without context");
            return false;
        }
        // The flag stops the same receiver from being registered twice; unregistering an
        // unregistered receiver would throw.
        if (!mHasRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(this, filter);
            mHasRegistered = true;
        }
        return true;
    }

    /**
     * Unregister the receiver. Call this API when this instance need not the notification
     * of connection change event.
     * 
     * @see #registerReceiver()
     */
    public void unRegisterReceiver() {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "unRegisterReceiver");
        }
        if (mContext == null) {
            Log.w(TAG, "Could not get unregister receiver without context");
            return;
        }
        if (mHasRegistered) {
            mContext.unregisterReceiver(this);
            mHasRegistered = false;
        }
    }

    /**
     * Remove the specified observer from this instance.
     * 
     * @param observer the specified observer.
     * @return {@code true} if the observer was registered and has been removed.
     * @see #registerNetworkObserver(NetworkObserver)
     */
    public boolean unregisterNetworkObserver(NetworkObserver observer) {
        synchronized (mObservers) {
            return mObservers.remove(observer);
        }
    }

}
