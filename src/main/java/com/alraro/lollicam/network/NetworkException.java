package com.alraro.lollicam.network;

/**
 * This exception contains two information, code, message.
 */
public class NetworkException extends Exception {
    // network failure code (server or volley)
    private int code = -1;

    /**
     * A code of -1 means no failure code. BaseRequest uses 8888 for parse failures.
     */
    private String message = "";

    public NetworkException(String message, int code) {
        this.code = code;
        this.message = message;
    }

    public NetworkException(String message) {
        this(message, -1);
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "NetworkException: [" + code + "] " + getMessage();
    }
}
