package de.velnerex.crm.module.masklogic.entity;

import de.velnerex.crm.core.cache.PropertyType;
import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.module.entity.command.CheckDoubletsCommand;
import de.velnerex.crm.module.entity.field.DelayTimer;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.masklogic.MaskEventLogicController;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;

/**
 * Contact person mask logic: the doublet check of the customer mask, and the customer lookup that
 * is fixed once a new contact person has been merged with an existing one.
 */
public class ContactPersonMaskLogicController extends DefaultDoubletMaskLogicController<CheckDoubletsCommand> {

    private DelayTimer mUniqueCheckTimer;

    public ContactPersonMaskLogicController(EntryActionDelegate delegate) {
        super(delegate);
    }

    @Override
    public void fieldValueChanged(MaskEventLogicController.ValueChangeEvent valueChangeEvent) {
        super.fieldValueChanged(valueChangeEvent);
        mUniqueCheckTimer = DefaultMaskLogicController.checkUniqueValue(mDelegate, valueChangeEvent, mUniqueCheckTimer);
    }

    @Override
    protected boolean allowDoubletCheck(MaskEventLogicController.ValueTypedEvent valueTypedEvent) {
        return CustomerMaskLogicController.isDoubletCheckAllowed(mDelegate, valueTypedEvent);
    }

    @Override
    protected CheckDoubletsCommand resolveDoubletsCommand(MaskEventLogicController.ValueTypedEvent valueTypedEvent) {
        return CustomerMaskLogicController.createDoubletsCommand(mDelegate, valueTypedEvent);
    }

    /**
     * Sets the READONLY state of the contact person's customer lookups: a draft merged with an
     * existing contact person (it then has a base entry) keeps the customer it has; otherwise the
     * attribute's own read-only rule applies.
     */
    public static void handleCustomerKeyReadOnlyState(WorkSpaceParcelable workSpace, WorkSpaceTableModelParcelable workSpaceTableModel) {
        AttributeContainerParcelable entry = workSpace.mCurrentEntry;
        if (entry == null || entry.values == null) {
            return;
        }
        boolean isMerged = entry instanceof DraftParcelable && ((DraftParcelable) entry).baseAC != null;
        for (AttributeMetaDataParcelable attribute : AttributeMetaDataLogicController.resolveAttributeMetaDataListFor(entry.entity)) {
            if (!"Customer".equals(attribute.lookupEntity)) {
                continue;
            }
            AbstractAttributeValueParcelable customer = entry.values.get(attribute.id);
            boolean readOnly = (isMerged && customer != null && !customer.isEmpty())
                    || attribute.isReadOnly(AttributeContainerLogicController.isNewEntry(entry));
            PropertyType.READONLY.put(workSpaceTableModel, attribute.id, readOnly);
        }
    }
}
