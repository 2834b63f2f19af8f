/*
 * Fetches a document's name and size, then decides how to get the document itself. If a copy is
 * already in the local crmDocs folder, it is opened directly. If that folder exists, holds no copy
 * and the size is 0, a not-available toast appears. Otherwise a DocumentDownloadCommand is queued,
 * preceded by a yes/no popup when the size reaches 20 MB on mobile data or 100 MB on Wi-Fi.
 * Offline, executeOfflineRequest takes the metadata from a file in the local documents folder
 * instead of the server.
 */
package de.velnerex.crm.module.entity.command;

import android.widget.Toast;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.module.entity.localCache.DocumentCacheController;
import de.velnerex.crm.module.entity.parcelable.FileMetaDataParcelable;
import de.velnerex.crm.module.view.command.HandlePopupCommand;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;

public class DocumentMetaDataCommand extends AbstractRestCommand<FileMetaDataParcelable, String> {
    /**
     * 20 × 1,048,576 = 20,971,520 bytes is the mobile-data size at or above which a confirmation
     * popup precedes the download; the 100 MB value, 104,857,600 bytes, is the Wi-Fi limit.
     */
    private static long DOC_SIZE_20_MB = 1024 * 1024 * 20; //1 MB = 1024 * 1024
    private static long DOC_SIZE_100_MB = 1024 * 1024 * 100; //1 MB = 1024 * 1024
    /**
     * Also the chunk size DocumentDownloadCommand reads per call and the unit of its KB
     * arithmetic.
     */
    public static int ONE_KB = 1024; //one Kilobyte
    public static int ONE_MB = 1024 * 1024;

    private String mDocumentPk;
    private AttributeValueStringParcelable mDocNameValue;

    public DocumentMetaDataCommand(String pDocumentPk, AttributeValueStringParcelable pDocumentNameValue, String pFragmentTag) {
        // The key is built into the path here, so the request goes to
        // document/v1/documents/<pk>/metaData.
        super("document/v1/documents/" + pDocumentPk + "/metaData", RestHttpRequestMethod.GET, FileMetaDataParcelable.class, pFragmentTag);
        this.mDocumentPk = pDocumentPk;
        this.mDocNameValue = pDocumentNameValue;
    }

    @Override
    public boolean executeOfflineRequest() {
        final FileMetaDataParcelable tmpParcelable = new FileMetaDataParcelable();
        // Size 0 stays when no local file is found; handleResultInUI shows the not-available toast
        // for it when the crmDocs folder exists.
        tmpParcelable.size = 0;
        tmpParcelable.name = mDocNameValue.value;

        final File tmpRootDir = new File(mContext.getFilesDir(), "documents");
        if (tmpRootDir.exists()) {
            final File currDocFile = new File(tmpRootDir, mDocNameValue.value);
            // isInDirectory rejects names that resolve outside the folder, such as "../x.pdf", so
            // such a name counts as not found.
            if (currDocFile.exists() && isInDirectory(tmpRootDir, currDocFile)) {
                tmpParcelable.updateDate = new Timestamp(currDocFile.lastModified());
                tmpParcelable.size = currDocFile.length();
                tmpParcelable.name = currDocFile.getName();
            }
        }

        // handleResultInUI reads this field, so offline it works on these local values.
        this.mResultParcelable = tmpParcelable;

        return super.executeOfflineRequest();
    }

    @Override
    protected boolean handleResultInUI() {
        final boolean retValue = super.handleResultInUI();

        //prüfen ob vielleicht Dokumente schon offline vorhanden sind
        final File rootDir = new File(mContext.getFilesDir(), "crmDocs");
        if (rootDir.exists()) {
            // Only the last path segment of the name is used, matching how DocumentDownloadCommand
            // names the saved file.
            final File currDocFile = new File(rootDir, new File(mResultParcelable.name).getName());

            if (currDocFile.exists() && isInDirectory(rootDir, currDocFile)) {

                DocumentCacheController.openDocument(currDocFile, mRetainedFragment.getTargetFragment().getActivity(), mFragmentTag);

                currDocFile.setLastModified(Utilities.getCurrentTime());

                // Returning here skips the download; the superclass result is not returned on this
                // path.
                return true;
            }else if(mResultParcelable.size == 0){
                Toast.makeText(mContext, mContext.getString(R.string.documentDownloadView_notAvailable), Toast.LENGTH_SHORT).show();
                return true;
            }
        }

        final boolean tmpReachable;

        // Only CursorMainActivity supplies a reachability flag; any other context is treated as
        // reachable. When unreachable, no size popup is added, but the download is still queued.
        if (mContext instanceof CursorMainActivity) {
            tmpReachable = mReachable;
        }
        else {
            tmpReachable = true;
        }

        boolean showSizePopupFlag = false;
        //check FileSize, over 20 MB popup appears - with wifi over 100 MB
        final ArrayList tmpInternalCommands = new ArrayList<>();
        if (tmpReachable) {
            //Show popup with filename and filesize
            if (mResultParcelable.size >= (isWiFi() ? DOC_SIZE_100_MB : DOC_SIZE_20_MB)) {
                // DocumentDownloadCommand receives this flag and then shows its progress dialog
                // only once the response is read, not before the request.
                showSizePopupFlag = true;

                final DialogConfigurationVO tmpVO = new DialogConfigurationVO();
                tmpVO.mTitle = mContext.getString(R.string.documentDownloadView_hugeFileSize_title);
                // The size is shown in whole MB by whole-number division, so 25,900,000 bytes
                // appears as "24 MB".
                final String message =
                    mContext.getString(R.string.documentDownloadView_hugeFileSize_message, mResultParcelable.name, (mResultParcelable.size / ONE_MB) + " MB");
                tmpVO.mMessage = !isWiFi() ? mContext.getString(R.string.documentDownloadView_hugeFileSize_addition) + "\n\n" + message : message;
                tmpVO.mPositiveButtonText = mContext.getString(R.string.yes);
                tmpVO.mNegativeButtonText = mContext.getString(R.string.no);
                tmpVO.mDialogTagForListener = CursorMainFragment.class.getName();
                tmpVO.mDialogCallerId = DialogConfigurationVO.DIALOG_TAG_CONFIRM_DIALOG_FRAGMENT;

                // The popup command is added ahead of the download command, so it comes first in
                // the chain.
                tmpInternalCommands.add(new HandlePopupCommand(tmpVO));
            }
        }

        //download Document
        tmpInternalCommands.add(new DocumentDownloadCommand(this.mDocumentPk, this.mResultParcelable, this.mFragmentTag, showSizePopupFlag));

        //Abschicken
        mRetainedFragment.getCommandLogicController().createCommandChain(mRetainedFragment, tmpInternalCommands);

        return retValue;
    }

    private boolean isWiFi() {
        // False for any context other than CursorMainActivity. Such contexts always use the 20 MB
        // limit and get the mobile-data notice.
        return mContext instanceof CursorMainActivity && ((CursorMainActivity) mContext).isWifi();
    }

    private static boolean isInDirectory(File pDir, File pFile) {
        try {
            // The separator is appended so that a sibling such as .../crmDocs2/x does not count as
            // inside .../crmDocs; a failure to resolve canonical paths counts as outside.
            return pFile.getCanonicalPath().startsWith(pDir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
