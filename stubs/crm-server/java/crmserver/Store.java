/*
 * Stand-in for the CRM server (not the real server). This file holds its state: the start data read
 * from stubs/crm-server/data.json, and in memory what calls change (records, sessions, per-user
 * favourites, history, observations, documents and images). Nothing is written back to the file.
 */
package crmserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The server's data. Callers hold the store's lock (the router takes it for each request). */
public final class Store {

    public static final ObjectMapper MAPPER = new ObjectMapper();

    /** The start data as read. */
    public final ObjectNode data;
    /** Users by lower-cased user name. */
    public final Map<String, User> users = new LinkedHashMap<>();
    /** Live sessions by token. */
    public final Map<String, Session> sessions = new HashMap<>();
    /** Plain records: entity → pk → record (field name → plain value). */
    public final Map<String, Map<String, ObjectNode>> records = new LinkedHashMap<>();
    /** Document files by the pk of their Document record. */
    public final Map<String, StoredFile> documents = new LinkedHashMap<>();
    /** Image field contents by "entity/pk/field". */
    public final Map<String, byte[]> images = new HashMap<>();

    private int mNextNumber = 1;

    public Store(File dataFile) throws IOException {
        data = (ObjectNode) MAPPER.readTree(dataFile);
        long start = System.currentTimeMillis();
        for (JsonNode user : data.path("users")) {
            User u = new User((ObjectNode) user);
            users.put(u.name.toLowerCase(), u);
        }
        Iterator<Map.Entry<String, JsonNode>> entities = data.path("records").fields();
        while (entities.hasNext()) {
            Map.Entry<String, JsonNode> entity = entities.next();
            Map<String, ObjectNode> byPk = new LinkedHashMap<>();
            for (JsonNode record : entity.getValue()) {
                ObjectNode copy = ((ObjectNode) record).deepCopy();
                if (!copy.hasNonNull("updateDate")) {
                    copy.put("updateDate", String.valueOf(start));
                }
                byPk.put(copy.path("pk").asText(), copy);
            }
            records.put(entity.getKey(), byPk);
        }
        Iterator<Map.Entry<String, JsonNode>> files = data.path("documents").fields();
        while (files.hasNext()) {
            Map.Entry<String, JsonNode> file = files.next();
            documents.put(file.getKey(), new StoredFile(file.getValue().path("name").asText(),
                    Base64.getDecoder().decode(file.getValue().path("content").asText()),
                    parseDate(file.getValue().path("updateDate").asText(null), start)));
        }
        Iterator<Map.Entry<String, JsonNode>> pictures = data.path("images").fields();
        while (pictures.hasNext()) {
            Map.Entry<String, JsonNode> picture = pictures.next();
            images.put(picture.getKey(), Base64.getDecoder().decode(picture.getValue().asText()));
        }
    }

    // ---- metadata ------------------------------------------------------------------------------

    /** The entity's metadata from the data file, or null. */
    public ObjectNode entity(String id) {
        for (JsonNode entity : data.path("entities")) {
            if (entity.path("id").asText().equals(id)) {
                return (ObjectNode) entity;
            }
        }
        return null;
    }

    /** The entity's metadata; 404 when unknown. */
    public ObjectNode requireEntity(String id) {
        ObjectNode entity = entity(id);
        if (entity == null) {
            throw new Router.HttpError(404, "Unknown entity " + id);
        }
        return entity;
    }

    /** The entity ids in data-file order. */
    public List<String> entityIds() {
        List<String> ids = new ArrayList<>();
        for (JsonNode entity : data.path("entities")) {
            ids.add(entity.path("id").asText());
        }
        return ids;
    }

    /** The attribute metadata of an entity (empty when it has none). */
    public List<ObjectNode> attributes(String entity) {
        List<ObjectNode> list = new ArrayList<>();
        for (JsonNode attribute : data.path("attributes").path(entity)) {
            list.add((ObjectNode) attribute);
        }
        return list;
    }

    /** An attribute by its id ("Field.Entity"), or null. */
    public ObjectNode attribute(String attributeId) {
        String entity = entityOf(attributeId);
        for (ObjectNode attribute : attributes(entity)) {
            if (attribute.path("id").asText().equals(attributeId)) {
                return attribute;
            }
        }
        return null;
    }

    /** "Name.Customer" → "Name". */
    public static String fieldOf(String attributeId) {
        int dot = attributeId.lastIndexOf('.');
        return dot < 0 ? attributeId : attributeId.substring(0, dot);
    }

    /** "Name.Customer" → "Customer". */
    public static String entityOf(String attributeId) {
        int dot = attributeId.lastIndexOf('.');
        return dot < 0 ? "" : attributeId.substring(dot + 1);
    }

    /** A relation by name, or null. */
    public ObjectNode relation(String name) {
        for (JsonNode relation : data.path("relations")) {
            if (relation.path("name").asText().equals(name)) {
                return (ObjectNode) relation;
            }
        }
        return null;
    }

    /** A stored search by its id (plainkey), or null. */
    public ObjectNode search(String id) {
        for (JsonNode search : data.path("searches")) {
            if (search.path("id").asText().equals(id)) {
                return (ObjectNode) search;
            }
        }
        return null;
    }

    /** The entries of a key range (empty when unknown). */
    public List<ObjectNode> keyRange(String range) {
        List<ObjectNode> list = new ArrayList<>();
        for (JsonNode entry : data.path("keyRanges").path(range)) {
            list.add((ObjectNode) entry);
        }
        return list;
    }

    // ---- records -------------------------------------------------------------------------------

