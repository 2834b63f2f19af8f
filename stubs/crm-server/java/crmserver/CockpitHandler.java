/*
 * Stand-in for the CRM server (not the real server). This file reads the search that a CRM search
 * link names, for the workspace search of query type "LINK".
 */
package crmserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import crmserver.Router.HttpError;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** Search links: "...SEARCH?Entity&pk=SearchId" (app link) or ".../search/Entity/SearchId" (web client link). */
final class CockpitHandler {

    private CockpitHandler() {
    }

    /** The LINK query as the PLAINKEY query of the search that its link names. */
    static JsonNode plainkeyQueryOfLink(JsonNode query) {
        String link = query.path("link").asText("");
        int pk = link.indexOf("pk=");
        String id = pk >= 0 ? link.substring(pk + 3).split("[&'/]")[0] : link.replaceAll("/+$", "").replaceAll(".*/", "");
        if (id.isEmpty()) {
            throw new HttpError(400, "No search in link " + link);
        }
        ObjectNode plainkey = query.deepCopy();
        plainkey.put("_type", "PLAINKEY");
        plainkey.put("plainkey", URLDecoder.decode(id, StandardCharsets.UTF_8));
        return plainkey;
    }
}
