/*
 * Runs one settings session from start to end. The test saves a note, restarts so that
 * MainActivity reopens it as the active note, and opens settings from the sidebar. It then changes
 * the background colour, opacity, text colour and text size, checking the live preview after each
 * change with a 700 ms wait. Saving must finish the activity, apply the colour and size to the
 * active note, and write the colour into the settings file.
 */
package com.telmevik.floatingnotekeeper.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.telmevik.floatingnotekeeper.AppTestBase;
import com.telmevik.floatingnotekeeper.MainActivity;
import com.telmevik.floatingnotekeeper.R;
import com.telmevik.floatingnotekeeper.appdata.DataSetVolatile;
import com.telmevik.floatingnotekeeper.customeditorfunctions.RichEditorCustomized;
import com.telmevik.floatingnotekeeper.persistentdatautils.SaveAndLoadUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsActivityTest extends AppTestBase {

    /**
     * Reads the background of the single view in the preview layout. Asserting one child first
     * makes sure the preview was replaced rather than added to, and the cast fails if the
     * background is not a plain ColorDrawable.
     */
    private static int previewBackground(SettingsActivity settings) {
        LinearLayout viewer = settings.findViewById(R.id.LinLayoutFloatingNoteTest);
        assertEquals(1, viewer.getChildCount());
        return ((ColorDrawable) viewer.getChildAt(0).getBackground()).getColor();
    }

    @Test
    public void defaultLookIsPreviewedSavedAndAppliedToTheActiveNote() throws Exception {
        MainActivity first = startMain();
        first.findViewById(R.id.floatingActionButtonSave).performClick();
        // The note is saved under the name Groceries before the restart, so the next MainActivity
        // has a note to reopen.
        pageAnswers(first.findViewById(R.id.editor), "Groceries");
        freshProcess();
        MainActivity main = startMain(); // reopens the note: it is the active one
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle(100);

        ColorPicker picker = settings.findViewById(R.id.picker);
        // The packed ARGB value with alpha 200 and RGB 30, 120, 200; the preview must show exactly
        // this int.
        int background = Color.argb(200, 30, 120, 200);
        picker.setColor(background);
        idle(700);
        assertEquals(background, previewBackground(settings));

        ((OpacityBar) settings.findViewById(R.id.opacitybar)).setOpacity(120);
        idle(700);
        // Only the alpha is compared, and it must equal the 120 given to the opacity bar.
        assertEquals(120, Color.alpha(previewBackground(settings)));

        // Points the picker at the primary text colour, so the next setColor changes text rather
        // than background.
        settings.findViewById(R.id.textTextColorPrimaryClickable).performClick();
        idle(100);
        picker.setColor(Color.rgb(200, 0, 0));
        idle(700);
        RichEditorCustomized preview = find(settings.findViewById(R.id.LinLayoutFloatingNoteTest), RichEditorCustomized.class).get(0);
        pageLoaded(preview);
        // 200 is 0xC8 in hex, so rgb(200, 0, 0) becomes #C80000 in the script that the preview
        // editor must have run.
        assertTrue(scripts(preview).contains("javascript:RE.setBaseTextColor('#C80000');"));

        settings.findViewById(R.id.buttonTextSize).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Sets 30 in the size dialog, and the positive button confirms it; the note must end with
        // exactly 30.
        find(dialog.getCustomView(), NumberPicker.class).get(0).setValue(30);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        settings.findViewById(R.id.buttonSaveSettings).performClick();
        assertTrue(settings.isFinishing());

        assertEquals(Color.rgb(200, 0, 0), DataSetVolatile.get().getActiveFloatingNote().getFOREGROUND_COLOR());
        assertEquals(30, DataSetVolatile.get().getActiveFloatingNote().getTEXT_FONT_SIZE());
        String file = SaveAndLoadUtils.loadRaw(context, "FlNtKpr_settings.fnk");
        // The colour is searched for as its decimal int: 0xFFC80000 prints as -3670016.
        assertTrue(file, file.contains(String.valueOf(Color.rgb(200, 0, 0))));
    }
}
