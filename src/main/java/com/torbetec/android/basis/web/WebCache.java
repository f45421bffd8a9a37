package com.torbetec.android.basis.web;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * <p/>
 * This is our disk-backed cache storage for our web requests.  Being backed by disk, it keeps
 * the data between application restarts.  The cache is keyed according to the URL path, the query string and
 * the fragment (but not the HTTP method, or the request payload).
 */
public class WebCache {

    /**
     * In-memory index of cache entries.
     */
    private Map<String, CacheEntry> entries = new HashMap<String, CacheEntry>();

    private synchronized CacheEntry getEntry(String key) {
        return entries.get(key);
    }

    /**
     * Dirty flags change in memory only; the index on disk picks them up at the next put. Unknown
     * keys are ignored.
     */
    private synchronized void markDirty(String key) {
        if (BasisApp.INSTANCE.session.isWebFakeData()) {
            Logger.warn("WebCache", "Preference 'get fake web data' is checked, so skipping dirtying the cache");
        } else {
            Logger.info("WebCache", "This cache entry is now marked as dirty: " + key);
            CacheEntry entry = getEntry(key);
            if (entry != null) {
                entry.dirty = true;
            }
        }
    }

    /**
     * Scheme and host are left out; a request for path /v1/me with query d=1 keys as "/v1/me?d=1"
     * on any host.
     */
    private static String cacheKey(HttpUriRequest request) {
        URI uri = request.getURI();
        StringBuilder builder = new StringBuilder();
        builder.append(uri.getPath());
        if (uri.getQuery() != null)
            builder.append("?" + uri.getQuery());
        if (uri.getFragment() != null)
            builder.append("#" + uri.getFragment());
        return builder.toString();
    }

    /**
     * Replaces the whole in-memory map. A missing or unreadable index clears the cache, deleting
     * every cached file.
     */
    private void loadIndex() {

        // Check the cache directory to make sure the index file exists
        // If not, just whack everything
        File indexFile = getIndexFile();
        if (indexFile.exists()) {

            // Load the index file and hope it is okay
            try {
                Logger.info("WebCache", "Reading cache index file from: " + indexFile.toString());
                FileInputStream inputStream = new FileInputStream(indexFile);
                entries =
                        BasisApp.INSTANCE.jsonMapper
                                .readValue(inputStream, new TypeReference<Map<String, CacheEntry>>() {
                                });
            } catch (Exception e) {
                Logger.error("WebCache", "Could not read cache index file " + e);
                clear();
            }
        }

        // If none, clear the cache
        else {
            Logger.warn("WebCache", "Index file is missing.  Creating new one at " + indexFile.toString());
            clear();
        }
    }

    /**
     * Writes the full map each time; a failure is only logged, so the disk index can lag behind
     * memory.
     */
    private void saveIndex() {
        try {
            File indexFile = getIndexFile();
            BasisApp.INSTANCE.jsonMapper.writeValue(indexFile, entries);
        } catch (IOException e) {
            Logger.error("WebCache", "Failed to write index file to disk " + e);
        }
    }

    /**
     * Returns the cache entry for this request, if any.
     */
    public synchronized CacheEntry get(HttpUriRequest request) {
        return getEntry(cacheKey(request));
    }

    private static boolean isCacheable(HttpUriRequest request) {
        return BasisApp.INSTANCE.session.isWebCacheEverything()
                || request.getMethod().equals("GET");
    }

    /**
     * Path "/v1/me" becomes "-v1-me-" plus a random UUID, so every put writes a fresh file.
     */
    private static String buildFileName(HttpUriRequest request) {
        String path = request.getURI().getPath().replace("/", "-");
        String uuid = UUID.randomUUID().toString();
        return path + "-" + uuid;
    }

