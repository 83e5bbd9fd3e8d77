/*
 * Starts MainActivity without AppTestBase's reset and lets the main looper run for three seconds.
 * It then draws the window's decor view into a PNG file and prints every visible, non-empty text
 * in it. If the latest dialog is still showing, the dialog's window gets the same treatment under
 * a path with -dialog added before the extension. The output path comes from the screenshot system
 * property, with a default under target.
 */
package com.telmevik.floatingnotekeeper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as the launcher does: MainActivity set up and resumed under Robolectric. Saves a
 * screenshot of its window (and of a dialog it shows) and prints the texts on screen.
 * Run: mvn test -Dtest=StartApp [-Dscreenshot=target/screenshot.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three seconds of looper time lets delayed start-up work, such as dialogs posted after
        // launch, appear before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        String path = System.getProperty("screenshot", "target/screenshot.png");
        save(activity.getWindow().getDecorView(), path);
        System.out.println("Screenshot: " + new File(path).getAbsolutePath());
        System.out.println("Texts on screen:");
        printTexts(activity.getWindow().getDecorView());

        // getLatestDialog returns null when no dialog was ever created, so both the null check and
        // isShowing are needed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            String dialogPath = path.replace(".png", "-dialog.png");
            save(dialog.getWindow().getDecorView(), dialogPath);
            System.out.println("Dialog screenshot: " + new File(dialogPath).getAbsolutePath());
            System.out.println("Texts in the dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    private static void save(View view, String path) throws Exception {
        // A view that was never laid out has zero size, which createBitmap rejects. Math.max keeps
        // the bitmap at least 1 by 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The absolute file is used so a bare file name still has a parent folder to create.
        new File(path).getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // A hidden or gone view ends the walk there, so texts inside it are never printed even if
        // they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews with non-empty text are printed, indented by two spaces, in pre-order
        // layout order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
