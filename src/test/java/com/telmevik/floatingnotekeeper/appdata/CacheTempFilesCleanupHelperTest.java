/*
 * Checks the cache sweep on the shared CacheTempFilesCleanupHelper singleton. A temp file is
 * registered and aged past the limit, so the sweep deletes it. It is then rewritten at the same
 * path and registered again, and it must still be on disk.
 */
package com.telmevik.floatingnotekeeper.appdata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** Each Drive upload copies its file to the same cache path; the sweep may take only old copies. */
public class CacheTempFilesCleanupHelperTest {

    @Test
    public void aPathRegisteredAgainKeepsItsNewFileThroughTheSweep() throws Exception {
        CacheTempFilesCleanupHelper cache = CacheTempFilesCleanupHelper.getINSTANCE();
        // The limit is set on the singleton itself, so it stays set for any later test that uses
        // getINSTANCE in the same JVM.
        cache.DELETE_CACHE_FILES_OLDER_THAN_SECONDS = 1;
        File upload = File.createTempFile("FlNtKpr_hashes", ".fnk");

        cache.addToCacheFileList(upload.getPath());
        // 1100 ms is just over the 1 s limit set above, so the file is surely old enough when
        // deleteCacheFilesOlderThanX runs.
        Thread.sleep(1100);
        cache.deleteCacheFilesOlderThanX();
        assertFalse(upload.exists());

        Files.write(upload.toPath(), "the next sync's copy".getBytes());
        cache.addToCacheFileList(upload.getPath());
        assertTrue(upload.exists());
    }
}
