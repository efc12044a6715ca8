/*
 * A generic envelope that Gson fills from a server reply: a status object with code and msg, and a
 * content field whose type a subclass fixes. isSuccess and getMessage read the status and still
 * give an answer when it is missing.
 */
package com.alraro.lollicam.network.response;

import com.google.gson.annotations.SerializedName;

public abstract class ApiResponse<T> {

    @SerializedName("status")
    private Status status;

    @SerializedName("content")
    private T content;

    @Override
    public String toString() {
        return "[status: " + status + ", content: " + content + "]";
    }

    public T getContent() {
        return content;
    }

    public boolean isSuccess() {
        if (status == null) {
            return false;
        }

        // Example: code 0 gives true and -1 gives false. A status object without a code key leaves
        // the int at 0, so it counts as success.
        return status.getCode() >= 0;
    }

    public String getMessage() {
        if (status == null) {
            // Gives readable text instead of null when the reply had no status.
            return "response status is null.";
        } else {
            return status.getMessage();
        }
    }

    public static class Status {

        @SerializedName("code")
        public int code;

        @SerializedName("msg")
        public String message;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return "[code:" + code + ", msg:"  + message + "]";
        }
    }
}
