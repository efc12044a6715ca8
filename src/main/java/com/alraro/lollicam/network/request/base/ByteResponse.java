/*
 * Holds a response body's bytes and returns the same array it was given, without copying.
 */
package com.alraro.lollicam.network.request.base;

public class ByteResponse {
    public ByteResponse(byte[] data) {
        super();
        this.data = data;
    }
    private byte[] data;

    public byte[] getData() {
        return data;
    }
}
