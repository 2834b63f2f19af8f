package de.velnerex.crm.module.masklogic.entity;

import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.entity.command.CheckDoubletsCommand;
import de.velnerex.crm.module.entity.field.DelayTimer;
import de.velnerex.crm.module.masklogic.MaskEventLogicController;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.util.Utilities;

/**
 * Customer mask logic: while a new customer is typed, the server is asked for possible doublets
 * whenever a doublet check field changes. Unique fields are checked as in the default logic.
 */
public class CustomerMaskLogicController extends DefaultDoubletMaskLogicController<CheckDoubletsCommand> {

    private DelayTimer mUniqueCheckTimer;

    public CustomerMaskLogicController(EntryActionDelegate delegate) {
        super(delegate);
    }

    @Override
    public void fieldValueChanged(MaskEventLogicController.ValueChangeEvent valueChangeEvent) {
        super.fieldValueChanged(valueChangeEvent);
        mUniqueCheckTimer = DefaultMaskLogicController.checkUniqueValue(mDelegate, valueChangeEvent, mUniqueCheckTimer);
    }

    @Override
    protected boolean allowDoubletCheck(MaskEventLogicController.ValueTypedEvent valueTypedEvent) {
        return isDoubletCheckAllowed(mDelegate, valueTypedEvent);
    }

    @Override
    protected CheckDoubletsCommand resolveDoubletsCommand(MaskEventLogicController.ValueTypedEvent valueTypedEvent) {
        return createDoubletsCommand(mDelegate, valueTypedEvent);
    }

    /**
     * Only new entries are checked, only for doublet check fields and only while the server is
     * reachable.
     */
    static boolean isDoubletCheckAllowed(EntryActionDelegate delegate, MaskEventLogicController.ValueTypedEvent valueTypedEvent) {
        WorkSpaceParcelable workSpace = delegate.getWorkSpace();
        if (workSpace == null || !AttributeContainerLogicController.isNewEntry(workSpace.mCurrentEntry)) {
            return false;
        }
        AttributeMetaDataParcelable attribute = AttributeMetaDataLogicController.resolveAttributeMetaData(valueTypedEvent.mFieldName);
        return attribute != null && attribute.doubletCheckField && Utilities.isReachable(delegate.getDelegateContext().getActivity());
    }

    /**
     * The entry is sent with the values the mask shows now; the workspace's own entry is left as
     * it is.
     */
    static CheckDoubletsCommand createDoubletsCommand(EntryActionDelegate delegate, MaskEventLogicController.ValueTypedEvent valueTypedEvent) {
        WorkSpaceParcelable workSpace = delegate.getWorkSpace();
        AttributeContainerParcelable entry = workSpace.mCurrentEntry.clone();
        WorkSpaceLogicController.updateCurrentEntry(delegate.getDelegateContext(), entry);
        return new CheckDoubletsCommand(WorkSpaceLogicController.createWriteParameter(workSpace, entry), valueTypedEvent.mFragmentTag);
    }
}
