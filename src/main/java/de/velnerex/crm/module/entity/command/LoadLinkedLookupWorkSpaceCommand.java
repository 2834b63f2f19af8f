package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.module.search.command.LoadEntriesByPksCommand;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;

import java.util.ArrayList;

/**
 * Resolves the workspace behind a linked lookup while online: the lookup record is loaded from
 * the server by its pk, in a workspace the server knows, so its detail view can load and save it.
 * (The copy of the relation that LoadDependentOfflineDataCommand stored under a local workspace id
 * serves the offline side only.)
 */
public class LoadLinkedLookupWorkSpaceCommand extends AbstractCommand {

    private final AttributeMetaDataParcelable mAttributeMetaData;
    private final String mLookupPk;

    public LoadLinkedLookupWorkSpaceCommand(String lookupParentPk, AttributeMetaDataParcelable attributeMetaData, String lookupPk, String fragmentTag) {
        mAttributeMetaData = attributeMetaData;
        mLookupPk = lookupPk;
        mFragmentTag = fragmentTag;
    }

    @Override
    protected boolean runCommandCall() {
        boolean success = super.runCommandCall();
        ArrayList<String> pks = new ArrayList<>();
        pks.add(mLookupPk);
        ArrayList<AbstractCommand> commands = new ArrayList<>();
        commands.add(new LoadEntriesByPksCommand(mAttributeMetaData.lookupEntity, pks, mFragmentTag, false));
        CommandLogicController.getINSTANCE().appendCommandsTo(this, commands);
        return success;
    }
}
