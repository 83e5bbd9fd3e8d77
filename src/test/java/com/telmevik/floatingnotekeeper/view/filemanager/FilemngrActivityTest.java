/*
 * Runs FilemngrActivity against three saved notes. It is opened the way the sidebar opens it, and
 * its rows are read from the laid-out RecyclerView. Searching filters by note name and by note
 * text, and the row buttons open, rename and delete. The selection checkboxes drive bulk delete. A
 * checked state belongs to a note, not to a recycled row view, so it survives a search and returns
 * when the search is cleared.
 */
package com.telmevik.floatingnotekeeper.view.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.telmevik.floatingnotekeeper.AppTestBase;
import com.telmevik.floatingnotekeeper.MainActivity;
import com.telmevik.floatingnotekeeper.R;
import com.telmevik.floatingnotekeeper.appdata.FloatingNote;
import com.telmevik.floatingnotekeeper.customeditorfunctions.RichEditorCustomized;
import com.telmevik.floatingnotekeeper.persistentdatautils.SaveAndLoadUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilemngrActivityTest extends AppTestBase {

    private MainActivity main;
    private FilemngrActivity files;
    private RecyclerView list;

    @Before
    public void threeSavedNotes() {
        SaveAndLoadUtils.saveNote(context, "Apples", new FloatingNote("Apples<br>green ones"));
        SaveAndLoadUtils.saveNote(context, "Bread", new FloatingNote("Bread<br>rye"));
        SaveAndLoadUtils.saveNote(context, "Cheese", new FloatingNote("Cheese<br>from the market"));
        main = startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_files));
        // The activity is built from the Intent that MainActivity started, so it gets the same
        // extras as a real launch from the sidebar.
        files = Robolectric.buildActivity(FilemngrActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        list = files.findViewById(R.id.recycler_chooser);
        layout();
    }

    private void layout() {
        // RecyclerView only creates row views during layout, so every check runs an explicit
        // measure and layout. The 1000×2000 size is tall enough to show all three rows at once.
        idle(100);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
    }

    private List<String> shown() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows that are laid out count, so this is exactly what a user would see, in
            // display order.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }

    private int rowOf(String name) {
        // Returns -1 when the name is not among the shown rows.
        return shown().indexOf(name);
    }

    private void search(String query) {
        ((SearchView) files.findViewById(R.id.searchViewSavedNotes)).setQuery(query, false);
        layout();
    }

    @Test
    public void listsTheNotesAndSearchesNamesAndText() {
        List<String> names = shown();
        Collections.sort(names);
        assertEquals(List.of("Apples.fnt", "Bread.fnt", "Cheese.fnt"), names);
        assertEquals("3 saved notes", ((TextView) files.findViewById(R.id.textViewAllSavedNotesHeadline)).getText().toString());
        // "market" appears only in the text of Cheese, so this checks the search over note text;
        // "bre" matches the name Bread.
        search("market");
        assertEquals(List.of("Cheese.fnt"), shown());
        search("bre");
        assertEquals(List.of("Bread.fnt"), shown());
    }

    @Test
    public void openingANoteBringsItIntoTheMainEditor() {
        // Open loads the note into the main editor and finishes the file manager. The headline
        // shows the name without ".fnt".
        list.getChildAt(rowOf("Bread.fnt")).findViewById(R.id.tvOpenButton).performClick();
        assertTrue(files.isFinishing());
        assertEquals("Bread<br>rye", ((RichEditorCustomized) main.findViewById(R.id.editor)).getHtml());
        assertEquals("Bread", ((TextView) main.findViewById(R.id.textViewFilenameHeadline)).getText().toString());
    }

    @Test
    public void renameShowsTheNewNameAndSearchDoesNotBringBackTheOld() {
        list.getChildAt(rowOf("Apples.fnt")).findViewById(R.id.tvRenameButton).performClick();
        // The rename button opens an AlertDialog. Its first EditText takes the new name, and the
        // positive button applies it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.get(0).setText("Pears");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        layout();
        assertTrue(shown().contains("Pears.fnt"));
        assertTrue(SaveAndLoadUtils.fileExists(context, "Pears.fnt"));
        assertFalse(SaveAndLoadUtils.fileExists(context, "Apples.fnt"));

        // A search followed by clearing it rebuilds the list from the filter's source. The source
        // must have the new name too, or Apples would come back.
        search("p");
        search("");
        assertTrue(shown().contains("Pears.fnt"));
        assertFalse(shown().contains("Apples.fnt"));
    }

    @Test
    public void deletesOneNoteOrTheSelection() {
        list.getChildAt(rowOf("Cheese.fnt")).findViewById(R.id.tvDeleteButton).performClick();
        assertFalse(SaveAndLoadUtils.fileExists(context, "Cheese.fnt"));
        assertTrue(files.isFinishing());

        // Deleting one note finished the activity, so a new one is built, this time with no
        // Intent, to test deleting a selection.
        files = Robolectric.buildActivity(FilemngrActivity.class).setup().get();
        list = files.findViewById(R.id.recycler_chooser);
        layout();
        ((CheckBox) list.getChildAt(rowOf("Apples.fnt")).findViewById(R.id.tvcheckBox)).setChecked(true);
        ((CheckBox) list.getChildAt(rowOf("Bread.fnt")).findViewById(R.id.tvcheckBox)).setChecked(true);
        // The label counts the checked rows.
        assertEquals("Delete 2 selected", ((TextView) files.findViewById(R.id.textViewSelectedAmount)).getText().toString());
        files.findViewById(R.id.imageButtonDeleteSelection).performClick();
        assertTrue(SaveAndLoadUtils.getAvailableNoteFilesS(context).isEmpty());
    }

    @Test
    public void aRowShownForAnotherNoteAfterASearchIsNotChecked() {
        ((CheckBox) list.getChildAt(rowOf("Apples.fnt")).findViewById(R.id.tvcheckBox)).setChecked(true);
        // Bread may be shown in the row view that held Apples. It must show its own unchecked
        // state, and clearing the search must bring Apples back still checked.
        search("rye");
        assertEquals(List.of("Bread.fnt"), shown());
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.tvcheckBox)).isChecked());
        search("");
        assertTrue(((CheckBox) list.getChildAt(rowOf("Apples.fnt")).findViewById(R.id.tvcheckBox)).isChecked());
    }
}
