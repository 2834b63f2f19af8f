/*
 * Stand-in for the CRM server (not the real server). This file serves workspace searches, new,
 * save and delete of records, the unique-value check and stored searches by plainkey.
 */
package crmserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import crmserver.Router.Auth;
import crmserver.Router.HttpError;
import crmserver.Router.Reply;
import crmserver.Router.Request;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** workspace/v1/..., validation/v1/fields/{f}/unique and search/v1/search/{plainkey}. */
final class WorkspaceHandler {

    /** RestStatus.INVALID_WORKSPACE. */
    static final int INVALID_WORKSPACE = 422;
    /** RestStatus.COST_INTENSIVE. */
    static final int COST_INTENSIVE = 420;

    private WorkspaceHandler() {
    }

    static void register(Router router) {
        router.add("POST", "workspace/v1/search", Auth.TOKEN, WorkspaceHandler::search);
        router.add("POST", "workspace/v1/entry/new", Auth.TOKEN, WorkspaceHandler::newEntry);
        router.add("POST", "workspace/v1/entry/save", Auth.TOKEN, WorkspaceHandler::save);
        router.add("DELETE", "workspace/v1/entry/delete/{entity}/{pk}", Auth.TOKEN, WorkspaceHandler::delete);
        router.add("POST", "validation/v1/fields/{field}/unique", Auth.TOKEN, WorkspaceHandler::unique);
        router.add("GET", "search/v1/search/{plainkey}", Auth.TOKEN, WorkspaceHandler::storedSearch);
    }

    // ---- search ----------------------------------------------------------------------------------

    /** QueryContainerParcelable → workspace; the query's _type picks how records are found. */
    private static Reply search(Request request) {
        Store store = request.store;
        Store.Session session = request.session();
        JsonNode body = request.json();
        JsonNode query = body.path("query");
        JsonNode config = body.path("config");
        String type = query.path("_type").asText("");
        if ("LINK".equals(type)) {
            query = CockpitHandler.plainkeyQueryOfLink(query);
            type = "PLAINKEY";
        }
        List<String> pks = new ArrayList<>();
        Store.WorkSpace workSpace;
        switch (type) {
            case "LOAD": {
                String id = query.path("workSpaceId").asText(null);
                workSpace = id == null ? null : session.workSpaces.get(id);
                if (workSpace == null) {
                    throw new HttpError(404, "Unknown workspace " + id);
                }
                query.path("pks").forEach(pk -> pks.add(pk.asText()));
                for (String pk : pks) {
                    if (!workSpace.pks.contains(pk) && store.record(workSpace.entity, pk) != null) {
                        workSpace.pks.add(pk);
                    }
                }
                return Reply.json(Records.workSpace(store, request.user, workSpace, pks, config));
            }
            case "PK": {
                String entity = readable(request, query.path("entity").asText(null));
                query.path("pks").forEach(pk -> pks.add(pk.asText()));
                workSpace = Records.newWorkSpace(store, session, entity, pks, null);
                break;
            }
            case "PLAINKEY": {
                ObjectNode search = store.search(query.path("plainkey").asText(null));
                if (search == null) {
                    throw new HttpError(404, "Unknown search " + query.path("plainkey").asText());
                }
                if (search.path("costly").asBoolean(false) && !query.path("ignoreUseCost").asBoolean(false)) {
                    throw new HttpError(COST_INTENSIVE, "The search " + search.path("displayName").asText() + " is costly; confirm to run it");
                }
                String entity = readable(request, search.path("entity").asText());
                for (ObjectNode record : store.records(entity).values()) {
                    if (matchesStoredSearch(store, request.user, entity, record, search, query.path("parameters"))) {
                        pks.add(record.path("pk").asText());
                    }
                }
                workSpace = Records.newWorkSpace(store, session, entity, pks, null);
                break;
            }
            case "SEARCH": {
                JsonNode tree = query.path("search").path("query");
                String entity = readable(request, tree.path("entityName").asText(null));
                int topCount = query.path("search").path("executionConfig").path("topCount").asInt(-1);
                for (ObjectNode record : store.records(entity).values()) {
                    if ((topCount < 0 || pks.size() < topCount) && matchesQuery(store, entity, record, tree)) {
                        pks.add(record.path("pk").asText());
                    }
                }
                workSpace = Records.newWorkSpace(store, session, entity, pks, null);
                break;
            }
            case "DEPENDENT_WS": {
                String master = readable(request, query.path("masterEntity").asText(null));
                String masterPk = query.path("masterPk").asText(null);
                String relation = query.path("relation").asText(null);
                store.requireRecord(master, masterPk);
                String entity = readable(request, Records.otherSide(store, relation, master));
                pks.addAll(Records.related(store, relation, master, masterPk));
                for (JsonNode pk : query.path("additionalPks")) {
                    if (!pks.contains(pk.asText()) && store.record(entity, pk.asText()) != null) {
                        pks.add(pk.asText());
                    }
                }
                ObjectNode parent = Store.object();
                parent.put("id", query.path("masterWorkSpaceMetaData").path("id").asText(null));
                parent.put("entity", master);
                parent.put("relation", relation);
                parent.put("pk", masterPk);
                parent.set("parent", query.path("masterWorkSpaceMetaData").path("parent").isObject()
                        ? query.path("masterWorkSpaceMetaData").path("parent") : null);
                workSpace = Records.newWorkSpace(store, session, entity, pks, parent);
                break;
            }
            default:
                throw new HttpError(400, "Unsupported query type " + type);
        }
        return Reply.json(Records.workSpace(store, request.user, workSpace, pks, config));
    }

