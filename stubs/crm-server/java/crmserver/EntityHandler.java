/*
 * Stand-in for the CRM server (not the real server). This file serves records by pk for the
 * favourites and history sync, dependent data along relations, and lookup suggestions.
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
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** entity/v1/entries, search/v1/dependent/... and lookup/v1/suggestions|preselection. */
final class EntityHandler {

    /** Most suggestions one lookup returns. */
    private static final int MAX_SUGGESTIONS = 50;

    private EntityHandler() {
    }

    static void register(Router router) {
        router.add("POST", "entity/v1/entries", Auth.TOKEN, EntityHandler::entries);
        router.add("POST", "search/v1/dependent/{entity}", Auth.TOKEN, request -> dependent(request, false));
        router.add("POST", "search/v1/dependent/{entity}/count", Auth.TOKEN, request -> dependent(request, true));
        router.add("POST", "lookup/v1/suggestions", Auth.TOKEN, request -> lookup(request, false));
        router.add("POST", "lookup/v1/preselection", Auth.TOKEN, request -> lookup(request, true));
    }

    /**
     * EntityEntriesContainerParcelable: rows for the new pks and for the update pks changed since
     * lastSyncDate (all when it is null), with the dependent data asked for each entity.
     */
    private static Reply entries(Request request) {
        Store store = request.store;
        JsonNode body = request.json();
        JsonNode lastSync = body.path("lastSyncDate");
        long since = lastSync.isNumber() ? lastSync.asLong()
                : lastSync.isTextual() ? Long.parseLong(Records.parseClientDate(lastSync.asText()).asText()) : -1;
        ObjectNode result = Store.object();
        result.put("lastSyncDate", System.currentTimeMillis());
        ObjectNode entries = result.putObject("entries");
        result.set("requestedDependentData", body.path("requestedDependentData").isObject() ? body.path("requestedDependentData") : Store.object());
        Iterator<Map.Entry<String, JsonNode>> asked = body.path("entries").fields();
        while (asked.hasNext()) {
            Map.Entry<String, JsonNode> item = asked.next();
            String entity = item.getKey();
            store.requireEntity(entity);
            if (!request.user.mayRead(entity)) {
                throw new HttpError(403, "No access to " + entity);
            }
            JsonNode wanted = item.getValue();
            ObjectNode config = Records.config(wanted.path("config"));
            List<String> pks = new ArrayList<>();
            wanted.path("newPks").forEach(pk -> pks.add(pk.asText()));
            for (JsonNode pk : wanted.path("updatePks")) {
                ObjectNode record = store.record(entity, pk.asText());
                if (record != null && (since < 0 || Long.parseLong(record.path("updateDate").asText("0")) > since)) {
                    pks.add(pk.asText());
                }
            }
            ObjectNode out = entries.putObject(entity);
            out.set("newPks", wanted.path("newPks").isArray() ? wanted.path("newPks") : Store.array());
            out.set("updatePks", wanted.path("updatePks").isArray() ? wanted.path("updatePks") : Store.array());
            out.set("config", config);
            ObjectNode data = out.putObject("data");
            data.put("_type", config.path("resultType").asText());
            ArrayNode rows = data.putArray("rows");
            data.putArray("columnInfo");
            ObjectNode dependentData = Store.object();
            dependentData.putObject("entries");
            JsonNode dependentQuery = body.path("requestedDependentData").path(entity);
            for (String pk : pks) {
                ObjectNode record = store.record(entity, pk);
                if (record == null) {
                    continue;
                }
                rows.add(Records.container(store, request.user, entity, record, config));
                if (dependentQuery.isObject()) {
                    ((ObjectNode) dependentData.get("entries")).set(pk, relations(request, entity, pk, dependentQuery, false));
                }
            }
            out.set("dependentData", dependentData);
        }
        return Reply.json(result);
    }

    /** DependentDataResultContainerParcelable for one record (?pk=) of the path's entity. */
    private static Reply dependent(Request request, boolean count) {
        Store store = request.store;
        String entity = request.path.get("entity");
        String pk = request.param("pk");
        store.requireRecord(entity, pk);
        if (!request.user.mayRead(entity)) {
            throw new HttpError(403, "No access to " + entity);
        }
        ObjectNode result = Store.object();
        result.putObject("entries").set(pk, relations(request, entity, pk, request.json(), count));
        return Reply.json(result);
    }

    /**
     * DependentDataEntryContainerParcelable: per asked relation the related records as a workspace
     * result (at most topCount rows when it is positive), or {"count": n}.
     */
    private static ObjectNode relations(Request request, String entity, String pk, JsonNode query, boolean count) {
        Store store = request.store;
        ObjectNode container = Store.object();
        ObjectNode relations = container.putObject("relations");
        for (JsonNode relation : query.path("relations")) {
            String name = relation.path("relationName").asText(null);
            String other = Records.otherSide(store, name, entity);
            List<String> pks = request.user.mayRead(other) ? Records.related(store, name, entity, pk) : new ArrayList<>();
            ObjectNode entry = relations.putObject(name);
            entry.putNull("message");
            if (count) {
                entry.putObject("result").put("count", pks.size());
                continue;
            }
            int topCount = relation.path("topCount").asInt(-1);
            if (topCount > 0 && pks.size() > topCount) {
                pks = new ArrayList<>(pks.subList(0, topCount));
            }
            ObjectNode parent = Store.object();
            parent.putNull("id");
            parent.put("entity", entity);
            parent.put("relation", name);
            parent.put("pk", pk);
            parent.putNull("parent");
            Store.WorkSpace workSpace = new Store.WorkSpace(store.newWorkSpaceId(), other, pks, parent);
            entry.set("result", Records.workSpace(store, request.user, workSpace, pks, relation.path("config")));
        }
        return container;
    }

