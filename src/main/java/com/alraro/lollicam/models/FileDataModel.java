/*
 * Pairs a byte array with a file name; the array reference is stored and returned as is, not
 * copied, so every holder shares the same bytes.
 */
package com.alraro.lollicam.models;

public class FileDataModel {

    private byte[] data;
    private String fileName;


    public FileDataModel(byte[] data, String fileName) {
        this.data = data;
        this.fileName = fileName;
    }

    public byte[] getData() {
        return data;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Prints the byte count without a label, or -1 when data is null.
     */
    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("fileName:");
        builder.append(fileName);
        builder.append(", ");
        builder.append(data != null ? data.length : -1);
        builder.append("]");
        return builder.toString();
    }
}
