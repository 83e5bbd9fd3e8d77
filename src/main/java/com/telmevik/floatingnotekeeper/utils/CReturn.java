/*
 * Generic result holding a value, a success flag and a message; all three fields are public and
 * mutable.
 */
package com.telmevik.floatingnotekeeper.utils;

public class CReturn<T> {
    public boolean success;
    public T value;
    public String message;

    public CReturn(T value, boolean success, String message) {
        this.success = success;
        this.value = value;
        this.message = message;
    }
}
