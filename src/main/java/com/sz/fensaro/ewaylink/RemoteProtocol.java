package com.sz.fensaro.ewaylink;

/**
 * The connect handshake. ModeActivity sends connectCommandA and connectCommandB unframed, in turn,
 * until the device answers. A head unit answers with its platform reply frame
 * (FF AA 07 'A' 'S' 'O' 'K' platformType flags); a remote device answers with a text that starts
 * with SUPPORTED_DEVICE_PREFIX.
 */
public class RemoteProtocol {

    /** "CONA" */
    public static byte[] connectCommandA = {0x43, 0x4F, 0x4E, 0x41};
    /** "CONB" */
    public static byte[] connectCommandB = {0x43, 0x4F, 0x4E, 0x42};

    public static final String SUPPORTED_DEVICE_PREFIX = "REMOTE-LINK";

    private static final byte[] ACK_HEADER = {(byte) 0xFF, (byte) 0xAA, 0x07, 0x41, 0x53, 0x4F, 0x4B};

    /**
     * True when the received bytes hold the start of the platform reply frame anywhere in them.
     */
    public static boolean isHandshakeAck(byte[] data) {
        if (data == null)
            return false;
        for (int i = 0; i + ACK_HEADER.length <= data.length; i++) {
            int j = 0;
            while (j < ACK_HEADER.length && data[i + j] == ACK_HEADER[j])
                j++;
            if (j == ACK_HEADER.length)
                return true;
        }
        return false;
    }

    public static boolean isSupportedDevice(String text) {
        return text != null && text.startsWith(SUPPORTED_DEVICE_PREFIX);
    }
}
