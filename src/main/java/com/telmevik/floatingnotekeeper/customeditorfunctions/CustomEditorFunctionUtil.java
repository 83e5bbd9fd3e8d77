/*
 * Builds and wires the toolbar of a rich HTML note editor. It binds formatting buttons to
 * RichEditorCustomized calls, and it generates HTML for checkboxes, up/down counters and base64
 * inline images, which it inserts through insertCustomHtml. Setup runs through one private
 * registerRicheditorImagebuttonFunctions, reached from an Activity or a plain View root through
 * ViewOrActivityHolder. The activity path also enables image picking with EasyImage and asks for
 * counter values in a dialog; the view path shows that question as an overlay panel inside a
 * ConstraintLayout. Button tints change in two ways: click handlers read the editor's toggle state
 * after acting, and a decoration listener receives state reports from the editor. Other helpers
 * strip quotes and decode HTML strings, extract plain text with Jsoup, hand out editor references
 * from a one-shot map and play a timed blink on a hint arrow.
 */
package com.telmevik.floatingnotekeeper.customeditorfunctions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telmevik.floatingnotekeeper.ActivityResultAndRequestPermissionListener;
import com.telmevik.floatingnotekeeper.MyAppCompatActivity;
import com.telmevik.floatingnotekeeper.R;
import com.telmevik.floatingnotekeeper.appdata.DataSetPersistent;
import com.telmevik.floatingnotekeeper.appdata.DataSetVolatile;
import com.telmevik.floatingnotekeeper.appdata.FloatingNote;
import com.telmevik.floatingnotekeeper.converter.ConverterUtil;
import com.telmevik.floatingnotekeeper.customviews.HelperEffectImageButton;
import com.telmevik.floatingnotekeeper.utils.ColorUtils;
import com.telmevik.floatingnotekeeper.utils.CommonUtils;
import com.telmevik.floatingnotekeeper.utils.LayoutUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

import org.apache.commons.lang3.NotImplementedException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import pl.aprilapps.easyphotopicker.ChooserType;
import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;
import pl.aprilapps.easyphotopicker.MediaFile;
import pl.aprilapps.easyphotopicker.MediaSource;

/**
 * Holds only static members plus a small nested holder class, and nothing here creates an
 * instance, so callers use it as a namespace of helpers.
 */
public final class CustomEditorFunctionUtil {
    /**
     * Package-style prefix placed in front of bundle keys such as _BUNDLE_RICHEDITOR_OID, so those
     * keys start with the app's package name.
     */
    private static final String _BUNDLE_PREFIX="com.telmevik.floatingnotekeeper.";
    /**
     * Removes at most one double quote from each end and passes the rest to
     * ConverterUtil.decodeUrlEncodedString. For the input "\"a%20b\"" both quotes go and "a%20b"
     * is decoded. A lone "\"" becomes an empty string after the first strip, because the second
     * check then finds no quote. A null argument throws NullPointerException at the first
     * startsWith call.
     */
    public static String decodeHtml(String htmlString)
    {
        if(htmlString.startsWith("\""))
        {
            htmlString = htmlString.substring(1);
        }
        if(htmlString.endsWith("\""))
        {
            htmlString = htmlString.substring(0,htmlString.length()-1);
        }

        return ConverterUtil.decodeUrlEncodedString(htmlString);
    }

