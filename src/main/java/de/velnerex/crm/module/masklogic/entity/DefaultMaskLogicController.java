package de.velnerex.crm.module.masklogic.entity;

import android.view.View;

import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.module.entity.command.CheckDuplicateFieldValueCommand;
import de.velnerex.crm.module.entity.field.AbstractFieldView;
import de.velnerex.crm.module.entity.field.DelayTimer;
import de.velnerex.crm.module.entity.field.FieldButtonView;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.masklogic.MaskEventLogicController;
import de.velnerex.crm.util.Utilities;

import java.util.TimerTask;

/**
 * Mask logic of every entity without its own controller: the base verification, plus the server
 * check of unique fields once the user has stopped changing them for a second.
 */
public class DefaultMaskLogicController extends AbstractMaskLogicController {

    private DelayTimer mUniqueCheckTimer;

    public DefaultMaskLogicController(EntryActionDelegate delegate) {
        super(delegate);
    }

    @Override
    public void fieldValueChanged(MaskEventLogicController.ValueChangeEvent valueChangeEvent) {
        super.fieldValueChanged(valueChangeEvent);
        mUniqueCheckTimer = checkUniqueValue(mDelegate, valueChangeEvent, mUniqueCheckTimer);
    }

    /**
     * Schedules the unique check of the changed field of this fragment and returns the timer that
     * runs it. Only unique fields with a value are checked, only while the server is reachable; a
     * new change of any field cancels a pending check.
     */
    static DelayTimer checkUniqueValue(final EntryActionDelegate delegate, MaskEventLogicController.ValueChangeEvent valueChangeEvent, DelayTimer pendingCheck) {
        final AbstractLevelFragment level = delegate.getDelegateContext();
        if (level.getView() == null || !level.getTag().equals(valueChangeEvent.mWorkSpaceTableModel.fragmentTag)) {
            return pendingCheck;
        }
        if (pendingCheck != null) {
            pendingCheck.stopDelayClickTimer();
        }
        final AbstractFieldView fieldView = resolveFieldView(level.getView().findViewWithTag(valueChangeEvent.mFieldName));
        final AbstractAttributeValueParcelable value = valueChangeEvent.mNewValue;
        if (fieldView == null || value == null || value.isEmpty()
                || !(fieldView.getAttributeProperties().unique || fieldView.getAttributeProperties().uniqueWarning)
                || !Utilities.isReachable(level.getActivity())) {
            return null;
        }
        DelayTimer timer = new DelayTimer(1000);
        timer.startDelayTimer("uniqueCheckTimer", new TimerTask() {
            @Override
            public void run() {
                CommandLogicController.getINSTANCE().createCommandChain(level.getRetainedVO().mRetainedFragment,
                        new CheckDuplicateFieldValueCommand(fieldView, value, level.getTag()));
            }
        });
        return timer;
    }

    private static AbstractFieldView resolveFieldView(View component) {
        if (component instanceof AbstractFieldView) {
            return (AbstractFieldView) component;
        } else if (component instanceof FieldButtonView) {
            return ((FieldButtonView) component).getFieldView();
        }
        return null;
    }
}