    private static String readable(Request request, String entity) {
        request.store.requireEntity(entity);
        if (!request.user.mayRead(entity)) {
            throw new HttpError(403, "No access to " + entity);
        }
        return entity;
    }

    /** A stored search's conditions ("${employeePk}" is the user's employee) and its parameters. */
    static boolean matchesStoredSearch(Store store, Store.User user, String entity, ObjectNode record, JsonNode search, JsonNode parameters) {
        Iterator<Map.Entry<String, JsonNode>> conditions = search.path("conditions").fields();
        while (conditions.hasNext()) {
            Map.Entry<String, JsonNode> condition = conditions.next();
            JsonNode expected = condition.getValue();
            if ("${employeePk}".equals(expected.asText())) {
                expected = user.source.path("employeePk");
            }
            if (!Records.compare(store, entity, record, condition.getKey(), "EQUAL", expected)) {
                return false;
            }
        }
        JsonNode names = search.path("parameters");
        for (int i = 0; i < names.size() && i < parameters.size(); i++) {
            JsonNode value = parameters.get(i).path("value");
            if (!value.isNull() && !value.isMissingNode()
                    && !Records.compare(store, entity, record, names.get(i).asText(), "EQUAL", value)) {
                return false;
            }
        }
        return true;
    }

    /** Evaluates a SubQuery tree (conditions, text condition, related sub-queries) on a record. */
    private static boolean matchesQuery(Store store, String entity, ObjectNode record, JsonNode subQuery) {
        boolean and = !"OR".equals(subQuery.path("operator").asText("AND"));
        List<Boolean> results = new ArrayList<>();
        JsonNode lucene = subQuery.path("luceneCondition");
        if (lucene.isObject()) {
            results.add(Records.matchesText(store, entity, record, lucene.path("query").asText("")));
        }
        for (JsonNode part : subQuery.path("subQueries")) {
            String partType = part.path("_type").asText();
            if ("Condition".equals(partType)) {
                JsonNode function = part.path("function");
                results.add(Records.compare(store, entity, record, part.path("attributeName").asText(),
                        function.path("operator").asText("EQUAL"), function.path("value")));
            } else if ("SubQuery".equals(partType)) {
                String relation = part.path("relationName").asText(null);
                if (relation == null) {
                    results.add(matchesQuery(store, entity, record, part));
                } else {
                    String other = part.path("entityName").asText(Records.otherSide(store, relation, entity));
                    boolean any = false;
                    for (String pk : Records.related(store, relation, entity, record.path("pk").asText())) {
                        any |= matchesQuery(store, other, store.record(other, pk), part);
                    }
                    results.add(any);
                }
            } else {
                throw new HttpError(400, "Unsupported query part " + partType);
            }
        }
        return and ? !results.contains(false) : results.isEmpty() || results.contains(true);
    }

    // ---- new / save / delete ---------------------------------------------------------------------

