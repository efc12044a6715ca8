package com.alraro.lollicam.utils;

/**
 * Turns a password into the form zip4j's ZipFile.setPassword takes.
 */
public class PasswordUtils {

    /**
     * A null password gives an empty one.
     */
    public static char[] toZipPassword(String password) {
        if (password == null) {
            return new char[0];
        }
        return password.toCharArray();
    }
}
