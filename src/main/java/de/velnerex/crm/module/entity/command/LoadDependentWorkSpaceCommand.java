/*
 * Loads the workspace of records related to a master workspace through one relation. The
 * constructor unregisters the master from DefaultObservable; beforeCommandCall builds a list-field
 * search payload for workspace/v1/search from the master, the relation name and optional extra
 * keys. Offline, the dependent workspace is built locally from the master and the relation. After
 * result handling, a single extra key selects the matching element as the current entry.
 */
package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.search.command.AbstractWorkSpaceCommand;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DependentWorkSpaceQueryParameterParcelable;
import de.velnerex.crm.module.search.parcelable.QueryContainerParcelable;
import de.velnerex.crm.module.search.parcelable.ResultConfigParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.RelationMetaDataParcelable;

import java.util.ArrayList;
import java.util.List;

public class LoadDependentWorkSpaceCommand extends AbstractWorkSpaceCommand {

    private WorkSpaceParcelable mMasterWorkSpace;
    private RelationMetaDataParcelable mRelation;
    private List<String> mAdditionalPks;

    public LoadDependentWorkSpaceCommand(WorkSpaceParcelable pMasterWorkSpace, RelationMetaDataParcelable pRelation, String pFragmentTag,
        boolean pShowProgress, String pProgressTitle, List<String> pAdditionalPks) {

        super("workspace/v1/search", RestHttpRequestMethod.POST, WorkSpaceParcelable.class, pFragmentTag, pShowProgress, pProgressTitle);

        //Beobachter des alten Workspaces abmelden
        DefaultObservable.getInstance().deleteObserver(pMasterWorkSpace);

        this.mMasterWorkSpace = pMasterWorkSpace;
        this.mRelation = pRelation;
        this.mAdditionalPks = pAdditionalPks;
    }

    @Override
    public void beforeCommandCall() {
        this.mConfig = new ResultConfigParcelable();
        this.mConfig.displayNameType = ResultConfigParcelable.FieldConfigType.LIST_FIELDS;

        // mConfig is both kept in the field and passed into the payload.
        this.mPayload = new QueryContainerParcelable(this.mConfig, new DependentWorkSpaceQueryParameterParcelable(this.mMasterWorkSpace, this.mRelation.name, this.mAdditionalPks));

        super.beforeCommandCall();
    }

    @Override
    public boolean executeOfflineRequest() {
        final WorkSpaceParcelable tmpDependentWorkSpace = WorkSpaceLogicController.createOfflineDependentWorkSpace(this.mMasterWorkSpace, this.mRelation);

        // Assigned as the result so the later result handling works on the locally built
        // workspace.
        mResultParcelable = tmpDependentWorkSpace;

        return super.executeOfflineRequest();
    }

    @Override
    protected void handleResultCommandCall(boolean withOfflineData) {
        super.handleResultCommandCall(withOfflineData);

        // Selection happens only for exactly one extra key and a non-empty element list; with no
        // keys or several keys the current entry is not changed here.
        if (mAdditionalPks != null && mAdditionalPks.size() == 1 && mResultParcelable != null && mResultParcelable.elements != null && mResultParcelable.elements.size() > 0) {
            this.mResultParcelable.mCurrentEntry = getElementByPk(this.mResultParcelable.elements, mAdditionalPks.get(0));
        }
    }

    /**
     * Returns the element whose pk equals pPk and records its index in mCurrentIndex, e.g. pks [a,
     * b, c] with "b" gives b at index 1. With no match it returns the first element and leaves
     * mCurrentIndex unchanged; the caller ensures the list is not empty.
     */
    private AttributeContainerParcelable getElementByPk(ArrayList<AttributeContainerParcelable> pElements, String pPk) {

        for (int i = 0; i < pElements.size(); i++) {
            AttributeContainerParcelable tmpAc = pElements.get(i);

            if (pPk.equals(tmpAc.pk)) {
                this.mResultParcelable.mCurrentIndex = i;
                return tmpAc;
            }
        }

        return pElements.get(0);
    }
}
