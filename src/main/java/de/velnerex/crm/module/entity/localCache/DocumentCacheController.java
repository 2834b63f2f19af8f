/*
 * Caches downloaded documents in the "crmDocs" folder under the app's files directory and opens
 * them in another app. One shared instance reuses the base class's size accounting under the key
 * "document", and lists the folder's files oldest first for eviction and start-up cleanup.
 * openDocument derives a MIME type from the file extension and either launches a viewer through a
 * FileProvider content URI or shows an error dialog.
 */
package de.velnerex.crm.module.entity.localCache;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import de.velnerex.crm.R;
import de.velnerex.crm.module.entity.command.DocumentDownloadCommand;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class DocumentCacheController extends AbstractFileCacheController {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static DocumentCacheController INSTANCE;

    /**
     * Folder name under getFilesDir(); the counter and size preference use MANAGED_CACHE_ID
     * instead.
     */
    public static final String CACHE_ID = "crmDocs";
    private static final String MANAGED_CACHE_ID = "document";

    public static DocumentCacheController getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DocumentCacheController();
        }

        return INSTANCE;
    }

    /**
     * On app start, empties the "crmDocs" folder and resets the used-bytes counter, which is kept
     * under MANAGED_CACHE_ID.
     */
    public static void cleanupDocumentCache(Context context, boolean cleanupAtAppStart) {
        cleanUpCache(context, DocumentCacheController.getInstance(), MANAGED_CACHE_ID, cleanupAtAppStart);
    }

    /**
     * The extension is the text after the last dot, if that dot comes after any slash or
     * backslash: "offer.v2.pdf" gives "pdf", and a name without a dot gives an empty extension. An
     * unknown MIME type, or no app that can handle the intent, leads to the error dialog.
     */
    public static void openDocument(File file, FragmentActivity activity, String mDialogTagForListener) {

        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        String fileExt = "";
        int posDot = file.getName().lastIndexOf('.');
        if(posDot > Math.max(file.getName().lastIndexOf('/'),file.getName().lastIndexOf('\\'))) {
            fileExt = file.getName().substring(posDot+1);
        }
        String extension = fileExt;
        String mimeType = myMime.getMimeTypeFromExtension(extension);
        if(mimeType == null) {
            showDialogAppNotAvailable(activity, file.getName(), mDialogTagForListener);
        } else {
            // Other apps can't read internal files by path, so a content URI with authority
            // "<package>.fileprovider" is passed together with a read grant.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            newIntent.setDataAndType(uri, mimeType);
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (newIntent.resolveActivity(activity.getPackageManager()) != null) {
                try {
                    activity.startActivity(newIntent);
                } catch (ActivityNotFoundException e) {
                    // If starting still fails after resolving, the error is only logged and no
                    // dialog is shown.
                    Log.e(DocumentDownloadCommand.class.getName(), "File [" + file.getName() + "] couldn't be opened!", e);
                }
            } else {
                showDialogAppNotAvailable(activity, file.getName(), mDialogTagForListener);
            }
        }
    }

    private static void showDialogAppNotAvailable(FragmentActivity activity, String fileName, String mDialogTagForListener) {

        DialogConfigurationVO dialogConfigurationVO = new DialogConfigurationVO();
        dialogConfigurationVO.mIsCloseable = true;
        dialogConfigurationVO.mTitle = activity.getString(R.string.error_title);
        dialogConfigurationVO.mMessage = activity.getString(R.string.documentDownloadView_couldNotOpenDocument_message, fileName);
        dialogConfigurationVO.mPositiveButtonText = activity.getString(R.string.ok);
        dialogConfigurationVO.mDialogTagForListener = mDialogTagForListener;
        dialogConfigurationVO.mDialogCallerId = DialogConfigurationVO.DIALOG_TAG_CONFIRM_DIALOG_FRAGMENT;

        ConfirmMessageDialogFragment dialogFragment = ConfirmMessageDialogFragment.newInstance(dialogConfigurationVO);
        // The listener link is mDialogTagForListener inside the configuration; the fragment tag
        // itself is empty.
        dialogFragment.show(activity.getSupportFragmentManager(), "");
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