    /**
     * A new, unsaved template entry with typed empty values (check boxes false, "Active" true), the
     * client's prefill, the signed-in user's employee in employee lookups and, in a dependent
     * workspace, the master's link.
     */
    private static Reply newEntry(Request request) {
        Store store = request.store;
        Store.Session session = request.session();
        JsonNode body = request.json();
        JsonNode metaData = body.path("metaData");
        String entity = readable(request, metaData.path("entity").asText(null));
        if (!store.requireEntity(entity).path("creatable").asBoolean(false)) {
            throw new HttpError(403, entity + " records cannot be created");
        }
        ObjectNode config = Records.config(body.path("config"));
        if (config.path("additionalFields").size() == 0 && "NONE".equals(config.path("fieldType").asText())) {
            ArrayNode all = config.putArray("additionalFields");
            store.attributes(entity).forEach(a -> all.add(a.path("id").asText()));
        }
        ObjectNode plain = Store.object();
        String employeePk = request.user.source.path("employeePk").asText(null);
        for (ObjectNode attribute : store.attributes(entity)) {
            String field = Store.fieldOf(attribute.path("id").asText());
            if ("JCHECK_BOX".equals(attribute.path("_type").asText())) {
                plain.put(field, "Active".equals(field));
            } else if ("Employee".equals(attribute.path("lookupEntity").asText()) && employeePk != null) {
                plain.put(field, employeePk);
            }
        }
        JsonNode parent = metaData.path("parent");
        if (parent.isObject() && parent.hasNonNull("relation")) {
            ObjectNode relation = store.relation(parent.path("relation").asText());
            if (relation != null && relation.path("slave").asText().equals(entity)) {
                plain.put(relation.path("field").asText(), parent.path("pk").asText());
            }
        }
        JsonNode prefill = body.path("entry").path("values");
        Iterator<Map.Entry<String, JsonNode>> values = prefill.fields();
        while (values.hasNext()) {
            Map.Entry<String, JsonNode> value = values.next();
            ObjectNode attribute = store.attribute(value.getKey());
            if (attribute != null && Store.entityOf(value.getKey()).equals(entity) && !"IMAGE_SELECTION_FIELD".equals(attribute.path("_type").asText())) {
                JsonNode converted = Records.plainValue(attribute, value.getValue());
                if (converted != null) {
                    plain.set(Store.fieldOf(value.getKey()), converted);
                }
            }
        }
        String id = metaData.path("id").asText(null);
        Store.WorkSpace workSpace = id == null ? null : session.workSpaces.get(id);
        if (workSpace == null) {
            workSpace = Records.newWorkSpace(store, session, entity, new ArrayList<>(), parent.isObject() ? parent : null);
        }
        ObjectNode result = Records.workSpace(store, request.user, workSpace, new ArrayList<>(), config);
        ObjectNode entry = Records.container(store, request.user, entity, plain, config);
        entry.putNull("pk");
        entry.putNull("updateDate");
        entry.put("writable", true);
        entry.putObject("status").putArray("messages");
        ((ArrayNode) result.get("elements")).add(entry);
        return Reply.json(result);
    }

