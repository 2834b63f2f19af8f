/*
 * Command that persists the document_upload_in_progress flag when it is constructed. When its
 * result is handled in the UI, it starts the upload through the FileUploadCacheController
 * singleton for the given main fragment.
 */
package de.velnerex.crm.module.fileUpload.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.entity.localCache.FileUploadCacheController;

public class StartDocumentUploadCommand extends AbstractCommand {

  private CursorMainFragment mMainFragment;

  public StartDocumentUploadCommand(CursorMainFragment fragment) {
    // The flag is written at construction, before the command runs.
    PersistenceLogicController.persistBoolean(fragment.getContext(), "document_upload_in_progress", true);
    mMainFragment = fragment;
  }

  @Override
  protected boolean handleResultInUI() {
    FileUploadCacheController
        .getInstance()
        .doUpload(mMainFragment);

    return super.handleResultInUI();
  }
}
