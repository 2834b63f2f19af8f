/*
 * Stand-in for the CRM server (not the real server). This file serves the user's app settings, user
 * information, module licences, groupware configuration and push-device registrations.
 */
package crmserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import crmserver.Router.Auth;
import crmserver.Router.Reply;
import crmserver.Router.Request;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** settings/, user/, license/, groupware/ and notification/ endpoints. */
final class SettingsHandler {

    private SettingsHandler() {
    }

    static void register(Router router) {
        router.add("GET", "settings/v1/user/app", Auth.TOKEN, SettingsHandler::appSettings);
        router.add("GET", "user/v1/userinfo", Auth.TOKEN, SettingsHandler::userInfo);
        router.add("GET", "license/v1/modules/{module}", Auth.TOKEN, SettingsHandler::module);
        router.add("GET", "groupware/v1/config", Auth.TOKEN, SettingsHandler::groupwareConfig);
        router.add("GET", "groupware/v1/check/exist", Auth.TOKEN, SettingsHandler::groupwareExists);
        router.add("PUT", "notification/v1/devices", Auth.TOKEN, SettingsHandler::registerDevice);
        router.add("DELETE", "notification/v1/devices/{deviceID}", Auth.TOKEN, SettingsHandler::removeDevice);
    }

    /**
     * AppSettingsParcelable: the data file's settings with the menu and search entities cut to
     * those the client names (query "entity") and the user may read, and search ids expanded.
     */
    private static Reply appSettings(Request request) {
        Store store = request.store;
        ObjectNode settings = store.data.path("appSettings").deepCopy();
        List<String> known = request.params("entity");
        for (String list : new String[] {"mainMenuEntities", "luceneEntities"}) {
            ArrayNode kept = Store.array();
            for (JsonNode entity : settings.path(list)) {
                if ((known.isEmpty() || known.contains(entity.asText())) && request.user.mayRead(entity.asText())) {
                    kept.add(entity);
                }
            }
            settings.set(list, kept);
        }
        ArrayNode circum = Store.array();
        for (JsonNode id : settings.path("circumSearches")) {
            ObjectNode search = searchParcelable(store, id.asText());
            if (search != null && request.user.mayRead(search.path("entity").asText())) {
                circum.add(search);
            }
        }
        settings.set("circumSearches", circum);
        settings.set("defaultCockpitSearch", searchParcelable(store, settings.path("defaultCockpitSearch").asText(null)));
        ObjectNode system = (ObjectNode) settings.path("systemInformation");
        String serverUrl = request.serverUrl();
        system.put("serverBaseURL", serverUrl);
        system.put("portRange", String.valueOf(request.exchange.getLocalAddress().getPort()));
        return Reply.json(settings);
    }

    /** SearchParcelable {id, entity, displayName} of a stored search, or null. */
    static ObjectNode searchParcelable(Store store, String id) {
        ObjectNode search = id == null ? null : store.search(id);
        if (search == null) {
            return null;
        }
        ObjectNode parcelable = Store.object();
        parcelable.put("id", search.path("id").asText());
        parcelable.put("entity", search.path("entity").asText());
        parcelable.put("displayName", search.path("displayName").asText());
        return parcelable;
    }

    /** UserInfoParcelable: full name and Base64 picture of the signed-in user. */
    private static Reply userInfo(Request request) {
        ObjectNode info = Store.object();
        JsonNode user = request.user.source;
        info.put("fullUserName", user.path("fullName").asText(request.user.name));
        info.put("userImageData", user.path("image").asText(null));
        return Reply.json(info);
    }

    /** Whether the user's module list holds the module. */
    private static Reply module(Request request) {
        String module = request.path.get("module");
        ObjectNode result = Store.object();
        result.put("name", module);
        result.put("licensed", request.user.hasModule(module));
        return Reply.json(result);
    }

    private static Reply groupwareConfig(Request request) {
        ObjectNode result = Store.object();
        result.put("configExists", request.store.data.path("groupware").path("configExists").asBoolean(false));
        return Reply.json(result);
    }

    /** Bare true or false: whether the contact person is in the user's groupware. */
    private static Reply groupwareExists(Request request) {
        String pk = request.param("pk");
        if (pk == null) {
            throw new Router.HttpError(400, "Query parameter pk is required");
        }
        boolean exists = false;
        for (JsonNode contact : request.user.source.path("groupwareContacts")) {
            exists |= contact.asText().equals(pk);
        }
        return Reply.bytes(String.valueOf(exists).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** Keeps a PushRegistrationParcelable per user and device id. */
    private static Reply registerDevice(Request request) {
        JsonNode registration = request.json();
        String deviceId = registration.path("deviceID").asText(null);
        if (deviceId == null || deviceId.isEmpty()) {
            throw new Router.HttpError(400, "deviceID is required");
        }
        request.user.devices.put(deviceId, registration);
        return Reply.json(Store.object());
    }

    private static Reply removeDevice(Request request) {
        request.user.devices.remove(request.path.get("deviceID"));
        return Reply.json(Store.object());
    }
}
