/*
 * Stand-in for MaterialStyledDialogs' animation duration (com.github.javiersantos.materialstyleddialogs),
 * which no registry serves.
 */
package com.github.javiersantos.materialstyleddialogs.enums;

public enum Duration {
    FAST,
    SLOW
}
