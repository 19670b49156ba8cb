/*
 * Stand-in server (part of the stand-in for the publication's servers, see StandInServer):
 * the producer side used by the preflight app. …/ims/token signs a producer in (the identity
 * service the sign-in SDK stand-in asks) and …/amas/permissions lists the accounts and projects
 * of the producer whose access token comes as the bearer. Producers are in users.json.
 *
 *   POST /ims/token        form username, password -> {access_token, token_type, expires_in,
 *                          user_id, email, display_name}; 401 for wrong credentials
 *   GET  /amas/permissions Authorization: Bearer <access_token>, x-dps-api-key
 *                          -> {"masters":[{id, title, permissions, publications:[…]}]}
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Producers {

    private final Data _data;
    private final Tokens _tokens;

    Producers(Data data, Tokens tokens) {
        _data = data;
        _tokens = tokens;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> producer(String email) {
        for (Object o : Data.list(_data.users(), "producers")) {
            Map<String, Object> producer = (Map<String, Object>) o;
            if (email != null && email.equalsIgnoreCase(Data.str(producer, "email"))) {
                return producer;
            }
        }
        return null;
    }

    void token(Http http) throws IOException {
        if (!"POST".equals(http.method)) {
            throw new Http.Failure(405, "Method not allowed");
        }
        String email = http.formValue("username");
        Map<String, Object> producer = producer(email);
        if (producer == null || !Data.str(producer, "password").equals(http.formValue("password"))) {
            http.sendJson(401, Json.obj("error", "invalid_credentials"));
            return;
        }
        long lifetime = Data.num(_data.service(), "imsTokenLifetimeSeconds", 86400);
        long expiresAt = System.currentTimeMillis() / 1000 + lifetime;
        http.sendJson(200, Json.obj(
                "access_token", _tokens.issue("ims", Data.str(producer, "email"), Long.toString(expiresAt)),
                "token_type", "bearer",
                "expires_in", lifetime,
                "user_id", Data.str(producer, "userId"),
                "email", Data.str(producer, "email"),
                "display_name", Data.str(producer, "name")));
    }

    @SuppressWarnings("unchecked")
    void permissions(Http http) throws IOException {
        if (!"GET".equals(http.method)) {
            throw new Http.Failure(405, "Method not allowed");
        }
        String[] f = _tokens.open("ims", http.bearer());
        if (f == null || Long.parseLong(f[1]) <= System.currentTimeMillis() / 1000) {
            throw new Http.Failure(401, "A valid access token is required");
        }
        if (http.header("x-dps-api-key") == null) {
            throw new Http.Failure(403, "x-dps-api-key is required");
        }
        Map<String, Object> producer = producer(f[0]);
        if (producer == null) {
            throw new Http.Failure(401, "Unknown producer");
        }
        List<Object> masters = new ArrayList<>();
        for (Object m : Data.list(producer, "masters")) {
            Map<String, Object> master = (Map<String, Object>) m;
            List<Object> publications = new ArrayList<>();
            for (Object p : Data.list(master, "projects")) {
                Map<String, Object> project = (Map<String, Object>) p;
                String id = Data.str(project, "id");
                Data.Pub pub = _data.publication(id);
                if (pub == null) {
                    continue;
                }
                String title = Data.str(pub.publication(), "title");
                publications.add(Json.obj(
                        "id", id,
                        "title", title == null ? id : title,
                        "name", id,
                        "permissions", new ArrayList<Object>(Data.strings(project, "permissions")),
                        "_links", Json.obj("producer", Json.obj("href", http.base() + "/edge-preview/publication/" + id))));
            }
            masters.add(Json.obj(
                    "id", Data.str(master, "id"),
                    "title", Data.str(master, "title"),
                    "permissions", new ArrayList<Object>(Data.strings(master, "permissions")),
                    "publications", publications));
        }
        if (masters.isEmpty()) {
            throw new Http.Failure(404, "This producer has no accounts");
        }
        http.sendJson(200, Json.obj("masters", masters));
    }
}
