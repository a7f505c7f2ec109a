package com.misanor.mercedes.driver;

public interface DeaconObserver {

    void onReconnect();

    /**
     * @param res pushed payload and its channel
     */
    void onPush(DeaconResponse res);

    /**
     * @param isConnected denotes the current connection status
     * @param isAuthenticated denotes the authorization status
     */
    void onStateChanged(boolean isConnected, boolean isAuthenticated);

    void onError(DeaconError error);

    void onDisconnect(DeaconError error);

}
