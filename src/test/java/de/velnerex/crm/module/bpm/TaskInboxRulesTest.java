/*
 * Checks the inbox rules in memory, with no server and no inbox screen. It covers how TaskType
 * groups types into filter tags, which actions TaskListActionLogicController gives a type or a
 * selection, and how TaskFilterSelectableAdapter toggles selected types. task() builds bare items,
 * and selection() wraps them as the delegate the controller reads a selection from. The grid
 * adapter is subclassed to record each tag list it reports instead of refiltering anything.
 */
package de.velnerex.crm.module.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.action.AbstractEntryAction;
import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.module.bpm.action.BpmnTaskClaimAction;
import de.velnerex.crm.module.bpm.action.BpmnTaskClaimAndEditAction;
import de.velnerex.crm.module.bpm.action.BpmnTaskOpenAction;
import de.velnerex.crm.module.bpm.action.JobsNotAvailableAction;
import de.velnerex.crm.module.bpm.action.MakeCtiCallTaskAction;
import de.velnerex.crm.module.bpm.action.MarkReadUnreadTaskAction;
import de.velnerex.crm.module.bpm.action.OpenTaskEntityAction;
import de.velnerex.crm.module.bpm.action.TaskListActionLogicController;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.view.TaskFilterSelectableAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The inbox rules: type filter, the actions a task type offers, the type filter grid. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskInboxRulesTest {

    /**
     * Only the id, type, read flag and an empty metaInfo map are set; every other field keeps its
     * default.
     */
    private static TaskListItemParcelable task(String id, TaskType type, boolean isRead) {
        TaskListItemParcelable task = new TaskListItemParcelable();
        task.id = id;
        task.taskType = type;
        task.isRead = isRead;
        task.metaInfo = new HashMap<>();
        return task;
    }

    private static List<String> ids(List<TaskListItemParcelable> tasks) {
        List<String> ids = new ArrayList<>();
        for (TaskListItemParcelable task : tasks) {
            ids.add(task.id);
        }
        return ids;
    }

    /**
     * Only the selection is real, returned as a fresh list on each call. Context, entity name and
     * workspace are null, so this suits only code paths that read no more than the selection.
     */
    private static EntryActionDelegate<TaskListItemParcelable> selection(final TaskListItemParcelable... tasks) {
        return new EntryActionDelegate<TaskListItemParcelable>() {
            @Override
            public List<TaskListItemParcelable> getSelectedEntries() {
                return new ArrayList<>(Arrays.asList(tasks));
            }

            @Override
            public AbstractLevelFragment getDelegateContext() {
                return null;
            }

            @Override
            public String getEntityName() {
                return null;
            }

            @Override
            public WorkSpaceParcelable getWorkSpace() {
                return null;
            }
        };
    }

    @Test
    public void groupFiltersMatchTheirMembersAndKeepOrder() {
        List<TaskListItemParcelable> tasks = Arrays.asList(
                task("1", TaskType.BPMN_CANDIDATE, false), task("2", TaskType.NOTIFICATION, false),
                task("3", TaskType.REPORT_ERROR, true), task("4", TaskType.BPMN_USER, true),
                task("5", TaskType.CLIENT_UPDATE, false));

        // Results keep the input order: BPMN matches both process types (1 before 4), JOBS matches
        // REPORT_ERROR, and NOTIFICATION matches only itself.
        assertEquals(Arrays.asList("1", "4"), ids(TaskType.resolveFilteredTasks("BPMN", tasks)));
        assertEquals(Arrays.asList("3"), ids(TaskType.resolveFilteredTasks("JOBS", tasks)));
        assertEquals(Arrays.asList("2"), ids(TaskType.resolveFilteredTasks("NOTIFICATION", tasks)));
        // CLIENT_UPDATE is no job, so it opens its record.
        assertTrue(new TaskListActionLogicController(TaskType.CLIENT_UPDATE).resolveActions().get(0) instanceof OpenTaskEntityAction);
    }

    @Test
    public void everyTypeRunsItsFirstActionAndLabelsAllOfThem() {
        Context context = RuntimeEnvironment.getApplication();
        // The first action in each list is the one a tap on the row runs.
        assertTrue(new TaskListActionLogicController(TaskType.BPMN_USER).resolveActions().get(0) instanceof BpmnTaskOpenAction);
        assertTrue(new TaskListActionLogicController(TaskType.SERIAL_MAIL).resolveActions().get(0) instanceof JobsNotAvailableAction);
        assertTrue(new TaskListActionLogicController(TaskType.CTI_CALL).resolveActions().get(0) instanceof MakeCtiCallTaskAction);
        // A candidate task offers open, claim and claim-and-edit, in that order.
        List<AbstractEntryAction> candidate = new TaskListActionLogicController(TaskType.BPMN_CANDIDATE).resolveActions();
        assertTrue(candidate.get(0) instanceof BpmnTaskOpenAction);
        assertTrue(candidate.get(1) instanceof BpmnTaskClaimAction);
        assertTrue(candidate.get(2) instanceof BpmnTaskClaimAndEditAction);

        // Notification buttons and the CAB show each action's label and icon.
        for (TaskType type : TaskType.values()) {
            // Every action of every type must have a non-empty label and a drawable. An unknown
            // resource id makes getString or getDrawable throw, which also fails the test.
            for (AbstractEntryAction action : new TaskListActionLogicController(type).resolveActions()) {
                assertFalse(type + " " + action, context.getString(action.getStringRes()).isEmpty());
                assertTrue(type + " " + action, context.getResources().getDrawable(action.getDrawableRes()) != null);
            }
        }
    }

    @Test
    public void severalSelectedTasksGetOnlyTheirSharedActions() {
        TaskListItemParcelable a = task("a", TaskType.BPMN_CANDIDATE, false);
        TaskListItemParcelable b = task("b", TaskType.BPMN_CANDIDATE, false);

        // With the same-type flag false, two candidate tasks get no actions at all.
        List<AbstractEntryAction> mixed = new TaskListActionLogicController(TaskType.BPMN_CANDIDATE).resolveActions(selection(a, b), false);
        assertTrue(mixed.isEmpty());

        // With the flag true, only claim remains; open and claim-and-edit drop out for a multiple
        // selection.
        List<AbstractEntryAction> sameType = new TaskListActionLogicController(TaskType.BPMN_CANDIDATE).resolveActions(selection(a, b), true);
        assertEquals(1, sameType.size());
        assertTrue(sameType.get(0) instanceof BpmnTaskClaimAction);

        // Two notifications with different read states still get mark read/unread first, with two
        // actions in all.
        List<AbstractEntryAction> notifications = new TaskListActionLogicController(TaskType.NOTIFICATION)
                .resolveActions(selection(task("n1", TaskType.NOTIFICATION, false), task("n2", TaskType.NOTIFICATION, true)), false);
        assertTrue(notifications.get(0) instanceof MarkReadUnreadTaskAction);
        assertEquals(2, notifications.size());
    }

    @Test
    public void typeGridTogglesTypesAndAllClearsThem() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<TaskListItemParcelable> tasks = new ArrayList<>(Arrays.asList(
                task("1", TaskType.NOTIFICATION, false), task("2", TaskType.NOTIFICATION, true),
                task("3", TaskType.BPMN_USER, false), task("4", TaskType.NEWS, false)));
        final List<List<String>> clicks = new ArrayList<>();
        // The subclass records each reported tag list in clicks. The grid is built from
        // getStringValues(false) with "ALL" given, and "ALL" stands for no selection at index 0.
        TaskFilterSelectableAdapter grid = new TaskFilterSelectableAdapter(TaskType.getStringValues(false), "ALL",
                TaskType.getDisplayNames(context, false), TaskType.getDrawables(false), tasks, context) {
            @Override
            protected void handleGridEntryClicked(List<String> tags) {
                clicks.add(tags);
            }
        };
        List<String> tags = TaskType.getStringValues(false);
        // This order fixes the grid positions used by the clicks below.
        assertEquals(Arrays.asList("ALL", "REMIND_ACTIVITY", "NOTIFICATION", "BPMN", "JOBS", "NEWS"), tags);
        assertTrue(grid.getSelectedItems().isEmpty());
        assertEquals(0, grid.getSelectedIndex());

        // clicks.get(0) is [BPMN]. After the second click the tags come in grid order, not click
        // order: NOTIFICATION (index 2) before BPMN (index 3). The selected index follows the last
        // click.
        grid.onEntryClicked(tags.indexOf("BPMN"));
        grid.onEntryClicked(tags.indexOf("NOTIFICATION"));
        assertEquals(Arrays.asList("NOTIFICATION", "BPMN"), clicks.get(1));
        assertEquals(tags.indexOf("NOTIFICATION"), grid.getSelectedIndex());

        // Clicking a selected type again deselects it, leaving only BPMN.
        grid.onEntryClicked(tags.indexOf("NOTIFICATION"));
        assertEquals(Arrays.asList("BPMN"), clicks.get(2));

        // ALL clears every selection, reports an empty list and resets the index to 0.
        grid.onEntryClicked(tags.indexOf("ALL"));
        assertTrue(clicks.get(3).isEmpty());
        assertEquals(0, grid.getSelectedIndex());

        // The list from getStringValues(true) includes CTI_CALL, which the grid above lacks;
        // giving it as the start value makes it the only selected item.
        TaskFilterSelectableAdapter opened = new TaskFilterSelectableAdapter(TaskType.getStringValues(true), "CTI_CALL",
                TaskType.getDisplayNames(context, true), TaskType.getDrawables(true), tasks, context) {
            @Override
            protected void handleGridEntryClicked(List<String> tags) {
            }
        };
        assertEquals(Arrays.asList("CTI_CALL"), opened.getSelectedItems());
    }
}
