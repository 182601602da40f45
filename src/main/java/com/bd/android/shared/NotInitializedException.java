package com.bd.android.shared;

/**
 * Thrown when an SDK singleton is used before its initialize call.
 */
public class NotInitializedException extends RuntimeException {

    public NotInitializedException(String message) {
        super(message);
    }
}
