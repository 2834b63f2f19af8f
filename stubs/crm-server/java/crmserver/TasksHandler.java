/*
 * Stand-in for the CRM server (not the real server). This file serves the actions on the user's
 * inbox tasks and the user's BPMN process tasks (show, claim, complete, cancel the process).
 */
package crmserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import crmserver.Router.Auth;
import crmserver.Router.HttpError;
import crmserver.Router.Reply;
import crmserver.Router.Request;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * PUT tasklist/v1/tasklist/{taskType}/{id}, and the bpm/ endpoints. A user's processes come from
 * the data file's "processes" of that user: {instanceId, isCancelAvailable, phasesVisible, current
 * (index of the phase being worked on), phases: [{title, description, task}]}, where a phase's
 * task holds the option pane ({id, title, description, message, iconType, variable, optionsType,
 * options, autoOpen}). The task of the current phase is an inbox task with the same id.
 */
final class TasksHandler {

    /** The task dates, as TaskListItemParcelable reads them. */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    /** Each user's processes as they now stand (the users of a fresh store start from the file). */
    private static final Map<Store.User, ArrayNode> PROCESSES = Collections.synchronizedMap(new WeakHashMap<>());

    private TasksHandler() {
    }

    static void register(Router router) {
        router.add("PUT", "tasklist/v1/tasklist/{taskType}/{id}", Auth.TOKEN, TasksHandler::taskAction);
        router.add("GET", "bpm/v1/tasks/{id}", Auth.TOKEN, TasksHandler::taskData);
        router.add("PUT", "bpm/v1/tasks/{id}/claim", Auth.TOKEN, TasksHandler::claim);
        router.add("POST", "bpm/v1/tasks/{id}/complete", Auth.TOKEN, TasksHandler::complete);
        router.add("DELETE", "bpm/v1/processes/{instanceId}", Auth.TOKEN, TasksHandler::cancelProcess);
    }

    // ---- inbox ---------------------------------------------------------------------------------

    /** The user's inbox task; null when there is none. */
    private static ObjectNode inboxTask(Store.User user, String id) {
        for (JsonNode task : user.tasks) {
            if (task.path("id").asText().equals(id)) {
                return (ObjectNode) task;
            }
        }
        return null;
    }

    private static void removeInboxTask(Store.User user, String id) {
        for (Iterator<JsonNode> tasks = user.tasks.iterator(); tasks.hasNext(); ) {
            if (tasks.next().path("id").asText().equals(id)) {
                tasks.remove();
            }
        }
    }

    /** MARK_READ_UNREAD, MARK_AS_DONE, REMIND_LATER or REMOVE on one task; answers the task. */
    private static Reply taskAction(Request request) {
        Store.User user = request.user;
        String id = request.path.get("id");
        ObjectNode task = inboxTask(user, id);
        if (task == null || !task.path("taskType").asText().equals(request.path.get("taskType"))) {
            throw new HttpError(404, "No task " + id + " of type " + request.path.get("taskType"));
        }
        String action = String.valueOf(request.param("action"));
        ObjectNode before = task.deepCopy();
        switch (action) {
            case "MARK_READ_UNREAD":
                task.put("isRead", !task.path("isRead").asBoolean());
                break;
            case "MARK_AS_DONE":
            case "REMOVE":
                removeInboxTask(user, id);
                break;
            case "REMIND_LATER":
                OffsetDateTime date = task.hasNonNull("date") ? OffsetDateTime.parse(task.path("date").asText(), DATE) : OffsetDateTime.now();
                task.put("date", DATE.format(date.plusDays(1)));
                task.put("isRead", false);
                break;
            default:
                throw new HttpError(400, "Unknown action " + action);
        }
        user.taskVersion++;
        return Reply.json(action.equals("MARK_AS_DONE") || action.equals("REMOVE") ? before : task);
    }

    // ---- processes -----------------------------------------------------------------------------

    private static ArrayNode processes(Store.User user) {
        return PROCESSES.computeIfAbsent(user, u -> u.source.path("processes").isArray()
                ? ((ArrayNode) u.source.path("processes")).deepCopy() : Store.array());
    }

    /** The running process whose current phase has the task; 404 when the user has none. */
    private static ObjectNode processOfTask(Store.User user, String taskId) {
        for (JsonNode process : processes(user)) {
            if (!process.path("cancelled").asBoolean() && taskId.equals(currentTask(process).path("id").asText(null))
                    && inboxTask(user, taskId) != null) {
                return (ObjectNode) process;
            }
        }
        throw new HttpError(404, "No process task " + taskId);
    }

    private static JsonNode currentTask(JsonNode process) {
        return process.path("phases").path(process.path("current").asInt()).path("task");
    }

    /** BpmnTaskContainerParcelable of the process's current task, phases as they now stand. */
    private static ObjectNode container(Store.User user, ObjectNode process) {
        JsonNode task = currentTask(process);
        ObjectNode inbox = inboxTask(user, task.path("id").asText());
        ObjectNode result = Store.object();
        ObjectNode metaData = result.putObject("metaData");
        metaData.put("id", task.path("id").asText());
        metaData.put("instanceId", process.path("instanceId").asText());
        metaData.put("taskType", inbox != null ? inbox.path("taskType").asText() : "BPMN_USER");
        metaData.put("title", inbox != null ? inbox.path("title").asText() : task.path("title").asText());
        metaData.put("description", inbox != null ? inbox.path("description").asText(null) : task.path("description").asText(null));
        metaData.put("isCancelAvailable", process.path("isCancelAvailable").asBoolean());

        result.set("phases", phases(process));
        ObjectNode taskData = result.putObject("taskData");
        taskData.put("_type", "OPTION_PANE");
        for (String key : new String[] {"message", "iconType", "variable", "optionsType", "options"}) {
            if (task.has(key)) {
                taskData.set(key, task.get(key).deepCopy());
            }
        }
        return result;
    }

