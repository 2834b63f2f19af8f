/*
 * Stand-in for the CRM server (not the real server). This file turns the plain records of the data
 * file into the shapes the app maps (attribute containers with typed values, workspaces) and back,
 * and filters and relates records.
 */
package crmserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Conversions between plain records and attribute containers. */
final class Records {

    private Records() {
    }

    // ---- result config ---------------------------------------------------------------------------

    /** The requested ResultConfigParcelable with its four enums and lists filled in when missing. */
    static ObjectNode config(JsonNode requested) {
        ObjectNode config = requested != null && requested.isObject() ? ((ObjectNode) requested).deepCopy() : Store.object();
        defaultText(config, "fieldType", "NONE");
        defaultText(config, "displayNameType", "LIST_FIELDS");
        defaultText(config, "resultType", "JSON");
        defaultText(config, "columnInfoType", "NONE");
        if (!config.path("additionalFields").isArray()) {
            config.putArray("additionalFields");
        }
        if (!config.path("additionalDisplayNameFields").isArray()) {
            config.putArray("additionalDisplayNameFields");
        }
        config.put("includeBase64ImageValues", config.path("includeBase64ImageValues").asBoolean(false));
        config.put("resolveDisplayNameFromWorkspaceSearch", config.path("resolveDisplayNameFromWorkspaceSearch").asBoolean(false));
        return config;
    }

    private static void defaultText(ObjectNode node, String key, String value) {
        if (!node.path(key).isTextual()) {
            node.put(key, value);
        }
    }

    /** The attributes whose values a row carries under the config. */
    static List<ObjectNode> fields(Store store, String entity, JsonNode config) {
        Set<String> ids = new LinkedHashSet<>();
        ObjectNode meta = store.requireEntity(entity);
        switch (config.path("fieldType").asText("NONE")) {
            case "LIST_FIELDS":
            case "RESULT_FIELDS":
                meta.path("listFields").forEach(f -> ids.add(f.asText() + "." + entity));
                break;
            case "ID_FIELDS":
                meta.path("idFields").forEach(f -> ids.add(f.asText() + "." + entity));
                break;
            case "ALL":
                store.attributes(entity).forEach(a -> ids.add(a.path("id").asText()));
                break;
            default:
                break;
        }
        config.path("additionalFields").forEach(f -> ids.add(f.asText()));
        List<ObjectNode> attributes = new ArrayList<>();
        for (String id : ids) {
            ObjectNode attribute = store.attribute(id);
            if (attribute != null && Store.entityOf(id).equals(entity)) {
                attributes.add(attribute);
            }
        }
        return attributes;
    }

    // ---- containers ------------------------------------------------------------------------------

    /** The AttributeContainerParcelable of a record for the user under the config. */
    static ObjectNode container(Store store, Store.User user, String entity, ObjectNode record, JsonNode config) {
        ObjectNode meta = store.requireEntity(entity);
        String pk = record.path("pk").asText();
        ObjectNode ac = Store.object();
        ac.put("pk", pk);
        ac.putNull("rightPk");
        ac.put("entity", entity);
        ac.put("displayName", displayName(store, entity, record, config));
        ac.put("updateDate", record.path("updateDate").asText(null));
        ac.putNull("status");
        ac.put("writable", meta.path("editable").asBoolean(false));
        ac.put("favorite", user.isFavorite(entity, pk));
        ac.put("observed", user.isObserved(entity, pk));
        ObjectNode values = ac.putObject("values");
        for (ObjectNode attribute : fields(store, entity, config)) {
            values.set(attribute.path("id").asText(), value(store, attribute, entity, record, config.path("includeBase64ImageValues").asBoolean(false)));
        }
        ac.put("luceneDescription", joined(store, entity, record, meta.path("luceneDescriptionFields"), false, " "));
        ac.put("identifyingDisplayName", joined(store, entity, record, meta.path("idFields"), true, " "));
        return ac;
    }

