/*
 * Keeps a size-limited file cache under the app's internal files directory and tracks how many
 * bytes it holds. Subclasses supply the counter key (getCacheId) and a listing of cached entries
 * ordered oldest first (cacheContentByModificationDate, built with sortByValues). saveFile creates
 * or overwrites a file, updates the persisted used-bytes counter and, when the new content would
 * not fit, deletes the oldest entries first via cleanUpCacheForFileSize. The limit is a per-cache
 * preference in megabytes and the used count is kept through PersistenceLogicController, so both
 * persist beyond a single call and must be adjusted together whenever files are added or deleted.
 */
package de.velnerex.crm.module.entity.localCache;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.entity.command.DocumentMetaDataCommand;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class AbstractFileCacheController {

    /**
     * Limit in megabytes used when no per-cache preference has been set.
     */
    private static final int DEFAULT_CACHE_SIZE = 50;
    /**
     * Usage fractions that eviction checks in order; each time usage falls below the current one
     * and the new file still does not fit, the next one applies.
     */
    private double[] cleanupSteps = new double[]{0.75, 0.5, 0.25, 0.0};

    abstract protected String getCacheId();

    abstract protected LinkedHashMap cacheContentByModificationDate(final Context context);

    /**
     * Only acts when cleanupAtAppStart is true: deletes every listed entry, logging each result,
     * then sets the counter under cacheId to 0 and stores an empty "background_picture_checksum".
     * The counter is reset even if some deletions fail.
     */
    static void cleanUpCache(Context context, AbstractFileCacheController caller, String cacheId, boolean cleanupAtAppStart) {
        if(cleanupAtAppStart) {
            LinkedHashMap<File, Long> map = caller.cacheContentByModificationDate(context);
            Object[] fileSet = map.keySet().toArray();
            if (fileSet != null) {
                for (Object file : fileSet) {
                    File f = (File) file;

                    if (f.delete()) {
                        Log.d(AbstractFileCacheController.class.getName(), "File " + f.getName() + " removed from " + cacheId + " cache!");
                    } else {
                        Log.e(AbstractFileCacheController.class.getName(), "File " + f.getName() + " could not be removed from " + cacheId + " cache!");
                    }
                }
                PersistenceLogicController.persistLong(context, cacheId, 0);
                PersistenceLogicController.persistString(context, "background_picture_checksum", "");
            }
        }
    }

    /**
     * Returns null if the folder under context.getFilesDir() is missing and cannot be created.
     */
    public File saveFile(final Context context, final String CACHE_FOLDER_NAME, final String filename, byte[] content) {

        File externalFilesDir = new File(context.getFilesDir(), CACHE_FOLDER_NAME);
        if (!externalFilesDir.exists()) {
            if(!externalFilesDir.mkdirs()) {
                return null;
            }
        }

        return saveFile(context, externalFilesDir, filename, content);
    }

    /**
     * Returns null if the file can't be created. A file whose length already equals content.length
     * is returned untouched, with no write and no counter change, so same-sized content counts as
     * already cached.
     */
    File saveFile(final Context context, File cacheFolder, final String filename, byte[] content) {

        File file = createFile(cacheFolder, filename);
        if (file != null && file.length() != content.length) {
            long oldFileSize = file.length();
            file = storeFileContent(file, filename, content);

            long fileSize = file.length();
            long cacheSize = getCacheSizeInByte(context);
            // The old size is taken out because the overwrite replaces it: limit 100, counter 60,
            // old file 10, new file 30 gives used 50 and available 50, so there is no eviction and
            // the counter becomes 80.
            long usedCache = getUsedCacheSizeInByte(context) - oldFileSize;
            long availableCache = cacheSize - usedCache;
            if (fileSize > availableCache) {
                usedCache = cleanUpCacheForFileSize(context, file, fileSize, cacheSize, usedCache);
            }
            // Written even when eviction could not free enough space.
            setUsedCacheSizeInByte(context, usedCache + fileSize);
        }

        return file;
    }

    /**
     * Reuses an existing file or creates an empty one; returns null when creation fails or throws.
     */
    private File createFile(File cacheFolder, final String filename) {

        File file;
        try {
            file = new File(cacheFolder, filename);
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    return null;
                }
            }
            return file;
        } catch (IOException e) {
            Log.e(AbstractFileCacheController.class.getName(), "IO exception at createFile() method");
        }
        return null;
    }

    /**
     * Overwrites the file only when its length differs from content.length. Write and close errors
     * are only logged and the same File is returned either way, so a failed write shows only in
     * the file's length.
     */
    public File storeFileContent(final File file, final String filename, final byte[] content) {
        FileOutputStream outputStream = null;
        try {
            if (file.length() != content.length) {
                outputStream = new FileOutputStream(file);
                outputStream.write(content);
            }
        } catch (FileNotFoundException e) {
            Log.e(AbstractFileCacheController.class.getName(), "[" + filename + "] not found!", e);
        } catch (IOException e) {
            Log.e(AbstractFileCacheController.class.getName(), "Writing [" + filename + "] failed!", e);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.e(AbstractFileCacheController.class.getName(), "Closing [" + filename + "] file output failed!", e);
            }
        }
        return file;
    }

    /**
     * Entries come oldest first, with the file just saved removed so it is never evicted. Each
     * successful delete lowers the counter by the size read beforehand; once usage is below the
     * current step and free space exceeds fileSize, it returns. Example: limit 100, used 90, new
     * file 20, old files of 10: the first delete gives 0.8, the second 0.7 with 30 free, so 70 is
     * returned. Failed deletes change nothing; running out of entries returns whatever was freed.
     */
    private long cleanUpCacheForFileSize(Context context, File savedFile, long fileSize, long cacheSize, long usedCache) {
        LinkedHashMap<File, Long> map = cacheContentByModificationDate(context);
        map.remove(savedFile);
        Object[] fileSet = map.keySet().toArray();
        int i = 0;
        if (fileSet != null) {
            for (int o = 0; o < fileSet.length; o++) {
                File file = (File) fileSet[o];
                long fileSizeBeforeDelete = file.length();
                if (file.delete()) {
                    usedCache = usedCache - fileSizeBeforeDelete;
                    double percentCacheUsage = getCacheUsageInPercent(cacheSize, usedCache);
                    if (percentCacheUsage < cleanupSteps[i]) {
                        long availableCache = cacheSize - usedCache;
                        if (availableCache > fileSize) {
                            return usedCache;
                        }
                        i++;
                    }
                }
            }
        }
        return usedCache;
    }

    public void removeFileFromCache(Context context, File file) {

        // Size is read first because a deleted file reports length 0; the counter only drops when
        // the delete succeeds.
        long fileSize = file.length();
        if(file.delete()) {
            setUsedCacheSizeInByte(context, getUsedCacheSizeInByte(context) - fileSize);
        }
    }

    /**
     * Reads the int preference keyed getCacheId() + "Cache", such as "documentCache", defaulting
     * to 50.
     */
    public long getCacheSizeInMB(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(getCacheId() + "Cache", DEFAULT_CACHE_SIZE);
    }

    /**
     * Same preference and default as getCacheSizeInMB, so both return the same value.
     */
    public long getMaxCacheSizeInMB(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(getCacheId() + "Cache", DEFAULT_CACHE_SIZE);
    }

    public void setCacheSizeInMB(Context context, int cacheSize) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(getCacheId() + "Cache", cacheSize).apply();
    }

    long getCacheSizeInByte(Context context) {
        return calculateMBInByte(getCacheSizeInMB(context));
    }

    private long getUsedCacheSizeInByte(Context context) {
        return PersistenceLogicController.getLong(context, getCacheId(), 0);
    }

    private void setUsedCacheSizeInByte(Context context, long usedCacheSize) {
        PersistenceLogicController.persistLong(context, getCacheId(), usedCacheSize);
    }

    public double getUsedCacheSizeInMB(Context context) {
        return calculateByteInMB(PersistenceLogicController.getLong(context, getCacheId(), 0));
    }

    /**
     * Returns a fraction, not a percentage: 25 MB used of a 50 MB limit gives 0.5.
     */
    public double getCacheUsageInPercent(Context context) {
        return getCacheUsageInPercent(getCacheSizeInMB(context), getUsedCacheSizeInMB(context));
    }

    private double calculateByteInMB(long byteSize) {
        return byteSize / (double) DocumentMetaDataCommand.ONE_MB;
    }

    private long calculateMBInByte(long usedCacheInMb) {
        return usedCacheInMb * DocumentMetaDataCommand.ONE_MB;
    }

    /**
     * Sorts entries ascending by value, so with lastModified values the oldest file comes first.
     * Values must be mutually Comparable; equal values keep the map's iteration order because the
     * sort is stable.
     */
    LinkedHashMap sortByValues(HashMap map) {
        List list = new LinkedList(map.entrySet());
        // Sort the entries by their values
        Collections.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((Comparable) ((Map.Entry) (o1)).getValue())
                        .compareTo(((Map.Entry) (o2)).getValue());
            }
        });

        // Copy the sorted entries into a LinkedHashMap to preserve their order
        LinkedHashMap sortedHashMap = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            sortedHashMap.put(entry.getKey(), entry.getValue());
        }
        return sortedHashMap;
    }

    /**
     * With cacheSize 0 the double division yields infinity or NaN instead of throwing.
     */
    private double getCacheUsageInPercent(long cacheSize, double usedCache) {
        return usedCache / (double) cacheSize;
    }
}
