/*
 * Converts two-letter device codes to numeric codes and wraps payloads in a frame made of two
 * fixed header bytes, a length byte and the payload.
 */
package com.fensaro.rotate.rotate.protocol;

/**
 * Description:协议处理
 */
public class ProtocolUtils {
    public static int[] codeMap = {0x01, 0x00, 0x02, 0x03, 0x04,0x07,0x06};

    /**
     * Matching is exact and case-sensitive; an unknown code gives -1 and a null code throws
     * NullPointerException.
     */
    public static int parseDeviceCode(String code) {
        switch (code) {
            case "ID":
                return 0x0A;
            case "AS":
                return 0x0B;
            case "ZS":
                return 0x00;
            case "ZA":
                return 0x01;
            case "ZB":
                return 0x02;
            case "ZC":
                return 0x03;
            case "ZD":
                return 0x04;
            case "ZE":
                return 0x05;
            case "ZF":
                return 0x06;
            case "ZG":
                return 0x07;
            case "ZH":
                return 0x0C;
            case "ZT":
                return 0x09;
            case "ZL":
                return 0x08;
            default:
                return -1;
        }
    }

    /**
     * The length byte is cast from the payload length, so lengths above 255 wrap, e.g. 300 becomes
     * 44; an empty payload gives the 3-byte frame FF AA 00.
     */
    public static byte[] buildFrame(byte[] payload) {
        byte[] frame = new byte[payload.length + 3];
        // head
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xAA;
        // length
        frame[2] = (byte) payload.length;
        // payload
        for (int i = 0; i < payload.length; i++) {
            // Payload byte i lands at frame index 3 + i.
            frame[3 + i] = payload[i];
        }
        // checksum, not written into the frame
        byte checkSum = 0x00;
        for (int i = 2; i < frame.length - 1; i++) {
            checkSum += frame[i];
        }
        return frame;
    }
}
