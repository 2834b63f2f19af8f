/*
 * Classifies task-list entries and maps each kind to the actions offered for selected tasks.
 * Constants built with true are the categories exposed by the static list builders, while those
 * built with false are leaf kinds. BPMN and JOBS carry a filter of leaf kinds, so
 * resolveFilteredTasks can show a whole group under one category. resolveActions picks the actions
 * for each kind, and several constants override it. Every path goes through addAction, so the
 * selection size decides whether each action is kept.
 */
package de.velnerex.crm.module.bpm;

import android.content.Context;

import de.velnerex.crm.core.level.action.AbstractEntryAction;
import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.module.bpm.action.BpmnTaskClaimAction;
import de.velnerex.crm.module.bpm.action.BpmnTaskClaimAndEditAction;
import de.velnerex.crm.module.bpm.action.BpmnTaskOpenAction;
import de.velnerex.crm.module.bpm.action.JobsNotAvailableAction;
import de.velnerex.crm.module.bpm.action.LaterTaskRemindActivityAction;
import de.velnerex.crm.module.bpm.action.MakeCtiCallTaskAction;
import de.velnerex.crm.module.bpm.action.MarkAsDoneNotificationTaskAction;
import de.velnerex.crm.module.bpm.action.MarkAsDoneTaskAction;
import de.velnerex.crm.module.bpm.action.MarkReadUnreadTaskAction;
import de.velnerex.crm.module.bpm.action.OpenTaskEntityAction;
import de.velnerex.crm.module.bpm.action.RemoveTaskAction;
import de.velnerex.crm.module.bpm.action.TaskListAction;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum TaskType {
    BPMN_USER(false),
    /**
     * Starts from the base method, which yields BpmnTaskOpenAction because the name begins with
     * BPMN, then appends the two claim actions, so the open action stays first in the list.
     */
    BPMN_CANDIDATE(false) {
        @Override
        public List<AbstractEntryAction> resolveActions(EntryActionDelegate<TaskListItemParcelable> actionDelegate, boolean isTypeMode) {
            List<AbstractEntryAction> actions = super.resolveActions(actionDelegate, isTypeMode);

            addAction(actionDelegate, isTypeMode, actions, new BpmnTaskClaimAction(actionDelegate));
            addAction(actionDelegate, isTypeMode, actions, new BpmnTaskClaimAndEditAction(actionDelegate));

            return actions;
        }
    },
    BPMN_GROUP(false),
    BPMN_UNASSIGNED(false),

    GROUPED_NOTIFICATION(false),

    SERIAL_MASSDATA_ERROR(false),
    SERIAL_MASSDATA(false),
    SERIAL_SINGLE_ERROR(false),
    SERIAL_SINGLE(false),
    SERIAL_MAIL_ERROR(false),
    SERIAL_MAIL(false),
    EXCEL_EXPORT_ERROR(false),
    EXCEL_EXPORT(false),
    REPORT_ERROR(false),
    REPORT(false),
    CSV_ERROR(false),
    CSV(false),
    GROUPWARE_IMPORT(false),
    CLIENT_UPDATE(false),

    /**
     * ALL has no filter, so resolveFilteredTasks keeps only tasks whose type name is exactly ALL.
     */
    ALL(true),
    REMIND_ACTIVITY(true) {
        @Override
        public List<AbstractEntryAction> resolveActions(EntryActionDelegate<TaskListItemParcelable> actionDelegate, boolean isTypeMode) {
            List<AbstractEntryAction> actions = new ArrayList<>();

            addAction(actionDelegate, isTypeMode, actions, new OpenTaskEntityAction(actionDelegate, "Activity"));
            addAction(actionDelegate, isTypeMode, actions, new MarkAsDoneTaskAction(actionDelegate));
            addAction(actionDelegate, isTypeMode, actions, new LaterTaskRemindActivityAction(actionDelegate));
            addAction(actionDelegate, isTypeMode, actions, new MarkReadUnreadTaskAction(actionDelegate));

            return actions;
        }
    },
    NOTIFICATION(true) {
        @Override
        public List<AbstractEntryAction> resolveActions(EntryActionDelegate<TaskListItemParcelable> actionDelegate, boolean isTypeMode) {
            List<AbstractEntryAction> actions = new ArrayList<>();

            addAction(actionDelegate, isTypeMode, actions, new OpenTaskEntityAction(actionDelegate));
            addAction(actionDelegate, isTypeMode, actions, new MarkReadUnreadTaskAction(actionDelegate));
            addAction(actionDelegate, isTypeMode, actions, new MarkAsDoneNotificationTaskAction(actionDelegate));

            return actions;
        }
    },
    /**
     * BPMN and JOBS name their members as constructor arguments, so those members must be declared
     * above them; a reference to a later constant here would not compile. JOBS lists neither
     * GROUPED_NOTIFICATION nor CLIENT_UPDATE, so isJobs is false for both.
     */
    BPMN(true, BPMN_USER, BPMN_GROUP, BPMN_CANDIDATE, BPMN_UNASSIGNED),
    JOBS(true, REPORT, REPORT_ERROR, SERIAL_MASSDATA, SERIAL_MASSDATA_ERROR, SERIAL_SINGLE, SERIAL_SINGLE_ERROR, SERIAL_MAIL, SERIAL_MAIL_ERROR, EXCEL_EXPORT, EXCEL_EXPORT_ERROR, GROUPWARE_IMPORT, CSV, CSV_ERROR),
    NEWS(true) {
        @Override
        public List<AbstractEntryAction> resolveActions(EntryActionDelegate<TaskListItemParcelable> actionDelegate, boolean isTypeMode) {
            List<AbstractEntryAction> actions = new ArrayList<>();

            addAction(actionDelegate, isTypeMode, actions, new OpenTaskEntityAction(actionDelegate, "News"));
            addAction(actionDelegate, isTypeMode, actions, new MarkReadUnreadTaskAction(actionDelegate));

            return actions;
        }
    },
    /**
     * CTI_CALL is left out of the three category lists unless type mode is on.
     */
    CTI_CALL(true) {
        @Override
        public List<AbstractEntryAction> resolveActions(EntryActionDelegate<TaskListItemParcelable> actionDelegate, boolean isTypeMode) {

            List<AbstractEntryAction> actions = new ArrayList<>();

            addAction(actionDelegate, isTypeMode, actions, new MakeCtiCallTaskAction(actionDelegate));
            addAction(actionDelegate, isTypeMode, actions, new RemoveTaskAction(actionDelegate));

            return actions;
        }
    };

    /**
     * True for the categories returned by getStringValues, getDisplayNames and getDrawables.
     */
    private boolean mIsTypeForNotification;
    /**
     * Member kinds of a grouping category; this is empty for every constant except BPMN and JOBS.
     * Arrays.asList gives a fixed-size list, so adding or removing through getFilter throws
     * UnsupportedOperationException.
     */
    private List<TaskType> mFilter;

    TaskType(boolean isTypeForNotification, TaskType... filter) {
        mIsTypeForNotification = isTypeForNotification;
        mFilter = Arrays.asList(filter);
    }

    /**
     * The constant name doubles as the drawable resource name.
     */
    public String getDrawableRes() {
        return name();
    }

    /**
     * Looks up the string resource named taskList_ plus the constant name, for example
     * taskList_NEWS; Resources.getIdentifier yields 0 when no such string exists.
     */
    public int getDisplayName(Context c) {
        return c.getResources().getIdentifier("taskList_" + name(), "string",
                c.getPackageName());
    }

    /**
     * A prefix test on the name, so BPMN itself and all four BPMN_ kinds match.
     */
    public boolean isBpmn() {
        return this.name().startsWith(BPMN.name());
    }

    /**
     * Tests membership in the JOBS filter, so JOBS itself is not a jobs type, while REPORT and
     * CSV_ERROR are.
     */
    public boolean isJobs() {
        return JOBS.mFilter.contains(this);
    }

    /**
     * Keeps an action when there is no delegate or exactly one entry is selected. With zero or
     * several entries, the action must support multi-selection, or in type mode in-type
     * multi-selection. For example, with three selected tasks, every action that keeps the
     * TaskListAction defaults of false is dropped.
     */
    private static void addAction(EntryActionDelegate<TaskListItemParcelable> actionDelegate, boolean isTypeMode, List<AbstractEntryAction> actions, TaskListAction action) {
        if (actionDelegate == null || actionDelegate.getSelectedEntries().size() == 1) {
            actions.add(action);
        } else if (action.hasMultiSelectionMode() || (isTypeMode && action.hasInTypeMultiSelectionMode())) {
            actions.add(action);
        }
    }

    /**
     * Default actions: BPMN kinds get the BPMN open action, jobs kinds get a not-available action,
     * and the rest get an action that opens the linked entity. Overrides replace or extend this
     * list.
     */
    public List<AbstractEntryAction> resolveActions(EntryActionDelegate<TaskListItemParcelable> actionDelegate, boolean isTypeMode) {
        List<AbstractEntryAction> actions = new ArrayList<>();
        if (isBpmn()) {
            addAction(actionDelegate, isTypeMode, actions, new BpmnTaskOpenAction(actionDelegate));
        } else if (isJobs()) {
            addAction(actionDelegate, isTypeMode, actions, new JobsNotAvailableAction(actionDelegate));
        } else {
            addAction(actionDelegate, isTypeMode, actions, new OpenTaskEntityAction(actionDelegate));
        }
        return actions;

    }


    /**
     * Walks values() in declaration order, so the result is ALL, REMIND_ACTIVITY, NOTIFICATION,
     * BPMN, JOBS, NEWS, and then CTI_CALL only in type mode. getDisplayNames and getDrawables
     * apply the same test, so index i names the same category in all three lists.
     */
    public static List<String> getStringValues(boolean isTypeMode) {
        List<String> values = new ArrayList<>();
        for (TaskType value : values()) {
            if (value.mIsTypeForNotification) {
                if (isTypeMode || CTI_CALL != value) {
                    values.add(value.name());
                }
            }
        }
        return values;
    }

    public static List<String> getDisplayNames(Context context, boolean isTypeMode) {
        List<String> values = new ArrayList<>();
        for (TaskType value : values()) {
            if (value.mIsTypeForNotification && (isTypeMode || CTI_CALL != value)) {
                // Each listed category needs a taskList_ string resource, since the id passed to
                // getString comes from getDisplayName.
                values.add(context.getString(value.getDisplayName(context)));
            }
        }
        return values;
    }

    public static List<String> getDrawables(boolean isTypeMode) {
        List<String> values = new ArrayList<>();
        for (TaskType value : values()) {
            if (value.mIsTypeForNotification) {
                if (isTypeMode || CTI_CALL != value) {
                    values.add(value.getDrawableRes());
                }
            }
        }
        return values;
    }

    /**
     * Returns a new list that keeps the source order. For a category without a filter, the task's
     * type name must equal taskTypeName. For BPMN or JOBS, the task's type must be a member of the
     * filter, so a task typed JOBS itself is not kept under JOBS.
     */
    public static ArrayList<TaskListItemParcelable> resolveFilteredTasks(String taskTypeName, List<TaskListItemParcelable> sourceList) {
        ArrayList<TaskListItemParcelable> filteredTasks = new ArrayList<>();
        for (TaskListItemParcelable task : sourceList) {
            // valueOf runs once per task and throws IllegalArgumentException for an unknown name;
            // with an empty source list it never runs and the result is empty.
            List<TaskType> filters = valueOf(taskTypeName).getFilter();
            if (filters.isEmpty() && taskTypeName.equals(task.taskType.name())) {
                filteredTasks.add(task);
            } else if (filters.contains(task.taskType)) {
                filteredTasks.add(task);
            }
        }
        return filteredTasks;
    }

    /**
     * Returns the internal list, not a copy.
     */
    public List<TaskType> getFilter() {
        return mFilter;
    }
}
