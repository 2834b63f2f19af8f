/*
 * Stand-in for the CRM server (not the real server). This file serves the session endpoints:
 * sign-in, session recovery and logout.
 */
package crmserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import crmserver.Router.Auth;
import crmserver.Router.Reply;
import crmserver.Router.Request;

import java.util.ArrayList;
import java.util.List;

/** session/v1/session (GET sign-in, DELETE logout) and session/v1/session/recovery. */
final class SessionHandler {

    private SessionHandler() {
    }

    static void register(Router router) {
        router.add("GET", "session/v1/session", Auth.CREDENTIALS, SessionHandler::signIn);
        router.add("DELETE", "session/v1/session", Auth.TOKEN, SessionHandler::logout);
        router.add("POST", "session/v1/session/recovery", Auth.EITHER, SessionHandler::recover);
    }

    /** Checks user:password (done by the router) and opens a session with a new token. */
    private static Reply signIn(Request request) {
        requireMobile(request);
        Store.Session session = request.store.openSession(request.user);
        return Reply.json(sessionParams(request.store, session));
    }

    /** Ends the token's session. */
    private static Reply logout(Request request) {
        request.store.sessions.remove(request.session().token);
        return Reply.json(Store.object());
    }

    /**
     * With user:password opens a new session and hands back its params as newSession; with a live
     * token keeps it (newSession null). Either way each listed workspace gets an id that is valid
     * in the resulting session.
     */
    private static Reply recover(Request request) {
        requireMobile(request);
        Store store = request.store;
        JsonNode body = request.json();
        ObjectNode result = Store.object();
        Store.Session session = request.session;
        if (session == null) {
            session = store.openSession(request.user);
            result.set("newSession", sessionParams(store, session));
        } else {
            result.putNull("newSession");
        }
        ArrayNode recovered = result.putArray("workSpacesToRecover");
        for (JsonNode element : body.path("workSpacesToRecover")) {
            JsonNode old = element.path("oldMetaData");
            String oldId = old.path("id").asText(null);
            String entity = old.path("entity").asText(null);
            if (entity == null || store.entity(entity) == null) {
                throw new Router.HttpError(400, "Workspace " + oldId + " names no known entity");
            }
            Store.WorkSpace workSpace = oldId == null ? null : session.workSpaces.get(oldId);
            if (workSpace == null) {
                List<String> pks = new ArrayList<>();
                element.path("pks").forEach(pk -> pks.add(pk.asText()));
                workSpace = new Store.WorkSpace(store.newWorkSpaceId(), entity, pks,
                        old.path("parent").isObject() ? old.path("parent") : null);
                session.workSpaces.put(workSpace.id, workSpace);
            }
            ObjectNode item = recovered.addObject();
            item.put("newId", workSpace.id);
            item.set("oldMetaData", old);
            item.set("pks", element.path("pks").isArray() ? element.path("pks") : null);
        }
        return Reply.json(result);
    }

    private static void requireMobile(Request request) {
        String loginType = request.param("loginType");
        if (loginType != null && !"MOBILE".equals(loginType)) {
            throw new Router.HttpError(400, "Unsupported loginType " + loginType);
        }
    }

    /** SessionParamsParcelable of a session. */
    static ObjectNode sessionParams(Store store, Store.Session session) {
        JsonNode user = session.user.source;
        ObjectNode params = Store.object();
        ObjectNode systemInfo = params.putObject("systemInfo");
        JsonNode version = store.data.path("appSettings").path("versionInfo");
        systemInfo.put("clientType", "MOBILE");
        systemInfo.put("productName", version.path("productName").asText());
        systemInfo.put("productVersion", version.path("productVersion").asText());
        systemInfo.put("productRelease", version.path("productRelease").asText());
        systemInfo.put("mobileOS", "ANDROID");
        params.put("sessionToken", session.token);
        params.put("shortCut", user.path("shortCut").asText(session.user.name));
        params.put("locale", user.path("locale").asText("de"));
        params.put("custLayer", store.data.path("custLayer").asText(null));
        params.put("layerSpecificPrefix", store.data.path("layerSpecificPrefix").asText(null));
        params.put("configGroup", user.path("configGroup").asText(null));
        params.put("employeePk", user.path("employeePk").asText(null));
        return params;
    }
}
