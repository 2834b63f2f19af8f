/*
 * Stand-in for the CRM server (not the real server). This file serves the metadata the app loads at
 * sign-in: entities, masks, attributes, relations, cockpit searches, entity icons, lookup symbols
 * and key ranges.
 */
package crmserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import crmserver.Router.Auth;
import crmserver.Router.Reply;
import crmserver.Router.Request;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;

/** metadata/ and lookup/v1/keyranges endpoints. */
final class MetadataHandler {

    /** Keys of data-file entities that only the server reads. */
    static final String[] SERVER_ONLY_ENTITY_KEYS = {"icon", "listFields", "idFields"};

    private MetadataHandler() {
    }

    static void register(Router router) {
        router.add("GET", "metadata/v1/entities", Auth.TOKEN, MetadataHandler::entities);
        router.add("GET", "metadata/v1/masks", Auth.TOKEN, MetadataHandler::masks);
        router.add("GET", "metadata/v1/attributes", Auth.TOKEN, MetadataHandler::attributes);
        router.add("GET", "metadata/v1/relations", Auth.TOKEN, MetadataHandler::relations);
        router.add("GET", "metadata/v1/searches/cockpit", Auth.TOKEN, MetadataHandler::cockpitSearches);
        // The client declares a GET with a body, which its HTTP stack sends as POST.
        router.add("POST", "metadata/v1/entities/icons", Auth.TOKEN, MetadataHandler::icons);
        router.add("GET", "metadata/v1/entities/icons", Auth.TOKEN, MetadataHandler::icons);
        router.add("POST", "metadata/v1/lookupsymbols/images", Auth.TOKEN, MetadataHandler::lookupSymbols);
        router.add("GET", "lookup/v1/keyranges", Auth.TOKEN, MetadataHandler::keyRanges);
    }

    /** EntityMetaDataListParcelable of the entities the user may read; masks as JSON strings. */
    private static Reply entities(Request request) throws Exception {
        Store store = request.store;
        ObjectNode result = Store.object();
        ArrayNode list = result.putArray("metaData");
        for (JsonNode entity : store.data.path("entities")) {
            String id = entity.path("id").asText();
            if (!request.user.mayRead(id)) {
                continue;
            }
            ObjectNode metaData = Store.without(entity, SERVER_ONLY_ENTITY_KEYS);
            JsonNode mask = store.data.path("masks").path(id);
            JsonNode quickMask = store.data.path("quickMasks").path(id);
            metaData.put("mask", mask.isObject() ? Store.MAPPER.writeValueAsString(mask) : null);
            metaData.put("quickMask", quickMask.isObject() ? Store.MAPPER.writeValueAsString(quickMask) : null);
            list.add(metaData);
        }
        return Reply.json(result);
    }

    /** MasksParcelable: masks and quick masks of the readable entities. */
    private static Reply masks(Request request) {
        ObjectNode result = Store.object();
        for (String kind : new String[] {"masks", "quickMasks"}) {
            ObjectNode masks = result.putObject(kind);
            Iterator<Map.Entry<String, JsonNode>> it = request.store.data.path(kind).fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> mask = it.next();
                if (request.user.mayRead(mask.getKey())) {
                    masks.set(mask.getKey(), mask.getValue());
                }
            }
        }
        return Reply.json(result);
    }

    /** AttributeMetaDataMapParcelable of the readable entities. */
    private static Reply attributes(Request request) {
        ObjectNode result = Store.object();
        ObjectNode map = result.putObject("metaData");
        for (String entity : request.store.entityIds()) {
            if (request.user.mayRead(entity)) {
                map.set(entity, request.store.data.path("attributes").path(entity).isArray()
                        ? request.store.data.path("attributes").path(entity) : Store.array());
            }
        }
        return Reply.json(result);
    }

    /**
     * RelationMetaDataMapParcelable: each relation is listed for its master entity and shows the
     * slave entity's records.
     */
    private static Reply relations(Request request) {
        ObjectNode result = Store.object();
        ObjectNode configs = result.putObject("dependentMaskConfigs");
        for (JsonNode relation : request.store.data.path("relations")) {
            String master = relation.path("master").asText();
            String slave = relation.path("slave").asText();
            if (!request.user.mayRead(master) || !request.user.mayRead(slave)) {
                continue;
            }
            ArrayNode list = configs.has(master) ? (ArrayNode) configs.get(master) : configs.putArray(master);
            ObjectNode config = list.addObject();
            ObjectNode meta = config.putObject("relation");
            meta.put("name", relation.path("name").asText());
            meta.put("displayName", relation.path("displayName").asText());
            meta.put("entity", slave);
            meta.put("master", master);
            meta.put("slave", slave);
            config.put("hiddenInSubview", relation.path("hiddenInSubview").asBoolean(false));
        }
        return Reply.json(result);
    }

    /** SearchListParcelable of the cockpit searches on readable entities. */
    private static Reply cockpitSearches(Request request) {
        ObjectNode result = Store.object();
        ArrayNode list = result.putArray("searchParcelables");
        for (JsonNode search : request.store.data.path("searches")) {
            if (search.path("cockpit").asBoolean(false) && request.user.mayRead(search.path("entity").asText())) {
                list.add(SettingsHandler.searchParcelable(request.store, search.path("id").asText()));
            }
        }
        return Reply.json(result);
    }

    /**
     * EntityIconsParcelable: for each asked entity whose icon differs from the client's (upper-case
     * hex MD5 of the client's Base64 string), the current icon; known entities only.
     */
    private static Reply icons(Request request) {
        JsonNode asked = request.body.length == 0 ? Store.object() : request.json().path("icons");
        ObjectNode result = Store.object();
        ObjectNode icons = result.putObject("icons");
        Iterator<Map.Entry<String, JsonNode>> it = asked.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entry = it.next();
            ObjectNode entity = request.store.entity(entry.getKey());
            String icon = entity == null ? null : entity.path("icon").asText(null);
            if (icon != null && request.user.mayRead(entry.getKey()) && !md5(icon).equalsIgnoreCase(entry.getValue().asText(""))) {
                icons.put(entry.getKey(), icon);
            }
        }
        return Reply.json(result);
    }

    /** LookupSymbolRequestParcelable with each known image id mapped to its Base64 PNG. */
    private static Reply lookupSymbols(Request request) {
        JsonNode asked = request.json().path("images");
        ObjectNode result = Store.object();
        ObjectNode images = result.putObject("images");
        Iterator<String> ids = asked.fieldNames();
        while (ids.hasNext()) {
            String id = ids.next();
            JsonNode image = request.store.data.path("lookupSymbols").path(id);
            if (image.isTextual()) {
                images.put(id, image.asText());
            }
        }
        return Reply.json(result);
    }

    /** KeyRangeContainerParcelable of the asked ranges (unknown ranges come back empty). */
    private static Reply keyRanges(Request request) {
        ObjectNode result = Store.object();
        ObjectNode ranges = result.putObject("keyRanges");
        for (String range : request.params("range")) {
            ArrayNode list = ranges.putArray(range);
            request.store.keyRange(range).forEach(list::add);
        }
        return Reply.json(result);
    }

    static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Upper-case hex MD5 of the bytes. */
    static String md5(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
