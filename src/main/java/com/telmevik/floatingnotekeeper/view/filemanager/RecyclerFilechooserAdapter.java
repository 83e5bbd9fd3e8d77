/*
 * Backs the saved-notes list with four pieces of state: the shown names, a full copy to restore
 * after filtering, the set of checked names and a time-limited cache of each note's text. Rows
 * forward open, rename, delete and checkbox events, with their position, to a single
 * ItemClickListener. filter rebuilds the shown list from the full copy by matching the query
 * against the file name or the note's plain text. It loads a note from storage when its cached
 * text is missing or older than 30 seconds. The binding flag keeps checkbox changes made during
 * binding from being reported as user clicks.
 */
package com.telmevik.floatingnotekeeper.view.filemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telmevik.floatingnotekeeper.R;
import com.telmevik.floatingnotekeeper.customeditorfunctions.CustomEditorFunctionUtil;
import com.telmevik.floatingnotekeeper.persistentdatautils.KVFloatingNote;
import com.telmevik.floatingnotekeeper.persistentdatautils.SaveAndLoadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecyclerFilechooserAdapter extends RecyclerView.Adapter<RecyclerFilechooserAdapter.MyViewHolder> {


    // cached full text of a note, used by the search filter
    private class FulltextCache {
        public String fulltext;
        /**
         * Set when the entry is created, so its age counts from the note load.
         */
        private long savedAtTime = System.currentTimeMillis();

        /**
         * An entry is outdated once more than 30,000 ms have passed: created at 1,000 ms, it is
         * still valid at 31,000 and outdated at 31,001.
         */
        private static final int CACHE_TIMEOUT_MILLIS = 30_000;

        public boolean isCacheOutdated()
        {
            return System.currentTimeMillis() - this.savedAtTime > CACHE_TIMEOUT_MILLIS;
        }
    }

    /**
     * Rows currently shown; filter rebuilds this list.
     */
    private ArrayList<String> itemsMyDatasetCurrent;
    /**
     * Every name given at construction, which filter reads from; renames are written here too.
     */
    private ArrayList<String> itemsMyDatasetAllForFilterRestore;

    private LayoutInflater mInflater;

    /**
     * Keyed by the file name as listed, while lookups compare names with ".fnt" removed.
     */
    private Map<String, FulltextCache> mapCacheItemsNoteFulltext = new HashMap<>();

    private ItemClickListener mClickListener;

    /** The checked names, so that a row shows its own note's state when it is bound again. */
    private Set<String> checkedItems = new HashSet<>();
    /**
     * True only while onBindViewHolder sets a checkbox, so the change listener ignores that
     * programmatic change.
     */
    private boolean binding = false;


    /**
     * Replaces the name in the shown list and in the unfiltered list, so a later filter shows the
     * new name.
     */
    public void setDataElementOnPosition(int itemPos, String userEnteredTextRenamed)
    {
        // Looks up the old name in the full list before the shown list changes; if the name is
        // absent, indexOf gives -1 and set throws IndexOutOfBoundsException.
        itemsMyDatasetAllForFilterRestore.set(itemsMyDatasetAllForFilterRestore.indexOf(itemsMyDatasetCurrent.get(itemPos)), userEnteredTextRenamed);
        // A checked old name is replaced by the new name, so the row stays ticked.
        if (checkedItems.remove(itemsMyDatasetCurrent.get(itemPos))) checkedItems.add(userEnteredTextRenamed);
        itemsMyDatasetCurrent.set(itemPos, userEnteredTextRenamed); // replace element
        notifyItemChanged(itemPos);
    }

    // data is passed into the constructor
    public RecyclerFilechooserAdapter(Context context, ArrayList<String> data)
    {
        this.mInflater = LayoutInflater.from(context);
        // Both lists are new copies of data, so later changes to the caller's list do not reach
        // the adapter.
        this.itemsMyDatasetCurrent = new ArrayList<>();
        this.itemsMyDatasetCurrent.addAll(data);

        this.itemsMyDatasetAllForFilterRestore = new ArrayList<>();
        this.itemsMyDatasetAllForFilterRestore.addAll(data);
    }

    // inflates the row layout from xml when needed
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = mInflater.inflate(R.layout.recyclerview_row, parent, false);
        return new MyViewHolder(view);
    }

    // binds the name and its checked state to each row
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position)
    {
        String item = itemsMyDatasetCurrent.get(position);
        holder.mTextView.setText(item);
        // Without the flag, setChecked on a recycled row would fire the listener and report a
        // CHECK or UNCHECK the user never made.
        binding = true;
        holder.mCheckBox.setChecked(checkedItems.contains(item));
        binding = false;
    }

    // total number of rows
    @Override
    public int getItemCount()
    {
        return itemsMyDatasetCurrent.size();
    }



    /**
     * Listeners read getAdapterPosition at click time, so a recycled holder reports the row it
     * currently shows.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        public TextView mTextView;
        public ImageButton mButtonOpen;
        public ImageButton mButtonRename;
        public ImageButton mButtonDelete;
        public CheckBox mCheckBox;

        public MyViewHolder(View itemView)
        {
            super(itemView);

            // Shared by the name text and the open button, so tapping either one opens the note.
            View.OnClickListener onOpenClick = new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {

                    if (mClickListener != null)
                    {
                        mClickListener.onItemClick(view, ButtonClickType.OPEN, getAdapterPosition());
                    }
                }
            };

            View.OnClickListener onDeleteClick = new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {

                    if (mClickListener != null)
                    {
                        mClickListener.onItemClick(view, ButtonClickType.DELETE, getAdapterPosition());
                    }
                }
            };

            View.OnClickListener onRenameClick = new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    if (mClickListener != null)
                    {
                        mClickListener.onItemClick(view, ButtonClickType.RENAME, getAdapterPosition());
                    }
                }
            };

            CompoundButton.OnCheckedChangeListener onCheckedChanged = new CompoundButton.OnCheckedChangeListener()
            {

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                {
                    if (binding)
                    {
                        return;
                    }
                    // The set changes even with no listener attached, so the row shows the same
                    // state when it is bound again.
                    if (b) checkedItems.add(getItem(getAdapterPosition())); else checkedItems.remove(getItem(getAdapterPosition()));
                    if (mClickListener != null)
                    {
                        // isChecked equals b here, so a tick reports CHECK and an untick reports
                        // UNCHECK.
                        if (compoundButton.isChecked())
                        {
                            mClickListener.onItemClick(compoundButton, ButtonClickType.CHECK, getAdapterPosition());
                        }
                        else
                        {
                            mClickListener.onItemClick(compoundButton, ButtonClickType.UNCHECK, getAdapterPosition());
                        }
                    }

                }

            };

            mTextView = itemView.findViewById(R.id.tvName);
            mTextView.setOnClickListener(onOpenClick);

            mButtonOpen = itemView.findViewById(R.id.tvOpenButton);
            mButtonOpen.setOnClickListener(onOpenClick);

            mButtonRename = itemView.findViewById(R.id.tvRenameButton);
            mButtonRename.setOnClickListener(onRenameClick);

            mButtonDelete = itemView.findViewById(R.id.tvDeleteButton);
            mButtonDelete.setOnClickListener(onDeleteClick);

            mCheckBox = itemView.findViewById(R.id.tvcheckBox);
            mCheckBox.setOnCheckedChangeListener(onCheckedChanged);


        }


        }

    // convenience method for getting data at click position
    String getItem(int id)
    {
        // Indexes the shown, possibly filtered list, not the full one.
        return itemsMyDatasetCurrent.get(id);
    }


    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener)
    {
        this.mClickListener = itemClickListener;
    }



    /**
     * Runs on the caller's thread and reads uncached notes from storage while it works.
     */
    public synchronized void filter(String charText, final Context context) {
        itemsMyDatasetCurrent.clear();

        // An empty query shows every name without touching the cache.
        if(charText.isEmpty())
        {
            // restore all items
            itemsMyDatasetCurrent.addAll(itemsMyDatasetAllForFilterRestore);
        } else {

            for (String key : itemsMyDatasetAllForFilterRestore)
            {

                // look for a cached, not outdated full text of this note; collect outdated entries on the way
                FulltextCache resultFullTextCacheNote = null;

                List< String> expiredKeys = new ArrayList<>();

                for(Map.Entry<String, FulltextCache> entry : mapCacheItemsNoteFulltext.entrySet())
                {
                    // replaceAll treats ".fnt" as a regular expression, in which the dot matches
                    // any character, so any character followed by "fnt" is removed from both names
                    // before they are compared.
                    if(key.replaceAll(".fnt", "").equals(entry.getKey().replaceAll(".fnt", "")) && !entry.getValue().isCacheOutdated())
                    {
                        resultFullTextCacheNote = entry.getValue();
                        break;
                    } else {
                        // The loop stops at the first valid match, so outdated entries after it
                        // are only collected on a later call.
                        if(entry.getValue().isCacheOutdated())
                        {
                              expiredKeys.add(entry.getKey());
                        }
                    }
                }
                // remove outdated entries after iterating
                for (String expiredKey : expiredKeys) {
                    mapCacheItemsNoteFulltext.remove(expiredKey);
                }

                // A failed load is printed and leaves resultFullTextCacheNote null, so the name
                // drops out of the results even if the name itself matches.
                if(resultFullTextCacheNote == null)
                {

                    // load the note from file and cache its full text
                    KVFloatingNote kvFlNtUnsynced = KVFloatingNote.getEmptyKFFloatingNoteDummy();
                    try {
                        kvFlNtUnsynced = SaveAndLoadUtils.loadNote(context, key);

                        FulltextCache cacheNew = new FulltextCache();
                        cacheNew.fulltext = kvFlNtUnsynced.note.getMultilineText();
                        // Stored under the listed name; a new entry for the same key replaces the
                        // old one.
                        mapCacheItemsNoteFulltext.put(key, cacheNew);
                        resultFullTextCacheNote = cacheNew;
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }



                // match against the file name or the plain text of the note
                if(resultFullTextCacheNote != null && (key.toLowerCase().contains(charText.toLowerCase()) ||
                                CustomEditorFunctionUtil.getPlaintextFromHtml(resultFullTextCacheNote.fulltext).toLowerCase().contains(charText.toLowerCase())) )


                {
                    // Matching is case-insensitive on both the name and the HTML-stripped text;
                    // for example, the query "Shop" matches a file "shopping.fnt" or a note
                    // containing "SHOP".
                    itemsMyDatasetCurrent.add(key);
                }
            }
        }

        // Refreshes all rows, since the shown list may have changed at any position.
        notifyDataSetChanged();

    }



    // parent activity will implement this method to respond to click events
    public interface ItemClickListener
    {
        /**
         * itemPos is the adapter position at click time and can be RecyclerView.NO_POSITION (-1)
         * if the row was being removed.
         */
        void onItemClick(View view, ButtonClickType clickType, int itemPos);
    }

    /**
     * Tells the listener which control fired: one of the three row buttons or one of the
     * checkbox's two states.
     */
    public enum ButtonClickType {
        OPEN,
        DELETE,
        RENAME,
        CHECK,
        UNCHECK;
    }

}
