/*
 * Base receiver for mask events that maps each event to the field view on screen and lets that
 * view react. A field is found by calling findViewWithTag with the field name on the delegate
 * context's view. A FieldButtonView is unwrapped to its inner AbstractFieldView, and other or
 * missing views are ignored. Typed and changed values are run through isValid and shown with
 * handleVerification, and rule checks go to handleFieldRuleCheck. An insert triggers a reload of
 * the mask for all field names of the table model.
 */
package de.velnerex.crm.module.masklogic.entity;

import android.view.View;

import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.core.level.command.MaskReloadCommand;
import de.velnerex.crm.module.entity.field.AbstractFieldView;
import de.velnerex.crm.module.entity.field.FieldButtonView;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLookupVOParcelable;
import de.velnerex.crm.module.masklogic.FieldUtils;
import de.velnerex.crm.module.masklogic.MaskEventLogicController;
import de.velnerex.crm.module.masklogic.MaskEventLogicProtocol;

public abstract class AbstractMaskLogicController extends MaskEventLogicProtocol {

    /**
     * Supplies the context whose view holds the field widgets and which executes commands;
     * subclasses use it directly.
     */
    EntryActionDelegate mDelegate;

    AbstractMaskLogicController(EntryActionDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void fieldValueTyped(MaskEventLogicController.ValueTypedEvent valueTypedEvent) {
        View component = mDelegate.getDelegateContext().getView().findViewWithTag(valueTypedEvent.mFieldName);
        AbstractFieldView fieldView = null;
        if (component instanceof AbstractFieldView) {
            fieldView = (AbstractFieldView) component;
        } else if (component instanceof FieldButtonView) {
            FieldButtonView fieldButtonView = (FieldButtonView) component;
            fieldView = fieldButtonView.getFieldView();
        }

        if (fieldView != null && !(valueTypedEvent.mCurrentValue instanceof AttributeValueLookupVOParcelable)) {
            // lookup values are not verified while typing
            fieldView.handleVerification(fieldView.isValid(valueTypedEvent.mCurrentValue, true),
                    valueTypedEvent.mFragmentTag, true);
        }
    }

    @Override
    public void afterInsert(MaskEventLogicController.AfterInsert afterInsert) {
        // The reload covers the names from FieldUtils.getAllFieldNames, which leaves out infoboard
        // fields and is empty when the table model has no current entry.
        mDelegate.getDelegateContext().executeCommand(new MaskReloadCommand(
                new FieldUtils(afterInsert.mWorkSpaceTableModel).getAllFieldNames(),
                mDelegate.getDelegateContext()));
    }

    @Override
    public void fieldValueChanged(MaskEventLogicController.ValueChangeEvent valueChangeEvent) {
        View component = mDelegate.getDelegateContext().getView().findViewWithTag(valueChangeEvent.mFieldName);
        AbstractFieldView fieldView = getFieldView(component);

        if (fieldView != null) {
            // The fragment tag comes from the event's table model, whereas typed events supply
            // their tag directly.
            fieldView.handleVerification(fieldView.isValid(valueChangeEvent.mNewValue, true),
                    valueChangeEvent.mWorkSpaceTableModel.fragmentTag, true);
        }
    }

    /**
     * Returns null for a null view and for views that are neither an AbstractFieldView nor a
     * FieldButtonView, and callers treat null as nothing to do.
     */
    private AbstractFieldView getFieldView(View component) {
        AbstractFieldView fieldView = null;
        if (component instanceof AbstractFieldView) {
            fieldView = (AbstractFieldView) component;
        } else if (component instanceof FieldButtonView) {
            FieldButtonView fieldButtonView = (FieldButtonView) component;
            fieldView = fieldButtonView.getFieldView();
        }
        return fieldView;
    }

    @Override
    public void fieldRuleCheck(MaskEventLogicController.CheckFieldRuleEvent checkFieldRuleEvent) {
        View component = mDelegate.getDelegateContext().getView().findViewWithTag(checkFieldRuleEvent.mFieldName);
        AbstractFieldView fieldView = getFieldView(component);

        if (fieldView != null) {
            fieldView.handleFieldRuleCheck(
                    checkFieldRuleEvent.mWorkSpaceTableModel.fragmentTag,
                    checkFieldRuleEvent.mChangeType);
        }
    }
}
