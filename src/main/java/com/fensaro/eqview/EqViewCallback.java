/*
 * Declares callbacks for overall state with the current device, and for single-device updates.
 */
package com.fensaro.eqview;

public interface EqViewCallback {

    void onStateChanged(boolean isFge, int btState, EqDevice curDevice);

    void onDeviceUpdated(EqDevice device);

}
