package com.bea.wlp.services;

/**
 * Thrown when the registry is called with arguments it can not use.
 */
public class ServicesException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServicesException(String message) {
        super(message);
    }
}
