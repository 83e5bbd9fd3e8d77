/*
 * Lists the saved note files and lets the user open, rename or delete one, or tick several for a
 * bulk delete. onCreate loads the file names into a RecyclerFilechooserAdapter, registers this
 * activity as its click listener and forwards search text to the adapter's filter. Row actions
 * arrive in onItemClick, keyed by ButtonClickType, and checkbox events keep checkedFilesList in
 * step for deleteAllSelectedFiles. Opening, a single delete and a non-empty bulk delete close the
 * screen. Renaming keeps it open and updates the adapter, the selection and the shared
 * DataSetPersistent and DataSetVolatile state.
 */
package com.telmevik.floatingnotekeeper.view.filemanager;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telmevik.floatingnotekeeper.MainActivity;
import com.telmevik.floatingnotekeeper.MyAppCompatActivity;
import com.telmevik.floatingnotekeeper.R;
import com.telmevik.floatingnotekeeper.appdata.DataSetPersistent;
import com.telmevik.floatingnotekeeper.appdata.DataSetVolatile;
import com.telmevik.floatingnotekeeper.persistentdatautils.KVFloatingNote;
import com.telmevik.floatingnotekeeper.persistentdatautils.SaveAndLoadUtils;
import com.telmevik.floatingnotekeeper.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements the adapter's click callback, so every row action is handled in onItemClick.
 */
public class FilemngrActivity extends MyAppCompatActivity implements RecyclerFilechooserAdapter.ItemClickListener {



    private RecyclerFilechooserAdapter adapter;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;

    private TextView textViewSelectedAmount;
    private TextView textViewAllSavedNotesHeadline;

    private TextView textViewBottomHintEmpty;

    private SearchView searchViewSavedNotes;

    private ImageButton imageButtonDeleteSelection;

