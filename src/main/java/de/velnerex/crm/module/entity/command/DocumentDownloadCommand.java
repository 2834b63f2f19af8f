/*
 * Downloads a document's bytes over REST and hands them to the local document cache, which saves
 * and opens the file. It is built from the name and size that DocumentMetaDataCommand fetched, and
 * that command queues it, sometimes after a size-confirmation popup. A bar progress dialog appears
 * for documents over 100 whole KB. It shows in beforeCommandCall, or, when the popup came first,
 * at the start of reading the response. convertStreamToString then reads the body in chunks of up
 * to 1 KB and posts a progress step on the UI thread about every hundredth of the expected size.
 */
package de.velnerex.crm.module.entity.command;

import android.util.Log;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.localCache.DocumentCacheController;
import de.velnerex.crm.module.entity.parcelable.FileMetaDataParcelable;
import de.velnerex.crm.module.view.dialog.ProgressDialogFragment;
import de.velnerex.crm.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class DocumentDownloadCommand extends AbstractRestCommand<FileMetaDataParcelable, byte[]> {

    private final String mFileName;
    /**
     * Size in bytes as reported by the metadata; it drives the 100 KB dialog threshold and the
     * progress step size, not the read buffer size.
     */
    private final long mExpectedFileSize;
    private final boolean mShowSizePopup;
    /**
     * Assigned only when a dialog is shown; it stays null for documents of 100 whole KB or less.
     */
    private ProgressDialogFragment mBarProgressDialog;

    public DocumentDownloadCommand(String pDocumentPk, FileMetaDataParcelable pResult, String pFragmentTag, boolean pShowSizePopup) {
        super("document/v1/documents", RestHttpRequestMethod.GET, FileMetaDataParcelable.class, pFragmentTag);

        // The document key becomes a path segment, so the request goes to
        // document/v1/documents/<pk>.
        this.mPathParams.add(pDocumentPk);
        mFileName = pResult.name;
        mExpectedFileSize = pResult.size;
        mShowSizePopup = pShowSizePopup;
    }

    @Override
    protected void writeToOfflineStorage(byte[] pResultParcelable) {
        if (pResultParcelable == null) {
            return;
        }
        // The name is cut to its last path segment before saving. DocumentMetaDataCommand applies
        // the same cut when it looks for a cached copy in the crmDocs folder, so a later request
        // for this document finds the saved copy.
        final File currDocFile = DocumentCacheController.getInstance().saveFile(mContext, "crmDocs", toLocalFileName(mFileName), pResultParcelable);

        if (currDocFile != null) {
            DocumentCacheController.openDocument(currDocFile, mRetainedFragment.getTargetFragment().getActivity(), mFragmentTag);
            // The modification time is set to now, as DocumentMetaDataCommand also does when it
            // opens a cached copy.
            currDocFile.setLastModified(Utilities.getCurrentTime());
        }
    }

    /**
     * Keeps only the last path segment, e.g. "a/b/offer.pdf" becomes "offer.pdf"; a null name
     * stays null.
     */
    private static String toLocalFileName(String pName) {
        return pName == null ? null : new File(pName).getName();
    }

    @Override
    protected void setRestRequestHeaderFields(HttpURLConnection pUrlConnection) {
        super.setRestRequestHeaderFields(pUrlConnection);

        pUrlConnection.setRequestProperty("Accept", "application/octet-stream");
        // A chunk length of 0 lets HttpURLConnection choose its default chunk size.
        pUrlConnection.setChunkedStreamingMode(0);
    }

    @Override
    protected byte[] convertStreamToString(HttpURLConnection pUrlConnection, InputStream pErrorStream) {

        // Showing a fragment dialog must happen on the UI thread, so the show is posted there;
        // this branch covers only the mShowSizePopup case, the other case is handled in
        // beforeCommandCall.
        this.mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The size is divided by whole-number division. So 150,000 bytes counts as 146 KB
                // and gets a dialog, while 102,000 bytes counts as 99 KB and gets none.
                if (mShowSizePopup && (long) Math.ceil(mExpectedFileSize / DocumentMetaDataCommand.ONE_KB) > 100L) {
                    mBarProgressDialog =
                        ProgressDialogFragment.newInstance(mContext.getString(R.string.documentDownloadView_progressTitle,
                            mFileName), mContext.getString(R.string.documentDownloadView_progressTitle, mFileName));
                    mBarProgressDialog.show(mRetainedFragment.getTargetFragment().getActivity().getSupportFragmentManager(),
                        "DOWNLOAD_DOC_PROGRESS_TAG");
                }
            }
        });

        //Initialize read buffer, at least one Kilobyte as every read takes up to one Kilobyte
        final int tmpFileLength = pUrlConnection.getContentLength() == -1 ? DocumentMetaDataCommand.ONE_KB
            : Math.max(pUrlConnection.getContentLength(), DocumentMetaDataCommand.ONE_KB);
        // The buffer may be as large as the content length, but each read fills at most its first
        // ONE_KB bytes. The loop counter therefore counts reads of up to 1 KB.
        final byte[] tmpByte = new byte[Integer.valueOf(String.valueOf(tmpFileLength))];
        int tmpBytesRead;
        // Starts with 1 MB of capacity and grows as needed, so larger documents are still
        // collected whole.
        final ByteArrayOutputStream tmpByteInputStream = new ByteArrayOutputStream(DocumentMetaDataCommand.ONE_MB);

        try {
            //Read document and write it to byte array output stream
            int tmpUpdateCounter = 0;
            // Expected size in whole KB, e.g. 1,024,000 bytes gives 1000.
            int tmpAsc = (int) Math.ceil(mExpectedFileSize / DocumentMetaDataCommand.ONE_KB);
            //Progress is 100 steps, update steps for Progress dialog
            final int tmpOneStep = (int) Math.ceil(tmpAsc / 100);
            // With tmpOneStep = tmpAsc / 100 in whole numbers, 1000 KB gives a step of 10, so an
            // update is posted every 10 reads, about 100 in all. Below 100 KB the step is 0, and
            // because the counter is at least 1 when compared, no update is posted.
            while ((tmpBytesRead = pErrorStream.read(tmpByte, 0, DocumentMetaDataCommand.ONE_KB)) != -1) {
                tmpUpdateCounter++;
                final int finBytesRead = tmpBytesRead;
                tmpByteInputStream.write(tmpByte, 0, finBytesRead);

                // The counter resets at each update, so the next one comes after another
                // tmpOneStep reads; reads shorter than 1 KB raise the total above 100 updates.
                if (tmpUpdateCounter == tmpOneStep) {
                    tmpUpdateCounter = 0;

                    this.mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reports a single step; the step size above is chosen so the whole
                            // download adds up to about 100 of them.
                            DefaultObservable.getInstance().handleProgressChanged(1);
                        }
                    });
                }
            }
        } catch (IOException e) {
            // After a read error no bytes are returned, so an incomplete document is not stored.
            Log.e(AbstractRestCommand.class.getName(), "Error while trying to convert given InputStream to String.", e);
            return null;
        } finally {
            try {
                // Runs on every exit, including the read error that returns null; a failure to
                // close is only logged and does not change the result.
                pErrorStream.close();
            } catch (IOException e) {
                Log.e(AbstractRestCommand.class.getName(), "Error while trying to closeTransaction given InputStream.", e);
            }

        }

        // Contains exactly the bytes read, whatever the buffer size or initial capacity.
        return tmpByteInputStream.toByteArray();
    }

    /**
     * Does nothing: the downloaded bytes are not parsed into a parcelable; writeToOfflineStorage
     * is where this class uses them.
     */
    @Override
    protected void resolveParcelable(byte[] pErrorStream) {

    }

    @Override
    public void beforeCommandCall() {
        super.beforeCommandCall();

        // Mirrors the check in convertStreamToString with the flag inverted. Without a size popup
        // the dialog shows before the request; with one, it waits until the response is being
        // read.
        if (!mShowSizePopup && (long) Math.ceil(mExpectedFileSize / DocumentMetaDataCommand.ONE_KB) > 100L) {
            mBarProgressDialog = ProgressDialogFragment.newInstance(mContext.getString(R.string.documentDownloadView_progressTitle, mFileName),
                mContext.getString(R.string.documentDownloadView_progressTitle, mFileName));
            mBarProgressDialog.show(mRetainedFragment.getTargetFragment().getActivity().getSupportFragmentManager(),
                "DOWNLOAD_DOC_PROGRESS_TAG");
        }
    }
}
