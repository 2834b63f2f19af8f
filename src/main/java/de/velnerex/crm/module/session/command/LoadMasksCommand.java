package de.velnerex.crm.module.session.command;

import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.module.session.parcelable.mask.MasksParcelable;

/**
 * Loads the masks and quick masks of the entities and stores each as JSON with its entity's
 * metadata.
 */
public class LoadMasksCommand extends AbstractLoginCommand<MasksParcelable> {

    public LoadMasksCommand() {
        super("metadata/v1/masks", RestHttpRequestMethod.GET, MasksParcelable.class, "");
    }

    @Override
    protected void writeToOfflineStorage(String pJson) {
        DatabaseManager.getInstance().create(mResultParcelable, true);
    }
}
