package com.telmevik.floatingnotekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.telmevik.floatingnotekeeper.customeditorfunctions.RichEditorCustomized;
import com.telmevik.floatingnotekeeper.persistentdatautils.SaveAndLoadUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    private static void typeAndSave(MainActivity activity, String html) throws Exception {
        RichEditorCustomized editor = activity.findViewById(R.id.editor);
        activity.findViewById(R.id.floatingActionButtonSave).performClick();
        pageAnswers(editor, html);
    }

    @Test
    public void firstStartShowsWelcomeAndLaterStartReopensLastSavedNote() throws Exception {
        MainActivity first = startMain();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(context.getString(R.string.dialog_welcome_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_title)).getText().toString());
        typeAndSave(first, "Shopping<br>milk");
        first.finish();

        freshProcess();
        MainActivity later = startMain();
        RichEditorCustomized editor = later.findViewById(R.id.editor);
        assertEquals("Shopping<br>milk", editor.getHtml());
        assertEquals("Shopping", ((TextView) later.findViewById(R.id.textViewFilenameHeadline)).getText().toString());
    }

    @Test
    public void saveWritesFileNamedFromFirstLineAndNewStartsAnother() throws Exception {
        MainActivity activity = startMain();
        typeAndSave(activity, "Groceries<br>eggs");
        assertEquals(context.getString(R.string.toast_saved) + ": Groceries", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.buttonNewFile).performClick();
        idle(500);
        typeAndSave(activity, "Ideas<br>paint the fence");

        assertTrue(SaveAndLoadUtils.fileExists(context, "Groceries.fnt"));
        assertTrue(SaveAndLoadUtils.fileExists(context, "Ideas.fnt"));
        assertEquals("Ideas<br>paint the fence", SaveAndLoadUtils.loadNote(context, "Ideas.fnt").note.getMultilineText());
    }

    @Test
    public void savingAnEmptyNoteWritesNothing() throws Exception {
        MainActivity activity = startMain();
        typeAndSave(activity, "");
        assertEquals(context.getString(R.string.toast_nothing2save), ShadowToast.getTextOfLatestToast());
        assertTrue(SaveAndLoadUtils.getAvailableNoteFilesS(context).isEmpty());
    }
}