    /** The display name under the config's displayNameType (null for NONE). */
    static String displayName(Store store, String entity, ObjectNode record, JsonNode config) {
        ObjectNode meta = store.requireEntity(entity);
        String type = config.path("displayNameType").asText("LIST_FIELDS");
        if ("NONE".equals(type)) {
            return null;
        }
        StringBuilder name = new StringBuilder(joined(store, entity, record, meta.path("idFields"), true, " "));
        List<String> more = new ArrayList<>();
        if (!"ID_FIELDS".equals(type)) {
            meta.path("listFields").forEach(f -> more.add(f.asText()));
        }
        config.path("additionalDisplayNameFields").forEach(f -> more.add(Store.fieldOf(f.asText())));
        for (String field : more) {
            boolean isIdField = false;
            for (JsonNode id : meta.path("idFields")) {
                isIdField |= id.asText().equals(field);
            }
            ObjectNode attribute = store.attribute(field + "." + entity);
            String text = attribute == null || isIdField ? "" : displayValue(store, attribute, record.get(field));
            if (!text.isEmpty()) {
                name.append(name.length() > 0 ? ", " : "").append(text);
            }
        }
        return name.toString();
    }

    /** The record's identifying display ("Anna Berger"). */
    static String identifying(Store store, String entity, ObjectNode record) {
        return joined(store, entity, record, store.requireEntity(entity).path("idFields"), true, " ");
    }

    /** Display values of the fields joined; names are short field names or attribute ids. */
    private static String joined(Store store, String entity, ObjectNode record, JsonNode fields, boolean shortNames, String separator) {
        StringBuilder text = new StringBuilder();
        for (JsonNode f : fields) {
            String id = shortNames ? f.asText() + "." + entity : f.asText();
            ObjectNode attribute = store.attribute(id);
            String value = attribute == null ? "" : displayValue(store, attribute, record.get(Store.fieldOf(id)));
            if (!value.isEmpty()) {
                text.append(text.length() > 0 ? separator : "").append(value);
            }
        }
        return text.toString();
    }

    /** The typed attribute value (AbstractAttributeValueParcelable) of a record's field. */
    static ObjectNode value(Store store, ObjectNode attribute, String entity, ObjectNode record, boolean withImageData) {
        String field = Store.fieldOf(attribute.path("id").asText());
        JsonNode plain = record == null ? null : record.get(field);
        boolean missing = plain == null || plain.isNull();
        ObjectNode value = Store.object();
        String type = attribute.path("_type").asText();
        switch (type) {
            case "JCHECK_BOX":
            case "JRADIO_BUTTON":
                value.put("_type", "Boolean");
                value.set("value", missing ? null : JsonNodeFactory.instance.booleanNode(plain.asBoolean()));
                break;
            case "DATE_TEXT_FIELD":
            case "SPLITTED_DATE_TIME_FIELD":
                value.put("_type", "Timestamp");
                value.set("value", missing ? null : JsonNodeFactory.instance.numberNode(Store.parseDate(plain.asText(), 0)));
                break;
            case "DECIMAL_FIELD":
                value.put("_type", "Double");
                value.set("value", missing ? null : JsonNodeFactory.instance.numberNode(plain.asDouble()));
                break;
            case "BIGDECIMAL_FIELD":
                value.put("_type", "BigDecimal");
                value.set("value", missing ? null : JsonNodeFactory.instance.numberNode(plain.decimalValue()));
                break;
            case "INTEGER_TEXT_FIELD":
                value.put("_type", "Integer");
                value.set("value", missing ? null : JsonNodeFactory.instance.numberNode(plain.asInt()));
                break;
            case "LONG_TEXT_FIELD":
                value.put("_type", "Long");
                value.set("value", missing ? null : JsonNodeFactory.instance.numberNode(plain.asLong()));
                break;
            case "LOOKUP_FIELD":
                value.put("_type", "Lookup");
                value.set("value", lookupVO(store, attribute, missing ? null : plain.asText()));
                break;
            case "IMAGE_SELECTION_FIELD":
                byte[] image = record == null ? null : store.images.get(entity + "/" + record.path("pk").asText() + "/" + field);
                value.put("_type", "DataDimensionVO");
                value.put("value", image != null && withImageData ? Base64.getEncoder().encodeToString(image) : null);
                value.put("checksum", image != null ? MetadataHandler.md5(image).toLowerCase(Locale.ROOT) : null);
                value.put("byteSize", image != null ? image.length : 0);
                break;
            default:
                value.put("_type", "String");
                value.put("value", missing ? null : plain.asText());
                break;
        }
        value.putNull("status");
        value.put("writable", !isReadOnly(attribute));
        value.put("readable", attribute.path("readable").asBoolean(true));
        return value;
    }