    /**
     * LookupResultContainerParcelable for the field (?field=): key-range entries, or records of
     * the lookup entity matching the typed text (?query=) — for the preselection the user's
     * favourites and history. Candidates follow the entry's other links: when the entry already
     * points at a record that is master of the lookup entity through a relation marked
     * "narrowsLookups", only that record's slaves are offered.
     */
    private static Reply lookup(Request request, boolean preselection) {
        Store store = request.store;
        String fieldId = request.param("field");
        ObjectNode attribute = fieldId == null ? null : store.attribute(fieldId);
        if (attribute == null || !"LOOKUP_FIELD".equals(attribute.path("_type").asText())) {
            throw new HttpError(404, "No lookup field " + fieldId);
        }
        String query = preselection ? "" : request.param("query");
        query = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        ObjectNode result = Store.object();
        ArrayNode items = result.putArray("items");
        if (attribute.hasNonNull("keyRange")) {
            for (ObjectNode entry : store.keyRange(attribute.path("keyRange").asText())) {
                if (!entry.path("selectable").asBoolean(false) || !matchesKey(entry, query)) {
                    continue;
                }
                ObjectNode item = items.addObject();
                item.putNull("id");
                item.put("label", entry.path("key").asText() + " - " + entry.path("description").asText());
                item.putNull("picklistValue");
                item.put("disabled", !entry.path("active").asBoolean(true));
                item.set("lookupValue", lookupValue(Records.lookupVO(store, attribute, entry.path("pk").asText())));
            }
            return Reply.json(result);
        }
        String target = attribute.path("lookupEntity").asText();
        if (!request.user.mayRead(target)) {
            throw new HttpError(403, "No access to " + target);
        }
        Set<String> candidates = new LinkedHashSet<>();
        List<String> context = contextFilter(store, Store.entityOf(fieldId), target, request.json().path("entry"));
        if (preselection && context == null) {
            candidates.addAll(request.user.favorites.getOrDefault(target, new LinkedHashSet<>()));
            for (ObjectNode visited : request.user.history) {
                if (target.equals(visited.path("entity").asText())) {
                    candidates.add(visited.path("pk").asText());
                }
            }
        } else {
            candidates.addAll(context != null ? context : store.records(target).keySet());
        }
        for (String pk : candidates) {
            ObjectNode record = store.record(target, pk);
            if (record == null || items.size() >= MAX_SUGGESTIONS || !record.path("Active").asBoolean(true)
                    || !Records.matchesText(store, target, record, query)) {
                continue;
            }
            ObjectNode vo = Records.lookupVO(store, attribute, pk);
            ObjectNode item = items.addObject();
            item.put("id", pk);
            item.put("label", vo.path("key").asText());
            item.putNull("picklistValue");
            item.put("disabled", false);
            item.set("lookupValue", lookupValue(vo));
        }
        return Reply.json(result);
    }

    /** The key starts with, or a description word starts with, the typed text. */
    private static boolean matchesKey(ObjectNode entry, String query) {
        if (query.isEmpty() || entry.path("key").asText().toLowerCase(Locale.ROOT).startsWith(query)) {
            return true;
        }
        for (String word : entry.path("description").asText().toLowerCase(Locale.ROOT).split("\\W+")) {
            if (word.startsWith(query)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pks of the target entity linked to a record the entry already points at (through a
     * relation marked "narrowsLookups" whose master that record is and whose slave the target is),
     * or null without one.
     */
    private static List<String> contextFilter(Store store, String entity, String target, JsonNode entry) {
        Iterator<Map.Entry<String, JsonNode>> values = entry.path("values").fields();
        while (values.hasNext()) {
            Map.Entry<String, JsonNode> value = values.next();
            ObjectNode attribute = store.attribute(value.getKey());
            String pk = value.getValue().path("value").path("pk").asText("");
            if (attribute == null || pk.isEmpty() || pk.startsWith("#") || !Store.entityOf(value.getKey()).equals(entity)) {
                continue;
            }
            String master = attribute.path("lookupEntity").asText();
            for (JsonNode relation : store.data.path("relations")) {
                if (relation.path("narrowsLookups").asBoolean(false) && relation.path("master").asText().equals(master)
                        && relation.path("slave").asText().equals(target) && store.record(master, pk) != null) {
                    return Records.related(store, relation.path("name").asText(), master, pk);
                }
            }
        }
        return null;
    }

    private static ObjectNode lookupValue(ObjectNode vo) {
        ObjectNode value = Store.object();
        value.put("_type", "Lookup");
        value.set("value", vo);
        value.putNull("status");
        value.put("writable", true);
        value.put("readable", true);
        return value;
    }
}
