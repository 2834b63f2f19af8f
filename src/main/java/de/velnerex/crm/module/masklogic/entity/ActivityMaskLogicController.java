/*
 * Keeps the date, duration and reminder fields of an activity mask consistent with each other.
 * Value changes for this mask first get the base verification and then run handleStartEndDate on
 * the UI thread. That method moves the end date along with the start date, keeps the end from
 * falling before the start, recomputes the duration and hands reminder handling to
 * handleRemindDate. The reminder is cleared unless the activity type key needs one; otherwise it
 * keeps its previous distance to the start date, falling back to 15 minutes. Fields are looked up
 * by tag each time they are needed, so no field state is cached between events.
 */
package de.velnerex.crm.module.masklogic.entity;

import android.preference.PreferenceManager;
import android.view.View;

import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.module.entity.field.FieldChangeReason;
import de.velnerex.crm.module.entity.field.IFieldView;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLongParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLookupVOParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueTimeStampParcelable;
import de.velnerex.crm.module.entity.field.vo.LookupVOParcelable;
import de.velnerex.crm.module.masklogic.MaskEventLogicController;
import de.velnerex.crm.util.Utilities;

import java.sql.Timestamp;

public class ActivityMaskLogicController extends DefaultMaskLogicController {

    /**
     * Tags of the field views; they must match the tags the mask layout gives its fields, or
     * resolveField returns null.
     */
    private final String START_DATE_FIELD = "StartDate.Activity";
    private final String END_DATE_FIELD = "EndDate.Activity";
    private final String REMIND_DATE_FIELD = "RemindDate.Activity";
    private final String ACT_TYPE_FIELD = "ActTypeKey.Activity";
    private final String DURATION_FIELD = "Duration.Activity";

    public ActivityMaskLogicController(EntryActionDelegate delegate) {
        super(delegate);
    }

