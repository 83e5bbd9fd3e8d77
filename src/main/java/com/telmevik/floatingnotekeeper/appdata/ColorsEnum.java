/*
 * Five note colour constants, with no fields, values or methods.
 */
package com.telmevik.floatingnotekeeper.appdata;

public enum ColorsEnum {
    LIGHT_BLUE,
    LIGHT_YELLOW,
    LIGHT_GREEN,
    WHITE,
    BLACK
}
