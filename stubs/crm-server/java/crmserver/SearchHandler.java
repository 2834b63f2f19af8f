/*
 * Stand-in for the CRM server (not the real server). This file serves the command search (commands
 * from the metadata and the user's MyCRM, full-text hits over the stored records) and the circum
 * search (records of a stored search within a radius of a position).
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
import java.util.List;
import java.util.Locale;

/** commandsearch/ and circumsearch/ endpoints. */
final class SearchHandler {

    /** Full-text hits listed per entity in the command list before a "more" row. */
    private static final int HITS_PER_ENTITY = 3;
    private static final double EARTH_RADIUS_KM = 6371;

    private SearchHandler() {
    }

    static void register(Router router) {
        router.add("GET", "commandsearch/v1/commands", Auth.TOKEN, SearchHandler::commands);
        router.add("POST", "commandsearch/v1/lucene", Auth.TOKEN, SearchHandler::lucene);
        router.add("GET", "circumsearch/v1/search/{plainkey}", Auth.TOKEN, SearchHandler::circumSearch);
    }

    // ---- command search --------------------------------------------------------------------------

    /**
     * CommandResultParcelable: the entity areas whose name starts with the text, the MyCRM entries
     * whose name contains it and a full-text search per entity, then a divider and the first hits.
     */
    private static Reply commands(Request request) {
        Store store = request.store;
        String query = request.param("query");
        ObjectNode result = Store.object();
        ArrayNode items = result.putArray("commandItems");
        if (query == null || query.trim().isEmpty()) {
            return Reply.json(result);
        }
        String lower = query.trim().toLowerCase(Locale.ROOT);
        List<String> entities = entities(request, request.params("entity"));
        for (String entity : entities) {
            String name = store.requireEntity(entity).path("displayName").asText();
            if (name.toLowerCase(Locale.ROOT).startsWith(lower)) {
                items.add(item("CRM_ENTITY", entity, null, name));
            }
        }
        myCrmItems(request, request.user.source.path("myCrm"), entities, lower, items);
        for (String entity : entities) {
            items.add(item("LUCENE_SEARCH", entity, null,
                    query.trim() + " in " + store.requireEntity(entity).path("displayName").asText()));
        }
        ArrayNode hits = Store.array();
        for (String entity : entities) {
            List<ObjectNode> found = hits(store, entity, query);
            for (int i = 0; i < found.size() && i < HITS_PER_ENTITY; i++) {
                hits.add(found.get(i));
            }
            if (found.size() > HITS_PER_ENTITY) {
                ObjectNode more = item(null, entity, null, (found.size() - HITS_PER_ENTITY) + " more in "
                        + store.requireEntity(entity).path("displayName").asText());
                more.put("moreMatches", true);
                more.put("selectable", false);
                hits.add(more);
            }
        }
        if (hits.size() > 0) {
            ObjectNode divider = item(null, null, null, null);
            divider.put("divider", true);
            divider.put("selectable", false);
            items.add(divider);
            items.addAll(hits);
        }
        return Reply.json(result);
    }

    /** CommandResultParcelable with every full-text hit of the LuceneQueryParcelable's entities. */
    private static Reply lucene(Request request) {
        JsonNode body = request.json();
        List<String> asked = new ArrayList<>();
        body.path("selectedEntities").forEach(e -> asked.add(e.asText()));
        if (asked.isEmpty()) {
            throw new HttpError(400, "No entity to search in");
        }
        ObjectNode result = Store.object();
        ArrayNode items = result.putArray("commandItems");
        for (String entity : entities(request, asked)) {
            items.addAll(hits(request.store, entity, body.path("query").asText("")));
        }
        return Reply.json(result);
    }

    /** The asked entities the user may read (all such entities when none are asked). */
    private static List<String> entities(Request request, List<String> asked) {
        List<String> entities = new ArrayList<>();
        for (String entity : asked.isEmpty() ? request.store.entityIds() : asked) {
            if (request.store.entity(entity) != null && request.user.mayRead(entity)) {
                entities.add(entity);
            }
        }
        return entities;
    }

