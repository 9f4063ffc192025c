package com.fensaro.rotate.rotate;

/**
 * Write takes its byte count separately from the array, between open and close.
 */
public interface ByteChannel {
    void open();
    void write(byte[]data,int len);
    void close();
}
