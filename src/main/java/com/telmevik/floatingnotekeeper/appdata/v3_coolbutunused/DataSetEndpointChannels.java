package com.telmevik.floatingnotekeeper.appdata.v3_coolbutunused;

/**
 * Channel IDs passed to DataSetEndpointSingltnPerChannel.get; each value equals its constant name.
 */
public final class DataSetEndpointChannels {

    // Listener-Unterordner, wobei die Channels wieder untereinander verglichen werden können! Oberste Ordner Instanz nach DataSetIDs

    public static final String FLOATING_NOTE_HTML_CONTENT_CHANNEL = "FLOATING_NOTE_HTML_CONTENT_CHANNEL";

}
