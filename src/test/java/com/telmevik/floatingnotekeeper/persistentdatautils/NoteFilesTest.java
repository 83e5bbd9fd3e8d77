/*
 * Covers local note storage in SaveAndLoadUtils. It checks the refusal of empty content and empty
 * names, the free note limit and its lifting by premium, and how unique names are built. It checks
 * the hashtable file that records one line per note with an MD5 and a removed flag. It checks the
 * migration of old .txt files and older JSON versions to the current .fnt format. It also checks
 * the round trip of the persistent settings file and the image-fitting arithmetic in CommonUtils.
 */
package com.telmevik.floatingnotekeeper.persistentdatautils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.telmevik.floatingnotekeeper.AppTestBase;
import com.telmevik.floatingnotekeeper.MyAppCompatActivity;
import com.telmevik.floatingnotekeeper.appdata.DataSetPersistent;
import com.telmevik.floatingnotekeeper.appdata.DataSetVolatile;
import com.telmevik.floatingnotekeeper.appdata.FloatingNote;
import com.telmevik.floatingnotekeeper.utils.CReturn;
import com.telmevik.floatingnotekeeper.utils.CommonUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import games.moisoni.google_iab.BillingConnector;

public class NoteFilesTest extends AppTestBase {

    /**
     * Reads the raw hashtable file and parses it into lines, so each assertion sees what is
     * actually stored on disk.
     */
    private List<SaveAndLoadUtils.HashtableLine> table() {
        return SaveAndLoadUtils.parseStringAsRepoHashtable(SaveAndLoadUtils.loadRaw(context, SaveAndLoadUtils.HASHTABLE_FILEPATH));
    }

    @Test
    public void emptyNotesAndNamesAreRefused() {
        // An empty line list is refused with a false value and a message; nothing is written, as
        // the empty note list below shows.
        CReturn<Boolean> empty = SaveAndLoadUtils.saveRaw(context, "Nothing", new ArrayList<>(), false);
        assertFalse(empty.value);
        assertEquals("empty content could not be saved", empty.message);
        CReturn<Boolean> noName = SaveAndLoadUtils.saveNote(context, "", new FloatingNote("text"));
        assertEquals("empty filename could not be saved", noName.message);
        assertTrue(SaveAndLoadUtils.getAvailableNoteFilesS(context).isEmpty());
    }

    @Test
    public void freeUsersKeepFifteenNotesAndPremiumMore() {
        for (int i = 1; i <= 15; i++) {
            assertTrue(SaveAndLoadUtils.saveNote(context, "Note " + i, new FloatingNote("text " + i)).value);
        }
        // Fifteen saves succeed, so the sixteenth is the first one over the free limit.
        CReturn<Boolean> sixteenth = SaveAndLoadUtils.saveNote(context, "Note 16", new FloatingNote("text 16"));
        assertFalse(sixteenth.value);
        assertEquals("free filelimit reached - consider to buy premium", sixteenth.message);

        // Marking the purchase alone does not change the app. startMain has to run so the app
        // reads the purchase, and only then does ownPremium become true and the sixteenth save
        // succeed.
        BillingConnector.markPurchased(MyAppCompatActivity.SKU_PREMIUM_LIFETIME);
        startMain(); // the app learns of the purchase from the store
        assertTrue(DataSetVolatile.get().ownPremium());
        assertTrue(SaveAndLoadUtils.saveNote(context, "Note 16", new FloatingNote("text 16")).value);
        assertEquals(16, SaveAndLoadUtils.getAvailableNoteFilesS(context).size());
    }

    @Test
    public void newNamesAreUniqueIgnoringCaseAndFreeOfReservedCharacters() {
        SaveAndLoadUtils.saveNote(context, "Todo", new FloatingNote("a"));
        SaveAndLoadUtils.saveNote(context, "todo (1)", new FloatingNote("b"));
        assertEquals("TODO (2)", SaveAndLoadUtils.transformFilenameToGuaranteedNewFilename(context, "TODO"));
        // Each of / and : is replaced by an underscore.
        assertEquals("a_b_c", SaveAndLoadUtils.transformFilenameToGuaranteedNewFilename(context, "a/b:c"));
        // an old .txt note keeps its name and its text when a note is renamed to its title
        SaveAndLoadUtils.saveRaw(context, "Old.txt", Arrays.asList("old text"), false);
        assertEquals("Old (1)", SaveAndLoadUtils.renameFile(context, "Old.txt", "Old"));
        // The text is carried over to the new .fnt file under the new name.
        assertEquals("old text", SaveAndLoadUtils.loadRaw(context, "Old (1).fnt"));
    }

