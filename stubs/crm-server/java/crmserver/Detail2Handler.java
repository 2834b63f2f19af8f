/*
 * Stand-in for the CRM server (not the real server). This file keeps the user's groupware contacts
 * (contact persons added to or removed from the groupware) and finds the possible doublets of an
 * entry being typed.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** groupware/v1/contacts and workspace/v1/doublets[/count]. */
final class Detail2Handler {

    private Detail2Handler() {
    }

    static void register(Router router) {
        router.add("PUT", "groupware/v1/contacts", Auth.TOKEN, request -> groupwareContact(request, true));
        router.add("DELETE", "groupware/v1/contacts", Auth.TOKEN, request -> groupwareContact(request, false));
        router.add("POST", "workspace/v1/doublets/count", Auth.TOKEN, Detail2Handler::doubletsCount);
        router.add("POST", "workspace/v1/doublets", Auth.TOKEN, Detail2Handler::doublets);
    }

    /** CountResultParcelable: how many stored records are doublets of the posted entry. */
    private static Reply doubletsCount(Request request) {
        ObjectNode result = Store.object();
        result.put("count", findDoublets(request).size());
        return Reply.json(result);
    }

    /** The doublets of the posted entry as a new workspace of the session. */
    private static Reply doublets(Request request) {
        List<String> pks = findDoublets(request);
        String entity = entityOf(request.json());
        Store.WorkSpace workSpace = Records.newWorkSpace(request.store, request.session(), entity, pks, null);
        return Reply.json(Records.workSpace(request.store, request.user, workSpace, pks, request.json().path("config")));
    }

    private static String entityOf(JsonNode writeParameter) {
        return writeParameter.path("metaData").path("entity").asText(writeParameter.path("entry").path("entity").asText());
    }

    /**
     * The pks of the records of the write parameter's entity (other than the entry itself) whose
     * doublet check fields equal the entry's filled ones, ignoring case; none when the entry fills
     * no doublet check field.
     */
    private static List<String> findDoublets(Request request) {
        Store store = request.store;
        JsonNode entry = request.json().path("entry");
        String entity = entityOf(request.json());
        store.requireEntity(entity);
        if (!request.user.mayRead(entity)) {
            throw new HttpError(403, "No access to " + entity);
        }
        Map<String, String> wanted = new LinkedHashMap<>();
        for (ObjectNode attribute : store.attributes(entity)) {
            String id = attribute.path("id").asText();
            JsonNode plain = attribute.path("doubletCheckField").asBoolean(false) ? Records.plainValue(attribute, entry.path("values").get(id)) : null;
            if (plain != null) {
                wanted.put(Store.fieldOf(id), normalized(plain));
            }
        }
        List<String> pks = new ArrayList<>();
        for (ObjectNode record : store.records(entity).values()) {
            String pk = record.path("pk").asText();
            boolean same = !wanted.isEmpty() && !pk.equals(entry.path("pk").asText(null));
            for (Map.Entry<String, String> field : wanted.entrySet()) {
                same &= field.getValue().equals(normalized(record.path(field.getKey())));
            }
            if (same) {
                pks.add(pk);
            }
        }
        return pks;
    }

    private static String normalized(JsonNode value) {
        return value.asText("").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Adds the contact person (?pk=) to the user's groupware contacts or removes it; answers with
     * its AC. groupware/v1/check/exist reads the same list.
     */
    private static Reply groupwareContact(Request request, boolean add) {
        Store store = request.store;
        if (!store.data.path("groupware").path("configExists").asBoolean(false)) {
            throw new HttpError(403, "No groupware configuration");
        }
        String pk = request.param("pk");
        store.requireRecord("ContactPerson", pk);
        ArrayNode contacts = request.user.source.withArray("groupwareContacts");
        for (Iterator<JsonNode> it = contacts.elements(); it.hasNext(); ) {
            if (it.next().asText().equals(pk)) {
                it.remove();
            }
        }
        if (add) {
            contacts.add(pk);
        }
        return Reply.json(Records.container(store, request.user, "ContactPerson", store.record("ContactPerson", pk), Records.config(null)));
    }
}
