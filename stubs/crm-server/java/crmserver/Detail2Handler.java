/*
 * Stand-in for the CRM server (not the real server). This file keeps the user's groupware contacts
 * (contact persons added to or removed from the groupware).
 */
package crmserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import crmserver.Router.Auth;
import crmserver.Router.HttpError;
import crmserver.Router.Reply;
import crmserver.Router.Request;

import java.util.Iterator;

/** groupware/v1/contacts. */
final class Detail2Handler {

    private Detail2Handler() {
    }

    static void register(Router router) {
        router.add("PUT", "groupware/v1/contacts", Auth.TOKEN, request -> groupwareContact(request, true));
        router.add("DELETE", "groupware/v1/contacts", Auth.TOKEN, request -> groupwareContact(request, false));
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
