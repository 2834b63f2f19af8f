package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.module.search.command.AbstractWorkSpaceCommand;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceWriteParameterParcelable;

/**
 * Loads the list of possible doublets of an entry being typed (the doublets level's workspace).
 * The entry goes to the server as it is written, with the config of its workspace.
 */
public class LoadDoubletsWorkSpaceCommand extends AbstractWorkSpaceCommand {

    public LoadDoubletsWorkSpaceCommand(WorkSpaceWriteParameterParcelable writeParameter, String fragmentTag) {
        super("doublet/v1/doublets", RestHttpRequestMethod.POST, WorkSpaceParcelable.class, fragmentTag, false, null);
        mConfig = writeParameter.config;
        mPayload = writeParameter;
    }
}
