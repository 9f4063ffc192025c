package com.sz.fensaro.ewaylink;

/**
 * The link switch of the device picker. The link is available when the device's platform reply
 * reported the feature (DspDataManager.parsePlatform calls setShowPower); the switch toggles it.
 */
public class LinkManager {

    private static LinkManager instance;

    private boolean showPower = false;
    private boolean linkEnabled = false;

    public static synchronized LinkManager getInstance() {
        if (instance == null)
            instance = new LinkManager();
        return instance;
    }

    public void setShowPower(boolean showPower) {
        this.showPower = showPower;
    }

    public boolean isLinkAvailable() {
        return showPower;
    }

    public boolean isLinkEnabled() {
        return linkEnabled;
    }

    public void toggleLink() {
        linkEnabled = !linkEnabled;
    }
}
