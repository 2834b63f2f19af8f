/*
 * Queues files for upload by storing each one, plus an optional JSON config, in its own uniquely
 * named subfolder of "uploadFiles" under the app's files directory, and later turns those
 * subfolders into a chain of CreateNewDocumentCommand objects. The base class does the byte
 * accounting, with folder and counter key both named "uploadFiles". storeFileToUpload fills the
 * subfolders that doUpload reads; removeFileFromCache(Context, String) deletes one subfolder and
 * lowers the counter by each file's size. Eviction and start-up cleanup see the subfolders, not
 * the files inside them.
 */
package de.velnerex.crm.module.entity.localCache;

import android.content.Context;
import android.util.Log;

import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.entity.command.CreateNewDocumentCommand;
import de.velnerex.crm.module.fileUpload.UploadDependentFileParcelable;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

public class FileUploadCacheController extends AbstractFileCacheController {

    private static FileUploadCacheController INSTANCE;

    public static final String CACHE_ID = "uploadFiles";
    private static final String MANAGED_CACHE_ID = "uploadFiles";

    public static FileUploadCacheController getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FileUploadCacheController();
        }

        return INSTANCE;
    }

    /**
     * The subfolder name is the filename followed by a random UUID, so repeated uploads of one
     * name never collide. Returns true only when the main file was saved; the config file's result
     * is not reflected.
     */
    public boolean storeFileToUpload(Context context, String filename, byte[] content, UploadDependentFileParcelable extraContent) {
        String cacheFolderName = getCacheId() + '/' + filename + UUID.randomUUID().toString();
        File file = saveFile(context, cacheFolderName, filename, content);
        if(extraContent != null) {
            createConfigFile(context, filename, cacheFolderName, extraContent);
        }
        return file != null;
    }

    private void createConfigFile(Context context, String filename, String cacheFolderName, UploadDependentFileParcelable extraContent) {
        try {
            // Drops the last four characters, assuming a dot and three-letter extension:
            // "scan.pdf" becomes "config_scan.txt". A filename shorter than four characters makes
            // substring throw, which this catch does not handle.
            String configFile = "config_" + filename.substring(0, filename.length() - 4)+".txt";
            // Set on the caller's object before serialising, so the JSON records where the
            // document is stored.
            extraContent.fileName = filename;
            extraContent.folderName = cacheFolderName;
            saveFile(context, cacheFolderName, configFile, ObjectMapperHelper.INSTANCE.getMappedJson(extraContent).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(FileUploadCacheController.class.getName(), e.getMessage());
        }
    }

    /**
     * Builds one CreateNewDocumentCommand per subfolder that holds a non-config file and runs them
     * as one chain. If there are none, or no folder yet, "document_upload_in_progress" is cleared.
     * The dependent upload file is cleared whenever the folder listing is non-null.
     */
    public void doUpload(CursorMainFragment currentFragment) {
        // Without a context nothing runs and the in-progress flag stays as it was.
        if(currentFragment.getContext() != null) {
            File cacheFolder = new File(currentFragment.getContext().getFilesDir(), getCacheId());
            if (cacheFolder.listFiles() != null) {
                ArrayList<CreateNewDocumentCommand> commandsToPerform = new ArrayList<>();
                ArrayList<File> cacheDirs = new ArrayList<>(Arrays.asList(cacheFolder.listFiles()));
                for (int n = 0; n < cacheDirs.size(); n++) {
                    File fileDir = cacheDirs.get(n);
                    File fileToUpload = null;
                    UploadDependentFileParcelable extraContent = null;
                    String fileName = null;
                    String cacheFolderName = null;
                    ArrayList<File> filesInCacheDir = new ArrayList<>(Arrays.asList(fileDir.listFiles()));
                    for (File file : filesInCacheDir) {
                        String name = file.getName();
                        // A name starting with "config_" is read as config, unless the folder name
                        // starts with it (the folder is named after the document). If a folder holds
                        // several other files, the last one listed is uploaded.
                        if(name.startsWith("config_") && !fileDir.getName().startsWith(name)) {
                            // Read with one read call into a buffer sized from the file length,
                            // then parsed as UTF-8 JSON; on an IOException extraContent stays null
                            // and the document is uploaded without it.
                            int size = (int) file.length();
                            byte[] bytes = new byte[size];
                            try {
                                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                                buf.read(bytes, 0, bytes.length);
                                buf.close();
                                extraContent = ObjectMapperHelper.INSTANCE.getMappedParcelable(new String(bytes, "UTF-8"), UploadDependentFileParcelable.class);
                            } catch (IOException e) {
                                Log.e(FileUploadCacheController.class.getName(), "Can not load content from file " + name);
                            }
                        } else {
                            fileToUpload = file;
                            fileName = name;
                            cacheFolderName = fileDir.getName();
                        }
                    }
                    if(fileToUpload != null && fileName != null) {
                        // The boolean is true for every subfolder except the last one listed,
                        // counted by folder position rather than by commands built.
                        CreateNewDocumentCommand cmd = new CreateNewDocumentCommand(fileToUpload, fileName, cacheFolderName, currentFragment.getTag(), n < cacheDirs.size() - 1, currentFragment, extraContent);
                        commandsToPerform.add(cmd);
                    }
                }

                if (!commandsToPerform.isEmpty()) {
                    CommandLogicController.getINSTANCE().createCommandChain(currentFragment.mRetainedFragment, commandsToPerform);
                } else {
                    PersistenceLogicController.persistBoolean(currentFragment.getContext(), "document_upload_in_progress", false);
                }
                currentFragment.setDependentUploadFile(null);
            } else {
                PersistenceLogicController.persistBoolean(currentFragment.getContext(), "document_upload_in_progress", false);
            }
        }
    }

    /**
     * An empty name returns at once, so the whole "uploadFiles" folder is never targeted. The
     * folder is deleted last because File.delete only removes empty directories.
     */
    public void removeFileFromCache(Context context, String cacheFolderName) {
        if(Utilities.isEmpty(cacheFolderName)) {
            return;
        }
        File fileDir = new File(context.getFilesDir() + "/" + getCacheId(), cacheFolderName);
        if (fileDir.listFiles() != null) {
            ArrayList<File> filesInCacheDir = new ArrayList<>(Arrays.asList(fileDir.listFiles()));
            for (File file : filesInCacheDir) {
                removeFileFromCache(context, file);
            }
        }
        removeFileFromCache(context, fileDir);
    }

    @Override
    protected LinkedHashMap cacheContentByModificationDate(final Context context) {
        HashMap<File, Long> map = new HashMap<>();
        File cacheDir = new File(context.getFilesDir(), CACHE_ID);
        if (cacheDir.exists()) {
            ArrayList<File> files = new ArrayList<>(Arrays.asList(cacheDir.listFiles()));
            for (File file : files) {
                map.put(file, file.lastModified());
            }
        }
        return sortByValues(map);
    }

    @Override
    protected String getCacheId() {
        return MANAGED_CACHE_ID;
    }
}