    /**
     * Allocates a buffer sized from file.length(), narrowed to int, and fills it with a single
     * read call on the buffered stream. Both catch blocks rethrow the same exception unchanged.
     * The try-with-resources block closes the stream on success and on failure.
     */
    private static byte[] getBytesFromFile(File file) throws FileNotFoundException,IOException
    {
        try(BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file)))
        {
            byte[] bytes = new byte[(int) file.length()];
            bufferedInputStream.read(bytes);
            return bytes;
        }catch (FileNotFoundException fnfEx){throw fnfEx;}catch (IOException ioEx){throw ioEx;}
    }


    /**
     * Passes each returned media file to addImage in array order. An IOException for one file,
     * including one that cannot be decoded as a bitmap, is printed and the loop moves on, so later
     * files are still inserted. An empty array inserts nothing.
     */
    public static void onPhotosReturned(RichEditorCustomized editorCustomized, MediaFile[] returnedMedia,Context ctx)
    {
        for(MediaFile file : returnedMedia) {
            try {
                addImage(editorCustomized,file.getFile(),ctx);
            } catch (IOException e) {
                e.printStackTrace();
                System.err.println("ERROR WHILE PHOTO WAS RETURNED, UNABLE TO GET FILE AND FILEDATA BYTES!");
            }
        }
    }

    /**
     * Builds the inline CSS that caps the displayed size of an inserted image; for 200 and 200 it
     * yields "max-width:200px;max-height:200px;".
     */
    protected static String generateImageStyleForMaxBounds(int maxBoundsW_px, int maxBoundsH_px)
    {
        return "max-width:"+maxBoundsW_px+"px;" +
               "max-height:"+maxBoundsH_px+"px;";
    }
    /**
     * Returns a self-closing img tag with the HTML_IMAGE_CLASS_TAG class, the given inline style,
     * and a data URI made from the MIME type and the base64 text of the bytes. Base64.NO_WRAP
     * keeps the encoded payload on one line, so no line breaks appear inside the src attribute.
     */
    protected static String generateImageBase64InlineHtmlElementString(byte[] imageBase64EncodeBytes,String fullMimetype,String inlineStyle)
    {
        return "<img" +
                " class=\""+HTML_IMAGE_CLASS_TAG+"\""+
                " alt=\"image\"" +
                " style=\"" + inlineStyle + "\"" +
                " src=\"data:" + fullMimetype + ";base64, " +
                Base64.encodeToString(imageBase64EncodeBytes,Base64.NO_WRAP) +
                "\"  />";
    }

    /**
     * CSS class written into every image tag that generateImageBase64InlineHtmlElementString
     * produces, so those images can be told apart in the editor's HTML.
     */
    private static final String HTML_IMAGE_CLASS_TAG = "fnkimg_gallery_b64_1";

    /**
     * Bounding box in pixels that addImage uses twice: as the target box for scaling the bitmap
     * and as the CSS max-width and max-height of the inserted tag.
     */
    private static final int MAX_IMAGE_WIDTH_FIT_INTO   = 200;
    private static final int MAX_IMAGE_HEIGHT_FIT_INTO  = 200;
    /**
     * Passed as the quality argument to Bitmap.compress; Android ignores the quality value for
     * PNG, which is the format addImage requests.
     */
    private static final int IMG_QUALITY_CONVERSIOM_FOR_NON_LOSSLESS_FORMATS = 60;

    /**
     * A null identifier is replaced by "counter-" plus a random UUID, so each inserted counter
     * gets its own id, which its onclick handler passes to the page's updateUpDownCounterXumTzd
     * function. The first amount fills the strong element with class current-count and the second
     * fills the span with class final-count, so 3 and 10 read "3 / 10". Values are concatenated as
     * they are, so negative numbers keep their sign.
     */
    protected static String generateUpDownCounterHtmlString(String uniqueTagIdentifierOrNull,int includedAmount,int notIncludedAmount)
    {
        if (uniqueTagIdentifierOrNull==null)
            uniqueTagIdentifierOrNull="counter-"+UUID.randomUUID().toString();

        return "<div id=\""+uniqueTagIdentifierOrNull+"\" class=\"w3-btn w3-amber w3-ripple\" onclick=\"updateUpDownCounterXumTzd(this.id)\" style=\"display: inline-block\"><strong class=\"current-count\">"+includedAmount+"</strong> / <span class=\"final-count\">"+notIncludedAmount+"</span> </div>";
    }

    /**
     * Uses the same id scheme as the counter, with the prefix "cbx-". The two branches differ only
     * in the checked="checked" attribute, and every checkbox's onclick passes its id to
     * toggleCheckAttrType7ehxp in the editor page.
     */
    public static String generateCheckboxHtmlString(String uniqueTagIdentifierOrNull,boolean checkedOrUnchecked)
    {
        if (uniqueTagIdentifierOrNull==null)
        uniqueTagIdentifierOrNull="cbx-"+UUID.randomUUID().toString();
        if(checkedOrUnchecked)
            return "<input class=\"w3-check\" onclick=\"toggleCheckAttrType7ehxp(this.id)\" type=\"checkbox\" id=\""+uniqueTagIdentifierOrNull+"\" checked=\"checked\"/>";
        else
            return "<input class=\"w3-check\" onclick=\"toggleCheckAttrType7ehxp(this.id)\" type=\"checkbox\" id=\""+uniqueTagIdentifierOrNull+"\"/>";
    }

    /**
     * The method is static synchronized, so it shares the class lock with addCheckbox and
     * addImage, and no two of these insertions run at the same time. It always passes a null id,
     * so every counter gets a new UUID-based id.
     */
    public static synchronized void addUpDownCounter(RichEditorCustomized editorCustomized,int includedAmount,int notIncludedAmount)
    {
        editorCustomized.insertCustomHtml(generateUpDownCounterHtmlString(null,includedAmount,notIncludedAmount));
    }

    /**
     * Inserts a checkbox with a new UUID-based id through insertCustomHtml. The toolbar button
     * always passes false, so checkboxes from the toolbar start unchecked.
     */
    public static synchronized void addCheckbox(RichEditorCustomized editorCustomized, boolean checked)
    {
        editorCustomized.insertCustomHtml(generateCheckboxHtmlString(null,checked));
    }

    /**
     * The file is decoded as ARGB_8888 and scaled to the size CommonUtils.fitDimensions returns
     * for a 200 x 200 box. It is then embedded as a base64 PNG data URI. A file that cannot be
     * decoded throws IOException.
     */
    public static synchronized void addImage(RichEditorCustomized editorCustomized,File file, Context ctx) throws IOException
    {
        // ARGB_8888 keeps an alpha channel and full color depth in the decoded bitmap, and the PNG
        // encoding below can store both.
        BitmapFactory.Options bmpfctOptions = new BitmapFactory.Options();
        bmpfctOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), bmpfctOptions);
        // BitmapFactory.decodeFile returns null instead of throwing when the file is missing or
        // not a decodable image. Turning that null into an IOException lets onPhotosReturned log
        // it and go on with the next file.
        if (bitmap == null) {
            throw new IOException("Unable to decode " + file.getPath());
        }
        Point newScaledDimensions = CommonUtils.fitDimensions(MAX_IMAGE_WIDTH_FIT_INTO,MAX_IMAGE_HEIGHT_FIT_INTO,bitmap.getWidth(),bitmap.getHeight());
        System.out.println("og w"+bitmap.getWidth()+" og h "+bitmap.getHeight()+" newScaledDimensions w"+newScaledDimensions.x+" newScaledDimensions h "+newScaledDimensions.y);
        // Filtering is enabled so the resized bitmap is interpolated rather than built from
        // nearest pixels.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,newScaledDimensions.x,newScaledDimensions.y,true);
        System.out.println("n w"+scaledBitmap.getWidth()+" n h "+scaledBitmap.getHeight());
        ByteArrayOutputStream baOs = new ByteArrayOutputStream();
        byte[] webpEncodedBytes;
        // The finally block recycles the scaled bitmap and closes the stream even if compress
        // throws. When compress succeeds, toByteArray has already copied the bytes out, so
        // recycling does not affect them.
        try {
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, IMG_QUALITY_CONVERSIOM_FOR_NON_LOSSLESS_FORMATS, baOs);
            webpEncodedBytes = baOs.toByteArray();
        }finally {
            scaledBitmap.recycle();
            baOs.close();
        }

        // The tag uses MIME type image/png and the same 200 by 200 pixel box as CSS max bounds, so
        // the displayed size stays capped at the scaling box.
        String imageHtml = generateImageBase64InlineHtmlElementString(webpEncodedBytes,"image/png",generateImageStyleForMaxBounds(MAX_IMAGE_WIDTH_FIT_INTO,MAX_IMAGE_HEIGHT_FIT_INTO));
        System.out.println("TODO: \t\t\t ======= inserting imageb64-html "+imageHtml);
        editorCustomized.insertCustomHtml(imageHtml);

        // After each insert, the editor's image opacity is reset to the persisted value divided by
        // 255.f. A stored 255 gives 1.0 and 128 gives about 0.502.
        float newUpdateImgOpacity = DataSetPersistent.get().INT_LAST_BACKGROUND_TRANSPARENCY_PERCENT/255.f;
        editorCustomized.updateImageOpacity(newUpdateImgOpacity);
    }
    /**
     * Entry point for a plain View root. It passes false, so image picking stays off, and it hands
     * on the container so the counter question can appear as an overlay inside it.
     */
    public static void registerRicheditorImagebuttonFunctions(View root, RichEditorCustomized editorCustomized,Context ctx,ConstraintLayout editorViewContainer)
    {
        registerRicheditorImagebuttonFunctions(new ViewOrActivityHolder(root),editorCustomized,ctx,false,editorViewContainer);
    }

    /**
     * Entry point for an Activity. It passes true, so image picking is enabled and the counter
     * question uses an AlertDialog. Setup then casts root.getBackActivityOrNull() to
     * MyAppCompatActivity to register result and permission callbacks, so an activity of another
     * type throws ClassCastException at that cast.
     */
    public static void registerRicheditorImagebuttonFunctions(Activity activity, RichEditorCustomized editorCustomized,Context ctx)
    {
        registerRicheditorImagebuttonFunctions(new ViewOrActivityHolder(activity),editorCustomized,ctx,true,null);
    }

    /**
     * Request codes for permission requests. onRequestPermissionsResult matches each code to
     * decide which EasyImage picker to open once the permission is granted.
     */
    private static final int CHOOSER_PERMISSIONS_REQUEST_CODE = 7459;
    private static final int CAMERA_REQUEST_CODE = 7500;
    private static final int CAMERA_VIDEO_REQUEST_CODE = 7501;
    private static final int GALLERY_REQUEST_CODE = 7502;
    private static final int DOCUMENTS_REQUEST_CODE = 7503;
    /**
     * Returns false at the first permission that is not granted, and true only when every listed
     * permission is granted; an empty array yields true.
     */
    private static boolean arePermissionsGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(context, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;

    }
    /**
     * Thin wrapper over ActivityCompat.requestPermissions. The answer comes back later, tagged
     * with requestCode, through the activity's permission-result callback.
     */
    private static void requestPermissionsCompat(Activity activity, String[] permissions, int requestCode) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
    /**
     * Shared setup for both entry points. It resolves the accent color and touch backgrounds,
     * looks up the toolbar buttons through the holder, attaches click and touch listeners, sets
     * the editor to left alignment, and finally registers the decoration listener. Every listener
     * captures the editor, the context and the buttons as final locals.
     */
    private static void registerRicheditorImagebuttonFunctions(final ViewOrActivityHolder root, final RichEditorCustomized mEditor, final Context ctx,final boolean usingAppCompatActivityWihIntentAndImageSupport,final ConstraintLayout editorViewContainer)
    {
        // Picks the color helper by API level: ColorUtils.getResourceColor23 at Android M (23) and
        // above, ColorUtils.getResourceColor below it. The result tints active buttons and is
        // passed to every touch effect.
        int androidColorSys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ColorUtils.getResourceColor23(ctx,R.color.colorAccent) : ColorUtils.getResourceColor(ctx,R.color.colorAccent);
        final int colorAccent = androidColorSys;
        // Both drawables go to every touch-effect listener below, the first as the unpressed
        // background and the second as the pressed one.
        Drawable borderRectAccentUnpressed = ctx.getResources().getDrawable(R.drawable.border_rectangle_black_with_accent_shape);
        Drawable borderRectAccentPressed = ctx.getResources().getDrawable(R.drawable.border_rectangle_all_black);

        // Undo and redo get only click listeners, with no touch effect or tint, and forward
        // straight to the editor.
        root.findViewById(R.id.action_undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.undo();
            }
        });

        root.findViewById(R.id.action_redo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            mEditor.redo();
            }
        });


        // Every formatting button is looked up before any listener is built, because the anonymous
        // classes below capture these final locals.
        final HelperEffectImageButton btnInsertCheckbox = root.findViewById(R.id.action_insert_checkbox);
        final HelperEffectImageButton btnInsertUpDownCounter = root.findViewById(R.id.action_insert_numbercounter);
        final HelperEffectImageButton btnColorBackground = root.findViewById(R.id.action_bg_color);
        final HelperEffectImageButton btnColorForeground = root.findViewById(R.id.action_txt_color);
        final HelperEffectImageButton btnBold = root.findViewById(R.id.action_bold);
        final HelperEffectImageButton btnItalic = root.findViewById(R.id.action_italic);
        final HelperEffectImageButton btnUnderline = root.findViewById(R.id.action_underline);
        final HelperEffectImageButton btnStrikethrough = root.findViewById(R.id.action_strikethrough);
        final HelperEffectImageButton btnAlignLeft = root.findViewById(R.id.action_align_left);
        final HelperEffectImageButton btnAlignCenter = root.findViewById(R.id.action_align_center);
        final HelperEffectImageButton btnAlignRight = root.findViewById(R.id.action_align_right);
        final HelperEffectImageButton btnInsertBullets = root.findViewById(R.id.action_insert_bullets);
        final HelperEffectImageButton btnInsertNumbers = root.findViewById(R.id.action_insert_numbers);
        final HelperEffectImageButton btnInsertIndent = root.findViewById(R.id.action_indent);
        final HelperEffectImageButton btnInsertOutdent = root.findViewById(R.id.action_outdent);
        final HelperEffectImageButton btnHeading1 = root.findViewById(R.id.action_heading1);
        final HelperEffectImageButton btnHeading2 = root.findViewById(R.id.action_heading2);
        final HelperEffectImageButton btnHeading3 = root.findViewById(R.id.action_heading3);
        final HelperEffectImageButton btnHeading4 = root.findViewById(R.id.action_heading4);
        final HelperEffectImageButton btnHeading5 = root.findViewById(R.id.action_heading5);
        final HelperEffectImageButton btnHeading6 = root.findViewById(R.id.action_heading6);
        // The image button is looked up only when image support is enabled; otherwise it stays
        // null and the image-picking setup below is skipped.
        final HelperEffectImageButton btnInsertImage;
        if(usingAppCompatActivityWihIntentAndImageSupport)
            btnInsertImage = root.findViewById(R.id.action_insert_image);
        else
            btnInsertImage = null;

        // Receives decoration state from the editor once it is registered at the end of setup.
        // Each callback applies the accent tint to its button when the flag is true and clears the
        // filter when it is false, then passes the same flag to the editor's matching
        // setUpdate_..._UNCHECKED method. Headings, lists and indent buttons have no callback, so
        // only their touch effect changes their look.
        OnDecorationStateListenerHelper myEventListener = new OnDecorationStateListenerHelper() {

            @Override
            public void onBoldDecorationChange(boolean holeActiveChecked)
            {
                if (holeActiveChecked)
                {
                    btnBold.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
                }else
                    btnBold.setColorFilter(null);
                mEditor.setUpdate_boldToggle_UNCHECKED(holeActiveChecked);
            }

            @Override
            public void onItalicDecorationChange(boolean holeActiveChecked)
            {
                if (holeActiveChecked)
                {
                    btnItalic.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
                }else
                    btnItalic.setColorFilter(null);
                mEditor.setUpdate_italicToggle_UNCHECKED(holeActiveChecked);
            }

            @Override
            public void onStrikethroughDecorationChange(boolean holeActiveChecked)
            {
                if (holeActiveChecked)
                {
                    btnStrikethrough.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
                }else
                    btnStrikethrough.setColorFilter(null);
                mEditor.setUpdate_strikeThroughToggle_UNCHECKED(holeActiveChecked);
            }

            @Override
            public void onUnderlineDecorationChange(boolean holeActiveChecked)
            {
                if (holeActiveChecked)
                {
                    btnUnderline.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
                }else
                    btnUnderline.setColorFilter(null);
                mEditor.setUpdate_underlineToggle_UNCHECKED(holeActiveChecked);
            }

            // The alignment callbacks tint only their own button; unlike the alignment click
            // handlers, they do not clear the other two alignment buttons.
            @Override
            public void onJustifyAlignmentLEFTDecorationChange(boolean holeActiveChecked)
            {
                if (holeActiveChecked)
                {
                    btnAlignLeft.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
                }else
                    btnAlignLeft.setColorFilter(null);
                mEditor.setUpdate_alignLeftToggle_UNCHECKED(holeActiveChecked);
            }

            @Override
            public void onJustifyAlignmentCENTERDecorationChange(boolean holeActiveChecked)
            {
                if (holeActiveChecked)
                {
                    btnAlignCenter.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
                }else
                    btnAlignCenter.setColorFilter(null);
                mEditor.setUpdate_alignCenterToggle_UNCHECKED(holeActiveChecked);
            }

            @Override
            public void onJustifyAlignmentRIGHTDecorationChange(boolean holeActiveChecked)
            {
                if (holeActiveChecked)
                {
                    btnAlignRight.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
                }else
                    btnAlignRight.setColorFilter(null);
                mEditor.setUpdate_alignRightToggle_UNCHECKED(holeActiveChecked);
            }

            // The foreground and background color callbacks follow the same pattern and tint the
            // color buttons from the editor's report, separate from the click handlers' own
            // alternating flags.
            @Override
            public void onFontFgSecondaryColorDecorationChange(boolean holeActiveChecked)
            {
                if (holeActiveChecked)
                {
                    btnColorForeground.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
                }else
                    btnColorForeground.setColorFilter(null);
                mEditor.setUpdate_fgColorToggle_UNCHECKED(holeActiveChecked);
            }

            @Override
            public void onSpanBgHighlightColorDecorationChange(boolean holeActiveChecked)
            {
                if (holeActiveChecked)
                {
                    btnColorBackground.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
                }else
                    btnColorBackground.setColorFilter(null);
                mEditor.setUpdate_bgColorToggle_UNCHECKED(holeActiveChecked);
            }

        };

        // Assigned only in the image-support branch; outside that branch neither the picker nor
        // the result listener is created.
        final EasyImage easyImage;
        ActivityResultAndRequestPermissionListener mActivityResultListener;

        // Image picking is wired only in activity mode, because the chooser, its results and the
        // permission requests all go through root.getBackActivityOrNull().
        if(usingAppCompatActivityWihIntentAndImageSupport && btnInsertImage !=null) {

            btnInsertImage.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));

            // Configures EasyImage to show a chooser for camera and documents, keep captured files
            // out of the public gallery, use the given folder name and allow one item per pick.
            easyImage = new EasyImage.Builder(ctx)
                    .setChooserTitle("Pick media")
                    .setCopyImagesToPublicGalleryFolder(false)
                    .setChooserType(ChooserType.CAMERA_AND_DOCUMENTS)
                    .setFolderName("Floating Notekeeper")
                    .allowMultiple(false)
                    .build();

            // Forwards activity results and permission results to EasyImage. It is added to
            // root.getBackActivityOrNull() cast to MyAppCompatActivity, so an activity of any
            // other type throws ClassCastException at that cast.
            mActivityResultListener = new ActivityResultAndRequestPermissionListener() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent intent) {

                    // EasyImage checks the request code itself. Picked files are logged and
                    // inserted through onPhotosReturned, picker errors only print a stack trace,
                    // and a cancel does nothing.
                    easyImage.handleActivityResult(requestCode, resultCode, intent, root.getBackActivityOrNull(), new DefaultCallback() {
                        @Override
                        public void onMediaFilesPicked(MediaFile[] imageFiles, MediaSource source) {
                            for(MediaFile fl : imageFiles)
                            {
                                Log.d("Easy Image","Image file returned: "+fl.getFile().toString()+" --- source: "+source.toString());
                            }
                            onPhotosReturned(mEditor,imageFiles,ctx);
                        }

                        @Override
                        public void onImagePickerError(Throwable error, MediaSource source) {
                            error.printStackTrace();
                        }

                        @Override
                        public void onCanceled(MediaSource source) {
                        }
                    });
                }

                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    // Only the first grant result is checked, which fits the single permission the
                    // image button requests. Each request code reopens its own picker after a
                    // grant; a denial or an unknown code does nothing.
                    if (requestCode == CHOOSER_PERMISSIONS_REQUEST_CODE && grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        easyImage.openChooser(root.getBackActivityOrNull());
                    } else if (requestCode == CAMERA_REQUEST_CODE && grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        easyImage.openCameraForImage(root.getBackActivityOrNull());
                    } else if (requestCode == CAMERA_VIDEO_REQUEST_CODE && grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        easyImage.openCameraForVideo(root.getBackActivityOrNull());
                    } else if (requestCode == GALLERY_REQUEST_CODE && grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        easyImage.openGallery(root.getBackActivityOrNull());
                    } else if (requestCode == DOCUMENTS_REQUEST_CODE && grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        easyImage.openDocuments(root.getBackActivityOrNull());
                    }
                }
            };





            ((MyAppCompatActivity) root.getBackActivityOrNull()).addActivityResultAndRequestPermissionListener(
                    mActivityResultListener
            );
            // Clicks first pass FloatingNote._validateAllowedPremium, and a false result makes the
            // click do nothing. Without a gallery handler a red toast is shown. Otherwise
            // WRITE_EXTERNAL_STORAGE is checked: if it is missing it is requested with
            // DOCUMENTS_REQUEST_CODE, so the documents picker opens from the permission callback
            // after a grant; if it is present the picker opens at once. Any exception in this
            // chain is printed and swallowed.
            btnInsertImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FloatingNote._validateAllowedPremium(ctx))
                    {
                        try {
                            if(!easyImage.canDeviceHandleGallery())
                            {
                                CommonUtils.showToast(ctx.getResources().getString(R.string.toast_install_gallery_app),CommonUtils.ERR_RED,ctx);
                            }else {
                                String[] PERMISSIONS = {
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                };
                                if(!arePermissionsGranted(ctx, PERMISSIONS))
                                {
                                    requestPermissionsCompat(root.getBackActivityOrNull(), PERMISSIONS, DOCUMENTS_REQUEST_CODE);
                                }else {
                                    easyImage.openDocuments(root.getBackActivityOrNull());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.err.println("-------- err in gallery or document picker button for wysiwyg editor ---------");
                        }
                    }
                }
            });
        }else if (!usingAppCompatActivityWihIntentAndImageSupport && btnInsertImage !=null)
            throw new NotImplementedException("this is not implemented yet! please dont use picture button in float service!");


        // One-shot insert and format buttons set CHANGE_BASECOLOR_EFFECT to true. The state
        // buttons (bold, italic, strikethrough, underline, both colors, alignment) set it to
        // false, and their click handlers and the decoration listener set their tint.
        btnInsertCheckbox.CHANGE_BASECOLOR_EFFECT = true;
        btnInsertCheckbox.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));
        // Inserts an unchecked checkbox, gated by the same premium check as the counter and image
        // buttons.
        btnInsertCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FloatingNote._validateAllowedPremium(ctx))
                    addCheckbox(mEditor,false);
            }
        });

        btnInsertUpDownCounter.CHANGE_BASECOLOR_EFFECT = true;
        btnInsertUpDownCounter.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));
        // Asks for the counter values through a dialog or an overlay depending on the entry
        // point's flag, gated by the premium check.
        btnInsertUpDownCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FloatingNote._validateAllowedPremium(ctx))
                    _askForUpDownCounterValuesAndCreateIt(ctx,mEditor,usingAppCompatActivityWihIntentAndImageSupport,editorViewContainer);
            }
        });


        btnBold.CHANGE_BASECOLOR_EFFECT = false;
        btnBold.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));
        // The toggle is read after setBold, so the tint follows the state the editor holds after
        // this click: bold on applies the accent filter and bold off clears it. Italic,
        // strikethrough and underline below work the same way.
        btnBold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setBold();
                if(mEditor.getBoldToggle())
                    btnBold.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
                else
                    btnBold.setColorFilter(null);
            }
        });

        btnItalic.CHANGE_BASECOLOR_EFFECT = false;
        btnItalic.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));
        btnItalic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setItalic();
                if(mEditor.getItalicToggle())
                    btnItalic.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
                else
                    btnItalic.setColorFilter(null);
            }
        });

        btnStrikethrough.CHANGE_BASECOLOR_EFFECT = false;
        btnStrikethrough.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));
        btnStrikethrough.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setStrikeThrough();
                if(mEditor.getStrikeThroughToggle())
                    btnStrikethrough.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
                else
                    btnStrikethrough.setColorFilter(null);
            }
        });

        btnUnderline.CHANGE_BASECOLOR_EFFECT = false;
        btnUnderline.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));
        btnUnderline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setUnderline();
                if(mEditor.getUnderlineToggle())
                    btnUnderline.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
                else
                    btnUnderline.setColorFilter(null);
            }
        });

        btnColorForeground.CHANGE_BASECOLOR_EFFECT = false;
        btnColorForeground.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));
        btnColorForeground.setOnClickListener(new View.OnClickListener() {
            // Per-listener flag that alternates the applied color: the first click uses the
            // secondary foreground color, the next the primary one, then the secondary again. It
            // belongs to this listener only and does not change when the active note changes.
            boolean isChanged = false;

            @Override
            public void onClick(View v) {
                // Colors default to the persisted last settings and are replaced by the active
                // note's colors when there is one. For example, with an active note the first
                // click applies that note's FOREGROUND_SECONDARY_COLOR.
                int fnCol = DataSetPersistent.get().getLastForegroundColorSetting(),fnColSc = DataSetPersistent.get().getLastForegroundSecondaryColorSetting();
                if (DataSetVolatile.get().getActiveFloatingNote(true) != null) {
                    fnCol       = DataSetVolatile.get().getActiveFloatingNote().getFOREGROUND_COLOR();
                    fnColSc     = DataSetVolatile.get().getActiveFloatingNote().getFOREGROUND_SECONDARY_COLOR();
                }
                int colToApply = !isChanged ? fnColSc : fnCol;
                mEditor.setTextColor(colToApply);
                isChanged = !isChanged;
                // The tint follows the editor's text-color toggle as read after setTextColor, not
                // the local isChanged flag.
                if(mEditor.getTextColorToggle())
                    btnColorForeground.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
                else
                    btnColorForeground.setColorFilter(null);
            }
        });

        btnColorBackground.CHANGE_BASECOLOR_EFFECT = false;
        btnColorBackground.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));
        btnColorBackground.setOnClickListener(new View.OnClickListener() {
            // Alternates between applying and removing the highlight: odd clicks call
            // setTextBackgroundColor, even clicks call unsetTextbackgroundColor and then reapply
            // the decorations that are still toggled on.
            boolean toggle = false;

            @Override
            public void onClick(View v) {
                // The highlight color comes from the persisted last setting unless an active note
                // supplies its TEXT_BG_HIGHLIGHT_COLOR.
                int colorToApply_BgColor = DataSetPersistent.get().getLastTextBackgroundHighlightColorSetting();
                if(DataSetVolatile.get().getActiveFloatingNote(true)!=null)
                {
                    colorToApply_BgColor = DataSetVolatile.get().getActiveFloatingNote().getTEXT_BG_HIGHLIGHT_COLOR();
                }

                if(!toggle)
                    mEditor.setTextBackgroundColor(colorToApply_BgColor);
                else{
                    mEditor.unsetTextbackgroundColor();
                    // re-apply the still active decorations after removing the highlight
                    if(mEditor.getTextColorToggle()) {
                        int colToApply_fgCol = DataSetPersistent.get().getLastForegroundSecondaryColorSetting();
                        if(DataSetVolatile.get().getActiveFloatingNote(true)!=null)
                        {
                            colToApply_fgCol = DataSetVolatile.get().getActiveFloatingNote().getFOREGROUND_SECONDARY_COLOR();
                        }
                        mEditor.setTextColor_NOTOGGLE(colToApply_fgCol);
                    }
                    if(mEditor.getBoldToggle())
                        mEditor.setBold_NOTOGGLE();
                    if(mEditor.getItalicToggle())
                        mEditor.setItalic_NOTOGGLE();
                    if(mEditor.getUnderlineToggle())
                        mEditor.setUnderline_NOTOGGLE();
                    if(mEditor.getStrikeThroughToggle())
                        mEditor.setStrikeThrough_NOTOGGLE();
                }
                toggle = !toggle;
                // The tint is read from the editor's background-color toggle after the call,
                // separate from the local toggle flag.
                if(mEditor.getTextBackgroundColorToggle())
                    btnColorBackground.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
                else
                    btnColorBackground.setColorFilter(null);
            }
        });

        btnAlignLeft.CHANGE_BASECOLOR_EFFECT = false;
        btnAlignLeft.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));
        // The alignment buttons act as a group. When the editor reports the chosen alignment as
        // active, that button gets the accent tint and the other two are cleared. If the toggle
        // reads false after the call, no tint changes.
        btnAlignLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setAlignLeft();
                if(mEditor.getAlignLeftToggle())
                {
                    btnAlignLeft.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
                    btnAlignCenter.setColorFilter(null);
                    btnAlignRight.setColorFilter(null);
                }
            }
        });

        btnAlignCenter.CHANGE_BASECOLOR_EFFECT = false;
        btnAlignCenter.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));
        btnAlignCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setAlignCenter();
                if(mEditor.getAlignCenterToggle())
                {
                    btnAlignLeft.setColorFilter(null);
                    btnAlignCenter.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
                    btnAlignRight.setColorFilter(null);
                }
            }
        });

        btnAlignRight.CHANGE_BASECOLOR_EFFECT = false;
        btnAlignRight.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));
        btnAlignRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setAlignRight();
                if(mEditor.getAlignRightToggle())
                {
                    btnAlignLeft.setColorFilter(null);
                    btnAlignCenter.setColorFilter(null);
                    btnAlignRight.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
                }
            }
        });

        // The list, indent and heading buttons each forward one call and keep no state; only their
        // touch effect changes their look.
        btnInsertBullets.CHANGE_BASECOLOR_EFFECT = true;
        btnInsertBullets.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));
        btnInsertBullets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setBullets();
            }
        });

        btnInsertNumbers.CHANGE_BASECOLOR_EFFECT = true;
        btnInsertNumbers.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));
        btnInsertNumbers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setNumbers();
            }
        });

        btnInsertIndent.CHANGE_BASECOLOR_EFFECT = true;
        btnInsertIndent.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));
        btnInsertIndent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setIndent();
            }
        });

        btnInsertOutdent.CHANGE_BASECOLOR_EFFECT = true;
        btnInsertOutdent.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));
        btnInsertOutdent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setOutdent();
            }
        });


        btnHeading1.CHANGE_BASECOLOR_EFFECT = true;
        btnHeading1.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));
        // The heading buttons pass levels 1 to 6 to setHeading, one level per button.
        btnHeading1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setHeading(1);
            }
        });

        btnHeading2.CHANGE_BASECOLOR_EFFECT = true;
        btnHeading2.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));
        btnHeading2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setHeading(2);
            }
        });

        btnHeading3.CHANGE_BASECOLOR_EFFECT = true;
        btnHeading3.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));
        btnHeading3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setHeading(3);
            }
        });

        btnHeading4.CHANGE_BASECOLOR_EFFECT = true;
        btnHeading4.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));
        btnHeading4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setHeading(4);
            }
        });

        btnHeading5.CHANGE_BASECOLOR_EFFECT = true;
        btnHeading5.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));
        btnHeading5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setHeading(5);
            }
        });

        btnHeading6.CHANGE_BASECOLOR_EFFECT = true;
        btnHeading6.setOnTouchListener(HelperEffectImageButton.createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(borderRectAccentUnpressed,borderRectAccentPressed,colorAccent));
        btnHeading6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setHeading(6);
            }
        });


        // Sets the starting state: the editor is switched to left alignment, and the alignment
        // buttons are tinted to match when it reports left as active.
        mEditor.setAlignLeft();
        if(mEditor.getAlignLeftToggle())
        {
            btnAlignLeft.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
            btnAlignCenter.setColorFilter(null);
            btnAlignRight.setColorFilter(null);
        }

        // The left button is tinted again without a check, so it starts highlighted even when the
        // toggle check above was false.
        btnAlignLeft.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
        // The decoration listener is registered after every button is configured and the initial
        // alignment is applied; from then on the editor's decoration reports update the tints
        // through it.
        mEditor.setOnDecorationChangeListener(myEventListener);
    }

    /**
     * Asks for a start and a target amount and inserts a counter with them. In activity mode the
     * question is an AlertDialog built in code. In overlay mode the container's children are
     * hidden and an inflated panel takes their place until OK or cancel. The label strings are
     * read once at the start, and only the dialog path uses them.
     */
    public static void _askForUpDownCounterValuesAndCreateIt(final Context ctx, final RichEditorCustomized mEditor, boolean usingAppCompatActivityWihIntentAndImageSupport, final ConstraintLayout editorViewContainer)
    {
        final String qTitle = ctx.getResources().getString(R.string.create_updown_counter_title);
        final String qNum1 = ctx.getResources().getString(R.string.create_updown_counter_lbl_startamount);
        final String qNum2 = ctx.getResources().getString(R.string.create_updown_counter_lbl_targetamount);
        final String qTxt = ctx.getResources().getString(R.string.create_updown_counter_lbl_example);
        final String errParse = ctx.getResources().getString(R.string.toast_notanumber);
        final String cancel = ctx.getResources().getString(R.string.cancel);
        if(usingAppCompatActivityWihIntentAndImageSupport)
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(qTitle);
            LinearLayout llroot = new LinearLayout(ctx);
            llroot.setLayoutParams(LayoutUtils.getLinLayParam_MATCH_MATCH());
            llroot.setOrientation(LinearLayout.VERTICAL);

            LinearLayout llhorizontal_child_lbl_1 = new LinearLayout(ctx);
            llhorizontal_child_lbl_1.setLayoutParams(LayoutUtils.getLinLayParam_MATCH_WRAP());
            llhorizontal_child_lbl_1.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout llhorizontal_child_lbl_2 = new LinearLayout(ctx);
            llhorizontal_child_lbl_2.setLayoutParams(LayoutUtils.getLinLayParam_MATCH_WRAP());
            llhorizontal_child_lbl_2.setOrientation(LinearLayout.HORIZONTAL);

            final TextView lbl_1 = new TextView(ctx);lbl_1.setText(qNum1);
            lbl_1.setLayoutParams(LayoutUtils.getLinLayParam_WRAP_WRAP());
            final EditText inp_1 = new EditText(ctx);
            // Signed number input lets the keyboard offer a minus sign, so negative amounts can
            // reach Integer.parseInt.
            inp_1.setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
            inp_1.setLayoutParams(LayoutUtils.getLinLayParam_MATCH_WRAP());

            final TextView lbl_2 = new TextView(ctx);lbl_2.setText(qNum2);
            lbl_2.setLayoutParams(LayoutUtils.getLinLayParam_WRAP_WRAP());
            final EditText inp_2 = new EditText(ctx);
            inp_2.setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
            inp_2.setLayoutParams(LayoutUtils.getLinLayParam_MATCH_WRAP());
            final TextView lblCap = new TextView(ctx);
            lblCap.setText(qTxt);

            llhorizontal_child_lbl_1.addView(lbl_1);
            llhorizontal_child_lbl_1.addView(inp_1);
            llhorizontal_child_lbl_2.addView(lbl_2);
            llhorizontal_child_lbl_2.addView(inp_2);

            // Layout: two horizontal rows, each a label followed by its input, with an example
            // text below, all stacked vertically as the dialog's custom view.
            llroot.addView(llhorizontal_child_lbl_1);
            llroot.addView(llhorizontal_child_lbl_2);
            llroot.addView(lblCap);


            // Both fields are parsed before anything is inserted, so an invalid second field
            // leaves no counter even when the first is valid. An empty field or a value outside
            // int range also fails to parse and takes the toast path.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    String nw_1String = inp_1.getText().toString();
                    String nw_2String = inp_2.getText().toString();
                    int nw_1int=0;
                    int nw_2int=0;
                    // A field that fails to parse shows a toast with the rejected text and nothing
                    // is inserted. Signed input is allowed, so negative values are passed through.
                    try {
                        nw_1int = Integer.parseInt(nw_1String);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        CommonUtils.showToast(errParse+": "+nw_1String,CommonUtils.ERR_RED,ctx);dialog.dismiss();
                        return;
                    }
                    try {
                        nw_2int = Integer.parseInt(nw_2String);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        CommonUtils.showToast(errParse+": "+nw_2String,CommonUtils.ERR_RED,ctx);dialog.dismiss();
                        return;
                    }
                    addUpDownCounter(mEditor,nw_1int,nw_2int);
                }
            });

            // Cancel closes the dialog without inserting anything.
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    dialog.dismiss();
                }
            });
            builder.setView(llroot);
            builder.show();
        }
        else if(!usingAppCompatActivityWihIntentAndImageSupport && editorViewContainer!=null)
        {
            // Every current child of the container is recorded and hidden so the question panel
            // shows alone. The same list is used to show them again when the panel closes, and
            // each is then set to VISIBLE whatever its visibility was before.
            final ArrayList<View> listDisabledViews = new ArrayList<View>();

            for(int i = 0;i<editorViewContainer.getChildCount();i++)
            {
                View view = editorViewContainer.getChildAt(i);
                listDisabledViews.add(view);
                view.setVisibility(View.INVISIBLE);
            }
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated without a parent, and the panel root found inside it is then
            // added to the container.
            View inflatedView = inflater.inflate(R.layout.floatingnote_question_counter, null);
            final LinearLayout llroot = inflatedView.findViewById(R.id.fn_question_linlay_root);

            editorViewContainer.addView(llroot);
            // The constraint set is cloned after addView so it includes the new panel. The four
            // connect calls pin the panel to every edge of the container, and applyTo writes these
            // constraints back to it.
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone( editorViewContainer);
            constraintSet.connect(llroot.getId(),ConstraintSet.LEFT,ConstraintSet.PARENT_ID,ConstraintSet.LEFT,0);
            constraintSet.connect(llroot.getId(),ConstraintSet.TOP,ConstraintSet.PARENT_ID,ConstraintSet.TOP,0);
            constraintSet.connect(llroot.getId(),ConstraintSet.RIGHT,ConstraintSet.PARENT_ID,ConstraintSet.RIGHT,0);
            constraintSet.connect(llroot.getId(),ConstraintSet.BOTTOM,ConstraintSet.PARENT_ID,ConstraintSet.BOTTOM,0);
            constraintSet.applyTo(editorViewContainer);

            final EditText etNum1 = inflatedView.findViewById(R.id.fn_question_number_1);
            final EditText etNum2 = inflatedView.findViewById(R.id.fn_question_number_2);
            final Button btnCancel = inflatedView.findViewById(R.id.fn_question_button_cancel);
            final Button btnOK = inflatedView.findViewById(R.id.fn_question_button_ok);


            // Cancel removes the panel and shows the hidden children again without inserting
            // anything.
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    editorViewContainer.removeView(llroot);
                    for(View vw:listDisabledViews)
                    {
                        vw.setVisibility(View.VISIBLE);
                    }
                }
            });

            // OK parses both numbers and inserts the counter. Unlike the dialog path, a parse
            // failure is only printed, with no toast. The finally block removes the panel and
            // shows the hidden children again whether or not a counter was inserted.
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    String nw_1String=etNum1.getText().toString();
                    String nw_2String=etNum2.getText().toString();
                    try {
                        int nw_1int= Integer.parseInt(nw_1String);
                        int nw_2int= Integer.parseInt(nw_2String);

                        addUpDownCounter(mEditor,nw_1int,nw_2int);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }finally {
                        editorViewContainer.removeView(llroot);
                        for(View vw:listDisabledViews)
                        {
                            vw.setVisibility(View.VISIBLE);
                        }
                    }

                }
            });
        }else
        {
            // Reached when the overlay path is chosen but no container is supplied; nothing is
            // shown and only an error line is printed.
            System.err.println("xxx ERR xxx How did you get here? Programmed incorrect");
        }
    }

    /**
     * Maps keys to editors so a RichEditorCustomized can be handed between components. The shown
     * code only reads and removes entries, and a plain HashMap has no synchronization of its own.
     */
    private static final Map<String, RichEditorCustomized> bundleObjectReferences = new HashMap<>();
    /**
     * Bundle key for the editor object id, built from _BUNDLE_PREFIX.
     */
    public static final String _BUNDLE_RICHEDITOR_OID = _BUNDLE_PREFIX+"richeditor.objectid";
    /**
     * One-shot lookup: a found entry is removed before it is returned, so fetching the same key a
     * second time throws. A missing key throws a plain Exception whose message names the key.
     */
    public static RichEditorCustomized _getBundleObjectReferenceValue(String bundleObjectRefKey) throws Exception
    {
        if(bundleObjectReferences.containsKey(bundleObjectRefKey))
        {
            RichEditorCustomized itm = bundleObjectReferences.get(bundleObjectRefKey);
            bundleObjectReferences.remove(bundleObjectRefKey);
            return(itm);
        }else
        {
            throw new Exception("Something went wrong with getting the object reference through (from service -> intent(dialog activity); map doesn't contain this key: "+bundleObjectRefKey);
        }
    }

    /**
     * Wraps the Activity in a ViewOrActivityHolder and runs the same blink sequence as the holder
     * version.
     */
    public static void blinkImageArrow(Activity activity, RichEditorCustomized mEditor,Context ctx)
    {
        blinkImageArrow(new ViewOrActivityHolder(activity),mEditor,ctx);
    }

    /**
     * Wraps the View in a ViewOrActivityHolder and runs the same blink sequence as the holder
     * version.
     */
    public static void blinkImageArrow(View viewVersion, RichEditorCustomized mEditor,Context ctx)
    {
        blinkImageArrow(new ViewOrActivityHolder(viewVersion),mEditor,ctx);
    }

    /**
     * Parses the HTML with Jsoup and returns the document's combined text, with tags dropped and
     * whitespace normalized by Jsoup's text().
     */
    public static String getPlaintextFromHtml(String source)
    {
        Document doc = Jsoup.parse(source);
        return doc.text();
    }

    /**
     * The stack is popped from the top, so the steps run in reverse push order: transparent after
     * 400 ms, accent after 300 more, transparent after 400, accent after 300, and transparent
     * after a final 700, about 2100 ms in all. The arrow therefore ends on the transparent
     * drawable.
     */
    public static void blinkImageArrow(ViewOrActivityHolder viewVersion, RichEditorCustomized mEditor,Context ctx)
    {
        final ImageView imgDoubleRightHintArrowBlinkFade = viewVersion.findViewById(R.id.imgDoubleRightHintArrowBlinkFade);
        Stack<DisplayOption> stackDisplayOptions = new Stack<>();
        stackDisplayOptions.push(new DisplayOption(700,R.drawable.ic_double_right_transparent));
        stackDisplayOptions.push(new DisplayOption(300,R.drawable.ic_double_right_coloraccent));
        stackDisplayOptions.push(new DisplayOption(400,R.drawable.ic_double_right_transparent));
        stackDisplayOptions.push(new DisplayOption(300,R.drawable.ic_double_right_coloraccent));
        stackDisplayOptions.push(new DisplayOption(400,R.drawable.ic_double_right_transparent));
        System.out.println("Image blink effect started");

        blinkImage(stackDisplayOptions,imgDoubleRightHintArrowBlinkFade,ctx);
    }
    /**
     * Pops one step, waits its delay on a Handler bound to the calling thread's Looper, sets the
     * drawable, then calls itself for the next step, so only one step is pending at a time. The
     * stack is consumed as it runs, and an empty stack ends the sequence after printing a message.
     * new Handler() needs a Looper on the calling thread, so this must start on a thread that has
     * one, such as the main thread.
     */
    private static void blinkImage(final Stack<DisplayOption> stackDisplayOptions, final ImageView imgDoubleRightHintArrowBlinkFade, final Context ctx)
    {
        if(!stackDisplayOptions.empty())
        {
            final DisplayOption dispOptNum = stackDisplayOptions.pop();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    imgDoubleRightHintArrowBlinkFade.setImageDrawable(ctx.getResources().getDrawable(dispOptNum.rImageSourceId));
                    System.out.println("Image blink - set image to: R.drawable."+dispOptNum.rImageSourceId);
                    blinkImage(stackDisplayOptions,imgDoubleRightHintArrowBlinkFade,ctx);
                }
            },dispOptNum.afterMillisDisplay);
        }else{
            System.out.println("Image blink effect finished");
        }
    }



    /**
     * One blink step: how many milliseconds to wait before showing it, and the drawable resource
     * id to show.
     */
    static class DisplayOption
    {
        public int afterMillisDisplay;
        public int rImageSourceId;

        public DisplayOption(int afterMillis, int rImageId)
        {
            this.afterMillisDisplay = afterMillis;
            this.rImageSourceId = rImageId;
        }
    }
}
