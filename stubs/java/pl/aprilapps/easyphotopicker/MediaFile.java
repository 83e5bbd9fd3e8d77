/*
 * Stand-in for EasyImage's picked file (pl.aprilapps.easyphotopicker), which no registry serves.
 */
package pl.aprilapps.easyphotopicker;

import java.io.File;

public class MediaFile {
    private final File file;

    public MediaFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
