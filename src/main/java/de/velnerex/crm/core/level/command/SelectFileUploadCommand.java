/*
 * Opens a FileChooserDialog in the fragment manager of the given level fragment and uses that
 * fragment's tag as the dialog tag.
 */
package de.velnerex.crm.core.level.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.module.fileUpload.FileChooserDialog;

public class SelectFileUploadCommand extends AbstractCommand{

    AbstractLevelFragment mFragment;

    public SelectFileUploadCommand(AbstractLevelFragment fragment){
        mFragment = fragment;
    }

    @Override
    protected boolean handleResultInUI() {
        FileChooserDialog fileChooserDialog = new FileChooserDialog();
        fileChooserDialog.show(mFragment.getFragmentManager(), mFragment.getTag());
        // Returns true directly, without calling the parent's handleResultInUI.
        return true;
    }
}
