package com.fensaro.rotate.rotate;

/**
 * Callback for incoming frames. frameId is the frame's type code from
 * ProtocolUtils.parseDeviceCode.
 */
public interface PacketListener {
    void onPacketReceived(byte[] packetData, int frameId);

}
