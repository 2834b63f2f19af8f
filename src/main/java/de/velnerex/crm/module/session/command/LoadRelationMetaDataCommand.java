/*
 * Fetches the relation metadata map during login. writeToOfflineStorage hands the whole parsed
 * result to RelationMetaDataLogicController, which does the storing.
 */
package de.velnerex.crm.module.session.command;

import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.controller.RelationMetaDataLogicController;
import de.velnerex.crm.module.session.parcelable.metadata.RelationMetaDataMapParcelable;

/**
 * Loads the relations each entity's subview shows and replaces the stored relation metadata.
 */
public class LoadRelationMetaDataCommand extends AbstractLoginCommand<RelationMetaDataMapParcelable> {

    public LoadRelationMetaDataCommand() {
        super("metadata/v1/relations", RestHttpRequestMethod.GET, RelationMetaDataMapParcelable.class, "");
    }

    @Override
    protected void writeToOfflineStorage(String pJson) {
        // The raw JSON goes unused here, and only the parsed map is persisted.
        RelationMetaDataLogicController.persistRelationMetaData(mResultParcelable);
    }
}
