/*
 * Stand-in for the CRM server (not the real server). This file serves document files (metadata,
 * download, multipart upload), image field contents and links to records.
 */
package crmserver;

import com.fasterxml.jackson.databind.node.ObjectNode;

import crmserver.Router.Auth;
import crmserver.Router.HttpError;
import crmserver.Router.Reply;
import crmserver.Router.Request;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** document/v1/documents..., image/v1/images/field/... and link/v1/links/entity/... */
final class DocumentHandler {

    private static final String DOCUMENT = "Document";

    private DocumentHandler() {
    }

    static void register(Router router) {
        router.add("GET", "document/v1/documents/{pk}/metaData", Auth.TOKEN, DocumentHandler::metaData);
        router.add("GET", "document/v1/documents/{pk}", Auth.TOKEN, DocumentHandler::download);
        router.add("POST", "document/v1/documents", Auth.TOKEN, request -> upload(request, false));
        router.add("POST", "document/v1/documents/dependent", Auth.TOKEN, request -> upload(request, true));
        router.add("GET", "image/v1/images/field/{entity}/{pk}/{field}", Auth.TOKEN, DocumentHandler::image);
        router.add("GET", "link/v1/links/entity/{entity}/{pk}", Auth.TOKEN, DocumentHandler::link);
    }

    /** FileMetaDataParcelable of a Document record's file; size 0 when the record has no file. */
    private static Reply metaData(Request request) {
        String pk = request.path.get("pk");
        ObjectNode record = readableDocument(request, pk);
        Store.StoredFile file = request.store.documents.get(pk);
        return Reply.json(fileMetaData(pk, file, record.path("Name").asText(null)));
    }

    static ObjectNode fileMetaData(String pk, Store.StoredFile file, String fallbackName) {
        ObjectNode meta = Store.object();
        meta.put("documentPk", pk);
        meta.put("name", file != null ? file.name : fallbackName);
        meta.put("size", file != null ? file.content.length : 0);
        if (file != null) {
            meta.put("updateDate", file.updateDate);
        } else {
            meta.putNull("updateDate");
        }
        return meta;
    }

    /** The file's bytes. */
    private static Reply download(Request request) {
        String pk = request.path.get("pk");
        readableDocument(request, pk);
        Store.StoredFile file = request.store.documents.get(pk);
        if (file == null) {
            throw new HttpError(404, "Document " + pk + " has no file");
        }
        return Reply.bytes(file.content, "application/octet-stream");
    }

    private static ObjectNode readableDocument(Request request, String pk) {
        if (!request.user.mayRead(DOCUMENT)) {
            throw new HttpError(403, "No access to documents");
        }
        return request.store.requireRecord(DOCUMENT, pk);
    }

    /**
     * Multipart upload (parts "reference" and "document"): a new Document record named after the
     * file; the dependent form also links it to the master record through the relation and adds it
     * to the dependent workspace.
     */
    private static Reply upload(Request request, boolean dependent) {
        Store store = request.store;
        if (!store.requireEntity(DOCUMENT).path("creatable").asBoolean(false) || !request.user.mayRead(DOCUMENT)) {
            throw new HttpError(403, "Documents cannot be created");
        }
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        parseMultipart(request, parts, fileNames);
        byte[] content = parts.get("document");
        if (content == null) {
            throw new HttpError(400, "The multipart part \"document\" is missing");
        }
        String name = request.param("documentName");
        if (name == null || name.isEmpty()) {
            name = fileNames.getOrDefault("document", parts.containsKey("reference") ? new String(parts.get("reference"), StandardCharsets.UTF_8) : null);
        }
        if (name == null || name.isEmpty()) {
            throw new HttpError(400, "documentName is required");
        }
        ObjectNode record = Store.object();
        if (dependent) {
            String masterEntity = request.param("masterEntity");
            String masterPk = request.param("masterPk");
            ObjectNode relation = store.relation(request.param("relationName") == null ? "" : request.param("relationName"));
            store.requireEntity(masterEntity);
            store.requireRecord(masterEntity, masterPk);
            if (relation == null || !relation.path("master").asText().equals(masterEntity) || !relation.path("slave").asText().equals(DOCUMENT)) {
                throw new HttpError(400, "relationName must join " + masterEntity + " to documents");
            }
            record.put(relation.path("field").asText(), masterPk);
        }
        String pk = store.newPk(DOCUMENT);
        long now = System.currentTimeMillis();
        record.put("pk", pk);
        record.put("Name", name);
        record.put("Title", name);
        record.put("Active", true);
        record.put("updateDate", String.valueOf(now));
        store.records(DOCUMENT).put(pk, record);
        Store.StoredFile file = new Store.StoredFile(name, content, now);
        store.documents.put(pk, file);
        if (dependent && request.session != null) {
            Store.WorkSpace workSpace = request.session.workSpaces.get(request.param("dependentWorkSpaceId") == null ? "" : request.param("dependentWorkSpaceId"));
            if (workSpace != null && workSpace.entity.equals(DOCUMENT)) {
                workSpace.pks.add(pk);
            }
        }
        return Reply.json(fileMetaData(pk, file, name));
    }

    /** Splits a multipart/form-data body into its parts by name (file names kept apart). */
    private static void parseMultipart(Request request, Map<String, byte[]> parts, Map<String, String> fileNames) {
        String contentType = request.exchange.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            throw new HttpError(400, "A multipart/form-data body with a boundary is required");
        }
        String boundary = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "").trim();
        // ISO-8859-1 maps each byte to one char and back, so binary content survives the split.
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = headerValue(headers, "name");
            if (name != null) {
                parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                String fileName = headerValue(headers, "filename");
                if (fileName != null) {
                    fileNames.put(name, new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }
    }

    private static String headerValue(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    /** The raw bytes of an image field ("Logo" or "Logo.Customer"). */
    private static Reply image(Request request) {
        String entity = request.path.get("entity");
        String pk = request.path.get("pk");
        String field = Store.fieldOf(request.path.get("field"));
        if (!request.user.mayRead(entity)) {
            throw new HttpError(403, "No access to " + entity);
        }
        request.store.requireRecord(entity, pk);
        byte[] image = request.store.images.get(entity + "/" + pk + "/" + field);
        if (image == null) {
            throw new HttpError(404, "No image in " + entity + " " + pk + " " + field);
        }
        return Reply.bytes(image, "application/octet-stream");
    }

    /**
     * LinkParcelable: a web link and a desktop link to the record, in the forms the app itself
     * opens (LinkHandler).
     */
    private static Reply link(Request request) {
        String entity = request.path.get("entity");
        String pk = request.path.get("pk");
        request.store.requireEntity(entity);
        if (!request.user.mayRead(entity)) {
            throw new HttpError(403, "No access to " + entity);
        }
        request.store.requireRecord(entity, pk);
        String encodedPk = URLEncoder.encode(pk, StandardCharsets.UTF_8).replace("+", "%20");
        ObjectNode link = Store.object();
        link.put("webLink", request.serverUrl() + "webclient/link/" + entity + "/" + encodedPk);
        link.put("desktopLink", "inhouse://ENTITY?" + entity + "&pk=" + encodedPk);
        return Reply.json(link);
    }
}
