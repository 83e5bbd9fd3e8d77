/*
 * Checks the editor's insert buttons for checkbox, number counter and image. Without premium each
 * tap only shows the premium toast. With premium each insert reaches the WebView as an
 * insertCustomHtml script. The image test registers a gallery, grants the storage permission the
 * app requests, and feeds picked files back through the activity result path. It then decodes the
 * base64 PNG from the script to check the inserted size. Since another script follows the image
 * insert, that test reads AppTestBase's full script list rather than only the last script.
 */
package com.telmevik.floatingnotekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.EditText;

import com.telmevik.floatingnotekeeper.customeditorfunctions.RichEditorCustomized;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditorInsertTest extends AppTestBase {

    private static String lastScript(RichEditorCustomized editor) {
        // Returns the last script ShadowWebView evaluated. When it is unchanged before and after
        // the taps, the taps sent nothing.
        return shadowOf(editor).getLastEvaluatedJavascript();
    }

    @Test
    public void insertsAreRefusedWithoutPremium() {
        MainActivity activity = startMain();
        RichEditorCustomized editor = activity.findViewById(R.id.editor);
        // Captured after start-up, so scripts sent while the page loaded don't affect the
        // comparison.
        String before = lastScript(editor);
        activity.findViewById(R.id.action_insert_checkbox).performClick();
        activity.findViewById(R.id.action_insert_numbercounter).performClick();
        activity.findViewById(R.id.action_insert_image).performClick();
        assertEquals(context.getString(R.string.toast_premium_function), ShadowToast.getTextOfLatestToast());
        // Exactly three toasts, one per tap, shows each button was refused separately and that
        // start-up showed none.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(before, lastScript(editor));
    }

    @Test
    public void checkboxAndCounterAreInsertedWithPremium() {
        buyPremium();
        MainActivity activity = startMain();
        RichEditorCustomized editor = activity.findViewById(R.id.editor);

        activity.findViewById(R.id.action_insert_checkbox).performClick();
        // With premium, a single tap sends the checkbox markup at once, with no dialog.
        assertTrue(lastScript(editor).startsWith("javascript:RE.insertCustomHtml('<input class=\"w3-check\""));

        activity.findViewById(R.id.action_insert_numbercounter).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's EditTexts in layout order. The first is the current count and the second
        // the final count, as the expected 2 / 5 markup confirms.
        List<EditText> fields = find(dialog.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("2");
        fields.get(1).setText("5");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the insert, posted after the dialog button, reach the WebView.
        idle(100);
        assertTrue(lastScript(editor).contains("<strong class=\"current-count\">2</strong> / <span class=\"final-count\">5</span>"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedImageIsScaledAndInsertedAsBase64Png() throws Exception {
        buyPremium();
        MainActivity activity = startMain();
        RichEditorCustomized editor = activity.findViewById(R.id.editor);
        // the device has a gallery
        ResolveInfo gallery = new ResolveInfo();
        // Registers an activity for ACTION_PICK on external image media, so package manager
        // queries for an image picker find one.
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);

        File picked = new File(context.getCacheDir(), "square.png");
        // A 300 by 300 square written as a PNG file. The assertions at the end expect it inserted
        // at 200 by 200.
        Bitmap square = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        square.eraseColor(0xff2196f3);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            square.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        activity.findViewById(R.id.action_insert_image).performClick();
        // the app asks for storage access, which its manifest declares, and the user grants it
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Exactly one permission is requested. The next assertion checks that the manifest
        // declares it, since Android does not grant permissions an app doesn't declare.
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(asked.requestedPermissions));
        assertTrue(List.of(context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).containsAll(List.of(asked.requestedPermissions)));
        // Robolectric shows no permission dialog and delivers no result, so the grant is applied
        // to the shadow application and the result callback is called by hand.
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent request = shadowOf(activity).getNextStartedActivity();
        // The picker is started with ACTION_GET_CONTENT, not the ACTION_PICK registered above.
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // a document that is no picture inserts nothing
        File text = new File(context.getCacheDir(), "list.txt");
        java.nio.file.Files.write(text.toPath(), "milk".getBytes());
        // receiveResult matches the result to the started intent, so the activity's result handler
        // runs with the file URI.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        // A text file decodes to no bitmap, so no script in the whole recorded list may contain an
        // insert.
        assertTrue(scripts(editor).stream().noneMatch(js -> js.contains("insertCustomHtml")));
        activity.findViewById(R.id.action_insert_image).performClick();
        // After the grant, the test expects the next started activity to be the picker again, with
        // no new permission request in between.
        request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle(100);

        List<String> given = scripts(editor);
        // reduce keeps the last matching script, in case more than one insert was sent.
        String insert = given.stream().filter(js -> js.contains("insertCustomHtml")).reduce((a, b) -> b).get();
        // The base64 body follows the word base64, a comma and a space. The pattern must include
        // that space or find fails.
        Matcher m = Pattern.compile("src=\"data:image/png;base64, ([A-Za-z0-9+/=]+)\"").matcher(insert);
        assertTrue(insert, m.find());
        byte[] png = Base64.decode(m.group(1), Base64.DEFAULT);
        Bitmap inserted = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(200, inserted.getWidth());
        assertEquals(200, inserted.getHeight());
        // The very last script is an opacity update, which is why the insert is searched for in
        // the full list.
        assertTrue(given.get(given.size() - 1).startsWith("javascript:RE.updateImageOpacity("));
    }
}
