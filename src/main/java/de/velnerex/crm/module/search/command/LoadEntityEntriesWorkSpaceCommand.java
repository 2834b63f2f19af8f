/*
 * Loads the entries of one entity by pks with the full configuration, preselecting the entry with
 * currentEntryPk when found, else the entry at index currentEntry.
 */
package de.velnerex.crm.module.search.command;

import java.util.ArrayList;

public class LoadEntityEntriesWorkSpaceCommand extends LoadEntriesByPksCommand {

    public LoadEntityEntriesWorkSpaceCommand(String entity, ArrayList<String> pks, String workSpaceId, int currentEntry, String currentEntryPk) {
        super(entity, pks, workSpaceId, true);
        mSelectedEntry = currentEntry;
        mSelectedPk = currentEntryPk;
    }
}
