/*
 * Stand-in server (part of the stand-in for the publication's servers, see StandInServer):
 * the entitlement service, and the integrators that sign readers in (the native form's
 * SignInWithCredentials and the web sign-in page). Readers and what they own come from
 * users.json, integrators, metering and offers from the project's project.json.
 *
 * URLs, under …/entitlement:
 *   POST   /devices                                              register a device
 *   GET    /devices/{d}/applications/{p}?authVersion=…           project info (signed)
 *   POST   /devices/{d}/applications/{p}/entitlements            entitlements (signed)
 *   POST   /devices/{d}/applications/{p}/offers/products         offers
 *   GET    /devices/{d}/applications/{p}/offers/subscriptions    subscription state
 *   POST   /devices/{d}/applications/{p}/receipts                store receipts
 *   POST   /devices/{d}/applications/{p}/previews                metered previews
 *   POST   /devices/{d}/applications/{p}/visibility              restricted collections
 *   POST   /devices/{d}/applications/{p}/integrators/{i}/authTokens     sign in with a token
 *   POST   /devices/{d}/applications/{p}/integrators/{i}/errors         renew the token
 *   DELETE /devices/{d}/applications/{p}/integrators/{i}/associations   sign out
 *   POST   /integrators/{p}/{i}/SignInWithCredentials            native sign-in (XML)
 *   GET|POST /integrators/{p}/{i}/signin                         web sign-in page
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Entitlements {

    private final Data _data;
    private final State _state;
    private final Rights _rights;
    private final Tokens _tokens;

    Entitlements(Data data, State state, Rights rights, Tokens tokens) {
        _data = data;
        _state = state;
        _rights = rights;
        _tokens = tokens;
    }

    void handle(Http http, String prefix) throws IOException {
        String[] p = http.path.substring(prefix.length()).split("/", -1);
        if (p.length == 2 && "devices".equals(p[1]) && "POST".equals(http.method)) {
            registerDevice(http);
            return;
        }
        if (p.length == 5 && "integrators".equals(p[1])) {
            Data.Pub pub = requirePub(Http.decode(p[2]));
            String integrator = Http.decode(p[3]);
            requireIntegrator(pub, integrator, null);
            if ("SignInWithCredentials".equals(p[4]) && "POST".equals(http.method)) {
                requireIntegrator(pub, integrator, "2");
                signInWithCredentials(http, pub, integrator);
            } else if ("signin".equals(p[4])) {
                requireIntegrator(pub, integrator, "3");
                webSignIn(http, pub, integrator);
            } else {
                throw new Http.Failure(404, "Not found");
            }
            return;
        }
        if (p.length < 5 || !"devices".equals(p[1]) || !"applications".equals(p[3])) {
            throw new Http.Failure(404, "Not found");
        }
        State.Device device = requireDevice(http, Http.decode(p[2]));
        Data.Pub pub = requirePub(Http.decode(p[4]));
        String rest = String.join("/", Arrays.copyOfRange(p, 5, p.length));
        String m = http.method;
        if (rest.isEmpty() && "GET".equals(m)) {
            projectInfo(http, device, pub);
        } else if ("entitlements".equals(rest) && "POST".equals(m)) {
            entitlements(http, device, pub);
        } else if ("offers/products".equals(rest) && "POST".equals(m)) {
            offers(http, device, pub);
        } else if ("offers/subscriptions".equals(rest) && "GET".equals(m)) {
            subscriptions(http, device, pub);
        } else if ("receipts".equals(rest) && "POST".equals(m)) {
            receipt(http, device, pub);
        } else if ("previews".equals(rest) && "POST".equals(m)) {
            previews(http, device, pub);
        } else if ("visibility".equals(rest) && "POST".equals(m)) {
            visibility(http, device, pub);
        } else if (p.length == 8 && "integrators".equals(p[5])) {
            String integrator = Http.decode(p[6]);
            requireIntegrator(pub, integrator, null);
            if ("authTokens".equals(p[7]) && "POST".equals(m)) {
                authTokens(http, device, pub, integrator);
            } else if ("errors".equals(p[7]) && "POST".equals(m)) {
                renewToken(http, device, pub, integrator);
            } else if ("associations".equals(p[7]) && "DELETE".equals(m)) {
                device.associations(pub.id).remove(integrator);
                http.sendJson(200, common(device, pub));
            } else {
                throw new Http.Failure(404, "Not found");
            }
        } else {
            throw new Http.Failure(404, "Not found");
        }
    }

    // ---------------------------------------------------------------- helpers

    private Data.Pub requirePub(String id) {
        Data.Pub pub = _data.publication(id);
        if (pub == null) {
            throw new Http.Failure(404, "No such project");
        }
        return pub;
    }

    /** The device named in the path, which the bearer ticket must be the ticket of. */
    private State.Device requireDevice(Http http, String deviceId) {
        String[] ticket = _tokens.open("device", http.bearer());
        if (ticket == null) {
            throw new Http.Failure(401, "A valid device ticket is required");
        }
        if (!ticket[0].equals(deviceId)) {
            throw new Http.Failure(403, "The ticket belongs to another device");
        }
        return _state.device(deviceId);
    }

    private Map<String, Object> integrator(Data.Pub pub, String id) {
        return Data.map(Data.map(pub.project(), "integrators"), id);
    }

    private void requireIntegrator(Data.Pub pub, String id, String version) {
        Map<String, Object> integrator = integrator(pub, id);
        if (integrator == null || (version != null && !version.equals(Data.str(integrator, "version")))) {
            throw new Http.Failure(404, "No such integrator");
        }
    }

    private long lifetime(String key, long fallback) {
        return Data.num(_data.service(), key, fallback);
    }

    /** The fields every answer carries: the device ticket and its sign-in associations. */
    private Map<String, Object> common(State.Device device, Data.Pub pub) {
        List<Object> associated = new ArrayList<>();
        for (Map.Entry<String, State.Association> e : device.associations(pub.id).entrySet()) {
            associated.add(Json.obj("id", e.getKey(), "authToken", e.getValue().authToken));
        }
        return Json.obj("deviceTicket", _tokens.issue("device", device.id), "associatedDevices", associated);
    }

    /** Sends a body with the x-es-signature headers; the body is the ticket the app sends back. */
    private void sendSigned(Http http, Map<String, Object> json) throws IOException {
        byte[] body = Json.write(json).getBytes(StandardCharsets.UTF_8);
        http.setHeader("x-es-signature", _tokens.signature(body));
        http.setHeader("x-es-signing-key-id", Data.str(_data.service(), "signingKeyId"));
        http.send(200, "application/json; charset=utf-8", body);
    }

    private static String absolute(Http http, String url) {
        return url != null && url.startsWith("/") ? http.base() + url : url;
    }

    // ---------------------------------------------------------------- device and project

    private void registerDevice(Http http) throws IOException {
        String[] previous = _tokens.open("device", http.bearer());
        if (http.bearer() != null && previous == null) {
            throw new Http.Failure(401, "Unknown device ticket");
        }
        String userClientId = http.formValue("userClientId");
        String segment = http.formValue("deviceSegment");
        if (!"android".equals(http.formValue("store")) || segment == null) {
            throw new Http.Failure(400, "store=android and deviceSegment are required");
        }
        State.Device device = _state.device(previous != null ? previous[0] : "device-" + UUID.randomUUID());
        device.userClientId = userClientId;
        device.registeredAt = System.nanoTime();
        http.sendJson(200, Json.obj("deviceId", device.id, "deviceTicket", _tokens.issue("device", device.id)));
    }

    private void projectInfo(Http http, State.Device device, Data.Pub pub) throws IOException {
        Map<String, Object> project = pub.project();
        long now = System.currentTimeMillis();
        long duration = lifetime("ticketLifetimeMs", 3600000);

        Map<String, Object> integrators = new LinkedHashMap<>();
        Map<String, Object> configured = Data.map(project, "integrators");
        if (configured != null) {
            for (String id : configured.keySet()) {
                Map<String, Object> config = Data.map(configured, id);
                String version = Data.str(config, "version");
                String path = http.base() + "/entitlement/integrators/" + pub.id + "/" + id;
                Map<String, Object> versionInfo = "3".equals(version)
                        ? Json.obj("authentication", Json.obj("baseUrl", path
                                + "/signin?uuid={uuid}&bundleId={bundleId}&bundleVersion={bundleVersion}&redirectUrl={redirectUrl}"))
                        : Json.obj("serviceAuthURL", path);
                integrators.put(id, Json.obj(
                        "id", id,
                        "bundleId", Data.str(config, "bundleId"),
                        "recommendedVersion", version,
                        "createAccountUrl", absolute(http, Data.str(config, "createAccountUrl")),
                        "forgotPasswordUrl", absolute(http, Data.str(config, "forgotPasswordUrl")),
                        "versions", Json.obj(version, versionInfo)));
            }
        }
        Map<String, Object> json = common(device, pub);
        json.put("authentication", Json.obj(
                "recommendedIntegrator", Data.str(project, "recommendedIntegrator"),
                "integrators", integrators));
        json.put("previewInfo", _rights.previewInfo(device, pub, now));
        if (project.get("secureContentLevel") != null) {
            json.put("secureContentLevel", Data.str(project, "secureContentLevel"));
        }
        json.put("projectLevelAuthorization", Json.obj("duration", duration));
        json.put("projectId", pub.id);
        json.put("expires", now + duration);
        sendSigned(http, json);
    }

    // ---------------------------------------------------------------- entitlements and offers

    private void entitlements(Http http, State.Device device, Data.Pub pub) throws IOException {
        long now = System.currentTimeMillis();
        long duration = lifetime("entitlementDurationMs", 3600000);
        Map<String, List<String>> owned = _rights.owned(device, pub);
        String signedInAs = null;
        for (State.Association a : device.associations(pub.id).values()) {
            signedInAs = a.email;
        }
        List<Object> entitlements = new ArrayList<>();
        for (String productId : http.formValues("productId")) {
            List<String> sources = owned.get(productId);
            if (sources != null) {
                boolean viaAccount = sources.contains("integrator");
                entitlements.add(Json.obj(
                        "productId", productId,
                        "sources", new ArrayList<Object>(sources),
                        "subscriberInfo", Json.obj(
                                "id", viaAccount ? signedInAs : device.id,
                                "type", viaAccount ? "account" : "device")));
            }
        }
        Map<String, Object> json = common(device, pub);
        json.put("entitlements", entitlements);
        json.put("duration", duration);
        json.put("expires", now + duration);
        json.put("projectId", pub.id);
        sendSigned(http, json);
    }

    private void offers(Http http, State.Device device, Data.Pub pub) throws IOException {
        Map<String, Object> configured = Data.map(pub.project(), "offers");
        Map<String, Object> metadata = new LinkedHashMap<>();
        List<Object> offers = new ArrayList<>();
        for (String productId : http.formValues("productId")) {
            Map<String, Object> offer = Data.map(configured, productId);
            if (offer == null) {
                continue;
            }
            metadata.put(productId, Json.obj(
                    "isAvailable", !Boolean.FALSE.equals(offer.get("isAvailable")),
                    "isFree", Data.bool(offer, "isFree")));
            offers.add(Json.obj(
                    "id", productId,
                    "type", "product",
                    "label", Data.str(offer, "label"),
                    "description", Data.str(offer, "description")));
        }
        Map<String, Object> json = common(device, pub);
        json.put("metadata", metadata);
        json.put("offers", offers);
        http.sendJson(200, json);
    }

    private void subscriptions(Http http, State.Device device, Data.Pub pub) throws IOException {
        Map<String, Object> configured = Data.map(pub.project(), "offers");
        List<Object> active = new ArrayList<>();
        for (String productId : _rights.owned(device, pub).keySet()) {
            if (Data.bool(Data.map(configured, productId), "subscription")) {
                active.add(productId);
            }
        }
        Map<String, Object> json = common(device, pub);
        json.put("subscriptionState", Json.obj("isSubscriber", !active.isEmpty(), "activeProductIds", active));
        http.sendJson(200, json);
    }

    private void receiptError(Http http, String code, String message) throws IOException {
        http.sendJson(400, Json.obj("httpStatus", 400, "errorCode", code, "errorMessage", message));
    }

    /**
     * Takes a store receipt: {"signedData": purchase JSON, "signature": …}. The billing stand-in
     * signs a purchase with Base64 of the SHA-256 digest of its data, so that is what is checked.
     * A receipt that checks, in the purchased state, for a product the project sells, makes the
     * device own that product.
     */
    private void receipt(Http http, State.Device device, Data.Pub pub) throws IOException {
        String productId = http.formValue("productId");
        Map<String, Object> receipt;
        Map<String, Object> purchase;
        try {
            receipt = Json.parseObject(http.formValue("receipt"));
            purchase = Json.parseObject(Data.str(receipt, "signedData"));
        } catch (RuntimeException e) {
            receiptError(http, "INVALID_PURCHASE", "The receipt is not readable");
            return;
        }
        if (productId == null || Data.map(Data.map(pub.project(), "offers"), productId) == null) {
            receiptError(http, "INVALID_PURCHASE", "The project sells no product " + productId);
            return;
        }
        if (!productId.equals(Data.str(purchase, "productId")) || Data.num(purchase, "purchaseState", -1) != 0) {
            receiptError(http, "INVALID_PURCHASE", "The receipt is not a completed purchase of " + productId);
            return;
        }
        if (!signedByStore(Data.str(receipt, "signedData"), Data.str(receipt, "signature"))) {
            receiptError(http, "INVALID_PURCHASE", "The receipt signature does not verify");
            return;
        }
        device.receipts(pub.id).add(productId);
        http.sendJson(200, common(device, pub));
    }

    private static boolean signedByStore(String signedData, String signature) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signedData.getBytes(StandardCharsets.UTF_8));
            return signature != null && MessageDigest.isEqual(digest, Base64.getDecoder().decode(signature.trim()));
        } catch (Exception e) {
            return false;
        }
    }

    private void previews(Http http, State.Device device, Data.Pub pub) throws IOException {
        long now = System.currentTimeMillis();
        if (_rights.meteringEnabled(pub)) {
            synchronized (device) {
                for (String contentId : http.formValues("contentId")) {
                    if (_rights.consumedPreviews(device, pub, now).contains(contentId)) {
                        continue;
                    }
                    if (_rights.remainingPreviews(device, pub, now) == 0) {
                        break;
                    }
                    _rights.consumedPreviews(device, pub, now).add(contentId);
                }
            }
        }
        Map<String, Object> json = common(device, pub);
        json.put("previewInfo", _rights.previewInfo(device, pub, now));
        http.sendJson(200, json);
    }

    /**
     * Restricted collections: each key's metadata lists (comma separated) the products that
     * show it; empty metadata is shown to all. The hash names the visible set.
     */
    private void visibility(Http http, State.Device device, Data.Pub pub) throws IOException {
        Map<String, Object> request;
        try {
            request = Json.parseObject(new String(http.body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new Http.Failure(400, "JSON body expected");
        }
        Map<String, Object> content = Data.map(request, "content");
        if (content == null) {
            throw new Http.Failure(400, "content expected");
        }
        Set<String> owned = _rights.owned(device, pub).keySet();
        Map<String, Object> answer = new LinkedHashMap<>();
        List<String> visible = new ArrayList<>();
        for (String key : content.keySet()) {
            String metadata = Data.str(Data.map(content, key), "metadata");
            boolean isVisible = metadata == null || metadata.trim().isEmpty();
            if (!isVisible) {
                for (String product : metadata.split(",")) {
                    isVisible |= owned.contains(product.trim());
                }
            }
            answer.put(key, Json.obj("isVisible", isVisible));
            if (isVisible) {
                visible.add(key);
            }
        }
        Collections.sort(visible);
        Map<String, Object> json = common(device, pub);
        json.put("duration", lifetime("visibilityDurationMs", 3600000));
        json.put("hash", Data.version(visible));
        json.put("content", answer);
        http.sendJson(200, json);
    }

    // ---------------------------------------------------------------- signing in

    /** An integrator's auth token for a reader; it names the project, integrator and reader. */
    private String authToken(Data.Pub pub, String integrator, String email) {
        return _tokens.issue("auth", pub.id, integrator, email, Long.toString(System.currentTimeMillis()));
    }

    /** The reader an auth token stands for, or null if it is not a live token of this integrator. */
    private String checkAuthToken(Data.Pub pub, String integrator, String token) {
        String[] f = _tokens.open("auth", token);
        if (f == null || !f[0].equals(pub.id) || !f[1].equals(integrator) || _rights.reader(f[2]) == null) {
            return null;
        }
        long age = System.currentTimeMillis() - Long.parseLong(f[3]);
        return age <= lifetime("authTokenLifetimeMs", 30L * 24 * 3600 * 1000) ? f[2] : null;
    }

    private void authTokens(Http http, State.Device device, Data.Pub pub, String integrator) throws IOException {
        String token = http.formValue("authToken");
        if (token == null || token.isEmpty()) {
            throw new Http.Failure(400, "authToken is required");
        }
        String email = checkAuthToken(pub, integrator, token);
        if (email == null) {
            throw new Http.Failure(401, "The auth token is not valid");
        }
        device.associations(pub.id).put(integrator, new State.Association(email, token));
        http.sendJson(200, common(device, pub));
    }

    /** Renews the association's token while the reader's sign-in still holds, else ends it. */
    private void renewToken(Http http, State.Device device, Data.Pub pub, String integrator) throws IOException {
        State.Association association = device.associations(pub.id).get(integrator);
        if (association != null) {
            if (checkAuthToken(pub, integrator, association.authToken) != null) {
                device.associations(pub.id).put(integrator,
                        new State.Association(association.email, authToken(pub, integrator, association.email)));
            } else {
                device.associations(pub.id).remove(integrator);
            }
        }
        http.sendJson(200, common(device, pub));
    }

    private static String xmlText(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String xmlElement(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find()) {
            return null;
        }
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /** The native form's sign-in: credentials in, an auth token out (or the failing status). */
    private void signInWithCredentials(Http http, Data.Pub pub, String integrator) throws IOException {
        String xml = new String(http.body, StandardCharsets.UTF_8);
        String email = xmlElement(xml, "emailAddress");
        String password = xmlElement(xml, "password");
        String answer;
        if (email == null || password == null) {
            answer = "<result httpResponseCode=\"400\" errorCode=\"MissingCredentials\"/>";
        } else if (_rights.checkReader(email, password) == null) {
            answer = "<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>";
        } else {
            answer = "<result httpResponseCode=\"200\"><authToken>" + xmlText(authToken(pub, integrator, email))
                    + "</authToken></result>";
        }
        http.sendText(200, "application/xml", answer);
    }

    /**
     * Expands the app's redirect template "aemm://auth{?errorCode,errorMessage,requestId}" with
     * the given values (RFC 6570 form-style query expansion).
     */
    static String expandRedirect(String template, Map<String, String> values) {
        Matcher m = Pattern.compile("\\{\\?([^}]*)\\}").matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            StringBuilder query = new StringBuilder();
            for (String name : m.group(1).split(",")) {
                String value = values.get(name.trim());
                if (value != null) {
                    query.append(query.length() == 0 ? "?" : "&").append(name.trim()).append('=')
                            .append(Http.encode(value).replace("+", "%20"));
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(query.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The web sign-in: GET shows the form; POST checks the credentials, links the device that
     * registered with the given uuid (its analytics id) to the reader, and sends the browser on to
     * the app's redirect URL. Cancel goes there with errorCode=user_cancelled.
     */
    private void webSignIn(Http http, Data.Pub pub, String integrator) throws IOException {
        boolean post = "POST".equals(http.method);
        String uuid = post ? http.formValue("uuid") : http.param("uuid");
        String redirect = post ? http.formValue("redirectUrl") : http.param("redirectUrl");
        if (redirect == null || redirect.isEmpty()) {
            throw new Http.Failure(400, "redirectUrl is required");
        }
        String requestId = UUID.randomUUID().toString();
        if (!post) {
            if ("1".equals(http.param("cancel"))) {
                Map<String, String> values = new LinkedHashMap<>();
                values.put("errorCode", "user_cancelled");
                values.put("errorMessage", "Sign-in cancelled");
                values.put("requestId", requestId);
                http.redirect(expandRedirect(redirect, values));
                return;
            }
            http.sendText(200, "text/html; charset=utf-8", signInPage(http, pub, uuid, redirect, null));
            return;
        }
        String email = http.formValue("email");
        if (_rights.checkReader(email, http.formValue("password")) == null) {
            http.sendText(200, "text/html; charset=utf-8",
                    signInPage(http, pub, uuid, redirect, "The email address or password is not right."));
            return;
        }
        State.Device device = _state.deviceByUserClientId(uuid);
        Map<String, String> values = new LinkedHashMap<>();
        values.put("requestId", requestId);
        if (device == null) {
            values.put("errorCode", "error");
            values.put("errorMessage", "No device registered with this uuid");
        } else {
            device.associations(pub.id).put(integrator, new State.Association(email, authToken(pub, integrator, email)));
        }
        http.redirect(expandRedirect(redirect, values));
    }

    private String signInPage(Http http, Data.Pub pub, String uuid, String redirect, String error) {
        String title = Data.str(pub.publication(), "title");
        String action = http.path;
        String cancel = action + "?cancel=1&uuid=" + Http.encode(uuid == null ? "" : uuid)
                + "&redirectUrl=" + Http.encode(redirect);
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Sign in</title></head><body>\n"
                + "<h1>Sign in to " + xmlText(title == null ? pub.id : title) + "</h1>\n"
                + (error == null ? "" : "<p role=\"alert\">" + xmlText(error) + "</p>\n")
                + "<form method=\"post\" action=\"" + xmlText(action) + "\">\n"
                + "<label>Email <input type=\"email\" name=\"email\"></label><br>\n"
                + "<label>Password <input type=\"password\" name=\"password\"></label><br>\n"
                + "<input type=\"hidden\" name=\"uuid\" value=\"" + xmlText(uuid == null ? "" : uuid) + "\">\n"
                + "<input type=\"hidden\" name=\"redirectUrl\" value=\"" + xmlText(redirect) + "\">\n"
                + "<button type=\"submit\">Sign in</button> <a href=\"" + xmlText(cancel) + "\">Cancel</a>\n"
                + "</form></body></html>\n";
    }
}
