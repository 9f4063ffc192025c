package com.fensaro.rotate.rotate;

/**
 * Callback for incoming frames. The implementations shown act only on frameId 1.
 */
public interface PacketListener {
    void onPacketReceived(byte[] packetData, int frameId);

}
