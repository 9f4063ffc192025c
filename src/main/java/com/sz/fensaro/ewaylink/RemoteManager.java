package com.sz.fensaro.ewaylink;

/**
 * Handshake state for the remote link: whether the app is still waiting for the device's answer
 * and whether the remote screen is open.
 */
public class RemoteManager {

    private static RemoteManager instance;

    private boolean waiting = false;
    private boolean remoteOpened = false;

    public static synchronized RemoteManager getInstance() {
        if (instance == null)
            instance = new RemoteManager();
        return instance;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void setRemoteOpened(boolean remoteOpened) {
        this.remoteOpened = remoteOpened;
    }

    public boolean isRemoteOpened() {
        return remoteOpened;
    }
}