    /** The MyCRM bookmarks, searches and masks of the entities whose name contains the text. */
    private static void myCrmItems(Request request, JsonNode folder, List<String> entities, String lower, ArrayNode items) {
        for (JsonNode child : folder.path("children")) {
            String type = child.path("_type").asText();
            if ("FOLDER".equals(type)) {
                myCrmItems(request, child, entities, lower, items);
            } else if (entities.contains(child.path("entity").asText())
                    && child.path("displayName").asText().toLowerCase(Locale.ROOT).contains(lower)) {
                items.add(item("CRM_" + type, child.path("entity").asText(), child.path("id").asText(null),
                        child.path("displayName").asText()));
            }
        }
    }

    /** LUCENE_ENTRY items of the entity's records whose text holds every word of the query. */
    private static List<ObjectNode> hits(Store store, String entity, String query) {
        List<ObjectNode> hits = new ArrayList<>();
        if (query.trim().isEmpty()) {
            return hits;
        }
        for (ObjectNode record : store.records(entity).values()) {
            if (Records.matchesText(store, entity, record, query)) {
                hits.add(item("LUCENE_ENTRY", entity, record.path("pk").asText(),
                        Records.displayName(store, entity, record, Records.config(null))));
            }
        }
        return hits;
    }

    private static ObjectNode item(String actionType, String entity, String id, String displayName) {
        ObjectNode item = Store.object();
        item.put("actionType", actionType);
        item.put("entity", entity);
        item.put("id", id);
        item.put("displayName", displayName);
        item.putObject("metaInfo");
        item.put("divider", false);
        item.put("moreMatches", false);
        item.put("selectable", true);
        return item;
    }

    // ---- circum search ---------------------------------------------------------------------------

    /**
     * CircumSearchResultContainerParcelable: the records that the stored search finds and whose
     * Latitude/Longitude lie within radius km of lat/lng, with their phone, mail and web fields.
     */
    private static Reply circumSearch(Request request) {
        Store store = request.store;
        ObjectNode search = store.search(request.path.get("plainkey"));
        if (search == null) {
            throw new HttpError(404, "Unknown search " + request.path.get("plainkey"));
        }
        double lat = number(request, "lat");
        double lng = number(request, "lng");
        double radius = number(request, "radius");
        String entity = search.path("entity").asText();
        if (!request.user.mayRead(entity)) {
            throw new HttpError(403, "No access to " + entity);
        }
        ObjectNode result = Store.object();
        ArrayNode markers = result.putArray("marker");
        for (ObjectNode record : store.records(entity).values()) {
            if (!record.path("Latitude").isNumber() || !record.path("Longitude").isNumber()
                    || !WorkspaceHandler.matchesStoredSearch(store, request.user, entity, record, search, Store.array())
                    || distance(lat, lng, record.path("Latitude").asDouble(), record.path("Longitude").asDouble()) > radius) {
                continue;
            }
            ObjectNode marker = markers.addObject();
            marker.put("entity", entity);
            marker.put("pk", record.path("pk").asText());
            marker.put("displayName", Records.identifying(store, entity, record));
            marker.put("composedAddress", record.path("Street").asText("") + ", "
                    + (record.path("ZipCode").asText("") + " " + record.path("City").asText("")).trim());
            marker.put("lat", record.path("Latitude").asDouble());
            marker.put("lng", record.path("Longitude").asDouble());
            ArrayNode metaInfo = marker.putArray("metaInfo");
            for (ObjectNode attribute : store.attributes(entity)) {
                String type = attribute.path("_type").asText();
                String value = record.path(Store.fieldOf(attribute.path("id").asText())).asText("");
                if (!value.isEmpty() && (type.equals("TELEPHONE_FIELD") || type.equals("MAIL_FIELD") || type.equals("URL_FIELD"))) {
                    ObjectNode info = metaInfo.addObject();
                    info.put("i18nFieldName", attribute.path("displayName").asText());
                    ObjectNode typed = info.putObject("value");
                    typed.put("_type", "String");
                    typed.put("value", value);
                    info.set("metaData", attribute);
                }
            }
        }
        return Reply.json(result);
    }

    private static double number(Request request, String name) {
        try {
            return Double.parseDouble(request.param(name));
        } catch (NullPointerException | NumberFormatException e) {
            throw new HttpError(400, name + " must be a number");
        }
    }

    /** Great-circle distance in km (haversine). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }
}