    static boolean isReadOnly(JsonNode attribute) {
        return attribute.path("readOnly").asBoolean(false) || attribute.path("readOnlyApp").asBoolean(false)
                || attribute.path("calculated").asBoolean(false);
    }

    /** LookupVOParcelable of a key-range entry or a referenced record; an empty one for no pk. */
    static ObjectNode lookupVO(Store store, ObjectNode attribute, String pk) {
        ObjectNode vo = Store.object();
        String lookupEntity = attribute.path("lookupEntity").asText();
        if (pk != null && !pk.isEmpty()) {
            if (attribute.hasNonNull("keyRange")) {
                for (ObjectNode entry : store.keyRange(attribute.path("keyRange").asText())) {
                    if (entry.path("pk").asText().equals(pk)) {
                        vo.put("pk", pk);
                        vo.put("key", entry.path("key").asText());
                        vo.put("description", entry.path("description").asText());
                        vo.set("symbol", entry.path("symbol"));
                        return vo;
                    }
                }
            } else {
                ObjectNode target = store.record(lookupEntity, pk);
                if (target != null) {
                    ObjectNode meta = store.requireEntity(lookupEntity);
                    vo.put("pk", pk);
                    vo.put("key", joined(store, lookupEntity, target, meta.path("luceneDescriptionFields"), false, " "));
                    vo.put("description", identifying(store, lookupEntity, target));
                    vo.putNull("symbol");
                    return vo;
                }
            }
        }
        boolean emptyKey = attribute.path("emptyKeyAllowed").asBoolean(false) && !attribute.path("picklist").asBoolean(false);
        vo.put("pk", emptyKey ? (attribute.path("numericLookup").asBoolean(false) ? "#EMPTY-KEY-NUM#" : "#EMPTY-KEY#") : "");
        vo.put("key", "");
        vo.put("description", "");
        vo.putNull("symbol");
        return vo;
    }