    /** The records of an entity (a live map; empty when it has none). */
    public Map<String, ObjectNode> records(String entity) {
        return records.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    /** A record, or null. */
    public ObjectNode record(String entity, String pk) {
        return pk == null ? null : records(entity).get(pk);
    }

    /** A record; 404 when it is not there. */
    public ObjectNode requireRecord(String entity, String pk) {
        ObjectNode record = record(entity, pk);
        if (record == null) {
            throw new Router.HttpError(404, "No " + entity + " with pk " + pk);
        }
        return record;
    }

    /** A new record pk such as "Customer-N3". */
    public String newPk(String entity) {
        return entity + "-N" + (mNextNumber++);
    }

    /** A new workspace id (never one of the client-local ids). */
    public String newWorkSpaceId() {
        return "WS-" + (mNextNumber++);
    }

    /** Reads "yyyy-MM-ddTHH:mm[:ss]" (local time) or epoch millis; the fallback when empty. */
    public static long parseDate(String text, long fallback) {
        if (text == null || text.isEmpty()) {
            return fallback;
        }
        if (text.chars().allMatch(Character::isDigit)) {
            return Long.parseLong(text);
        }
        return LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    // ---- sessions ------------------------------------------------------------------------------

    /** Opens a session for the user and returns it. */
    public Session openSession(User user) {
        Session session = new Session(UUID.randomUUID().toString().replace("-", ""), user);
        sessions.put(session.token, session);
        return session;
    }

    /** One user with the state the app keeps on the server for them. */
    public static final class User {
        public final ObjectNode source;
        public final String name;
        public final String password;
        /** entity → pks, in the order marked. */
        public final Map<String, LinkedHashSet<String>> favorites = new LinkedHashMap<>();
        /** Visited records, newest first: {pk, entity, displayName}. */
        public final List<ObjectNode> history = new ArrayList<>();
        /** entity → observed pks. */
        public final Map<String, Set<String>> observations = new HashMap<>();
        /** Push registrations by device id. */
        public final Map<String, JsonNode> devices = new LinkedHashMap<>();
        /** Task list items (TaskListItemParcelable); taskVersion counts their changes. */
        public final ArrayNode tasks;
        public int taskVersion = 1;
        /** Per device id: the task version and task types last handed out. */
        public final Map<String, Integer> deliveredTaskVersion = new HashMap<>();
        public final Map<String, Set<String>> deliveredTaskTypes = new HashMap<>();

        User(ObjectNode source) {
            this.source = source;
            name = source.path("userName").asText();
            password = source.path("password").asText();
            tasks = source.path("tasks").isArray() ? ((ArrayNode) source.path("tasks")).deepCopy() : MAPPER.createArrayNode();
            Iterator<Map.Entry<String, JsonNode>> favs = source.path("favorites").fields();
            while (favs.hasNext()) {
                Map.Entry<String, JsonNode> fav = favs.next();
                LinkedHashSet<String> pks = new LinkedHashSet<>();
                fav.getValue().forEach(pk -> pks.add(pk.asText()));
                favorites.put(fav.getKey(), pks);
            }
            for (JsonNode element : source.path("browseHistory")) {
                history.add(((ObjectNode) element).deepCopy());
            }
            Iterator<Map.Entry<String, JsonNode>> observed = source.path("observations").fields();
            while (observed.hasNext()) {
                Map.Entry<String, JsonNode> entry = observed.next();
                Set<String> pks = new LinkedHashSet<>();
                entry.getValue().forEach(pk -> pks.add(pk.asText()));
                observations.put(entry.getKey(), pks);
            }
        }

        public boolean isFavorite(String entity, String pk) {
            return favorites.getOrDefault(entity, new LinkedHashSet<>()).contains(pk);
        }

        public boolean isObserved(String entity, String pk) {
            return observations.getOrDefault(entity, new LinkedHashSet<>()).contains(pk);
        }

        public boolean hasModule(String module) {
            for (JsonNode m : source.path("modules")) {
                if (m.asText().equals(module)) {
                    return true;
                }
            }
            return false;
        }

        /** The entities this user may read (all when the data names none). */
        public boolean mayRead(String entity) {
            JsonNode allowed = source.path("entities");
            if (!allowed.isArray()) {
                return true;
            }
            for (JsonNode e : allowed) {
                if (e.asText().equals(entity)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** One signed-in session and the workspaces the server has handed out in it. */
    public static final class Session {
        public final String token;
        public final User user;
        public final Map<String, WorkSpace> workSpaces = new HashMap<>();

        Session(String token, User user) {
            this.token = token;
            this.user = user;
        }
    }

    /** A result set the client refers to by id (LOAD queries, saves, session recovery). */
    public static final class WorkSpace {
        public final String id;
        public final String entity;
        public final List<String> pks;
        /** The WorkspaceDependency of a dependent workspace, or null. */
        public final JsonNode parent;

        public WorkSpace(String id, String entity, List<String> pks, JsonNode parent) {
            this.id = id;
            this.entity = entity;
            this.pks = pks;
            this.parent = parent;
        }
    }

    /** A stored document file. */
    public static final class StoredFile {
        public final String name;
        public final byte[] content;
        public final long updateDate;

        public StoredFile(String name, byte[] content, long updateDate) {
            this.name = name;
            this.content = content;
            this.updateDate = updateDate;
        }
    }

    /** A copy of the object without the named keys (the server-only parts of data-file entries). */
    public static ObjectNode without(JsonNode node, String... keys) {
        ObjectNode copy = ((ObjectNode) node).deepCopy();
        copy.remove(java.util.Arrays.asList(keys));
        return copy;
    }

    /** A fresh, empty JSON object.*/
    public static ObjectNode object() {
        return MAPPER.createObjectNode();
    }

    /** A fresh, empty JSON array. */
    public static ArrayNode array() {
        return MAPPER.createArrayNode();
    }
}
