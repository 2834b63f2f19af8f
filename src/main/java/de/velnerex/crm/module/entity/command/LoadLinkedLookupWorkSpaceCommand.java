package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.search.command.LoadEntriesByPksCommand;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;

import java.util.ArrayList;

/**
 * Resolves the workspace behind a linked lookup: the records of the lookup's relation for the
 * parent entry, which LoadDependentOfflineDataCommand stored when the parent was loaded. The
 * chosen lookup record becomes the current entry. When nothing is stored for the relation, the
 * lookup record alone is loaded by its pk instead.
 */
public class LoadLinkedLookupWorkSpaceCommand extends AbstractCommand {

    private final String mLookupParentPk;
    private final AttributeMetaDataParcelable mAttributeMetaData;
    private final String mLookupPk;
    private WorkSpaceParcelable mWorkSpace;

    public LoadLinkedLookupWorkSpaceCommand(String lookupParentPk, AttributeMetaDataParcelable attributeMetaData, String lookupPk, String fragmentTag) {
        mLookupParentPk = lookupParentPk;
        mAttributeMetaData = attributeMetaData;
        mLookupPk = lookupPk;
        mFragmentTag = fragmentTag;
    }

    @Override
    protected boolean runCommandCall() {
        boolean success = super.runCommandCall();

        mWorkSpace = WorkSpaceLogicController.resolveLinkedLookupWorkSpaces(mLookupParentPk, mAttributeMetaData.lookupRelation);
        if (mWorkSpace != null && mWorkSpace.elements != null && mWorkSpace.elements.size() > 0) {
            DefaultObservable.getInstance().deleteObserver(mWorkSpace);
            mWorkSpace.mCurrentIndex = 0;
            for (int i = 0; i < mWorkSpace.elements.size(); i++) {
                AttributeContainerParcelable element = mWorkSpace.elements.get(i);
                if (element.pk != null && element.pk.equals(mLookupPk)) {
                    mWorkSpace.mCurrentIndex = i;
                    break;
                }
            }
            mWorkSpace.mCurrentEntry = mWorkSpace.elements.get(mWorkSpace.mCurrentIndex);
        } else {
            mWorkSpace = null;
            ArrayList<String> pks = new ArrayList<>();
            pks.add(mLookupPk);
            ArrayList<AbstractCommand> commands = new ArrayList<>();
            commands.add(new LoadEntriesByPksCommand(mAttributeMetaData.lookupEntity, pks, mFragmentTag, false));
            CommandLogicController.getINSTANCE().appendCommandsTo(this, commands);
        }
        return success;
    }

    @Override
    protected boolean handleResultInUI() {
        if (mWorkSpace != null) {
            DefaultObservable.getInstance().handleWorkSpaceUpdate(mWorkSpace, mFragmentTag);
        }
        return super.handleResultInUI();
    }
}