    /**
     * Writes the entry: a new record when it has no pk, else an update that must carry the stored
     * updateDate. Missing required or duplicate unique values answer INVALID_WORKSPACE with the
     * entry and its messages.
     */
    private static Reply save(Request request) {
        Store store = request.store;
        Store.Session session = request.session();
        JsonNode body = request.json();
        JsonNode entry = body.path("entry");
        JsonNode metaData = body.path("metaData");
        if (!entry.isObject()) {
            throw new HttpError(400, "entry is required");
        }
        String entity = readable(request, entry.path("entity").asText(metaData.path("entity").asText(null)));
        ObjectNode meta = store.requireEntity(entity);
        String pk = entry.path("pk").asText("");
        pk = pk.isEmpty() ? null : pk;
        ObjectNode existing = store.record(entity, pk);
        if (pk != null && existing == null) {
            throw new HttpError(404, "No " + entity + " with pk " + pk + " (deleted?)");
        }
        if (!meta.path(existing == null ? "creatable" : "editable").asBoolean(false)) {
            throw new HttpError(403, entity + " records cannot be " + (existing == null ? "created" : "changed"));
        }
        ObjectNode config = Records.config(body.path("config"));
        ObjectNode updated = existing == null ? Store.object() : existing.deepCopy();
        Map<String, byte[]> newImages = new HashMap<>();
        List<String> removedImages = new ArrayList<>();
        Iterator<Map.Entry<String, JsonNode>> values = entry.path("values").fields();
        while (values.hasNext()) {
            Map.Entry<String, JsonNode> value = values.next();
            ObjectNode attribute = store.attribute(value.getKey());
            if (attribute == null || !Store.entityOf(value.getKey()).equals(entity) || Records.isReadOnly(attribute)) {
                continue;
            }
            String field = Store.fieldOf(value.getKey());
            if ("IMAGE_SELECTION_FIELD".equals(attribute.path("_type").asText())) {
                String data = value.getValue().path("value").asText("");
                if (!data.isEmpty()) {
                    newImages.put(field, Base64.getMimeDecoder().decode(data));
                } else if (value.getValue().path("checksum").isNull() || value.getValue().path("checksum").isMissingNode()) {
                    removedImages.add(field);
                }
                continue;
            }
            JsonNode plain = Records.plainValue(attribute, value.getValue());
            if (plain == null) {
                updated.remove(field);
            } else {
                updated.set(field, plain);
            }
        }
        JsonNode parent = metaData.path("parent");
        if (existing == null && parent.isObject() && parent.hasNonNull("relation")) {
            ObjectNode relation = store.relation(parent.path("relation").asText());
            if (relation != null && relation.path("slave").asText().equals(entity) && !updated.hasNonNull(relation.path("field").asText())) {
                updated.put(relation.path("field").asText(), parent.path("pk").asText());
            }
        }
        calculate(store, entity, updated);

        Map<String, String> problems = validate(store, entity, pk, updated);
        String updateDate = entry.path("updateDate").asText(null);
        if (existing != null && updateDate != null && !updateDate.equals(existing.path("updateDate").asText())) {
            problems.put(null, "The record was changed by someone else meanwhile; reload it.");
        }
        if (!problems.isEmpty()) {
            return invalid(store, request.user, entity, pk, updated, config, problems);
        }
        if (existing == null) {
            pk = store.newPk(entity);
            updated.put("pk", pk);
        }
        updated.put("updateDate", String.valueOf(System.currentTimeMillis()));
        store.records(entity).put(pk, updated);
        for (Map.Entry<String, byte[]> image : newImages.entrySet()) {
            store.images.put(entity + "/" + pk + "/" + image.getKey(), image.getValue());
        }
        for (String field : removedImages) {
            store.images.remove(entity + "/" + pk + "/" + field);
        }
        String id = metaData.path("id").asText(null);
        Store.WorkSpace workSpace = id == null ? null : session.workSpaces.get(id);
        if (workSpace == null || !workSpace.entity.equals(entity)) {
            workSpace = Records.newWorkSpace(store, session, entity, new ArrayList<>(), parent.isObject() ? parent : null);
        }
        if (!workSpace.pks.contains(pk)) {
            workSpace.pks.add(pk);
        }
        List<String> saved = new ArrayList<>();
        saved.add(pk);
        return Reply.json(Records.workSpace(store, request.user, workSpace, saved, config));
    }

    /** Fills calculated fields: an activity's duration in minutes from start and end. */
    private static void calculate(Store store, String entity, ObjectNode record) {
        ObjectNode duration = store.attribute("Duration." + entity);
        if (duration != null && record.hasNonNull("StartDate") && record.hasNonNull("EndDate")) {
            long minutes = (Store.parseDate(record.path("EndDate").asText(), 0) - Store.parseDate(record.path("StartDate").asText(), 0)) / 60000;
            record.put("Duration", Math.max(0, minutes));
        }
    }

    /** Attribute id (null for the whole entry) → message, for missing required or duplicate unique values. */
    private static Map<String, String> validate(Store store, String entity, String pk, ObjectNode record) {
        Map<String, String> problems = new java.util.LinkedHashMap<>();
        for (ObjectNode attribute : store.attributes(entity)) {
            String id = attribute.path("id").asText();
            String field = Store.fieldOf(id);
            if (attribute.path("required").asBoolean(false) && !record.hasNonNull(field)) {
                problems.put(id, attribute.path("displayName").asText() + " is required.");
            } else if (attribute.path("unique").asBoolean(false) && !attribute.path("uniqueWarning").asBoolean(false) && record.hasNonNull(field)) {
                for (ObjectNode other : store.records(entity).values()) {
                    if (!other.path("pk").asText().equals(pk) && record.path(field).asText().equalsIgnoreCase(other.path(field).asText(null))) {
                        problems.put(id, attribute.path("displayName").asText() + " " + record.path(field).asText() + " already exists.");
                    }
                }
            }
        }
        return problems;
    }

