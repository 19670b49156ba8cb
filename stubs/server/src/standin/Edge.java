/*
 * Stand-in server (part of the stand-in for the publication's servers, see StandInServer):
 * the delivery edge. It builds the entity JSON (publication, views, elements pages, layouts,
 * card templates, articles, banners, searches, product ids) from a publication folder, and
 * serves the content files (manifest.xml and manifest.json computed from the article's files,
 * HTML, PDF, images, media). Metadata needs an edge-auth token or an entitlement ticket, and
 * every metadata answer carries a fresh token; an article's content needs a token of scope
 * "contents" for that article, which only a device that may read it gets.
 *
 * URLs, under the edge base (…/edge, or …/edge-preview, which also shows drafts):
 *   /publication/{p}?deviceSegment=…                       publication
 *   /publication/{p}/{type}/{name}[;version=v][?embed=all]   view, layout, cardtemplate, article, banner
 *   /publication/{p}/view/{name}/elements?page=n             a page of a view's elements
 *   /publication/{p}/view/{name}/elements?entityType=…&entityName=…   the page holding an element
 *   /publication/{p}/search?q=…[&page=n]                     search over the articles
 *   /publication/{p}/article/{name}/productIds               an article's product ids
 *   /publication/{p}/article/{name}/contents/{v}/{file}      article content
 *   /publication/{p}/images/{file}, /publication/{p}/{article|banner}/{name}/images/{file}
 *   /publication/{p}/logo                                    redirect to the logo with a token
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Edge {

    static final String PUBLICATION = "application/vnd.adobe.publication+json; version=1";
    static final String VIEW = "application/vnd.adobe.view+json; version=2";
    static final String VIEW_ELEMENTS = "application/vnd.adobe.viewelements+json; version=2";
    static final String SEARCH = "application/vnd.adobe.search+json; version=2";
    static final String SEARCH_ELEMENTS = "application/vnd.adobe.searchelements+json; version=2";
    static final String LAYOUT = "application/vnd.adobe.layout+json; version=1";
    static final String PRODUCT_IDS = "application/vnd.adobe.productids+json; version=1";
    static final String ARTICLE = "application/vnd.adobe.article+json; version=2";
    static final String BANNER = "application/vnd.adobe.banner+json; version=1";
    static final String CARD_TEMPLATE = "application/vnd.adobe.cardtemplate+json; version=1";

    private final Data _data;
    private final State _state;
    private final Rights _rights;
    private final Tokens _tokens;

    Edge(Data data, State state, Rights rights, Tokens tokens) {
        _data = data;
        _state = state;
        _rights = rights;
        _tokens = tokens;
    }

    /** Per-request context: which publication, which edge, which device segment, who asks. */
    private final class Ctx {
        final Http http;
        final Data.Pub pub;
        final boolean preview;
        final String prefix;
        final String segment;
        State.Device device;

        Ctx(Http http, Data.Pub pub, boolean preview, String prefix) {
            this.http = http;
            this.pub = pub;
            this.preview = preview;
            this.prefix = prefix;
            String s = http.param("deviceSegment");
            segment = s == null || s.isEmpty() ? "phone_android" : s;
        }

        String seg() {
            return "deviceSegment=" + Http.encode(segment);
        }

        String base() {
            return "/publication/" + pub.id;
        }
    }

    void handle(Http http, String edgePrefix, boolean preview) throws IOException {
        if (!"GET".equals(http.method) && !"HEAD".equals(http.method)) {
            throw new Http.Failure(405, "Method not allowed");
        }
        String rest = http.path.substring(edgePrefix.length());
        String[] parts = rest.split("/", -1);
        // parts[0] is "" (leading slash), parts[1] "publication", parts[2] the id
        if (parts.length < 3 || !"publication".equals(parts[1])) {
            throw new Http.Failure(404, "Not found");
        }
        Data.Pub pub = _data.publication(Http.decode(parts[2]));
        if (pub == null) {
            throw new Http.Failure(404, "No such publication");
        }
        Ctx c = new Ctx(http, pub, preview, edgePrefix);
        if (parts.length == 3) {
            authenticate(c);
            sendEntity(c, publication(c), "publication", PUBLICATION);
            return;
        }
        String section = parts[3];
        if (parts.length == 4 && "logo".equals(section)) {
            logoRedirect(c);
            return;
        }
        if ("images".equals(section) && parts.length >= 5) {
            sendFile(c, pub.dir.resolve("images"), join(parts, 4));
            return;
        }
        if (parts.length == 4 && "search".equals(section)) {
            authenticate(c);
            search(c);
            return;
        }
        if (parts.length < 5) {
            throw new Http.Failure(404, "Not found");
        }
        String type = section;
        String nameAndVersion = Http.decode(parts[4]);
        int semi = nameAndVersion.indexOf(';');
        String name = semi < 0 ? nameAndVersion : nameAndVersion.substring(0, semi);
        if (parts.length == 5) {
            authenticate(c);
            entity(c, type, name);
            return;
        }
        String sub = parts[5];
        if ("view".equals(type) && "elements".equals(sub) && parts.length == 6) {
            authenticate(c);
            elementsPage(c, name);
        } else if ("article".equals(type) && "productIds".equals(sub) && parts.length == 6) {
            authenticate(c);
            Map<String, Object> article = requireEntity(c, "article", name);
            String mime = accept(c, PRODUCT_IDS);
            issueToken(c, "publication", "contents");
            sendJsonAs(c, mime, Json.obj("productIds", new ArrayList<Object>(Data.strings(article, "productIds"))));
        } else if ("article".equals(type) && "contents".equals(sub) && parts.length >= 8) {
            content(c, name, join(parts, 7));
        } else if (("article".equals(type) || "banner".equals(type)) && "images".equals(sub) && parts.length >= 7) {
            requireEntity(c, type, name);
            sendFile(c, pub.entityDir(type, name), join(parts, 6));
        } else {
            throw new Http.Failure(404, "Not found");
        }
    }

    private static String join(String[] parts, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < parts.length; i++) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(Http.decode(parts[i]));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- authentication and tokens

    /**
     * Finds who asks from an edge-auth token or from an entitlement ticket (x-es-ticket with its
     * signature); a request with neither, or with one that fails its checks, is refused.
     */
    private void authenticate(Ctx c) {
        String token = c.http.header("x-dps-edgeauth-token");
        if (token != null) {
            String[] f = _tokens.open("edge", token);
            if (f == null || !f[0].equals(c.pub.id) || Long.parseLong(f[4]) <= System.currentTimeMillis() / 1000) {
                throw new Http.Failure(401, "Invalid or expired edge-auth token");
            }
            c.device = f[1].isEmpty() ? null : _state.device(f[1]);
            return;
        }
        String ticket = c.http.header("x-es-ticket");
        String signature = c.http.header("x-es-signature");
        String keyId = c.http.header("x-es-signing-key-id");
        if (ticket == null || signature == null || keyId == null) {
            throw new Http.Failure(401, "Edge-auth token or entitlement ticket required");
        }
        byte[] ticketBytes;
        try {
            ticketBytes = Base64.getDecoder().decode(ticket);
        } catch (IllegalArgumentException e) {
            throw new Http.Failure(401, "Malformed ticket");
        }
        if (!keyId.equals(Data.str(_data.service(), "signingKeyId")) || !_tokens.checkSignature(ticketBytes, signature)) {
            throw new Http.Failure(401, "Ticket signature does not match");
        }
        Map<String, Object> body = Json.parseObject(new String(ticketBytes, StandardCharsets.UTF_8));
        String[] device = _tokens.open("device", Data.str(body, "deviceTicket"));
        if (device == null || !c.pub.id.equals(Data.str(body, "projectId"))
                || Data.num(body, "expires", 0) <= System.currentTimeMillis()) {
            throw new Http.Failure(401, "Ticket expired or not for this project");
        }
        c.device = _state.device(device[0]);
    }

    /** An edge-auth token for the asker, bound to the publication and an entity key. */
    private String edgeToken(Ctx c, String entityKey, String scope, long expiresAt) {
        return _tokens.issue("edge", c.pub.id, c.device == null ? "" : c.device.id, entityKey, scope,
                Long.toString(expiresAt));
    }

    private long tokenExpiresAt() {
        return System.currentTimeMillis() / 1000 + Data.num(_data.service(), "edgeTokenLifetimeSeconds", 3600);
    }

    private void issueToken(Ctx c, String entityKey, String scope) {
        long expiresAt = tokenExpiresAt();
        c.http.setHeader("x-dps-edgeauth-token", edgeToken(c, entityKey, scope, expiresAt));
        c.http.setHeader("x-dps-edgeauth-expires-at", Long.toString(expiresAt));
        c.http.setHeader("x-dps-edgeauth-scope", scope);
    }

    // ---------------------------------------------------------------- answering

    /**
     * The content type to answer with: the request's Accept when it names one of the types
     * this resource has, the first of them when there is no Accept; anything else is refused.
     */
    private static String accept(Ctx c, String... types) {
        String accept = c.http.header("Accept");
        if (accept == null || accept.isEmpty() || accept.equals("*/*")) {
            return types[0];
        }
        String wanted = accept.replace(" ", "").toLowerCase(Locale.ROOT);
        for (String type : types) {
            if (type.replace(" ", "").toLowerCase(Locale.ROOT).equals(wanted)) {
                return accept;
            }
        }
        throw new Http.Failure(406, "This resource is " + String.join(" or ", types));
    }

    private void sendJsonAs(Ctx c, String mime, Object json) throws IOException {
        c.http.send(200, mime, Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    private void sendEntity(Ctx c, Map<String, Object> json, String entityKey, String... types) throws IOException {
        String mime = accept(c, types);
        String scope = "contents";
        if (entityKey.startsWith("article/")) {
            String name = entityKey.substring("article/".length());
            scope = _rights.articleScope(c.device, c.pub, name, c.pub.entity("article", name, c.preview));
        }
        issueToken(c, entityKey.startsWith("article/") ? entityKey : "publication", scope);
        sendJsonAs(c, mime, json);
    }

    private void sendFile(Ctx c, Path dir, String relative) throws IOException {
        Path file = dir == null ? null : Data.inside(dir, relative);
        if (file == null) {
            throw new Http.Failure(404, "Not found");
        }
        sendBytes(c, Data.bytes(file), Data.mimeType(relative));
    }

    /** Sends bytes, honouring "Range: bytes=a-[b]" with a 206. */
    private static void sendBytes(Ctx c, byte[] bytes, String mime) throws IOException {
        c.http.setHeader("Accept-Ranges", "bytes");
        String range = c.http.header("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] ends = range.substring(6).split("-", -1);
            try {
                long first = ends[0].isEmpty() ? bytes.length - Long.parseLong(ends[1]) : Long.parseLong(ends[0]);
                long last = ends[0].isEmpty() || ends[1].isEmpty() ? bytes.length - 1 : Math.min(Long.parseLong(ends[1]), bytes.length - 1);
                if (first < 0 || first >= bytes.length || last < first) {
                    c.http.setHeader("Content-Range", "bytes */" + bytes.length);
                    c.http.send(416, "text/plain", new byte[0]);
                    return;
                }
                byte[] part = new byte[(int) (last - first + 1)];
                System.arraycopy(bytes, (int) first, part, 0, part.length);
                c.http.setHeader("Content-Range", "bytes " + first + "-" + last + "/" + bytes.length);
                c.http.send(206, mime, part);
                return;
            } catch (NumberFormatException e) {
                // not a range we understand: send the whole file
            }
        }
        c.http.send(200, mime, bytes);
    }

    // ---------------------------------------------------------------- hrefs

    private static String versioned(Ctx c, String type, String name, String version) {
        return c.base() + "/" + type + "/" + Http.encode(name) + ";version=" + version + "?" + c.seg();
    }

    private static String unversioned(Ctx c, String type, String name) {
        return c.base() + "/" + type + "/" + Http.encode(name) + "?" + c.seg();
    }

    /** A view's latest version: the href the app builds from getEntity. */
    private static String viewHref(Ctx c, String name) {
        return c.base() + "/view/" + Http.encode(name) + "?embed=all&" + c.seg();
    }

    /**
     * One version of a view, in the form the app builds (EntityFactory.generateVersionedHref): the
     * app keeps each version of a view as its own entity, so a new version needs a new self href.
     */
    private static String viewHref(Ctx c, String name, Object version) {
        return c.base() + "/view/" + Http.encode(name) + ";version=" + version + "?embed=all&" + c.seg();
    }

    private static Map<String, Object> link(String href) {
        return Json.obj("href", href);
    }

    /** A link to an image with its size, as the thumbnail, background and logo links carry. */
    private static Map<String, Object> imageLink(String href, Path file) {
        Map<String, Object> link = link(href);
        int[] size = file == null ? null : Data.pngSize(file);
        if (size != null) {
            link.put("width", Integer.toString(size[0]));
            link.put("height", Integer.toString(size[1]));
        }
        return link;
    }

    private static String absolute(Ctx c, String url) {
        return url != null && url.startsWith("/") ? c.http.base() + url : url;
    }

    // ---------------------------------------------------------------- versions

    static List<String> viewNames(Data.Pub pub) {
        try (Stream<Path> files = Files.list(pub.dir.resolve("views"))) {
            return files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".json"))
                    .map(n -> n.substring(0, n.length() - 5)).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    private static List<String> articleNames(Data.Pub pub) {
        try (Stream<Path> dirs = Files.list(pub.dir.resolve("articles"))) {
            return dirs.filter(d -> Files.isRegularFile(d.resolve("article.json")))
                    .map(d -> d.getFileName().toString()).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    private static String fileText(Path file) {
        return new String(Data.bytes(file), StandardCharsets.UTF_8);
    }

    /** The version of an entity: it changes whenever its data, or anything it shows, changes. */
    private String version(Ctx c, String type, String name) {
        return version(c, type, name, new HashSet<>());
    }

    private String version(Ctx c, String type, String name, Set<String> viewsOnTheWay) {
        Data.Pub pub = c.pub;
        List<String> parts = new ArrayList<>();
        parts.add(type);
        switch (type) {
            case "article": {
                Path dir = pub.entityDir("article", name);
                parts.add(fileText(dir.resolve("article.json")));
                for (String file : pub.contentFiles(name)) {
                    parts.add(file + "=" + Data.md5(Data.bytes(dir.resolve("contents").resolve(file))));
                }
                break;
            }
            case "banner":
                parts.add(fileText(pub.entityDir("banner", name).resolve("banner.json")));
                break;
            case "cardtemplate":
                parts.add(fileText(pub.dir.resolve("cardtemplates").resolve(name + ".json")));
                break;
            case "layout":
                parts.add(fileText(pub.dir.resolve("layouts").resolve(name + ".json")));
                for (String template : Data.strings(pub.entity("layout", name, c.preview), "cardTemplates")) {
                    parts.add(version(c, "cardtemplate", template));
                }
                break;
            case "view": {
                Map<String, Object> view = pub.entity("view", name, c.preview);
                parts.add(fileText(pub.dir.resolve("views").resolve(name + ".json")));
                parts.add(version(c, "layout", Data.str(view, "layout")));
                viewsOnTheWay.add(name);
                for (Element e : elements(c, view)) {
                    // a view that holds one of the views on the way to it counts by name only
                    boolean cycle = e.type.equals("view") && viewsOnTheWay.contains(e.name);
                    parts.add(e.type + "/" + e.name + "=" + (cycle ? "" : version(c, e.type, e.name, viewsOnTheWay)));
                }
                viewsOnTheWay.remove(name);
                break;
            }
            default:
                throw new Http.Failure(404, "Not found");
        }
        return Data.version(parts);
    }

    // ---------------------------------------------------------------- entities

    private Map<String, Object> requireEntity(Ctx c, String type, String name) {
        Map<String, Object> data = c.pub.entity(type, name, c.preview);
        if (data == null) {
            throw new Http.Failure(404, "No " + type + " named " + name);
        }
        return data;
    }

    private void entity(Ctx c, String type, String name) throws IOException {
        requireEntity(c, type, name);
        switch (type) {
            case "view":
                boolean embed = "all".equals(c.http.param("embed"));
                sendEntity(c, view(c, name, embed), "view/" + name, VIEW);
                break;
            case "layout":
                sendEntity(c, layout(c, name), "layout/" + name, LAYOUT);
                break;
            case "cardtemplate":
                sendEntity(c, cardTemplate(c, name), "cardtemplate/" + name, CARD_TEMPLATE);
                break;
            case "article":
                sendEntity(c, article(c, name, false), "article/" + name, ARTICLE);
                break;
            case "banner":
                sendEntity(c, banner(c, name), "banner/" + name, BANNER);
                break;
            default:
                throw new Http.Failure(404, "Not found");
        }
    }

    private Map<String, Object> entityFields(Ctx c, String type, String entityType, String name, String version) {
        return Json.obj(
                "entityType", entityType,
                "entityName", name,
                "entityId", "urn:" + c.pub.id + ":" + type + ":" + name,
                "version", version,
                "publicationId", c.pub.id);
    }

    /** Copies the listed text fields of the data, when present. */
    private static void copy(Map<String, Object> from, Map<String, Object> to, String... keys) {
        for (String key : keys) {
            Object value = from.get(key);
            if (value != null) {
                to.put(key, value instanceof String ? value : Json.write(value));
            }
        }
    }

    private Map<String, Object> publication(Ctx c) {
        Map<String, Object> data = c.pub.publication();
        Map<String, Object> search = Data.map(data, "search");
        String top = Data.str(data, "topLevelContent");
        requireEntity(c, "view", top);

        Map<String, Object> links = new LinkedHashMap<>();
        links.put("self", link(c.base() + "?" + c.seg()));
        links.put("latestVersion", link(c.base() + "?" + c.seg()));
        links.put("getEntity", link(c.base() + "/{entityType}/{entityName}?deviceSegment={deviceSegment}"));
        links.put("getArticleProductIds", link(c.base() + "/article/{entityName}/productIds?" + c.seg()));
        if (search != null) {
            links.put("search", link(c.base() + "/search?q={query}&embed={embed}&" + c.seg()));
        }
        String logo = Data.str(data, "logo");
        if (logo != null) {
            links.put("logo", imageLink(c.base() + "/images/" + logo, Data.inside(c.pub.dir.resolve("images"), logo)));
        }
        links.put("registerDeviceForPushNotifications", link(c.http.base() + "/push/publications/" + c.pub.id + "/devices"));

        Map<String, Object> json = Json.obj(
                "entityType", "publication",
                "entityName", c.pub.id,
                "entityId", "urn:" + c.pub.id,
                "publicationId", c.pub.id,
                "title", Data.str(data, "title"),
                "productIds", new ArrayList<Object>(Data.strings(data, "productIds")),
                "socialSharingEnabled", Data.bool(data, "socialSharingEnabled"));
        if (search != null) {
            json.put("searchSettings", Json.obj(
                    "enabled", Data.bool(search, "enabled"),
                    "preflightAppEnabled", Data.bool(search, "preflightAppEnabled"),
                    "productionAppEnabled", Data.bool(search, "productionAppEnabled")));
        }
        json.put("_links", links);
        json.put("_embedded", Json.obj("topLevelContent", viewSummary(c, top)));
        return json;
    }

    /** One entry of a view's element list, resolved against the folder. */
    private static final class Element {
        final String type;
        final String name;
        final String cardTemplate;
        final Map<String, Object> data;

        Element(String type, String name, String cardTemplate, Map<String, Object> data) {
            this.type = type;
            this.name = name;
            this.cardTemplate = cardTemplate;
            this.data = data;
        }
    }

    /** The view's elements that exist (and are not drafts outside preview), in order. */
    private List<Element> elements(Ctx c, Map<String, Object> view) {
        List<Element> result = new ArrayList<>();
        for (Object o : Data.list(view, "elements")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> ref = (Map<String, Object>) o;
            for (String type : new String[] {"article", "view", "banner"}) {
                String name = Data.str(ref, type);
                if (name != null) {
                    Map<String, Object> data = c.pub.entity(type, name, c.preview);
                    if (data != null) {
                        result.add(new Element(type, name, Data.str(ref, "cardTemplate"), data));
                    }
                }
            }
        }
        return result;
    }

    private static String sortValue(int index) {
        return String.format("%08d", index + 1);
    }

    private Map<String, Object> cardTemplateLink(Ctx c, String template) {
        Map<String, Object> link = link(versioned(c, "cardtemplate", template, version(c, "cardtemplate", template)));
        link.put("entityName", template);
        return link;
    }

    /** The summary of an element as a view or search lists it. */
    private Map<String, Object> summary(Ctx c, Element e, int index) {
        Map<String, Object> json;
        switch (e.type) {
            case "article":
                json = article(c, e.name, true);
                break;
            case "view":
                json = viewSummary(c, e.name);
                break;
            default:
                json = banner(c, e.name);
                break;
        }
        // a list entry is read field by field; arrays other than productIds are not expected there
        json.remove("keywords");
        json.put("sortValue", sortValue(index));
        if (e.cardTemplate != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> links = (Map<String, Object>) json.get("_links");
            links.put("cardTemplate", cardTemplateLink(c, e.cardTemplate));
        }
        return json;
    }

    private Map<String, Object> viewSummary(Ctx c, String name) {
        Map<String, Object> view = requireEntity(c, "view", name);
        Map<String, Object> json = entityFields(c, "view", "view", name, version(c, "view", name));
        copy(view, json, "title", "shortTitle", "abstract", "shortAbstract", "department", "category",
                "openTo", "lateralNavigation", "readingPosition", "published", "allowDownload");
        json.put("productIds", new ArrayList<Object>(Data.strings(view, "productIds")));
        Map<String, Object> links = new LinkedHashMap<>();
        links.put("self", link(viewHref(c, name, json.get("version"))));
        links.put("latestVersion", link(viewHref(c, name)));
        String thumbnail = Data.str(view, "thumbnail");
        if (thumbnail != null) {
            links.put("thumbnail", imageLink(c.base() + "/images/" + thumbnail, Data.inside(c.pub.dir.resolve("images"), thumbnail)));
        }
        json.put("_links", links);
        return json;
    }

    /**
     * A view: with embed=all complete (layout, card templates and the first page of elements
     * inline), otherwise a shell that links to its elements and layout.
     */
    private Map<String, Object> view(Ctx c, String name, boolean embed) {
        Map<String, Object> view = requireEntity(c, "view", name);
        String layout = Data.str(view, "layout");
        List<Element> elements = elements(c, view);
        Map<String, Object> json = viewSummary(c, name);
        json.put("keywords", new ArrayList<Object>(Data.strings(view, "keywords")));
        json.put("totalNumberOfItems", elements.size());
        @SuppressWarnings("unchecked")
        Map<String, Object> links = (Map<String, Object>) json.get("_links");
        links.put("findElement", link(c.base() + "/view/" + Http.encode(name)
                + "/elements?entityType={entityType}&entityName={entityName}&" + c.seg()));
        String background = Data.str(view, "background");
        if (background != null) {
            links.put("background", imageLink(c.base() + "/images/" + background, Data.inside(c.pub.dir.resolve("images"), background)));
        }
        if (embed) {
            List<Object> templates = new ArrayList<>();
            for (String template : Data.strings(c.pub.entity("layout", layout, c.preview), "cardTemplates")) {
                templates.add(cardTemplate(c, template));
            }
            json.put("_embedded", Json.obj(
                    "layout", layout(c, layout),
                    "cardTemplates", templates,
                    "elements", page(c, name, elements, 0, Data.num(view, "pageSize", 20), json.get("version"))));
        } else {
            String layoutVersion = version(c, "layout", layout);
            Map<String, Object> layoutLink = link(versioned(c, "layout", layout, layoutVersion));
            layoutLink.put("entityId", "urn:" + c.pub.id + ":layout:" + layout);
            layoutLink.put("version", layoutVersion);
            links.put("layout", layoutLink);
            links.put("elements", link(c.base() + "/view/" + Http.encode(name) + "/elements?" + c.seg()));
        }
        return json;
    }

    /** One page of elements with the links to its neighbours. */
    private Map<String, Object> page(Ctx c, String view, List<Element> elements, int pageIndex, long pageSize, Object version) {
        int from = (int) (pageIndex * pageSize);
        int to = (int) Math.min(elements.size(), from + pageSize);
        List<Object> items = new ArrayList<>();
        for (int i = from; i < to; i++) {
            items.add(summary(c, elements.get(i), i));
        }
        String pages = c.base() + "/view/" + Http.encode(view) + "/elements?" + c.seg() + "&page=";
        Map<String, Object> links = new LinkedHashMap<>();
        links.put("self", link(pages + (pageIndex + 1)));
        if (to < elements.size()) {
            links.put("next", link(pages + (pageIndex + 2)));
        }
        if (pageIndex > 0) {
            links.put("prev", link(pages + pageIndex));
        }
        return Json.obj(
                "version", version,
                "totalNumberOfItems", elements.size(),
                "_links", links,
                "_embedded", Json.obj("elements", items));
    }

    private void elementsPage(Ctx c, String name) throws IOException {
        Map<String, Object> view = requireEntity(c, "view", name);
        List<Element> elements = elements(c, view);
        long pageSize = Data.num(view, "pageSize", 20);
        int pageIndex;
        String entityName = c.http.param("entityName");
        if (entityName != null) {
            // findElement: the page that holds the named element
            String entityType = c.http.param("entityType");
            pageIndex = -1;
            for (int i = 0; i < elements.size(); i++) {
                Element e = elements.get(i);
                if (e.name.equals(entityName) && (entityType == null || entityType.isEmpty() || e.type.equals(entityType))) {
                    pageIndex = (int) (i / pageSize);
                    break;
                }
            }
            if (pageIndex < 0) {
                throw new Http.Failure(404, "No element " + entityName + " in view " + name);
            }
        } else {
            pageIndex = pageNumber(c) - 1;
            if (pageIndex > 0 && pageIndex * pageSize >= elements.size()) {
                throw new Http.Failure(404, "No such page");
            }
        }
        String mime = accept(c, VIEW_ELEMENTS);
        issueToken(c, "publication", "contents");
        sendJsonAs(c, mime, page(c, name, elements, pageIndex, pageSize, version(c, "view", name)));
    }

    private static int pageNumber(Ctx c) {
        try {
            return Math.max(1, Integer.parseInt(c.http.param("page")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private Map<String, Object> layout(Ctx c, String name) {
        Map<String, Object> data = requireEntity(c, "layout", name);
        Map<String, Object> json = entityFields(c, "layout", "layout", name, version(c, "layout", name));
        for (String key : new String[] {"layoutType", "cellsPerLine", "cellAspectRatio", "lateralMargin",
                "topMargin", "gutter", "backgroundColor", "useBackgroundImage"}) {
            if (data.get(key) != null) {
                json.put(key, data.get(key));
            }
        }
        List<Object> templates = new ArrayList<>();
        for (String template : Data.strings(data, "cardTemplates")) {
            templates.add(Json.obj(
                    "entityId", "urn:" + c.pub.id + ":cardtemplate:" + template,
                    "href", versioned(c, "cardtemplate", template, version(c, "cardtemplate", template)),
                    "name", template));
        }
        json.put("_links", Json.obj(
                "self", link(versioned(c, "layout", name, (String) json.get("version"))),
                "latestVersion", link(unversioned(c, "layout", name)),
                "cardTemplates", templates));
        return json;
    }

    private Map<String, Object> cardTemplate(Ctx c, String name) {
        Map<String, Object> data = requireEntity(c, "cardtemplate", name);
        String version = version(c, "cardtemplate", name);
        Map<String, Object> json = entityFields(c, "cardtemplate", "cardTemplate", name, version);
        json.put("cardWidth", String.valueOf(data.get("cardWidth")));
        json.put("cardHeight", String.valueOf(data.get("cardHeight")));
        json.put("_links", Json.obj(
                "self", link(versioned(c, "cardtemplate", name, version)),
                "latestVersion", link(unversioned(c, "cardtemplate", name))));
        json.put("template", data.get("template"));
        return json;
    }

    /** An article; as a list entry it also carries an edge-auth token for the asker. */
    private Map<String, Object> article(Ctx c, String name, boolean asElement) {
        Map<String, Object> data = requireEntity(c, "article", name);
        Path dir = c.pub.entityDir("article", name);
        String version = version(c, "article", name);
        Map<String, Object> json = entityFields(c, "article", "article", name, version);
        copy(data, json, "title", "shortTitle", "abstract", "shortAbstract", "author", "authorUrl", "department",
                "category", "importance", "accessState", "isAd", "isTrustedContent", "fitToScreen",
                "hideFromBrowsePage", "published", "availabilityDate", "isMigrated");
        if (data.get("socialShareUrl") != null) {
            json.put("socialShareUrl", absolute(c, Data.str(data, "socialShareUrl")));
        }
        json.put("keywords", new ArrayList<Object>(Data.strings(data, "keywords")));
        String contents = c.base() + "/article/" + Http.encode(name) + "/contents/" + version;
        Map<String, Object> links = new LinkedHashMap<>();
        links.put("self", link(versioned(c, "article", name, version)));
        links.put("latestVersion", link(unversioned(c, "article", name)));
        String thumbnail = Data.str(data, "thumbnail");
        if (thumbnail != null) {
            links.put("thumbnail", imageLink(c.base() + "/article/" + Http.encode(name) + "/images/" + thumbnail,
                    Data.inside(dir, thumbnail)));
        }
        links.put("articleFolio", link(contents + "/manifest.xml"));
        links.put("contentUrl", link(contents));
        links.put("productIds", link(c.base() + "/article/" + Http.encode(name) + "/productIds?" + c.seg()));
        json.put("_links", links);
        if (asElement) {
            long expiresAt = tokenExpiresAt();
            String scope = _rights.articleScope(c.device, c.pub, name, data);
            json.put("edgeAuthToken", edgeToken(c, "article/" + name, scope, expiresAt));
            json.put("edgeAuthTokenExpiresAt", Long.toString(expiresAt));
            json.put("edgeAuthTokenScope", scope);
        }
        return json;
    }

    private Map<String, Object> banner(Ctx c, String name) {
        Map<String, Object> data = requireEntity(c, "banner", name);
        String version = version(c, "banner", name);
        Map<String, Object> json = entityFields(c, "banner", "banner", name, version);
        copy(data, json, "title", "shortTitle", "abstract", "shortAbstract", "category", "tapAction", "published");
        if (data.get("url") != null) {
            json.put("url", absolute(c, Data.str(data, "url")));
        }
        Map<String, Object> links = new LinkedHashMap<>();
        links.put("self", link(versioned(c, "banner", name, version)));
        links.put("latestVersion", link(unversioned(c, "banner", name)));
        String image = Data.str(data, "image");
        if (image != null) {
            links.put("thumbnail", imageLink(c.base() + "/banner/" + Http.encode(name) + "/images/" + image,
                    Data.inside(c.pub.entityDir("banner", name), image)));
        }
        json.put("_links", links);
        return json;
    }

    // ---------------------------------------------------------------- search

    /** Every word of the query must occur in the article's metadata or in its text files. */
    private boolean matches(Ctx c, String article, Map<String, Object> data, String[] words) {
        StringBuilder text = new StringBuilder();
        for (String key : new String[] {"title", "shortTitle", "abstract", "shortAbstract", "author", "department", "category"}) {
            text.append(' ').append(Data.str(data, key));
        }
        text.append(' ').append(String.join(" ", Data.strings(data, "keywords")));
        Path contents = c.pub.entityDir("article", article).resolve("contents");
        for (String file : c.pub.contentFiles(article)) {
            String lower = file.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".html") || lower.endsWith(".htm") || lower.endsWith(".txt")) {
                text.append(' ').append(fileText(contents.resolve(file)).replaceAll("<[^>]*>", " "));
            }
        }
        String haystack = text.toString().toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private void search(Ctx c) throws IOException {
        Map<String, Object> settings = Data.map(c.pub.publication(), "search");
        if (settings == null) {
            throw new Http.Failure(404, "Search is not set up for this publication");
        }
        String query = c.http.param("q") == null ? "" : c.http.param("q").trim();
        String[] words = query.toLowerCase(Locale.ROOT).split("\\s+");
        List<Element> found = new ArrayList<>();
        if (!query.isEmpty()) {
            for (String article : articleNames(c.pub)) {
                Map<String, Object> data = c.pub.entity("article", article, c.preview);
                if (data != null && matches(c, article, data, words)) {
                    found.add(new Element("article", article, Data.str(settings, "cardTemplate"), data));
                }
            }
        }
        long pageSize = Data.num(settings, "pageSize", 20);
        int pageIndex = pageNumber(c) - 1;
        List<String> parts = new ArrayList<>();
        parts.add(query);
        for (Element e : found) {
            parts.add(e.name + "=" + version(c, "article", e.name));
        }
        String version = Data.version(parts);

        int from = (int) (pageIndex * pageSize);
        int to = (int) Math.min(found.size(), from + pageSize);
        List<Object> items = new ArrayList<>();
        for (int i = from; i < to; i++) {
            items.add(summary(c, found.get(i), i));
        }
        String pages = c.base() + "/search?q=" + Http.encode(query) + "&" + c.seg() + "&page=";
        Map<String, Object> pageLinks = new LinkedHashMap<>();
        pageLinks.put("self", link(pages + (pageIndex + 1)));
        if (to < found.size()) {
            pageLinks.put("next", link(pages + (pageIndex + 2)));
        }
        if (pageIndex > 0) {
            pageLinks.put("prev", link(pages + pageIndex));
        }
        Map<String, Object> elements = Json.obj(
                "version", version,
                "totalNumberOfItems", found.size(),
                "_links", pageLinks,
                "_embedded", Json.obj("elements", items));

        String accept = c.http.header("Accept");
        if (pageIndex > 0 || (accept != null && accept.replace(" ", "").equalsIgnoreCase(SEARCH_ELEMENTS.replace(" ", "")))) {
            String mime = accept(c, SEARCH_ELEMENTS, VIEW_ELEMENTS);
            issueToken(c, "publication", "contents");
            sendJsonAs(c, mime, elements);
            return;
        }
        String layout = Data.str(settings, "layout");
        List<Object> templates = new ArrayList<>();
        for (String template : Data.strings(c.pub.entity("layout", layout, c.preview), "cardTemplates")) {
            templates.add(cardTemplate(c, template));
        }
        Map<String, Object> json = entityFields(c, "search", "search", "search", version);
        json.put("entityId", "urn:" + c.pub.id + ":search:" + query);
        json.put("title", query);
        json.put("openTo", "browsePage");
        json.put("totalNumberOfItems", found.size());
        json.put("_links", Json.obj("self", link(c.http.pathAndQuery().substring(c.prefix.length()))));
        json.put("_embedded", Json.obj("layout", layout(c, layout), "cardTemplates", templates, "elements", elements));
        sendEntity(c, json, "search", SEARCH);
    }

    // ---------------------------------------------------------------- content

    /** An article's content file, for holders of a "contents" token for that article. */
    private void content(Ctx c, String article, String file) throws IOException {
        Map<String, Object> data = requireEntity(c, "article", article);
        String token = c.http.header("x-dps-edgeauth-token");
        if (token == null) {
            throw new Http.Failure(401, "Content needs an edge-auth token");
        }
        String[] f = _tokens.open("edge", token);
        if (f == null || Long.parseLong(f[4]) <= System.currentTimeMillis() / 1000) {
            throw new Http.Failure(401, "Invalid or expired edge-auth token");
        }
        if (!f[0].equals(c.pub.id) || !f[2].equals("article/" + article) || !"contents".equals(f[3])) {
            throw new Http.Failure(403, "This token does not give access to the contents of " + article);
        }
        Path dir = c.pub.entityDir("article", article).resolve("contents");
        if ("manifest.xml".equals(file)) {
            c.http.send(200, "application/xml", manifestXml(c, article, data).getBytes(StandardCharsets.UTF_8));
        } else if ("manifest.json".equals(file)) {
            c.http.send(200, "application/json", Json.write(Json.obj(
                    "version", "1.7.0",
                    "_links", Json.obj("resources", new ArrayList<Object>()))).getBytes(StandardCharsets.UTF_8));
        } else {
            sendFile(c, dir, file);
        }
    }

    private static String xmlAttr(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The article's manifest: its index, overlays and every file of its contents folder. */
    private String manifestXml(Ctx c, String article, Map<String, Object> data) {
        Map<String, Object> index = Data.map(data, "index");
        Path dir = c.pub.entityDir("article", article).resolve("contents");
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<manifest version=\"1.7.0\" targetViewer=\"20.0\"");
        if (data.get("published") != null) {
            xml.append(" dateModified=\"").append(xmlAttr(Data.str(data, "published"))).append('"');
        }
        xml.append(">\n");
        xml.append("  <index type=\"").append(xmlAttr(Data.str(index, "type"))).append("\" href=\"")
                .append(xmlAttr(Data.str(index, "href"))).append("\"/>\n");
        if (data.get("overlays") != null) {
            xml.append("  <overlays href=\"").append(xmlAttr(Data.str(data, "overlays"))).append("\"/>\n");
        }
        xml.append("  <resources>\n");
        for (String file : c.pub.contentFiles(article)) {
            byte[] bytes = Data.bytes(dir.resolve(file));
            xml.append("    <resource href=\"").append(xmlAttr(file)).append("\" type=\"").append(Data.mimeType(file))
                    .append("\" length=\"").append(bytes.length).append("\" md5=\"").append(Data.md5(bytes)).append("\"/>\n");
        }
        xml.append("  </resources>\n</manifest>\n");
        return xml.toString();
    }

    // ---------------------------------------------------------------- preflight logo

    /** The preflight app's logo check: a redirect to the logo carrying an edge-auth token. */
    private void logoRedirect(Ctx c) throws IOException {
        String logo = Data.str(c.pub.publication(), "logo");
        if (logo == null) {
            throw new Http.Failure(404, "This publication has no logo");
        }
        String token = edgeToken(c, "publication", "contents", tokenExpiresAt());
        c.http.redirect(c.http.base() + c.prefix + c.base() + "/images/" + Http.encode(logo) + "?edgeAuthToken=" + Http.encode(token));
    }
}