    /**
     * Internal storage uses the app-private getDir folder; otherwise a cache folder under external
     * files, created if absent.
     */
    private static File getCacheDir() {
        File dir;
        if (BasisApp.INSTANCE.session.isWebCachePrivate()) {
            dir = BasisApp.INSTANCE.getContext().getDir("cache", Context.MODE_PRIVATE);
        } else {
            File file = BasisApp.INSTANCE.getContext().getExternalFilesDir(null);
            dir = new File(file, "cache");
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The index sits among the cached files, so clear() deletes it as well.
     */
    private File getIndexFile() {
        return new File(getCacheDir(), "index.json");
    }

    /**
     * Loads the cache index.  When fake web data is in use, the cache is first cleared and filled with
     * the fake web data.
     */
    public void load() {

        // If we are using fake web data, clear everything
        if (BasisApp.INSTANCE.session.isWebFakeData()) {
            // clear() does nothing while fake web data is on, so the assets are copied over
            // whatever files are already there.
            clear();
            copyFakeWebData();
        }

        loadIndex();
    }

    /**
     * Prefix is matched against keys, which begin with the path; an empty prefix marks every entry
     * dirty.
     */
    public synchronized void invalidatePrefix(String prefix) {

        if (!BasisApp.INSTANCE.session.isWebFakeData()) {

            Set<String> keys = entries.keySet();
            List<String> keysList = new ArrayList<String>();
            for (String key : keys)
                if (key.startsWith(prefix))
                    keysList.add(key);

            for (String key : keysList)
                markDirty(key);
        }

        else {
            Logger.warn("WebCache", "Preference 'get fake web data' is checked, so skipping dirtying the cache");
        }

    }

    /**
     * Deletes the previous file before writing the new one. Strings are stored as bytes in the
     * platform charset, bitmaps as JPEG at quality 80, anything else Serializable through Java
     * serialization.
     */
    public synchronized void put(HttpUriRequest request, Object response) {

        // Only GET requests are cached, unless the session asks for all requests to be cached
        if (isCacheable(request)) {
            String key = cacheKey(request);

            // Delete the old file on disk first
            CacheEntry existing = getEntry(key);
            if (existing != null) {
                try {
                    Logger.info("WebCache", "Deleting old cache entry stored in " + existing.fileName);
                    existing.getFile().delete();
                } catch (Exception e) {
                    Logger.warn("WebCache", "Could not delete old web cache file " + e);
                }
            }

            String fileName = buildFileName(request);
            File file = new File(getCacheDir(), fileName);
            BufferedOutputStream outputStream = null;
            try {

                // Open an output stream
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                outputStream = new BufferedOutputStream(fileOutputStream);

                // Save response based on its class
                if (response instanceof String) {
                    String s = (String) response;
                    outputStream.write(s.getBytes());
                    outputStream.close();
                } else if (response instanceof Bitmap) {
                    Bitmap b = (Bitmap) response;
                    b.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                    outputStream.close();
                } else if (response instanceof Serializable) {
                    Serializable s = (Serializable) response;
                    ObjectOutput out = new ObjectOutputStream(outputStream);
                    out.writeObject(s);
                    out.close();
                } else {
                    // Any other type is caught below and only logged; callers never see the
                    // exception, and the key is left uncached.
                    throw new IllegalArgumentException("Don't know how to save a response of type " + response.getClass().getSimpleName());
                }

                // Save where its located
                Logger.info("WebCache", "Saved response to cache file " + file.getPath());
                // A fresh entry is clean and stamped now; the index is rewritten on every
                // successful put.
                CacheEntry entry = new CacheEntry(fileName);
                entries.put(key, entry);

                // Save the index
                saveIndex();

            } catch (Exception e) {
                Logger.error("WebCache", "Could not write web cache file " + e);
                IOUtils.closeQuietly(outputStream);
                file.delete();
                // the old file is gone, so its entry goes too
                entries.remove(key);
            }

        }
    }

    /**
     * Clears the whole cache.
     */
    public synchronized void clear() {

        // If using fake web data, we don't clear anything
        if (BasisApp.INSTANCE.session.isWebFakeData()) {
            // While fake web data is on this is a no-op, including when called from load and
            // loadIndex.
            Logger.warn("WebCache", "Preference 'get fake web data' is checked, so skipping clearing the cache");
        }

        else {

            // Go delete everything
            Logger.info("WebCache", "Clearing the web cache");
            entries.clear();
            File dir = getCacheDir();
            for (File file : dir.listFiles()) {
                file.delete();
            }

        }
    }

    /**
     * Removes any file associated with this entry.
     */
    public synchronized void remove(HttpUriRequest request) {
        // The index on disk is not rewritten here; it still lists the key until the next put.
        String key = cacheKey(request);
        CacheEntry existing = getEntry(key);
        if (existing != null) {
            existing.getFile().delete();
            entries.remove(key);
        }
    }

    public synchronized void invalidate(HttpUriRequest request) {
        markDirty(cacheKey(request));
    }

    /**
     * <p/>
     * An entry in the web cache.  This is meant to be stored in the JSON index file.
     */
    public static class CacheEntry {

        /**
         * The name of the cached file.
         */
        public String fileName;

        /**
         * Is this entry dirty?
         */
        public boolean dirty;

        /**
         * The timestamp of the entry.
         */
        public Date timestamp;

        /**
         * Jackson needs this no-argument constructor to rebuild entries from the index file.
         */
        public CacheEntry() {

        }

        public CacheEntry(String fileName) {
            super();
            this.fileName = fileName;
            this.dirty = false;
            this.timestamp = new Date();
        }

        /**
         * Reads the text from the file on disk, if any, and returns it.
         *
         * @return The content of the file on disk.
         */
        @JsonIgnore
        public synchronized String readText() {
            // Returns null when there is no file name or the read fails. Reads with the platform
            // charset, matching how put writes strings.
            String result = null;
            File file = getFile();
            if (file != null) {
                try {
                    result = FileUtils.readFileToString(file);
                    Logger.info("WebCache", "Found cached response: " + result);
                } catch (Exception e) {
                    Logger.error("WebCache", "Could not read web cache file " + e);
                }
            }
            return result;
        }

        /**
         * Decodes the bitmap from the file on disk, if any, and returns it.
         *
         * @return The bitmap stored in the file on disk.
         */
        @JsonIgnore
        public synchronized Bitmap readBitmap() {
            // Returns null when there is no file name, the read fails, or the data cannot be
            // decoded.
            Bitmap result = null;
            File file = getFile();
            if (file != null) {
                try {
                    FileInputStream inputStream = new FileInputStream(file);
                    result = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    Logger.info("WebCache", "Found cached bitmap " + file.getName());
                } catch (Exception e) {
                    Logger.error("WebCache", "Could not read web cache file " + e);
                }
            }
            return result;
        }

        /**
         * Returns the associated file, if any, on disk for this cache entry.
         */
        @JsonIgnore
        public File getFile() {
            // Resolved against the current cache directory on every call, so changing the
            // internal-cache setting makes existing entries point into the other directory.
            // @JsonIgnore keeps this out of the index.
            return fileName == null ? null : new File(getCacheDir(), fileName);
        }
    }

    /**
     * Copies the fake web data assets into the cache.
     */
    private void copyFakeWebData() {
        try {
            AssetManager am = BasisApp.INSTANCE.getContext().getAssets();
            // Asset names are kept as cache file names; an IOException stops the copy of any
            // remaining files.
            for (String fileName : am.list("fake_web_data")) {
                InputStream inputStream = am.open("fake_web_data/" + fileName);
                File file = new File(getCacheDir(), fileName);
                FileOutputStream outputStream = new FileOutputStream(file);
                IOUtils.copy(inputStream, outputStream);
                outputStream.close();
                inputStream.close();
            }
        } catch (IOException e) {
            Logger.error("WebCache", "Could not copy fake web data into cache " + e);
        }
    }
}
