/*
 * Loads the records of one entity for a list of pks into a workspace. Online, it POSTs a pks query
 * built with the entity's metadata config, with no push and no fragment tag. Offline, it creates
 * an empty workspace for the entity. Inside a database transaction it reads the matching records
 * in rowid order, drops records without values and resolves their display names, and then writes
 * the result to offline storage. After every result, handleResultCommandCall picks the current
 * entry: first by mSelectedPk, then by the index mSelectedEntry.
 */
package de.velnerex.crm.module.search.command;

import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.PksQueryParameterParcelable;
import de.velnerex.crm.module.search.parcelable.QueryContainerParcelable;
import de.velnerex.crm.module.search.parcelable.ResultConfigParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

import java.util.ArrayList;

public class LoadEntriesByPksCommand extends AbstractWorkSpaceCommand {

    protected final String mEntity;
    protected ArrayList<String> mPks;
    /**
     * Defaults to the first element when no selection is given.
     */
    protected int mSelectedEntry = 0;
    protected String mSelectedPk;

    public LoadEntriesByPksCommand(String entity, ArrayList<String> pks, String workSpaceId, boolean fullConfig) {
        super("workspace/v1/search", RestHttpRequestMethod.POST, WorkSpaceParcelable.class, workSpaceId, false, null);
        mEntity = entity;
        mPks = pks;
        PksQueryParameterParcelable query = new PksQueryParameterParcelable(entity, pks);
        // fullConfig is passed through to the metadata config. Afterwards the display name type is
        // always set to id fields.
        mConfig = AttributeMetaDataLogicController.createConfigForEntity(entity, false, fullConfig);
        mConfig.displayNameType = ResultConfigParcelable.FieldConfigType.ID_FIELDS;
        mPayload = new QueryContainerParcelable(mConfig, query);
    }

    @Override
    public boolean executeOfflineRequest() {
        mResultParcelable = WorkSpaceLogicController.createOfflineWorkSpace(mEntity);

        Predicate predicate = new Predicate();
        predicate.usedInOfflineWsp = true;
        String plainSql = "";
        // Each pk becomes a double-quoted SQL token, with a comma after all but the last. For
        // example, pks a and b"c give "a","b""c".
        for (int i = 0; i < mPks.size(); i++) {
            // quotes inside a pk are doubled so the value stays one quoted token
            plainSql += "\"" + String.valueOf(mPks.get(i)).replace("\"", "\"\"") + (i == mPks.size() - 1 ? "\"" : "\",");
        }

        // The example above becomes PK IN ("a","b""c") order by rowid. The order follows storage
        // order, not the order of mPks.
        plainSql = "PK IN (" + plainSql + ") order by rowid";

        predicate.setPlainSql(plainSql);

        SQLiteDatabase db = DatabaseManager.getInstance().openTransaction();

        ArrayList<AttributeContainerParcelable> list = DatabaseManager.getInstance().readEntries(AttributeContainerParcelable.class, predicate);

        ((WorkSpaceParcelable) mResultParcelable).elements = new ArrayList<AttributeContainerParcelable>();

        // Iterating from the end means removing an element does not shift the indices still to be
        // visited.
        for (int i = list.size() - 1; i >= 0; i--) {
            AttributeContainerParcelable ac = list.get(i);
            if (ac.values == null) {
                list.remove(i);
            } else {
                ac.displayName = AttributeContainerLogicController.resolveOfflineAttributeContainerDisplayName(ac.pk);
            }
        }

        ((WorkSpaceParcelable) mResultParcelable).elements = list;

        // Closes the transaction opened before the read, after every display name has been
        // resolved.
        DatabaseManager.getInstance().closeTransaction(db);

        writeToOfflineStorage("");

        return super.executeOfflineRequest();
    }

    @Override
    protected void handleResultCommandCall(boolean firstRun) {
        super.handleResultCommandCall(firstRun);
        // An empty or missing element list leaves mCurrentEntry untouched, since getElementByPk
        // would have no element to return.
        if (mResultParcelable != null && ((WorkSpaceParcelable) mResultParcelable).elements != null && ((WorkSpaceParcelable) mResultParcelable).elements.size() > 0) {
            ((WorkSpaceParcelable) mResultParcelable).mCurrentEntry = getElementByPk(((WorkSpaceParcelable) mResultParcelable).elements);
        }
    }

    /**
     * The entry whose pk equals mSelectedPk is returned, and mCurrentIndex is set to its position.
     * If no pk matches, or none was given, the element at mSelectedEntry is returned and
     * mCurrentIndex is left unchanged, unless mSelectedEntry lies beyond the elements.
     */
    private AttributeContainerParcelable getElementByPk(ArrayList<AttributeContainerParcelable> elements) {
        if (mSelectedPk != null) {
            for (int i = 0; i < elements.size(); i++) {
                AttributeContainerParcelable vo = elements.get(i);
                if (mSelectedPk.equals(vo.pk)) {
                    ((WorkSpaceParcelable) mResultParcelable).mCurrentIndex = i;
                    return vo;
                }
            }
        }
        if (mSelectedEntry >= elements.size()) {
            // fewer records came back than pks were asked for: the last one is shown
            ((WorkSpaceParcelable) mResultParcelable).mCurrentIndex = mSelectedEntry = elements.size() - 1;
        }
        // Example: with three elements and mSelectedEntry 5, both mSelectedEntry and mCurrentIndex
        // become 2 and elements.get(2) is returned. The field keeps the value 2 for later runs.
        return elements.get(mSelectedEntry);
    }
}
