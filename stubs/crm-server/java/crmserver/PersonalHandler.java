/*
 * Stand-in for the CRM server (not the real server). This file serves what the server keeps per
 * user: favourites, browse history, observations, the MyCRM tree and the task list.
 */
package crmserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import crmserver.Router.Auth;
import crmserver.Router.HttpError;
import crmserver.Router.Reply;
import crmserver.Router.Request;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** favorite/, browsehistory/, observation/, mycrm/ and tasklist/ endpoints. */
final class PersonalHandler {

    /** Most entries the browse history keeps. */
    private static final int HISTORY_SIZE = 30;

    private PersonalHandler() {
    }

    static void register(Router router) {
        router.add("GET", "favorite/v1/favorites/pks", Auth.TOKEN, PersonalHandler::favoritePks);
        router.add("PUT", "favorite/v1/favorites/{entity}", Auth.TOKEN, PersonalHandler::toggleFavorites);
        router.add("GET", "browsehistory/v1/history", Auth.TOKEN, PersonalHandler::history);
        router.add("PUT", "browsehistory/v1/history", Auth.TOKEN, PersonalHandler::pushHistory);
        router.add("PUT", "observation/v1/observations/{entity}", Auth.TOKEN, PersonalHandler::toggleObservations);
        router.add("GET", "mycrm/v1/mycrm/filter", Auth.TOKEN, PersonalHandler::myCrm);
        router.add("GET", "mycrm/v1/mycrm", Auth.TOKEN, PersonalHandler::myCrm);
        router.add("GET", "tasklist/v1/tasklist/{type}", Auth.TOKEN, PersonalHandler::taskList);
    }

    /** FavoritePksParcelable: the user's favourite pks of the asked entities (all when none asked). */
    private static Reply favoritePks(Request request) {
        Store store = request.store;
        List<String> asked = request.params("entities");
        ObjectNode result = Store.object();
        ObjectNode pks = result.putObject("pks");
        for (Map.Entry<String, LinkedHashSet<String>> favorites : request.user.favorites.entrySet()) {
            String entity = favorites.getKey();
            if ((!asked.isEmpty() && !asked.contains(entity)) || !request.user.mayRead(entity)) {
                continue;
            }
            ArrayNode list = pks.putArray(entity);
            for (String pk : favorites.getValue()) {
                if (store.record(entity, pk) != null) {
                    list.add(pk);
                }
            }
        }
        return Reply.json(result);
    }

    /** Toggles each ?pk= of the entity in the user's favourites. */
    private static Reply toggleFavorites(Request request) {
        String entity = request.path.get("entity");
        if (!request.store.requireEntity(entity).path("favoritable").asBoolean(false)) {
            throw new HttpError(403, entity + " records cannot be favourites");
        }
        LinkedHashSet<String> favorites = request.user.favorites.computeIfAbsent(entity, e -> new LinkedHashSet<>());
        for (String pk : requirePks(request, entity)) {
            if (!favorites.remove(pk)) {
                favorites.add(pk);
            }
        }
        ObjectNode result = Store.object();
        result.putNull("lastSyncDate");
        result.putObject("entries");
        result.putObject("requestedDependentData");
        return Reply.json(result);
    }

    /** BrowseElementsParcelable: the user's visited records that still exist, newest first. */
    private static Reply history(Request request) {
        return Reply.json(historyElements(request));
    }

    private static ObjectNode historyElements(Request request) {
        Store store = request.store;
        ObjectNode result = Store.object();
        ArrayNode elements = result.putArray("elements");
        for (ObjectNode visited : request.user.history) {
            String entity = visited.path("entity").asText();
            ObjectNode record = store.record(entity, visited.path("pk").asText());
            if (record != null && request.user.mayRead(entity)) {
                ObjectNode element = elements.addObject();
                element.put("pk", visited.path("pk").asText());
                element.put("entity", entity);
                element.put("displayName", Records.identifying(store, entity, record));
            }
        }
        return result;
    }

    /** Puts one visited record ({pk, entity, displayName}) at the front of the history. */
    private static Reply pushHistory(Request request) {
        JsonNode element = request.json();
        String entity = element.path("entity").asText(null);
        String pk = element.path("pk").asText(null);
        request.store.requireEntity(entity);
        request.store.requireRecord(entity, pk);
        request.user.history.removeIf(e -> entity.equals(e.path("entity").asText()) && pk.equals(e.path("pk").asText()));
        ObjectNode visited = Store.object();
        visited.put("pk", pk);
        visited.put("entity", entity);
        visited.put("displayName", element.path("displayName").asText(null));
        request.user.history.add(0, visited);
        while (request.user.history.size() > HISTORY_SIZE) {
            request.user.history.remove(request.user.history.size() - 1);
        }
        return Reply.json(historyElements(request));
    }

