/*
 * Stand-in for EasyImage's media sources (pl.aprilapps.easyphotopicker), which no registry serves.
 */
package pl.aprilapps.easyphotopicker;

public enum MediaSource {
    GALLERY,
    DOCUMENTS,
    CAMERA_IMAGE,
    CAMERA_VIDEO,
    CHOOSER
}