    /** The text a user sees for a plain value ("" for none). */
    static String displayValue(Store store, ObjectNode attribute, JsonNode plain) {
        if (plain == null || plain.isNull()) {
            return "";
        }
        switch (attribute.path("_type").asText()) {
            case "DATE_TEXT_FIELD":
            case "SPLITTED_DATE_TIME_FIELD":
                String pattern = attribute.path("timeFieldVisible").asBoolean(false) ? "dd.MM.yyyy HH:mm" : "dd.MM.yyyy";
                return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date(Store.parseDate(plain.asText(), 0)));
            case "LOOKUP_FIELD":
                return lookupVO(store, attribute, plain.asText()).path("description").asText();
            case "IMAGE_SELECTION_FIELD":
                return "";
            default:
                return plain.asText();
        }
    }

    /**
     * The plain value for a typed value the client sent, or null when it is empty. Images are
     * handled by the caller.
     */
    static JsonNode plainValue(ObjectNode attribute, JsonNode value) {
        JsonNode v = value == null ? null : value.get("value");
        if (v == null || v.isNull()) {
            return null;
        }
        switch (attribute.path("_type").asText()) {
            case "LOOKUP_FIELD":
                String pk = v.path("pk").asText("");
                return pk.isEmpty() || pk.startsWith("#EMPTY-KEY") ? null : JsonNodeFactory.instance.textNode(pk);
            case "DATE_TEXT_FIELD":
            case "SPLITTED_DATE_TIME_FIELD":
                if (v.isNumber()) {
                    return JsonNodeFactory.instance.textNode(String.valueOf(v.asLong()));
                }
                return parseClientDate(v.asText());
            case "JCHECK_BOX":
            case "JRADIO_BUTTON":
                return JsonNodeFactory.instance.booleanNode(v.asBoolean());
            case "DECIMAL_FIELD":
            case "BIGDECIMAL_FIELD":
            case "INTEGER_TEXT_FIELD":
            case "LONG_TEXT_FIELD":
                if (v.isNumber()) {
                    return v;
                }
                try {
                    return JsonNodeFactory.instance.numberNode(new java.math.BigDecimal(v.asText().trim()));
                } catch (NumberFormatException e) {
                    throw new Router.HttpError(400, "Not a number for " + attribute.path("id").asText() + ": " + v.asText());
                }
            default:
                String text = v.asText();
                return text.isEmpty() ? null : JsonNodeFactory.instance.textNode(text);
        }
    }

    /** A date the client wrote with its mapper ("yyyy-MM-dd'T'HH:mm:ssZ") as epoch-millis text. */
    static JsonNode parseClientDate(String text) {
        try {
            return JsonNodeFactory.instance.textNode(String.valueOf(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).parse(text).getTime()));
        } catch (java.text.ParseException e) {
            throw new Router.HttpError(400, "Unreadable date " + text);
        }
    }

    // ---- workspaces ------------------------------------------------------------------------------

    /** A workspace with the rows of the given pks (missing records skipped), in both client shapes. */
    static ObjectNode workSpace(Store store, Store.User user, Store.WorkSpace workSpace, List<String> pks, JsonNode requestedConfig) {
        ObjectNode config = config(requestedConfig);
        ObjectNode result = Store.object();
        ObjectNode meta = result.putObject("metaData");
        ObjectNode entity = store.requireEntity(workSpace.entity);
        meta.put("entity", workSpace.entity);
        meta.put("id", workSpace.id);
        meta.put("insertAllowed", entity.path("creatable").asBoolean(false));
        meta.put("removeAllowed", entity.path("editable").asBoolean(false));
        meta.put("linkable", false);
        meta.put("roleWorkSpace", false);
        meta.set("parent", workSpace.parent);
        result.set("config", config);
        result.putNull("status");
        ArrayNode rows = Store.array();
        for (String pk : pks) {
            ObjectNode record = store.record(workSpace.entity, pk);
            if (record != null) {
                rows.add(container(store, user, workSpace.entity, record, config));
            }
        }
        result.set("elements", rows);
        ObjectNode data = result.putObject("data");
        data.put("_type", config.path("resultType").asText());
        data.set("rows", rows);
        ArrayNode columns = data.putArray("columnInfo");
        if (!"NONE".equals(config.path("columnInfoType").asText())) {
            fields(store, workSpace.entity, config).forEach(columns::add);
        }
        ObjectNode script = result.putObject("scriptResultContainer");
        script.putNull("scriptContextId");
        script.putObject("changesMap");
        return result;
    }

    /** Registers a new workspace over the pks in the session. */
    static Store.WorkSpace newWorkSpace(Store store, Store.Session session, String entity, List<String> pks, JsonNode parent) {
        Store.WorkSpace workSpace = new Store.WorkSpace(store.newWorkSpaceId(), entity, new ArrayList<>(pks), parent);
        session.workSpaces.put(workSpace.id, workSpace);
        return workSpace;
    }

    // ---- relations and filters -------------------------------------------------------------------

    /**
     * The pks of the records related to (entity, pk) through the relation: the slaves when the
     * record is the master, the master when it is the slave.
     */
    static List<String> related(Store store, String relationName, String entity, String pk) {
        ObjectNode relation = store.relation(relationName);
        if (relation == null) {
            throw new Router.HttpError(404, "Unknown relation " + relationName);
        }
        String master = relation.path("master").asText();
        String slave = relation.path("slave").asText();
        String field = relation.path("field").asText();
        List<String> pks = new ArrayList<>();
        if (master.equals(entity)) {
            for (ObjectNode record : store.records(slave).values()) {
                if (pk.equals(record.path(field).asText(null))) {
                    pks.add(record.path("pk").asText());
                }
            }
        } else if (slave.equals(entity)) {
            ObjectNode record = store.record(slave, pk);
            String masterPk = record == null ? null : record.path(field).asText(null);
            if (masterPk != null && store.record(master, masterPk) != null) {
                pks.add(masterPk);
            }
        } else {
            throw new Router.HttpError(400, "Relation " + relationName + " does not join " + entity);
        }
        return pks;
    }

    /** The entity on the other side of the relation from the given one. */
    static String otherSide(Store store, String relationName, String entity) {
        ObjectNode relation = store.relation(relationName);
        if (relation == null) {
            throw new Router.HttpError(404, "Unknown relation " + relationName);
        }
        return relation.path("master").asText().equals(entity) ? relation.path("slave").asText() : relation.path("master").asText();
    }

    /** Whether every word of the text query (wildcards and fuzzy marks dropped) occurs in the record. */
    static boolean matchesText(Store store, String entity, ObjectNode record, String query) {
        if (query == null || query.trim().isEmpty()) {
            return true;
        }
        StringBuilder text = new StringBuilder();
        for (ObjectNode attribute : store.attributes(entity)) {
            text.append(' ').append(displayValue(store, attribute, record.get(Store.fieldOf(attribute.path("id").asText()))));
        }
        String haystack = text.toString().toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).split("\\s+")) {
            String token = word.replaceAll("[*?~\"]", "");
            if (!token.isEmpty() && !haystack.contains(token)) {
                return false;
            }
        }
        return true;
    }

    /** Compares a record's field with a condition value by operator. */
    static boolean compare(Store store, String entity, ObjectNode record, String attributeId, String operator, JsonNode expected) {
        String field = Store.fieldOf(attributeId);
        String actual;
        if ("Pk".equals(field)) {
            actual = record.path("pk").asText();
        } else {
            JsonNode plain = record.get(field);
            actual = plain == null || plain.isNull() ? null : plain.asText();
            ObjectNode attribute = store.attribute(field + "." + entity);
            if (attribute == null) {
                throw new Router.HttpError(400, "Unknown attribute " + attributeId);
            }
            if (actual != null && (attribute.path("_type").asText().contains("DATE"))) {
                actual = String.valueOf(Store.parseDate(actual, 0));
            }
        }
        JsonNode raw = expected != null && expected.has("value") ? expected.get("value") : expected;
        String wanted = raw == null || raw.isNull() ? null : raw.isObject() ? raw.path("pk").asText(null) : raw.asText();
        if (wanted == null || actual == null) {
            return "EQUAL".equals(operator) && wanted == actual;
        }
        switch (operator) {
            case "EQUAL":
                return actual.equalsIgnoreCase(wanted);
            case "CONTAINS":
                return actual.toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT));
            case "START_WITH":
                return actual.toLowerCase(Locale.ROOT).startsWith(wanted.toLowerCase(Locale.ROOT));
            case "END_WITH":
                return actual.toLowerCase(Locale.ROOT).endsWith(wanted.toLowerCase(Locale.ROOT));
            case "GREATER":
            case "GREATER_EQUAL":
            case "LESS":
            case "LESS_EQUAL":
                int cmp;
                try {
                    cmp = new java.math.BigDecimal(actual).compareTo(new java.math.BigDecimal(wanted));
                } catch (NumberFormatException e) {
                    cmp = actual.compareToIgnoreCase(wanted);
                }
                return operator.startsWith("GREATER") ? cmp > 0 || (cmp == 0 && operator.endsWith("EQUAL"))
                        : cmp < 0 || (cmp == 0 && operator.endsWith("EQUAL"));
            default:
                throw new Router.HttpError(400, "Unsupported operator " + operator);
        }
    }
}