    /** INVALID_WORKSPACE: the entry as sent, with a status message per problem. */
    private static Reply invalid(Store store, Store.User user, String entity, String pk, ObjectNode record, ObjectNode config,
                                 Map<String, String> problems) {
        ArrayNode fields = config.putArray("additionalFields");
        store.attributes(entity).forEach(a -> fields.add(a.path("id").asText()));
        ObjectNode entry = Records.container(store, user, entity, record, config);
        entry.put("pk", pk);
        ArrayNode all = entry.putObject("status").putArray("messages");
        for (Map.Entry<String, String> problem : problems.entrySet()) {
            ObjectNode message = Store.object();
            message.put("_type", problem.getKey() == null ? "UpdateConflict" : "Default");
            message.put("message", problem.getValue());
            message.putNull("detailMessage");
            message.put("severity", "ERROR");
            all.add(message);
            if (problem.getKey() != null) {
                ((ObjectNode) entry.path("values").path(problem.getKey())).putObject("status").putArray("messages").add(message);
            }
        }
        return Reply.json(INVALID_WORKSPACE, entry);
    }

    /**
     * Deletes a record. The first segment is the entity (what the client sends) or a workspace id
     * of this session.
     */
    private static Reply delete(Request request) {
        Store store = request.store;
        Store.Session session = request.session();
        String first = request.path.get("entity");
        String pk = request.path.get("pk");
        Store.WorkSpace workSpace = session.workSpaces.get(first);
        String entity = workSpace != null ? workSpace.entity : first;
        if (!store.requireEntity(entity).path("editable").asBoolean(false) || !request.user.mayRead(entity)) {
            throw new HttpError(403, entity + " records cannot be deleted");
        }
        store.requireRecord(entity, pk);
        store.records(entity).remove(pk);
        store.documents.remove(pk);
        store.images.keySet().removeIf(key -> key.startsWith(entity + "/" + pk + "/"));
        for (Store.User user : store.users.values()) {
            if (user.favorites.containsKey(entity)) {
                user.favorites.get(entity).remove(pk);
            }
            user.history.removeIf(e -> entity.equals(e.path("entity").asText()) && pk.equals(e.path("pk").asText()));
        }
        for (Store.Session s : store.sessions.values()) {
            for (Store.WorkSpace w : s.workSpaces.values()) {
                if (w.entity.equals(entity)) {
                    w.pks.remove(pk);
                }
            }
        }
        if (workSpace == null) {
            workSpace = Records.newWorkSpace(store, session, entity, new ArrayList<>(), null);
        }
        return Reply.json(Records.workSpace(store, request.user, workSpace, workSpace.pks, null));
    }

    /**
     * 200 when no record holds the value in the field; else 400 with a DuplicateFieldValue status
     * message (severity WARN for a uniqueWarning field).
     */
    private static Reply unique(Request request) {
        Store store = request.store;
        String field = request.path.get("field");
        ObjectNode attribute = store.attribute(field);
        if (attribute == null) {
            throw new HttpError(404, "Unknown field " + field);
        }
        String entity = Store.entityOf(field);
        JsonNode plain = Records.plainValue(attribute, request.json());
        ObjectNode result = Store.object();
        if (plain != null) {
            for (ObjectNode record : store.records(entity).values()) {
                if (plain.asText().equalsIgnoreCase(record.path(Store.fieldOf(field)).asText(null))) {
                    ObjectNode message = Store.object();
                    message.put("_type", "DuplicateFieldValue");
                    message.put("message", attribute.path("displayName").asText() + " " + plain.asText() + " already exists.");
                    message.put("detailMessage", Records.identifying(store, entity, record));
                    message.put("severity", attribute.path("uniqueWarning").asBoolean(false) ? "WARN" : "ERROR");
                    return Reply.json(400, message);
                }
            }
        }
        result.put("unique", true);
        return Reply.json(result);
    }

    /** SearchParcelable of a stored search. */
    private static Reply storedSearch(Request request) {
        ObjectNode search = SettingsHandler.searchParcelable(request.store, request.path.get("plainkey"));
        if (search == null) {
            throw new HttpError(404, "Unknown search " + request.path.get("plainkey"));
        }
        return Reply.json(search);
    }
}
