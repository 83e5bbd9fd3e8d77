/*
 * String ids naming data sets for tuple comparison.
 */
package com.telmevik.floatingnotekeeper.appdata.v3_coolbutunused;

public final class DataSetIDs {

    public static final String HTML_CONTENT_SIMPLE = "HTML_CONTENT_SIMPLE";

    public static final String HTML_CONTENT_TRUE_ASYNC_CALLBACK = "HTML_CONTENT_TRUE_ASYNC_CALLBACK";

}
