/*
 * Turns mask events into small value objects and hands each one straight to the MaskLogicObserver
 * singleton, so callers only need the static fire methods. Each of the four fire methods builds
 * one of the nested event types from its arguments and passes it to the matching observer handler
 * within the same call; no state is kept between calls. Value-change, rule-check and after-insert
 * events carry the workspace table model. Typed events carry only a fragment tag, which receivers
 * compare with their own tag to decide whether the event is theirs.
 */
package de.velnerex.crm.module.masklogic;

import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;

/**
 * This class is the central class for the logic
 * controllers to fire an event
 */
public class MaskEventLogicController {

    /**
     * Carries both the value before and the value after a change, so receivers can derive offsets
     * from the old value, such as the previous start date of an activity.
     */
    public static class ValueChangeEvent<T extends AbstractAttributeValueParcelable> {
        public WorkSpaceTableModelParcelable mWorkSpaceTableModel;
        public String mFieldName;
        public T mOldValue;
        public T mNewValue;

        ValueChangeEvent(WorkSpaceTableModelParcelable workSpaceTableModel, String fieldName,
                         T oldValue, T newValue) {
            mWorkSpaceTableModel = workSpaceTableModel;
            mFieldName = fieldName;
            mOldValue = oldValue;
            mNewValue = newValue;
        }
    }

    /**
     * Raised while the user is still typing; it holds no table model, only the fragment tag that
     * identifies which mask the input belongs to.
     */
    public static class ValueTypedEvent<T extends AbstractAttributeValueParcelable> {
        public String mFieldName;
        public T mCurrentValue;
        public String mFragmentTag;

        ValueTypedEvent(String fieldName, T currentValue, String fragmentTag) {
            mFieldName = fieldName;
            mCurrentValue = currentValue;
            mFragmentTag = fragmentTag;
        }
    }

    /**
     * Shares its simple name with the CheckFieldRuleEvent in the field package, which is why
     * ChangeType is written with its full package name here.
     */
    public static class CheckFieldRuleEvent<T extends AbstractAttributeValueParcelable> {
        public WorkSpaceTableModelParcelable mWorkSpaceTableModel;
        public String mFieldName;
        public de.velnerex.crm.module.entity.field.CheckFieldRuleEvent.ChangeType mChangeType;

        CheckFieldRuleEvent(WorkSpaceTableModelParcelable workSpaceTableModel, String fieldName,
                            de.velnerex.crm.module.entity.field.CheckFieldRuleEvent.ChangeType changeType) {
            mWorkSpaceTableModel = workSpaceTableModel;
            mFieldName = fieldName;
            mChangeType = changeType;
        }
    }

    public static class AfterInsert {
        public WorkSpaceTableModelParcelable mWorkSpaceTableModel;

        public AfterInsert(WorkSpaceTableModelParcelable workSpaceTableModel) {
            mWorkSpaceTableModel = workSpaceTableModel;
        }
    }

    public static <T extends AbstractAttributeValueParcelable> void fireFieldValueChanged(
            WorkSpaceTableModelParcelable workSpaceTableModel,
            String fieldName, T oldValue, T newValue) {
        MaskLogicObserver.getInstance().handleValueChangeEvent(
                new ValueChangeEvent<>(workSpaceTableModel, fieldName, oldValue, newValue));
    }

    public static <T extends AbstractAttributeValueParcelable> void fireFieldValueTyped(
            String fieldName, T currentValue, String fragmentTag) {
        MaskLogicObserver.getInstance().handleFieldValueTypedEvent(
                new ValueTypedEvent<>(fieldName, currentValue, fragmentTag));
    }

    public static <T extends AbstractAttributeValueParcelable> void fireFieldRuleCheck(
            WorkSpaceTableModelParcelable workSpaceTableModel, String fieldName,
            de.velnerex.crm.module.entity.field.CheckFieldRuleEvent.ChangeType changeType) {
        MaskLogicObserver.getInstance().handleFieldRuleCheckEvent(
                new CheckFieldRuleEvent<>(workSpaceTableModel, fieldName, changeType));
    }

    public static void fireAfterInsert(WorkSpaceTableModelParcelable workSpaceTableModel) {
        MaskLogicObserver.getInstance().afterInsert(new AfterInsert(workSpaceTableModel));
    }
}