    @Override
    public void fieldValueChanged(final MaskEventLogicController.ValueChangeEvent valueChangeEvent) {
        // Only events whose fragment tag equals this delegate's tag are handled; events of other
        // masks are ignored.
        if (mDelegate.getDelegateContext().getTag()
                .equals(valueChangeEvent.mWorkSpaceTableModel.fragmentTag)){
            super.fieldValueChanged(valueChangeEvent);
            // The date adjustments write to field views, so they are posted to the UI thread after
            // the base verification has run.
            mDelegate.getDelegateContext().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleStartEndDate(valueChangeEvent);
                }
            });
        }
    }

    @Override
    public void afterInsert(MaskEventLogicController.AfterInsert afterInsert) {
        if (mDelegate.getDelegateContext().getTag()
                .equals(afterInsert.mWorkSpaceTableModel.fragmentTag)){
            // When Utilities.isReachable reports false, defaults are filled in locally instead of
            // running the base reload. For example, at 10:00 the start becomes 10:00 and the end
            // 10:15, since 15 * 60 * 1000 ms is 15 minutes.
            if (!Utilities.isReachable(mDelegate.getDelegateContext().getActivity())) {
                Timestamp startDate = new Timestamp(System.currentTimeMillis());
                Timestamp endDate = new Timestamp(startDate.getTime() + (15 * 60 * 1000));
                // The stored entered username, upper-cased, becomes the key of the lookup set in
                // both delegation fields; with nothing stored it is the empty string.
                String appUsername = PreferenceManager
                        .getDefaultSharedPreferences(
                                mDelegate.getDelegateContext().getActivity())
                        .getString("EnteredUsername", "");
                LookupVOParcelable lookupVOParcelable = new LookupVOParcelable(
                        "", appUsername.toUpperCase(), "");

                IFieldView startDateField = resolveField(START_DATE_FIELD);
                if (startDateField != null) {
                    startDateField.setValue(new AttributeValueTimeStampParcelable(startDate), FieldChangeReason.PROGRAMMATIC_CHANGE);
                }
                IFieldView endDateField = resolveField(END_DATE_FIELD);
                if (endDateField != null) {
                    endDateField.setValue(new AttributeValueTimeStampParcelable(endDate), FieldChangeReason.PROGRAMMATIC_CHANGE);
                }
                IFieldView delegateToField = resolveField("DelegatedTo.Activity");
                if (delegateToField != null) {
                    delegateToField.setValue(new AttributeValueLookupVOParcelable(lookupVOParcelable), FieldChangeReason.PROGRAMMATIC_CHANGE);
                }
                IFieldView delegateByField = resolveField("DelegatedBy.Activity");
                if (delegateByField != null) {
                    delegateByField.setValue(new AttributeValueLookupVOParcelable(lookupVOParcelable), FieldChangeReason.PROGRAMMATIC_CHANGE);
                }
            } else {
                // consider default values
                super.afterInsert(afterInsert);
            }
            // Runs after either branch, so the reminder is recomputed from the start date however
            // the mask was initialized.
            handleRemindDate(START_DATE_FIELD, null);
        }
    }

    /**
     * This method will check if Start- and Enddate are right.
     * If not, then they become the same dates.
     *
     * @param valueChangeEvent
     */
    private void handleStartEndDate(final MaskEventLogicController.ValueChangeEvent valueChangeEvent) {
        //
        // handle changes in terms of time period for the activity
        //
        AttributeValueTimeStampParcelable endDate = resolveTimeStampParcelable(END_DATE_FIELD);
        AttributeValueTimeStampParcelable startDate = resolveTimeStampParcelable(START_DATE_FIELD);
        AttributeValueTimeStampParcelable remindDate = resolveTimeStampParcelable(REMIND_DATE_FIELD);

        // Determine start timestamp of activity
        String fieldName = valueChangeEvent.mFieldName;
        Timestamp newEnd = null;
        Timestamp start = startDate != null ? startDate.value : null;
        Timestamp end = endDate != null ? endDate.value : null;
        Timestamp remind = remindDate != null ? remindDate.value : null;
        // Holds the old value of whichever field changed, if that value is a timestamp; it is a
        // previous start date only when the start date changed.
        Timestamp oldStartDate = null;

        if (valueChangeEvent.mOldValue instanceof AttributeValueTimeStampParcelable) {
            oldStartDate = (Timestamp) valueChangeEvent.mOldValue.value;
        }

        if (START_DATE_FIELD.equals(fieldName)) {
            // determine end timestamp of activity
            if (start != null) {
                // Without an old value the current start is used, so the span is the existing end
                // minus start.
                Timestamp oldStart = (oldStartDate == null ? start : oldStartDate);
                long diff = 0;
                if (end != null) {
                    diff = end.getTime() - oldStart.getTime();
                }
                // The span between old start and end is kept. With an old start of 10:00, an end
                // of 11:00 and a new start of 14:00, diff is 60 minutes and the new end is 15:00.
                // A negative span is clamped, so the end equals the start.
                newEnd = new Timestamp(start.getTime() + (diff < 0 ? 0 : diff));
                endDate.value = newEnd;
            }
            if (newEnd != null) {
                IFieldView endDateField = resolveField(END_DATE_FIELD);
                if (endDateField != null) {
                    // Written as USER_CHANGE, unlike the other writes in this class, which use
                    // PROGRAMMATIC_CHANGE.
                    endDateField.setValue(endDate, FieldChangeReason.USER_CHANGE);
                }
            }
            // The duration uses the new end, so it equals the kept span in minutes.
            calculateDuration(start, newEnd);
            handleRemindDate(fieldName, oldStartDate);
        } else if (END_DATE_FIELD.equals(fieldName)) {
            // do not allow changing of end date to earlier timestamp than start date
            if ((start != null && end != null && end.compareTo(start) == -1) ||
                    (end == null && oldStartDate == null)) {
                // Reached when the end lies before the start, or the end was cleared and there is
                // no previous timestamp; the end is then reset to the start value.
                IFieldView fieldView = resolveField(fieldName);
                if (fieldView != null) {
                    fieldView.setValue(startDate, FieldChangeReason.PROGRAMMATIC_CHANGE);
                    // The duration is computed from the rejected end, so a negative span yields 0,
                    // matching an end equal to the start; a start of 10:00 and an end of 09:30
                    // give -30, stored as 0.
                    calculateDuration(start, end);
                }
            }
        } else if (REMIND_DATE_FIELD.equals(fieldName)) {
            if (remind != null) {
                // The value passed here is the old reminder, and handleRemindDate uses it only
                // when the start date changed, so here it has no effect.
                handleRemindDate(fieldName, oldStartDate);
            }
        } else if (ACT_TYPE_FIELD.equals(fieldName)) {
            // A type change can make a reminder needed or not, so the reminder is either cleared
            // or recomputed.
            handleRemindDate(fieldName, oldStartDate);
        }
    }

    /**
     * Recalculates the remind date relative to the current start date.
     */
    public void checkRemindDateUpdate() {
        // Same recomputation as after an insert: it is treated as a start change with no old
        // start, so the distance is taken from the current start.
        handleRemindDate(START_DATE_FIELD, null);
    }

    private AttributeValueTimeStampParcelable resolveTimeStampParcelable(String fieldName) {
        IFieldView fieldView = resolveField(fieldName);
        // Returns null when the field is not on screen; the cast assumes the tagged view holds a
        // timestamp value.
        return fieldView != null ? (AttributeValueTimeStampParcelable) fieldView.getValue() : null;
    }

    /**
     * Returns null when the context has no view yet or when the tag matches a view that is not an
     * IFieldView; the generic cast is unchecked.
     */
    private <T extends AbstractAttributeValueParcelable> IFieldView<T> resolveField(String fieldName) {
        if (mDelegate.getDelegateContext().getView() != null) {
            View view = mDelegate.getDelegateContext().getView().findViewWithTag(fieldName);
            if (view instanceof IFieldView) {
                return (IFieldView<T>) view;
            }
        }
        return null;
    }

    private void handleRemindDate(final String fieldName, Timestamp oldStartDate) {
        IFieldView<AttributeValueTimeStampParcelable> remindDateField =
                resolveField(REMIND_DATE_FIELD);
        // For types that need no reminder the field is emptied, unless the reminder itself was
        // just edited; in that case it is recomputed below as for other types.
        if (!isRemindDateNeeded() && !REMIND_DATE_FIELD.equals(fieldName) && remindDateField != null) {
            final IFieldView<AttributeValueTimeStampParcelable> remindDateFieldFinal =
                    remindDateField;
            // The clearing is posted to the UI thread, whereas the recomputed value at the end is
            // written on the calling thread.
            mDelegate.getDelegateContext().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    remindDateFieldFinal.setValue(new AttributeValueTimeStampParcelable(),
                            FieldChangeReason.PROGRAMMATIC_CHANGE);
                }
            });
            return;
        }

        AttributeValueTimeStampParcelable startDate = resolveTimeStampParcelable(START_DATE_FIELD);
        AttributeValueTimeStampParcelable remindDate = resolveTimeStampParcelable(REMIND_DATE_FIELD);
        Timestamp start = startDate != null ? startDate.value : null;
        Timestamp remind = remindDate != null ? remindDate.value : null;

        // keep the previous distance between start date and remind date
        long diff = 0;
        if (remind != null) {
            // After a start change the offset is measured from the old start, because the field
            // already holds the new one. An old start of 10:00, a reminder at 09:30 and a new
            // start of 14:00 give 30 minutes and a new reminder at 13:30.
            if (fieldName.equals(START_DATE_FIELD) && oldStartDate != null) {
                diff = oldStartDate.getTime() - remind.getTime();
            } else if (start != null) {
                diff = start.getTime() - remind.getTime();
            }
        }
        // diff stays 0 when there is no reminder or no start, and it is negative when the reminder
        // lies after the start. For example, a start of 10:00 with a reminder at 10:20 becomes
        // 09:45 for most types.
        if (diff <= 0) {
            // If difference is 0, then set remind date to 15 minutes earlier than startdate
            diff = 15 * 60 * 1000;
        }

        Timestamp newRemind;
        // For the types matched by isAppMeetRemType, a reminder after the start is pulled back to
        // the start itself instead of 15 minutes before it.
        if (isAppMeetRemType() && start != null && remind != null && start.compareTo(remind) == -1) {
            newRemind = start;
        } else {
            newRemind = start != null ? new Timestamp(start.getTime() - diff) : null;
        }
        // Without a start date nothing is written, so the reminder keeps its value.
        if (newRemind != null) {
            final AttributeValueTimeStampParcelable remindDateFinal = new AttributeValueTimeStampParcelable();
            remindDateFinal.value = newRemind;
            if (remindDateField != null) {
                remindDateField.setValue(remindDateFinal, FieldChangeReason.PROGRAMMATIC_CHANGE);
            }
        }
    }

    private void calculateDuration(Timestamp start, Timestamp end) {
        if (start != null && end != null) {
            long diff = end.getTime() - start.getTime();
            // Integer division truncates to whole minutes: 10:00 to 11:30 is 5,400,000 ms, giving
            // 90, and a 59 second span gives 0.
            diff = diff / 1000 / 60; //time in minutes
            IFieldView<AttributeValueLongParcelable> duration = resolveField(DURATION_FIELD);
            AttributeValueLongParcelable durationValue = new AttributeValueLongParcelable();
            // Negative spans are stored as 0.
            durationValue.value = diff <= 0 ? 0 : diff;
            if (duration != null) {
                duration.setValue(durationValue, FieldChangeReason.PROGRAMMATIC_CHANGE);
            }
        }
    }

    /**
     * A reminder is needed when the type key matches any of the keys checked by the three helpers
     * below.
     */
    private boolean isRemindDateNeeded() {
        return isTaskType() || isAppMeetRemType() || isRemindType();
    }

    /**
     * True when the selected lookup's key is one of three fixed keys; a value that is not a lookup
     * gives false.
     */
    private boolean isAppMeetRemType() {
        IFieldView<AttributeValueLookupVOParcelable> view = resolveField(ACT_TYPE_FIELD);
        AbstractAttributeValueParcelable value = view.getValue();
        boolean appointment = false;

        if (value instanceof AttributeValueLookupVOParcelable) {
            AttributeValueLookupVOParcelable lookupVOConstant = ((AttributeValueLookupVOParcelable) value);
            if ("S_ACTTYPE-W".equals(lookupVOConstant.value.pk) ||
                    "S_ACTTYPE-B".equals(lookupVOConstant.value.pk) ||
                    "S_ACTTYPE-T".equals(lookupVOConstant.value.pk)) {
                appointment = true;
            }
        }
        return appointment;
    }

    private boolean isTaskType() {
        // Reads the same field as ACT_TYPE_FIELD, through the literal tag.
        IFieldView<AttributeValueLookupVOParcelable> view = resolveField("ActTypeKey.Activity");
        AbstractAttributeValueParcelable value = view.getValue();
        boolean task = false;

        if (value instanceof AttributeValueLookupVOParcelable) {
            AttributeValueLookupVOParcelable lookupVOConstant = ((AttributeValueLookupVOParcelable) value);
            // True only for this single fixed key.
            if ("S_ACTTYPE-A".equals(lookupVOConstant.value.pk)) {
                task = true;
            }
        }
        return task;
    }

    private boolean isRemindType() {
        IFieldView<AttributeValueLookupVOParcelable> view = resolveField("ActTypeKey.Activity");
        AbstractAttributeValueParcelable value = view.getValue();
        boolean remind = false;

        if (value instanceof AttributeValueLookupVOParcelable) {
            AttributeValueLookupVOParcelable lookupVOConstant = ((AttributeValueLookupVOParcelable) value);
            // True only for this single fixed key, which differs from the one in isTaskType.
            if ("S_ACTTYPE-E".equals(lookupVOConstant.value.pk)) {
                remind = true;
            }
        }
        return remind;
    }
}
