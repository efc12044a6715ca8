/*
 * Pairs a byte array with a file name; the array reference is stored and returned as given.
 */
package com.alraro.lollicam.models;

public class FileData {
    private byte[] data;
    private String fileName;

    public FileData(byte[] data, String fileName) {
        this.data = data;
        this.fileName = fileName;
    }

    public byte[] getData() {
        return data;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        // Prints the byte count, or -1 for null data, never the bytes.
        return "[fileName:" + fileName + ", " + ((data != null) ? data.length : -1) + "]";
    }
}
