package com.fensaro.rotate.rotate.protocol2;

public abstract class ByteUtil {
    /**
     * Strips sign extension: (byte) 0xFE gives 254, not -2.
     */
    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    // big-endian unsigned 16-bit value from a high and a low byte
    public static int toUnsignedWord(byte h, byte l) {
        // For example, 0x4E, 0x20 gives 20000.
        return (((h & 0xFF) & 0xFFFF) << 8) + toUnsigned(l);
    }
}
