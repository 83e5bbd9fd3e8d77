/*
 * Checked exception for a missing result; its constructors pass message and cause straight to
 * Exception.
 */
package com.telmevik.floatingnotekeeper.appdata.v2;

public class NotAvailableException extends Exception {
    public NotAvailableException(String message) {
        super(message);
    }

    public NotAvailableException() {
        super();
    }

    public NotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotAvailableException(Throwable cause) {
        super(cause);
    }
}