    /** BpmnPhaseContainerParcelable: the phases before the current one done, after it to do. */
    private static ObjectNode phases(JsonNode process) {
        ObjectNode phases = Store.object();
        phases.put("isVisible", process.path("phasesVisible").asBoolean(true));
        phases.putArray("rootPhases");
        ArrayNode list = phases.putArray("phases");
        int current = process.path("current").asInt();
        int count = process.path("phases").size();
        for (int i = 0; i < count; i++) {
            JsonNode phase = process.path("phases").path(i);
            String state;
            if (i < current) {
                state = i == 0 ? "BPM_PHASE_DONE_START" : "BPM_PHASE_DONE";
            } else if (i == current) {
                state = count == 1 ? "BPM_PHASE_EDIT_ONE" : i == 0 ? "BPM_PHASE_EDIT_START" : i == count - 1 ? "BPM_PHASE_EDIT_END" : "BPM_PHASE_EDIT";
            } else {
                state = i == count - 1 ? "BPM_PHASE_TODO_END" : "BPM_PHASE_TODO";
            }
            list.addObject().put("title", phase.path("title").asText())
                    .put("description", phase.path("description").asText(null)).put("phaseItemState", state);
        }
        return phases;
    }

    private static Reply taskData(Request request) {
        return Reply.json(container(request.user, processOfTask(request.user, request.path.get("id"))));
    }

    /** A candidate task becomes the user's own task. */
    private static Reply claim(Request request) {
        Store.User user = request.user;
        String id = request.path.get("id");
        ObjectNode process = processOfTask(user, id);
        ObjectNode inbox = inboxTask(user, id);
        if (!"BPMN_CANDIDATE".equals(inbox.path("taskType").asText())) {
            throw new HttpError(409, "Task " + id + " is no candidate task");
        }
        inbox.put("taskType", "BPMN_USER");
        inbox.put("assignee", user.name);
        user.taskVersion++;
        return Reply.json(container(user, process));
    }

    /**
     * Takes the chosen option into the process's variables and moves the process on: the next
     * phase's task becomes a new task of the user; after the last phase the process has ended.
     */
    private static Reply complete(Request request) {
        Store.User user = request.user;
        String id = request.path.get("id");
        ObjectNode process = processOfTask(user, id);
        if (!"BPMN_USER".equals(inboxTask(user, id).path("taskType").asText())) {
            throw new HttpError(409, "Task " + id + " is not your task");
        }
        JsonNode task = currentTask(process);
        JsonNode variables = request.json();
        String variable = task.path("variable").asText("");
        if (!variable.isEmpty()) {
            JsonNode value = variables.path(variable);
            JsonNode options = task.path("options");
            boolean known = false;
            if ("LIST".equals(task.path("optionsType").asText())) {
                known = value.isInt() && value.asInt() >= 0 && value.asInt() < options.size();
            } else {
                for (JsonNode option : options) {
                    known |= value.isTextual() && option.path("id").asText().equals(value.asText());
                }
            }
            if (!known) {
                throw new HttpError(400, "Not an option of " + variable + ": " + value);
            }
            (process.has("variables") ? (ObjectNode) process.get("variables") : process.putObject("variables")).set(variable, value);
        }

        // The completed step: its task data, with the phases after the step.
        ObjectNode result = container(user, process);
        removeInboxTask(user, id);
        int next = process.path("current").asInt() + 1;
        process.put("current", next);
        JsonNode nextTask = process.path("phases").path(next).path("task");
        if (nextTask.isObject()) {
            ObjectNode item = user.tasks.addObject();
            item.put("taskType", "BPMN_USER");
            item.put("id", nextTask.path("id").asText());
            item.put("title", nextTask.path("title").asText());
            item.put("description", nextTask.path("description").asText(null));
            item.putNull("subDescription");
            item.put("assignee", user.name);
            item.put("date", DATE.format(OffsetDateTime.now()));
            item.put("priority", "NORMAL");
            item.put("isRead", false);
            item.put("autoOpen", nextTask.path("autoOpen").asBoolean());
            item.put("displayNotification", true);
            item.put("displayPushNotification", false);
            item.put("stickyNotification", false);
            item.put("luceneContent", nextTask.path("title").asText());
            item.putObject("metaInfo").put("isAvailable", true).put("isValidStartUnit", true);
        }
        user.taskVersion++;

        result.set("phases", phases(process));
        return Reply.json(result);
    }

    /** Cancels the process: its open task leaves the inbox. */
    private static Reply cancelProcess(Request request) {
        Store.User user = request.user;
        String instanceId = request.path.get("instanceId");
        for (JsonNode node : processes(user)) {
            ObjectNode process = (ObjectNode) node;
            if (!process.path("instanceId").asText().equals(instanceId) || process.path("cancelled").asBoolean()
                    || process.path("current").asInt() >= process.path("phases").size()) {
                continue;
            }
            if (!process.path("isCancelAvailable").asBoolean()) {
                throw new HttpError(409, "Process " + instanceId + " cannot be cancelled");
            }
            ObjectNode result = container(user, process);
            process.put("cancelled", true);
            removeInboxTask(user, currentTask(process).path("id").asText());
            user.taskVersion++;
            return Reply.json(result);
        }
        throw new HttpError(404, "No process " + instanceId);
    }
}
