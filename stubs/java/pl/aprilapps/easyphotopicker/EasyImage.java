/*
 * Stand-in for EasyImage (pl.aprilapps.easyphotopicker), which no registry serves. It opens the
 * system's picker intents and, on their result, copies the picked content into a file under the
 * app's cache folder and hands that file to the callback.
 */
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class EasyImage {

    private static final int REQ_CHOOSER = 34961;
    private static final int REQ_DOCUMENTS = 34962;
    private static final int REQ_GALLERY = 34963;
    private static final int REQ_CAMERA_IMAGE = 34964;
    private static final int REQ_CAMERA_VIDEO = 34965;

    private final Context context;
    private final String chooserTitle;
    private final String folderName;
    private final boolean allowMultiple;

    private EasyImage(Builder builder) {
        this.context = builder.context;
        this.chooserTitle = builder.chooserTitle;
        this.folderName = builder.folderName;
        this.allowMultiple = builder.allowMultiple;
    }

    public boolean canDeviceHandleGallery() {
        return galleryIntent().resolveActivity(context.getPackageManager()) != null;
    }

    public void openChooser(Activity activity) {
        Intent chooser = Intent.createChooser(documentsIntent(), chooserTitle);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        activity.startActivityForResult(chooser, REQ_CHOOSER);
    }

    public void openDocuments(Activity activity) {
        activity.startActivityForResult(documentsIntent(), REQ_DOCUMENTS);
    }

    public void openGallery(Activity activity) {
        activity.startActivityForResult(galleryIntent(), REQ_GALLERY);
    }

    public void openCameraForImage(Activity activity) {
        // No EXTRA_OUTPUT file is passed, so the camera hands back only a thumbnail. EasyImage
        // instead gives the camera a file to write the full image into.
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_CAMERA_IMAGE);
    }

    public void openCameraForVideo(Activity activity) {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQ_CAMERA_VIDEO);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callback) {
        MediaSource source = sourceOf(requestCode);
        if (source == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCanceled(source);
            return;
        }
        MediaFile[] files;
        try {
            if (data.getClipData() != null && allowMultiple) {
                files = new MediaFile[data.getClipData().getItemCount()];
                for (int i = 0; i < files.length; i++) {
                    files[i] = new MediaFile(copyToFile(activity, data.getClipData().getItemAt(i).getUri()));
                }
            } else if (data.getData() != null) {
                files = new MediaFile[]{new MediaFile(copyToFile(activity, data.getData()))};
            } else {
                // a camera without an output address hands back a thumbnail
                Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
                File file = newFile(activity, ".png");
                try (OutputStream out = new FileOutputStream(file)) {
                    thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                files = new MediaFile[]{new MediaFile(file)};
            }
        } catch (Exception e) {
            callback.onImagePickerError(e, source);
            return;
        }
        callback.onMediaFilesPicked(files, source);
    }

    private MediaSource sourceOf(int requestCode) {
        switch (requestCode) {
            case REQ_CHOOSER: return MediaSource.CHOOSER;
            case REQ_DOCUMENTS: return MediaSource.DOCUMENTS;
            case REQ_GALLERY: return MediaSource.GALLERY;
            case REQ_CAMERA_IMAGE: return MediaSource.CAMERA_IMAGE;
            case REQ_CAMERA_VIDEO: return MediaSource.CAMERA_VIDEO;
            default: return null;
        }
    }

    private Intent documentsIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        return intent;
    }

    private Intent galleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        return intent;
    }

    private File copyToFile(Context ctx, Uri uri) throws Exception {
        File file = newFile(ctx, "");
        try (InputStream in = ctx.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private File newFile(Context ctx, String suffix) {
        File folder = new File(ctx.getCacheDir(), folderName);
        folder.mkdirs();
        return new File(folder, "picked_" + System.nanoTime() + suffix);
    }

    public static class Builder {
        private final Context context;
        private String chooserTitle = "";
        private String folderName = "EasyImage";
        private boolean allowMultiple;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setChooserTitle(String chooserTitle) {
            this.chooserTitle = chooserTitle;
            return this;
        }

        public Builder setCopyImagesToPublicGalleryFolder(boolean copy) {
            // The flag is ignored in this stub. EasyImage copies picked images into a public
            // gallery folder when it is set.
            return this;
        }

        public Builder setChooserType(ChooserType chooserType) {
            // Ignored here, so openChooser always builds on the documents intent. EasyImage picks
            // the chooser's base intent from this type.
            return this;
        }

        public Builder setFolderName(String folderName) {
            this.folderName = folderName;
            return this;
        }

        public Builder allowMultiple(boolean allowMultiple) {
            this.allowMultiple = allowMultiple;
            return this;
        }

        public EasyImage build() {
            return new EasyImage(this);
        }
    }
}