    /** Toggles the observation of each ?pk= of the entity; answers the first record's container. */
    private static Reply toggleObservations(Request request) {
        Store store = request.store;
        String entity = request.path.get("entity");
        if (!store.requireEntity(entity).path("observable").asBoolean(false)) {
            throw new HttpError(403, entity + " records cannot be observed");
        }
        Set<String> observed = request.user.observations.computeIfAbsent(entity, e -> new LinkedHashSet<>());
        List<String> pks = requirePks(request, entity);
        for (String pk : pks) {
            if (!observed.remove(pk)) {
                observed.add(pk);
            }
        }
        ObjectNode config = Records.config(null);
        config.put("fieldType", "ID_FIELDS");
        return Reply.json(Records.container(store, request.user, entity, store.record(entity, pks.get(0)), config));
    }

    private static List<String> requirePks(Request request, String entity) {
        List<String> pks = request.params("pk");
        if (pks.isEmpty()) {
            throw new HttpError(400, "Query parameter pk is required");
        }
        for (String pk : pks) {
            request.store.requireRecord(entity, pk);
        }
        return pks;
    }

    /**
     * MyCrmContainerParcelable {root: FOLDER}: the user's tree cut by the matrix filter (types,
     * entities; "|"-separated) and, with hideInvalid, without items whose record or search is gone.
     */
    private static Reply myCrm(Request request) {
        Map<String, String> filter = request.matrix.get("filter");
        Set<String> types = filter != null && filter.containsKey("types") ? new HashSet<>(Arrays.asList(filter.get("types").split("\\|"))) : null;
        Set<String> entities = filter != null && filter.containsKey("entities") ? new HashSet<>(Arrays.asList(filter.get("entities").split("\\|"))) : null;
        boolean hideInvalid = Boolean.parseBoolean(request.param("hideInvalid"));
        JsonNode tree = request.user.source.path("myCrm");
        ObjectNode result = Store.object();
        result.set("root", tree.isObject() ? cut(request, (ObjectNode) tree, types, entities, hideInvalid) : null);
        return Reply.json(result);
    }

    private static ObjectNode cut(Request request, ObjectNode folder, Set<String> types, Set<String> entities, boolean hideInvalid) {
        ObjectNode copy = Store.without(folder, "children");
        ArrayNode children = copy.putArray("children");
        for (JsonNode child : folder.path("children")) {
            String type = child.path("_type").asText();
            if ("FOLDER".equals(type)) {
                children.add(cut(request, (ObjectNode) child, types, entities, hideInvalid));
                continue;
            }
            String entity = child.path("entity").asText();
            if ((types != null && !types.contains(type)) || (entities != null && !entities.contains(entity)) || !request.user.mayRead(entity)) {
                continue;
            }
            if (hideInvalid && (("BOOKMARK".equals(type) && request.store.record(entity, child.path("id").asText()) == null)
                    || ("SEARCH".equals(type) && request.store.search(child.path("id").asText()) == null))) {
                continue;
            }
            children.add(child);
        }
        return copy;
    }

    /**
     * TaskListResultContainerParcelable. A device (?deviceID=) gets the tasks of the asked type
     * (ALL: every type) only when they changed since it last asked; changesMap then flags each type
     * it holds now or held before, so emptied types are cleared.
     */
    private static Reply taskList(Request request) {
        Store.User user = request.user;
        String type = request.path.get("type");
        String device = request.param("deviceID") != null ? request.param("deviceID") : request.session().token;
        String key = device + "/" + type;
        ObjectNode result = Store.object();
        result.putArray("clientUpdates");
        ObjectNode changes = result.putObject("changesMap");
        ObjectNode tasks = result.putObject("tasks");
        boolean changed = user.deliveredTaskVersion.getOrDefault(key, 0) != user.taskVersion;
        result.put("isAnyChange", changed);
        if (changed) {
            Set<String> types = new LinkedHashSet<>(user.deliveredTaskTypes.getOrDefault(key, new HashSet<>()));
            for (JsonNode task : user.tasks) {
                String taskType = task.path("taskType").asText();
                if ("ALL".equals(type) || type.equals(taskType)) {
                    types.add(taskType);
                    (tasks.has(taskType) ? (ArrayNode) tasks.get(taskType) : tasks.putArray(taskType)).add(task);
                }
            }
            for (String taskType : types) {
                changes.put(taskType, true);
            }
            user.deliveredTaskVersion.put(key, user.taskVersion);
            user.deliveredTaskTypes.put(key, types);
        }
        return Reply.json(result);
    }
}
