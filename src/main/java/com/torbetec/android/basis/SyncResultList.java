package com.torbetec.android.basis;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Load/store a list of sync results.
 */
public class SyncResultList {

    private ArrayList<SyncResult> results = new ArrayList<SyncResult>();

    /**
     * Private, so instances come only from load(), which always returns a list and never null.
     */
    private SyncResultList() {
    }

    /**
     * Returns whether saved results exist or not.
     */
    public static boolean hasSavedResults() {
        // load and save use the same file name; changing one without the others leaves the saved
        // history unread.
        final String name = "sync_results.json";
        File file = BasisApp.INSTANCE.getContext().getFileStreamPath(name);
        return file.exists();
    }

    /**
     * Load the list from the file system.
     */
    public static SyncResultList load() {
        SyncResultList list;
        if (!hasSavedResults()) {
            list = new SyncResultList();
        } else {
            // Any read or parse failure deletes the file and starts empty, so a damaged history is
            // dropped instead of breaking every later load.
            try {
                list = new SyncResultList();
                final String name = "sync_results.json";
                FileInputStream stream = BasisApp.INSTANCE.getContext().openFileInput(name);
                list.results = BasisApp.INSTANCE.jsonMapper.readValue(stream, new TypeReference<ArrayList<SyncResult>>() {
                });
            } catch (Exception e) {
                Logger.error("SyncResultList", "Could not read sync history from file " + e);
                BasisApp.INSTANCE.getContext().getFileStreamPath("sync_results.json").delete(); // remove invalid file
                list = new SyncResultList();
            }
        }
        return list;
    }

    public SyncResult getResult(int index) {
        return results.get(index);
    }

    /**
     * Add a result to the list.
     */
    public void addResult(SyncResult result) {
        results.add(result);
        // Keeps at most 200 results and drops the oldest first, so adding the 201st removes index
        // 0. Every add rewrites the whole file.
        while (results.size() > 200) {
            results.remove(0);
        }
        save();
    }

    /**
     * Save the list to the file system.
     */
    public boolean save() {
        // Returns false if the file could not be saved for some reason.
        try {
            final String name = "sync_results.json";
            File file = BasisApp.INSTANCE.getContext().getFileStreamPath(name);
            // Overwrites the file with the full list. On failure the in-memory list is left
            // unchanged and false is returned.
            BasisApp.INSTANCE.jsonMapper.writeValue(file, results);
            return true;
        } catch (Exception e) {
            Logger.error("SyncResultList", "Could not write sync history to file " + e);
            return false;
        }
    }

    /**
     * Clear the list.
     */
    public void clear() {
        results.clear();
        save();
    }

    /**
     * Get the latest sync result.
     */
    public SyncResult getLatest() {
        // Null when the list is empty; otherwise the most recently added result.
        return results.size() == 0 ? null : results.get(results.size() - 1);
    }

    /**
     * Get the number of sync results.
     */
    public int getCount() {
        return results.size();
    }

    /**
     * Get the number of successful sync results.
     */
    public int getSuccessCount() {
        int successes = 0;
        for (SyncResult result : results) {
            if (result.status == SyncResult.Status.SUCCESS) {
                successes++;
            }
        }
        return successes;
    }
}