    /**
     * Names ticked in the list, one entry per CHECK event; it is cleared in onCreate and read by
     * the bulk delete and the selection counter.
     */
    private ArrayList<String> checkedFilesList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Any exception during setup is only printed, so a failure midway leaves the screen partly
        // set up.
        try {
            setContentView(R.layout.content_filemngr);


            recyclerView = findViewById(R.id.recycler_chooser);
            recyclerView.setHasFixedSize(true);

            layoutManager = new LinearLayoutManager(this);

            recyclerView.setLayoutManager(layoutManager);

            // One list feeds both the adapter and the headline count; the adapter copies it into
            // its own lists.
            ArrayList<String> filesAvailableSaved = SaveAndLoadUtils.getAvailableNoteFilesS(this);


            adapter = new RecyclerFilechooserAdapter(this, filesAvailableSaved);
            adapter.setClickListener(this);
            recyclerView.setAdapter(adapter);



            imageButtonDeleteSelection = findViewById(R.id.imageButtonDeleteSelection);
            imageButtonDeleteSelection.setOnClickListener(new FilemngrOnClickListener(this)
            {
                @Override
                public void onClick(final View view)
                {
                    filemngrActivity.deleteAllSelectedFiles();
                }
            });

            textViewAllSavedNotesHeadline = findViewById(R.id.textViewAllSavedNotesHeadline);
            textViewSelectedAmount = findViewById(R.id.textViewSelectedAmount);
            textViewBottomHintEmpty = findViewById(R.id.textViewBottomHintEmpty);
            searchViewSavedNotes = findViewById(R.id.searchViewSavedNotes);

            String textFound = getResources().getString(R.string.filemngr_found_t_notes_headline);
            // The template's placeholder receives the number of saved files found, for example 3
            // for three files.
            String textFoundToDisplay = String.format(textFound, filesAvailableSaved.size());
            textViewAllSavedNotesHeadline.setText(textFoundToDisplay);


            checkedFilesList.clear();
            // Shows a count of zero right after the selection is cleared.
            updateTextViewSelectedAmount();

            // With no saved files the footer shows the "nothing saved" hint; otherwise it is
            // blanked.
            if(filesAvailableSaved.size() == 0)
            {
                textViewBottomHintEmpty.setText(getResources().getString(R.string.filemngr_nothing_saved_footer));
            } else {
                textViewBottomHintEmpty.setText("");
            }


            // filter on submit and on every change of the query
            searchViewSavedNotes.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(final String query)
                {
                    // Returning true marks the query as handled, so SearchView takes no default
                    // action; an empty query restores the full list inside the adapter.
                    adapter.filter(query, FilemngrActivity.this);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(final String newText)
                {
                    adapter.filter(newText, FilemngrActivity.this);
                    return true;
                }
            });






        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }



    /**
     * Deletes each checked name through SaveAndLoadUtils.deleteSingle and counts the successes,
     * then reports the outcome in a green toast and closes the screen. With nothing checked it
     * returns before any toast and leaves the screen open.
     */
    private void deleteAllSelectedFiles()
    {

        int amountSelectedFiles = checkedFilesList.size();
        if(amountSelectedFiles == 0)
        {
            return;
        }

        int removedCount = 0;
        // A failed deletion is only left out of removedCount and is not reported file by file.
        for(String filename : checkedFilesList)
        {
            boolean succ = SaveAndLoadUtils.deleteSingle(this, filename);
            if(succ)
            {
                removedCount++;
            }
        }

        final StringBuilder toastText = new StringBuilder();
        // Example: with 5 selected and 3 deleted, the partial template gets 3 and 5; with all 5
        // deleted, the full template gets 5. Both messages end with a period.
        if(removedCount < amountSelectedFiles)
        {
            String TEXT_TEMPLATE_PARTIALLY_SELECTED = getResources().getString(R.string.filemngr_deleted_s_out_of_t_selected_files);
            toastText.append(String.format(TEXT_TEMPLATE_PARTIALLY_SELECTED, removedCount, amountSelectedFiles));
        } else {
            String TEXT_TEMPLATE_SELECTED = getResources().getString(R.string.filemngr_deleted_selected_files);
            toastText.append(String.format(TEXT_TEMPLATE_SELECTED, removedCount));
        }
        toastText.append(".");

        CommonUtils.showToast(toastText.toString(), CommonUtils.OK_GREEN, this);

        // The adapter's rows are not removed here; the list is read from storage again the next
        // time this screen is created.
        finish();

    }




    /**
     * Fills the selection-counter template with the current size of checkedFilesList; it runs
     * after each change to that list and once in onCreate.
     */
    private void updateTextViewSelectedAmount()
    {
        String template = getResources().getString(R.string.filemngr_delete_x_selection);

        textViewSelectedAmount.setText(String.format(template, checkedFilesList.size()));
    }

    @Override
    public void onItemClick(final View view, final RecyclerFilechooserAdapter.ButtonClickType buttonClickType, final int itemPos)
    {
        final String buttonClickDetails = buttonClickType.toString();
        // itemPos comes from getAdapterPosition, so it indexes the adapter's current, possibly
        // filtered list.
        final String filename = adapter.getItem(itemPos);

        System.out.println(buttonClickDetails + ": You clicked " + filename + " on row number " + itemPos);

        switch(buttonClickType)
        {
            case DELETE:
                // A single delete reports success or failure in a toast and closes the screen
                // either way.
                boolean succeeded = SaveAndLoadUtils.deleteSingle(this, filename);
                if (succeeded) {
                    CommonUtils.showToast(getResources().getString(R.string.toast_deleted) + " " + filename + ".", CommonUtils.OK_GREEN, FilemngrActivity.this);
                } else {
                    CommonUtils.showToast(getResources().getString(R.string.toast_try_later) + " " + filename + ".", CommonUtils.ERR_RED, FilemngrActivity.this);
                }
                finish();
                break;

            case RENAME:

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // Captured for the dialog callback, which runs after this method has returned.
                final String oldFullFilename = filename;

                // The title shows the name with every ".txt" and ".fnt" occurrence removed.
                builder.setTitle(getResources().getString(R.string.rename_title) + " " + filename.replace(".txt", "").replace(".fnt", ""));
                final EditText input = new EditText(this);
                int inputTxtMode = InputType.TYPE_CLASS_TEXT;
                input.setInputType(inputTxtMode);
                final FilemngrActivity ctx = this;
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                        String userEnteredText = input.getText().toString();
                        // An empty entry closes the dialog without renaming anything.
                        if (!userEnteredText.equals(""))
                        {
                            // rename and show toast
                            String userEnteredTextRenamed = SaveAndLoadUtils.renameFile(ctx, filename, userEnteredText);

                            CommonUtils.showToast(getResources().getString(R.string.toast_renamed_file), CommonUtils.OK_GREEN, ctx);


                            // the list entry always carries the .fnt suffix
                            if(userEnteredTextRenamed.endsWith(".fnt"))
                            {
                                ctx.renamedItemSucessfullyFromPosStrToStr(itemPos, oldFullFilename, userEnteredTextRenamed);
                            } else {
                                ctx.renamedItemSucessfullyFromPosStrToStr(itemPos, oldFullFilename, userEnteredTextRenamed + ".fnt");
                            }

                            // The last used file comes from persistent settings; the check below
                            // accepts the old name with or without ".fnt" on either side.
                            String lastLoadedFile = DataSetPersistent.get().getLastSavedFile();


                            // if this is the actual last loaded file, reflect changes
                            if(filename.equals(lastLoadedFile) || (filename + ".fnt").equals(lastLoadedFile) || (lastLoadedFile + ".fnt").equals(filename))
                            {
                                // The stored name gets the ".fnt" suffix, as the list entry does,
                                // and the settings are written immediately.
                                if(userEnteredTextRenamed.endsWith(".fnt"))
                                {
                                    DataSetPersistent.get().setLastSavedLoadedUsedFile(userEnteredTextRenamed);
                                    DataSetPersistent.get().saveStartSettings(FilemngrActivity.this, SaveAndLoadUtils.SETTINGS_FILEPATH);
                                } else {
                                    DataSetPersistent.get().setLastSavedLoadedUsedFile(userEnteredTextRenamed + ".fnt");
                                    DataSetPersistent.get().saveStartSettings(FilemngrActivity.this, SaveAndLoadUtils.SETTINGS_FILEPATH);
                                }
                            }
                            // Compares the currently loaded name with the old name, both with
                            // ".fnt" and ".txt" stripped; the null check guards the calls on it.
                            // Unlike the persistent record, this value takes the returned name as
                            // it is.
                            if(DataSetVolatile.get().getCurrentlyLoadedFilename() != null  && DataSetVolatile.get().getCurrentlyLoadedFilename().replace(".fnt", "").replace(".txt", "").equals(filename.replace(".txt", "").replace(".fnt", "")))
                            {
                                DataSetVolatile.get().setCurrentlyLoadedFilename(userEnteredTextRenamed);
                            }
                        }


                        // The dialog is dismissed whether or not a rename happened.
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
                // The EditText is the dialog's only content and is read in the OK callback.
                builder.setView(input);

                builder.show();

                break;
            case OPEN:
                try {


                    // Loads the note into the selected slot, records it as the current and the
                    // last used file, saves the settings, then refreshes the main screen. A
                    // failure is printed and reported in a toast.
                    KVFloatingNote kvFlNtSaved = SaveAndLoadUtils.loadNote(this, filename);

                    DataSetVolatile.get().getMainActivity().resetLastOpenedInformationAndLockLiveEditSync();
                    // The loaded note replaces whatever note sits at the currently selected index.
                    DataSetVolatile.get().storeFloatingNoteObjectForIndex(kvFlNtSaved.note, DataSetVolatile.get().getSelectedIndex());

                    // The loaded kvFlNtSaved.key, not the clicked filename, becomes both the
                    // current and the last used name.
                    DataSetVolatile.get().setCurrentlyLoadedFilename(kvFlNtSaved.key);
                    DataSetPersistent.get().setLastSavedLoadedUsedFile(kvFlNtSaved.key);

                    DataSetPersistent.get().saveStartSettings(this, SaveAndLoadUtils.SETTINGS_FILEPATH);

                    DataSetVolatile.get().getMainActivity().refreshContent(MainActivity.RefreshOption.REFRESH_TEXT_LOAD_NEW_FROM_ACTIVE_NOTE, true);




                } catch (Exception e)
                {
                    e.printStackTrace();
                    CommonUtils.showToast(getResources().getString(R.string.toast_please_try_to_reload_and_try_again), CommonUtils.ERR_RED, this);
                }

                // The screen closes after both success and failure.
                this.finish();
                break;

            case CHECK:
                // CHECK adds the name without checking for an existing copy; UNCHECK below removes
                // every copy.
                checkedFilesList.add(filename);
                updateTextViewSelectedAmount();
                break;

            case UNCHECK:
                // remove every occurrence of the file
                while(checkedFilesList.remove(filename)) {
                }
                updateTextViewSelectedAmount();
                break;
        }
    }

    // only if done successfully
    private void renamedItemSucessfullyFromPosStrToStr(final int itemPos, final String oldName, final String userEnteredTextRenamed)
    {
        // Replaces every occurrence of the old name in checkedFilesList. The row is renamed only
        // if the adapter still shows the old name at that position, so a list that changed since
        // the click is not overwritten at the wrong row.
        String oldNameMatch = adapter.getItem(itemPos);
        Collections.replaceAll(checkedFilesList, oldName, userEnteredTextRenamed);
        if(oldNameMatch.equals(oldName))
        {
            adapter.setDataElementOnPosition(itemPos, userEnteredTextRenamed);
        }
    }

    /**
     * Listener base holding an activity reference; the bulk-delete button's listener uses it to
     * call deleteAllSelectedFiles.
     */
    abstract class FilemngrOnClickListener implements View.OnClickListener
    {

        FilemngrActivity filemngrActivity;

        public FilemngrOnClickListener(FilemngrActivity filemngrActivity)
        {
            this.filemngrActivity = filemngrActivity;
        }
    }
}
