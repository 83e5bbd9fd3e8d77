package com.telmevik.floatingnotekeeper.appdata;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * to delete cached files from last time to be used
 */
public class CacheTempFilesCleanupHelper {
    /**
     * One shared instance created on the first getINSTANCE call; every caller works on the same
     * tracking map.
     */
    private static CacheTempFilesCleanupHelper INSTANCE;

    /**
     * maps mTimestamp -> file_path
     */
    private Map<Long, String> cacheTempFilesMap;
    /**
     * Threshold in seconds; it is multiplied by 1000 against millisecond keys, so the default 120
     * means 120000 ms.
     */
    public int DELETE_CACHE_FILES_OLDER_THAN_SECONDS = 120; //default 2 mins

    private CacheTempFilesCleanupHelper () {
        cacheTempFilesMap = new HashMap<>();
    }

    public static CacheTempFilesCleanupHelper getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new CacheTempFilesCleanupHelper();
        }
        return INSTANCE;
    }

    public void addToCacheFileList(String file_path_in_cache) {
        // The key is the current millisecond; a path added in a millisecond already taken gets the
        // next free one. A path added again loses its old entry, so its age counts from this add.
        // Every add also sweeps entries older than the threshold.
        cacheTempFilesMap.values().removeAll(java.util.Collections.singleton(file_path_in_cache));
        long key = System.currentTimeMillis();
        while (cacheTempFilesMap.containsKey(key)) key++;
        cacheTempFilesMap.put(key, file_path_in_cache);
        deleteCacheFilesOlderThanX();
    }

    /**
     * safely delete a file from cache which we know is not needed anymore
     */
    public void deleteCacheFileByFilepath(String filepath) {
        try {
            List<Long> keys_to_be_file_deleted = new ArrayList<>();

            for (Map.Entry<Long, String> entry : cacheTempFilesMap.entrySet()) {
                String value = entry.getValue();

                // Case is ignored, and every entry with this path is collected, not just the
                // first.
                if (filepath.equalsIgnoreCase(value)) {
                    keys_to_be_file_deleted.add(entry.getKey());
                }
            }

            deleteFilesFromListOfKeys(keys_to_be_file_deleted);
        } catch (Exception e) {
            System.out.println("ERR in Cache Files Cleanup Routine.");
            e.printStackTrace();
        }
    }

    /**
     * delete all the files saved so far to the temp cache and older than X seconds
     */
    public void deleteCacheFilesOlderThanX() {
        try {
            List<Long> keys_to_be_file_deleted = new ArrayList<>();

            for (Map.Entry<Long, String> entry : cacheTempFilesMap.entrySet()) {
                Long key = entry.getKey();

                // Cutoff is now minus the threshold. For example, now = 1,000,000 ms with 120 s
                // gives 880,000, and entries stamped before that are deleted.
                long timediff = System.currentTimeMillis() - DELETE_CACHE_FILES_OLDER_THAN_SECONDS * 1000;
                if (timediff > key) {
                    keys_to_be_file_deleted.add(key);
                }
            }

            deleteFilesFromListOfKeys(keys_to_be_file_deleted);
        } catch (Exception e) {
            System.out.println("ERR in Cache Files Cleanup Routine.");
            e.printStackTrace();
        }
    }

    /**
     * helper method to physically delete the file from the cache
     */
    private void deleteFilesFromListOfKeys(List<Long> keys_to_be_file_deleted /*List of the mTimestamps*/) {
        try {
            for (long key : keys_to_be_file_deleted) {
                // Map entries stay in place after the file is deleted, so later sweeps see the
                // same keys again. A missing key makes get return null, and the exception ends
                // this batch.
                boolean successfully_deleted_from_cache = new File(cacheTempFilesMap.get(key)).delete();

                System.out.println("\tcache file (" + cacheTempFilesMap.get(key) + ") deleted: " + successfully_deleted_from_cache);
            }
        } catch (Exception e) {
            System.out.println("ERR in Cache Files Cleanup Routine.");
            e.printStackTrace();
        }
    }

    /**
     * if for whatver reason there are stragglers laying around, this will look in the cache directory
     * and search all files which were used before. if a file was not found in the CacheTempFilesCleanupHelper, it is
     * safe to delete
     */
    public void deleteForgottenCacheFiles(Context applicationCtx) {
        // Walks the whole app cache directory, subdirectories included. Untracked files are
        // deleted, but directories are always kept.
        recurseDeleteForgottenCacheFiles(new File(applicationCtx.getCacheDir().getPath()));
    }

    /**
     * recurse into each dir
     * test each file
     */
    private void recurseDeleteForgottenCacheFiles(File action_frag_cache_dir) {
        try {
            // list() returns null when the path cannot be listed. The exception is caught below
            // and stops only this directory's walk, not the parent's.
            for (String s : action_frag_cache_dir.list()) {
                File file = new File(action_frag_cache_dir, s);

                if (file.isFile()) {
                    String filename = file.getName();

                    boolean found_in_compare_list = false;
                    for (Map.Entry<Long, String> e : cacheTempFilesMap.entrySet()) {
                        // A file is kept when any tracked path contains its name, ignoring case. A
                        // name that matches only part of a tracked path also keeps it.
                        if (e.getValue().toLowerCase().contains((filename.toLowerCase()))) {
                            found_in_compare_list = true;
                            break;
                        }
                    }

                    if (!found_in_compare_list) {
                        //not in the files to cleanup list, delete
                        file.delete();
                    }
                }
                else if (file.isDirectory()) {
                    recurseDeleteForgottenCacheFiles(file);
                }
            }
        } catch (Exception e) {
            System.out.println("ERR in Cache Files Cleanup Routine.");
            e.printStackTrace();
        }
    }
}
