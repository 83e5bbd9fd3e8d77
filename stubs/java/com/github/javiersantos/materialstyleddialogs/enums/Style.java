/*
 * Stand-in for MaterialStyledDialogs' header style (com.github.javiersantos.materialstyleddialogs),
 * which no registry serves.
 */
package com.github.javiersantos.materialstyleddialogs.enums;

public enum Style {
    /**
     * The library also offers HEADER_WITH_TITLE; this stub has only this one.
     */
    HEADER_WITH_ICON
}
