/*
 * Uploads a local file to the document service as a multipart form, either as a standalone
 * document or as one that depends on a master entity record. The constructor chooses the endpoint
 * and query parameters. The header hook declares the boundary that the body writer then uses. On
 * success the command either collects the created document keys across a multi-document batch in
 * persisted storage, or finishes the upload: it refreshes a linked workspace list, clears the
 * in-progress flag and posts a notification. Selecting that notification opens the created
 * documents in a workspace list. On error the upload is either abandoned or restarted.
 */
package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;
import de.velnerex.crm.core.level.command.CloseDocumentUploadFinishedNotificationCommand;
import de.velnerex.crm.core.notification.DocumentUploadFinishNotificationMessage;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.entity.NotificationMessageListAdapter;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.NotificationMessageEvent;
import de.velnerex.crm.module.entity.field.ValidVO;
import de.velnerex.crm.module.entity.localCache.FileUploadCacheController;
import de.velnerex.crm.module.entity.parcelable.FileMetaDataParcelable;
import de.velnerex.crm.module.fileUpload.UploadDependentFileParcelable;
import de.velnerex.crm.module.fileUpload.command.StartDocumentUploadCommand;
import de.velnerex.crm.module.resolver.SingleEntryWorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.WorkSpaceListLevelFragment;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class CreateNewDocumentCommand extends AbstractRestCommand<FileMetaDataParcelable, String> {

    /**
     * Boundary between the multipart parts; the Content-Type header and every delimiter in the
     * body must use this same value.
     */
    private static final String mBoundary = "*****";
    private static final String LINE_FEED = "\r\n";
    private static final String TWO_HYPHENS = "--";
    /**
     * Sent both as the value of the reference part and as the filename of the document part, and
     * used to guess the content type.
     */
    private final String mFileName;
    /**
     * Key of the file in the upload cache; it is removed after a successful upload and after an
     * error that ends the upload.
     */
    private final String mFolderName;
    /**
     * When true, a successful upload only appends its key to the persisted list, with no refresh
     * and no notification.
     */
    private final boolean mIsMultiDocument;
    private CursorMainFragment mMainFragment;
    /**
     * A non-null value selects the dependent endpoint, supplies the master record parameters, and
     * carries the tag of the level fragment to refresh afterwards.
     */
    private UploadDependentFileParcelable mSelectedFile;

    public CreateNewDocumentCommand(File file, String fileName, String folderName,
                                    String tag, boolean isMultiDocument,
                                    CursorMainFragment mainFragment,
                                    UploadDependentFileParcelable selectedFile) {

        super(selectedFile != null ?
                        "document/v1/documents/dependent"
                        : "document/v1/documents"
                , RestHttpRequestMethod.POST, FileMetaDataParcelable.class, tag);

        // documentName is sent on both endpoints; the four master parameters below are added only
        // for dependent uploads.
        mQueryParams.put("documentName", fileName);

        if(selectedFile != null) {
            mQueryParams.put("dependentWorkSpaceId", selectedFile.workSpaceId);
            mQueryParams.put("masterEntity", selectedFile.masterEntity);
            mQueryParams.put("masterPk", selectedFile.masterPk);
            mQueryParams.put("relationName", selectedFile.relation);
        }

        // The body writer sends a body only when the payload is a File.
        mPayload = file;

        mFileName = fileName;

        mFolderName = folderName;

        mIsMultiDocument = isMultiDocument;

        mMainFragment = mainFragment;

        mSelectedFile = selectedFile;
    }

    @Override
    protected void setRestRequestHeaderFields(HttpURLConnection connection) {
        super.setRestRequestHeaderFields(connection);

        // Output must be enabled for the connection to accept the request body, and the boundary
        // declared here must match the one the body writer uses.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + mBoundary);
    }

    @Override
    protected void writeDataToOutputStream(OutputStream httpsStream) throws IOException {

        if (mPayload instanceof File) {

            File file = (File) mPayload;

            // The first part, named reference, carries only the file name as text: a boundary
            // line, a disposition header, an empty line, the value, then a line break.
            httpsStream.write(new StringBuilder(TWO_HYPHENS).append(mBoundary).append(LINE_FEED).toString().getBytes(StandardCharsets.UTF_8));
            httpsStream.write("Content-Disposition: form-data; name=\"reference\"\r\n".getBytes(StandardCharsets.UTF_8));
            httpsStream.write(LINE_FEED.getBytes(StandardCharsets.UTF_8));
            httpsStream.write(mFileName.getBytes(StandardCharsets.UTF_8));
            httpsStream.write(LINE_FEED.getBytes(StandardCharsets.UTF_8));
            httpsStream.write(new StringBuilder(TWO_HYPHENS).append(mBoundary).append(LINE_FEED).toString().getBytes(StandardCharsets.UTF_8));
            // The second part carries the file itself, with the file name quoted in the
            // disposition header.
            httpsStream.write("Content-Disposition: form-data; name=\"document\";filename=\"".concat(mFileName).concat("\"\r\n").getBytes(StandardCharsets.UTF_8));
            // The type is derived from the file name's extension; when none is known, null is
            // returned and application/octet-stream is sent instead.
            String contentType = URLConnection.guessContentTypeFromName(mFileName);
            httpsStream.write(("Content-Type: " + (contentType != null ? contentType : "application/octet-stream") + "\r\n").getBytes(StandardCharsets.UTF_8));
            httpsStream.write("Content-Transfer-Encoding: binary\r\n".getBytes(StandardCharsets.UTF_8));
            // The empty line ends the part headers; the raw file bytes follow directly.
            httpsStream.write(LINE_FEED.getBytes(StandardCharsets.UTF_8));

            // The file is copied in chunks of DocumentMetaDataCommand.ONE_MB bytes rather than
            // read whole. Because the last read is usually shorter, only len bytes are written
            // each time. try-with-resources closes the input even if a write throws.
            try (FileInputStream toUploadfs = new FileInputStream(file)) {

                byte[] buffer = new byte[DocumentMetaDataCommand.ONE_MB];
                int len;
                while((len = toUploadfs.read(buffer)) != -1) {
                    httpsStream.write(buffer, 0, len);
                }
            }

            httpsStream.write(LINE_FEED.getBytes(StandardCharsets.UTF_8));
            // The closing delimiter ends with two extra hyphens, which marks the end of the whole
            // multipart body.
            httpsStream.write(new StringBuilder(TWO_HYPHENS).append(mBoundary).append(TWO_HYPHENS).append(LINE_FEED).toString().getBytes(StandardCharsets.UTF_8));

        }
    }

    @Override
    public void handleErrorInUI() {

        //a response code above 1 ends the upload, otherwise the upload is started again
        if (mResponseCode > 1) {
            super.handleErrorInUI();

            FileUploadCacheController.getInstance().removeFileFromCache(mContext, mFolderName);
            PersistenceLogicController.persistBoolean(mContext, "document_upload_in_progress", false);

        }else {
            CommandLogicController.getINSTANCE().createCommandChain(mRetainedFragment, new StartDocumentUploadCommand(mMainFragment));
        }
    }

    @Override
    protected boolean handleResultInUI() {
        // Keys of documents created by earlier multi-document uploads, joined by ";;"; an empty
        // string means none are pending.
        String finalSavedPks = PersistenceLogicController.getString(mContext, "created_document_pks", "");

        // The cached file is dropped on every success, in both the multi and single branches.
        FileUploadCacheController.getInstance().removeFileFromCache(mContext, mFolderName);

        if (mIsMultiDocument) {
            // Example: with nothing stored and key A the list becomes "A"; a later upload with key
            // B turns it into "A;;B".
            if (finalSavedPks.length() == 0) {
                finalSavedPks = mResultParcelable.documentPk;
            }else {
                finalSavedPks = finalSavedPks + ";;" + mResultParcelable.documentPk;
            }

            PersistenceLogicController.persistString(mContext, "created_document_pks", finalSavedPks);

        }else {

            //refresh workspace of linked entity, if the document was a dependent document
            if (mSelectedFile != null && mRetainedFragment.getTargetFragment() != null) {

                AbstractLevelFragment linkedWspFragment = null;

                // Searches every level fragment of every level container for the tag of the
                // selected file. The break leaves only the inner loop, so a matching fragment in a
                // later container replaces an earlier match.
                for (LevelContainerFragment levelContainerFragment : ((CursorMainFragment) mRetainedFragment.getTargetFragment()).mLevelContainerPagerAdapter.mFragments) {
                    for (AbstractLevelFragment levelFragment : levelContainerFragment.mLevelPagerAdapter.mFragments) {
                        if (levelFragment.getTag() != null && levelFragment.getTag().equals(mSelectedFile.tag)) {
                            linkedWspFragment = levelFragment;
                            break;
                        }
                    }
                }

                // The refresh happens only for a workspace list fragment; when no fragment
                // matched, or it has another type, nothing is refreshed.
                if (linkedWspFragment instanceof WorkSpaceListLevelFragment) {
                    ((WorkSpaceListLevelFragment)linkedWspFragment).onRefresh();
                }
            }

            // The in-progress flag is cleared before the notification is posted, whether or not a
            // workspace was refreshed.
            PersistenceLogicController.persistBoolean(mContext, "document_upload_in_progress", false);

            // The keys are captured now, so selecting the notification later uses the keys stored
            // at upload finish, not what storage holds at that time.
            final String finalPks = finalSavedPks;

            ValidVO statusVO = new ValidVO();
            statusVO.mIsUserChange = true;
            // The notification is posted as an informational, user-initiated status.
            statusVO.status = ValidVO.STATUS.INFO;

            DefaultObservable.getInstance().handleNotificationMessage(
                    new NotificationMessageEvent(
                            statusVO
                            , new DocumentUploadFinishNotificationMessage(
                                mContext.getResources().getString(R.string.fileUpload_finished_title)
                                , mContext.getResources().getString(R.string.fileUpload_finished_message)
                                , "documentUploadFinished") {
                                @Override
                                public void messageSelected(NotificationMessageListAdapter targetAdapter) {

                                    //close the notification message
                                    CommandLogicController.getINSTANCE().createCommandChain(mRetainedFragment,
                                            new CloseDocumentUploadFinishedNotificationCommand());

                                    // Opening the documents runs only when the user selects the
                                    // notification; the close command is chained just before it.
                                    handleResult(finalPks);
                                }
                            }
                            , mFragmentTag
                            , ""
                            , true
                    ));
        }

        return super.handleResultInUI();
    }

    /**
     * Builds the list of created document keys and opens them in a Document workspace list.
     * Example: stored "A;;B" and this upload's key C give [A, B, C], so a multi-entry workspace
     * opens; with nothing stored the list is just [C].
     */
    private void handleResult(final String savedPks) {

        ArrayList<String> pkList = new ArrayList<>();

        if (savedPks.length() != 0) {
            // The persisted list is emptied once its keys are taken, so the next batch starts
            // fresh.
            PersistenceLogicController.persistString(mContext, "created_document_pks", "");

            pkList.addAll(Arrays.asList(savedPks.split(";;")));
        }

        // This upload's own key is always appended last.
        pkList.add(mResultParcelable.documentPk);

        SingleEntryWorkSpaceResolverParcelable wspResolver = new SingleEntryWorkSpaceResolverParcelable();

        EntityMetaDataParcelable docMetaData = EntityMetaDataLogicController.resolveEntityMetaData(mRetainedFragment, "Document");

        wspResolver.mEntity = "Document";
        wspResolver.mPks = pkList;

        // Exactly one key opens the single-entry variant of the workspace list.
        boolean isSingleEntryWsp = pkList.size() == 1;

        // The container is titled with the Document entity's display name from its metadata and is
        // opened through the main fragment's retained fragment.
        mMainFragment.mRetainedFragment.getCommandLogicController().createCommandChain(mMainFragment.mRetainedFragment
                , new OpenWorkSpaceListLevelContainerCommand(
                        wspResolver.mEntity
                        , docMetaData.displayName
                        ,0
                        , isSingleEntryWsp
                        , wspResolver
                        , null
                        , mMainFragment)
        );
    }
}