    @Test
    public void theTableKeepsOneLinePerNoteAndMarksDeletedNotes() {
        SaveAndLoadUtils.saveNote(context, "One", new FloatingNote("one"));
        SaveAndLoadUtils.saveNote(context, "Two", new FloatingNote("two"));
        SaveAndLoadUtils.saveNote(context, "One", new FloatingNote("one, changed"));
        List<SaveAndLoadUtils.HashtableLine> lines = table();
        // Saving One a second time moves its line to the end instead of adding a second line, so
        // the order becomes Two, One.
        assertEquals(List.of("Two.fnt", "One.fnt"), lines.stream().map(line -> line.filename).toList());
        assertEquals(CommonUtils.getMd5(SaveAndLoadUtils.loadRaw(context, "One.fnt")), lines.get(1).md5);

        SaveAndLoadUtils.deleteSingle(context, "One.fnt");
        // After deleteSingle, the last line is One.fnt with removed set, so a sync can tell that
        // the note was deleted.
        SaveAndLoadUtils.HashtableLine last = table().get(table().size() - 1);
        assertEquals("One.fnt", last.filename);
        assertTrue(last.removed);
    }

    @Test
    public void oldPlainTextAndJsonNotesLoadAndBecomeFntNotes() throws Exception {
        SaveAndLoadUtils.saveRaw(context, "Plain.txt", Arrays.asList("milk", "bread"), false);
        // The note is asked for without an extension. It is found as Plain.txt, its lines are
        // joined with "\n", and it is stored as Plain.fnt, the key that is returned, while the
        // .txt file is removed.
        KVFloatingNote plain = SaveAndLoadUtils.loadNote(context, "Plain");
        assertEquals("Plain.fnt", plain.key);
        assertEquals("milk\nbread", plain.note.getMultilineText());
        assertFalse(SaveAndLoadUtils.fileExists(context, "Plain.txt"));
        assertTrue(SaveAndLoadUtils.fileExists(context, "Plain.fnt"));

        SaveAndLoadUtils.saveRaw(context, "List.fnt", new ArrayList<>(List.of(
                "{\"version\":2,\"multilineText\":\"#milk\\n-bread <3\",\"useCheckboxStyle\":true}")), false);
        KVFloatingNote v2 = SaveAndLoadUtils.loadNote(context, "List.fnt");
        assertEquals(3, v2.note.getVersion());
        String html = v2.note.getMultilineText();
        assertTrue(html, html.matches("<input [^>]*checked=\"checked\"/>milk<br><input [^>]*/>bread &lt;3"));
        assertEquals(3, SaveAndLoadUtils.loadNote(context, "List.fnt").note.getVersion());

        SaveAndLoadUtils.saveRaw(context, "Plus.fnt", new ArrayList<>(List.of(
                "{\"version\":1,\"multilineText\":\"+milk + honey\\n-bread\",\"useCheckboxStyle\":true}")), false);
        html = SaveAndLoadUtils.loadNote(context, "Plus.fnt").note.getMultilineText();
        assertTrue(html, html.matches("<input [^>]*checked=\"checked\"/>milk \\+ honey<br><input [^>]*/>bread"));
    }

    @Test
    public void theSettingsFileIsWrittenAndReadBack() throws Exception {
        // An ARGB colour, a font size and a last file: three settings of different types, all put
        // through one save and load.
        DataSetPersistent.get().changeFG(0xff112233);
        DataSetPersistent.get().setLastEditorFontSize(33);
        DataSetPersistent.get().setLastSavedLoadedUsedFile("Shopping.fnt");
        assertTrue(DataSetPersistent.get().saveStartSettings(context, "FlNtKpr_settings.fnk"));

        // freshProcess drops the in-memory settings, so the values below can only come from the
        // file that was written.
        freshProcess();
        DataSetPersistent.get().tryLoadFirstStartSettings(context, "FlNtKpr_settings.fnk");
        assertEquals(0xff112233, DataSetPersistent.get().getLastForegroundColorSetting());
        assertEquals(33, DataSetPersistent.get().getLastEditorFontSize());
        assertEquals("Shopping.fnt", DataSetPersistent.get().getLastSavedFile());
    }

    @Test
    public void picturesAreFittedIntoTheBoxKeepingTheirShape() {
        // The first two arguments are the 200×200 box. A 100×50 picture already fits and is not
        // enlarged. 200×100 fits exactly. 200×400 is halved to 100×200, and 800×200 is quartered
        // to 200×50; in each case the aspect ratio is kept.
        assertEquals(new Point(100, 50), CommonUtils.fitDimensions(200, 200, 100, 50));
        assertEquals(new Point(200, 100), CommonUtils.fitDimensions(200, 200, 200, 100));
        assertEquals(new Point(100, 200), CommonUtils.fitDimensions(200, 200, 200, 400));
        assertEquals(new Point(200, 50), CommonUtils.fitDimensions(200, 200, 800, 200));
    }
}
