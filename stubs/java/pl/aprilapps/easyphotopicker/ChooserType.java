/*
 * Stand-in for EasyImage's chooser kinds (pl.aprilapps.easyphotopicker), which no registry serves.
 */
package pl.aprilapps.easyphotopicker;

public enum ChooserType {
    CAMERA_AND_DOCUMENTS
}
