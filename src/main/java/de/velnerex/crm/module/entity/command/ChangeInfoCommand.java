/*
 * Runs in two phases that share the mWorkSpaces list. runCommandCall first gathers workspace ids,
 * either the given one or all ids related to the pk. It then reloads each workspace and points its
 * current entry at the changed entry, or at a draft's base entry. Afterwards handleResultInUI
 * passes each collected workspace to DefaultObservable.handleChangeInfos. The UI phase relies on
 * the background phase having filled the list.
 */
package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.DraftsLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.core.persistence.strategy.Condition;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.search.parcelable.RelationWspAcParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the views that show a stored workspace that one of its entries changed. The workspace is
 * read again from the database with the changed entry as its current entry, and sent as a
 * ChangeInfoEvent. Without a workspace id, every stored workspace that lists the entry is sent.
 */
public class ChangeInfoCommand extends AbstractCommand {

    private final String mPk;
    private final String mWorkSpaceId;
    private final boolean mDisableListSelection;
    /**
     * Filled only in runCommandCall and read in handleResultInUI. It stays empty when no ids were
     * found or no workspace resolved.
     */
    private final List<WorkSpaceParcelable> mWorkSpaces = new ArrayList<>();

    public ChangeInfoCommand(String pk, String workSpaceId, String fragmentTag, boolean disableListSelection) {
        mPk = pk;
        mWorkSpaceId = workSpaceId;
        mFragmentTag = fragmentTag;
        mDisableListSelection = disableListSelection;
    }

    @Override
    protected boolean runCommandCall() {
        boolean success = super.runCommandCall();

        List<String> workSpaceIds = new ArrayList<>();
        // An explicit workspace id takes precedence over the pk lookup. If both are missing, the
        // list stays empty and nothing is sent.
        if (!Utilities.isEmpty(mWorkSpaceId)) {
            workSpaceIds.add(mWorkSpaceId);
        } else if (mPk != null) {
            for (RelationWspAcParcelable relation : AttributeContainerLogicController.resolveWspIDsFor(mPk)) {
                // Removes duplicate ids while keeping their order. For example, relations with
                // wspIds A, B, A give [A, B], so each workspace is sent once.
                if (!workSpaceIds.contains(relation.wspId)) {
                    workSpaceIds.add(relation.wspId);
                }
            }
        }

        // A draft is listed in its base workspace under the pk of its base entry.
        String basePk = null;
        // Only pks with the draft prefix look up a base entry. Otherwise basePk stays null,
        // element.pk.equals(null) is false, and only mPk can match.
        if (mPk != null && mPk.startsWith(AttributeContainerLogicController.DRAFT_PK)) {
            DraftParcelable draft = DatabaseManager.getInstance().readSingleEntry(DraftParcelable.class, new Predicate(new Condition("PK", mPk)));
            basePk = draft != null ? draft.baseAC : null;
        }

        for (String workSpaceId : workSpaceIds) {
            // The drafts workspace id is resolved through the drafts controller; every other id
            // goes through the workspace controller.
            WorkSpaceParcelable workSpace = DraftsLogicController.DRAFT_ENTITY_NAME.equals(workSpaceId)
                    ? DraftsLogicController.resolveDraftsWorkSpace()
                    : WorkSpaceLogicController.resolveWorkSpace(workSpaceId);
            // Ids that resolve to no workspace are skipped and produce no event.
            if (workSpace == null) {
                continue;
            }
            DefaultObservable.getInstance().deleteObserver(workSpace);
            if (workSpace.elements != null) {
                for (int i = 0; i < workSpace.elements.size(); i++) {
                    AttributeContainerParcelable element = workSpace.elements.get(i);
                    // The first element matching either pk becomes current. If none matches, the
                    // current entry stays as the workspace was loaded.
                    if (element.pk != null && (element.pk.equals(mPk) || element.pk.equals(basePk))) {
                        workSpace.mCurrentEntry = element;
                        workSpace.mCurrentIndex = i;
                        break;
                    }
                }
            }
            mWorkSpaces.add(workSpace);
        }
        return success;
    }

    @Override
    protected boolean handleResultInUI() {
        for (WorkSpaceParcelable workSpace : mWorkSpaces) {
            // Each workspace is sent separately, with the same selection flag and this command's
            // fragment tag.
            DefaultObservable.getInstance().handleChangeInfos(workSpace, mDisableListSelection, mFragmentTag);
        }
        return super.handleResultInUI();
    }
}
