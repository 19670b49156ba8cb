/*
 * Stand-in server (part of the stand-in for the publication's servers, see StandInServer):
 * the producer permissions service (amas) of the preflight app. It lists the accounts and
 * projects of the producer whose access token comes as the bearer; producers, with the access
 * token their sign-in hands out (the sign-in SDK stand-in's account, stubs/data/signin_account.json),
 * are in users.json.
 *
 *   GET /amas/permissions   Authorization: Bearer <access token>, x-dps-api-key
 *                           -> {"masters":[{id, title, permissions, publications:[{id, title,
 *                              name, permissions, _links:{producer:{href}}}]}]}
 *                           (href relative to the delivery edge, as the app resolves it)
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Producers {

    private final Data _data;

    Producers(Data data) {
        _data = data;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> producerWithToken(String token) {
        for (Object o : Data.list(_data.users(), "producers")) {
            Map<String, Object> producer = (Map<String, Object>) o;
            if (token != null && token.equals(Data.str(producer, "accessToken"))) {
                return producer;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    void permissions(Http http) throws IOException {
        if (!"GET".equals(http.method)) {
            throw new Http.Failure(405, "Method not allowed");
        }
        Map<String, Object> producer = producerWithToken(http.bearer());
        if (producer == null) {
            throw new Http.Failure(401, "A valid access token is required");
        }
        if (http.header("x-dps-api-key") == null) {
            throw new Http.Failure(403, "x-dps-api-key is required");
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
                        "_links", Json.obj("producer", Json.obj("href", "/publication/" + id))));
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
