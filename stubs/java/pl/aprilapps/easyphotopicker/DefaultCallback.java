/*
 * Stand-in for EasyImage's result callback (pl.aprilapps.easyphotopicker), which no registry
 * serves.
 */
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback {

    public abstract void onMediaFilesPicked(MediaFile[] imageFiles, MediaSource source);

    /**
     * Abstract in this stub, so every subclass must implement it, unlike EasyImage, where
     * onImagePickerError and onCanceled have empty default bodies.
     */
    public abstract void onImagePickerError(Throwable error, MediaSource source);

    public abstract void onCanceled(MediaSource source);
}
