/*
 * Stand-in for the servers the viewer talks to, which can't be had here: the configuration
 * service, the delivery edge (entity JSON and content), the entitlement service with its sign-in
 * integrators, the producer permissions service (amas), the logging endpoint and the push
 * registration endpoint. One small HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1;
 * every answer is computed from the request, from what earlier requests left in memory, and from
 * a data folder holding the publications and accounts (see Data for its layout;
 * stubs/server/demo is the demo publication).
 *
 * Start it alone:  javac -d target/standin $(find stubs/server/src -name '*.java')
 *                  java -cp target/standin standin.StandInServer [port] [dataDir]
 *                  (port also from -Dstandin.port, default 8080; dataDir from -Dstandin.data,
 *                  default stubs/server/demo)
 * Start it from a test:  StandInServer.Handle h = StandInServer.start(8080, Paths.get("stubs/server/demo"));
 *                  … h.stop();  (-Dstandin.verbose=true prints a line per request)
 * Network conditions for tests: h.holdRequests(regex) … h.releaseRequests() (a slow link),
 *                  h.cutNextResponse(regex, bytes) (a dropped connection), h.requests() (what was
 *                  asked), h.stop() … h.restart() (the server gone for a while).
 *
 * URLs (base http://127.0.0.1:<port>):
 *   /config/1?role=viewer            configuration: endpoint map pointing back at this server
 *   /edge/…, /edge-preview/…         delivery edge (see Edge)
 *   /entitlement/…                   entitlement service and integrators (see Entitlements)
 *   /logging/logClientEvent?…        logging endpoint: records the event (GET /logging/events lists them)
 *   /push/publications/{p}/devices   push registration: records it (GET lists them)
 *   /amas/permissions                producer accounts and projects (see Producers)
 *   /web/{file}                      plain pages from the data folder's web/
 *   /phonegap/{p}/…                  the developer's article preview server (see ArticlePreview)
 *   /{n}MB.zip                       a test download of n megabytes (the test activity's download tab)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class StandInServer {

    /** A running server. */
    public static final class Handle {
        private final HttpServer _server;
        private final ExecutorService _executor;
        private final State _state;
        private final StandInServer _standIn;
        private final int _port;

        private Handle(HttpServer server, ExecutorService executor, StandInServer standIn) {
            _server = server;
            _executor = executor;
            _state = standIn._state;
            _standIn = standIn;
            _port = server.getAddress().getPort();
        }

        public int port() {
            return _port;
        }

        public String baseUrl() {
            return "http://127.0.0.1:" + port();
        }

        /** The events the logging endpoint was sent, oldest first: their query parameters. */
        public List<Map<String, Object>> loggedEvents() {
            return _state.logEvents();
        }

        /** The push registrations received, oldest first: form fields and the tenant headers. */
        public List<Map<String, Object>> pushRegistrations() {
            return _state.pushRegistrations();
        }

        /** The requests received, oldest first: "METHOD path[?query]", plus " Range: …" when one was asked for. */
        public List<String> requests() {
            synchronized (_standIn._requests) {
                return new ArrayList<>(_standIn._requests);
            }
        }

        /**
         * A slow link: requests whose path matches the regular expression wait, unanswered, until
         * releaseRequests().
         */
        public void holdRequests(String pathRegex) {
            synchronized (_standIn._holdLock) {
                _standIn._held = Pattern.compile(pathRegex);
            }
        }

        /** How many requests are waiting under holdRequests now. */
        public int heldRequests() {
            synchronized (_standIn._holdLock) {
                return _standIn._waiting;
            }
        }

        public void releaseRequests() {
            synchronized (_standIn._holdLock) {
                _standIn._held = null;
                _standIn._holdLock.notifyAll();
            }
        }

        /**
         * A dropped connection: the next answer whose request path matches the regular expression
         * stops after the given number of body bytes, with the connection closed.
         */
        public void cutNextResponse(String pathRegex, int bytes) {
            synchronized (_standIn._holdLock) {
                _standIn._cut = Pattern.compile(pathRegex);
                _standIn._cutAfter = bytes;
            }
        }

        public void stop() {
            releaseRequests();
            _server.stop(0);
            _executor.shutdownNow();
        }

        /** Listens again on the same port after stop(), remembering what the server was sent. */
        public Handle restart() throws IOException {
            return listen(_port, _standIn);
        }
    }

    private final Data _data;
    private final State _state = new State();
    private final boolean _verbose;
    private final List<String> _requests = new ArrayList<>();
    private final Object _holdLock = new Object();
    private Pattern _held = null;
    private int _waiting = 0;
    private Pattern _cut = null;
    private int _cutAfter = 0;

    private StandInServer(Path dataDir, boolean verbose) {
        _data = new Data(dataDir.toAbsolutePath().normalize());
        _verbose = verbose;
    }

    /**
     * Starts the server on 127.0.0.1:port (0 picks a free port) over the given data folder. With
     * the system property standin.verbose=true it prints a line per request.
     */
    public static Handle start(int port, Path dataDir) throws IOException {
        return start(port, dataDir, Boolean.getBoolean("standin.verbose"));
    }

    private static Handle start(int port, Path dataDir, boolean verbose) throws IOException {
        if (!Files.isRegularFile(dataDir.resolve("service.json"))) {
            throw new IOException("Not a data folder (no service.json): " + dataDir.toAbsolutePath());
        }
        return listen(port, new StandInServer(dataDir, verbose));
    }

    private static Handle listen(int port, StandInServer standIn) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", standIn::serve);
        server.start();
        return new Handle(server, executor, standIn);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.port", "8080"));
        Path data = Paths.get(args.length > 1 ? args[1] : System.getProperty("standin.data", "stubs/server/demo"));
        Handle handle = start(port, data, true);
        System.out.println("Stand-in server on " + handle.baseUrl() + " with data " + data.toAbsolutePath().normalize());
        System.out.println("Configuration service: " + handle.baseUrl() + "/config");
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 500;
        Http http = null;
        try {
            String requestPath = exchange.getRequestURI().getRawPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            synchronized (_requests) {
                String query = exchange.getRequestURI().getRawQuery();
                _requests.add(exchange.getRequestMethod() + " " + requestPath + (query != null ? "?" + query : "")
                        + (range != null ? " Range: " + range : ""));
            }
            int cutAfter = -1;
            synchronized (_holdLock) {
                while (_held != null && _held.matcher(requestPath).matches()) {
                    _waiting++;
                    try {
                        _holdLock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Stopped while holding " + requestPath);
                    } finally {
                        _waiting--;
                    }
                }
                if (_cut != null && _cut.matcher(requestPath).matches()) {
                    cutAfter = _cutAfter;
                    _cut = null;
                }
            }
            http = new Http(exchange);
            http.cutAfter = cutAfter;
            Tokens tokens = new Tokens(Data.str(_data.service(), "signingSecret"));
            Rights rights = new Rights(_data, _state);
            String path = http.path;
            if (path.equals("/config/1")) {
                configuration(http);
            } else if (path.startsWith("/edge-preview/")) {
                new Edge(_data, _state, rights, tokens).handle(http, "/edge-preview", true);
            } else if (path.startsWith("/edge/")) {
                new Edge(_data, _state, rights, tokens).handle(http, "/edge", false);
            } else if (path.startsWith("/entitlement/")) {
                new Entitlements(_data, _state, rights, tokens).handle(http, "/entitlement");
            } else if (path.equals("/logging/logClientEvent")) {
                logClientEvent(http);
            } else if (path.equals("/logging/events") && "GET".equals(http.method)) {
                http.sendJson(200, new ArrayList<Object>(_state.logEvents()));
            } else if (path.matches("/push/publications/[^/]+/devices")) {
                push(http, Http.decode(path.split("/")[3]));
            } else if (path.matches("/[0-9]{1,3}MB\\.zip")) {
                testFile(http, Integer.parseInt(path.substring(1, path.length() - "MB.zip".length())));
            } else if (path.startsWith("/phonegap/")) {
                new ArticlePreview(_data).handle(http);
            } else if (path.equals("/amas/permissions")) {
                new Producers(_data).permissions(http);
            } else if (path.startsWith("/web/")) {
                Path file = Data.inside(_data.root.resolve("web"), Http.decode(path.substring(5)));
                if (file == null) {
                    throw new Http.Failure(404, "Not found");
                }
                http.send(200, Data.mimeType(file.toString()), Data.bytes(file));
            } else {
                throw new Http.Failure(404, "Not found");
            }
            status = exchange.getResponseCode();
        } catch (Http.Failure f) {
            status = f.status;
            sendError(exchange, http, f.status, f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendError(exchange, http, 500, e.toString());
        } finally {
            if (_verbose) {
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
            }
            exchange.close();
        }
    }

    private static void sendError(HttpExchange exchange, Http http, int status, String message) {
        try {
            if (http != null) {
                http.sendText(status, "text/plain; charset=utf-8", message + "\n");
            } else {
                exchange.sendResponseHeaders(status, -1);
            }
        } catch (IOException | RuntimeException ignored) {
            // the answer was already under way
        }
    }

    /** The endpoint map of the viewer role: every service points back at this server. */
    private void configuration(Http http) throws IOException {
        if (!"GET".equals(http.method)) {
            throw new Http.Failure(405, "Method not allowed");
        }
        if (!"viewer".equals(http.param("role"))) {
            throw new Http.Failure(400, "Only the viewer role is served");
        }
        String base = http.base();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n  <endpoints>\n"
                + "    <edge>" + base + "/edge</edge>\n"
                + "    <preview_edge>" + base + "/edge-preview</preview_edge>\n"
                + "    <entitlement>" + base + "/entitlement</entitlement>\n"
                + "    <logging>" + base + "/logging</logging>\n"
                + "    <amas>" + base + "/amas</amas>\n"
                + "  </endpoints>\n</result>\n";
        http.sendText(200, "application/xml; charset=utf-8", xml);
    }

    private static Map<String, Object> flatten(Map<String, List<String>> params) {
        Map<String, Object> flat = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            flat.put(e.getKey(), e.getValue().size() == 1 ? e.getValue().get(0) : new ArrayList<Object>(e.getValue()));
        }
        return flat;
    }

    private void logClientEvent(Http http) throws IOException {
        Map<String, Object> event = flatten(http.query);
        if (event.get("clientId") == null || event.get("accountId") == null) {
            throw new Http.Failure(400, "clientId and accountId are required");
        }
        event.put("receivedAt", System.currentTimeMillis());
        _state.recordLogEvent(event);
        if (_verbose) {
            System.out.println("logged event: " + Json.write(event));
        }
        http.send(200, null, new byte[0]);
    }

    /**
     * A test download of n megabytes, as the download test servers the test activity names give
     * (a device reaches this one through its proxy): computed bytes, with "Range: bytes=a-".
     */
    private static void testFile(Http http, int megabytes) throws IOException {
        byte[] bytes = new byte[megabytes * 1024 * 1024];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i ^ (i >>> 10));
        }
        String range = http.header("Range");
        http.setHeader("Accept-Ranges", "bytes");
        if (range != null && range.matches("bytes=[0-9]+-")) {
            int first = Integer.parseInt(range.substring(6, range.length() - 1));
            if (first >= bytes.length) {
                http.setHeader("Content-Range", "bytes */" + bytes.length);
                http.send(416, "text/plain", new byte[0]);
                return;
            }
            http.setHeader("Content-Range", "bytes " + first + "-" + (bytes.length - 1) + "/" + bytes.length);
            http.send(206, "application/zip", java.util.Arrays.copyOfRange(bytes, first, bytes.length));
            return;
        }
        http.send(200, "application/zip", bytes);
    }

    private void push(Http http, String projectId) throws IOException {
        if ("GET".equals(http.method)) {
            List<Object> mine = new ArrayList<>();
            for (Map<String, Object> r : _state.pushRegistrations()) {
                if (projectId.equals(r.get("x-tenant-id"))) {
                    mine.add(r);
                }
            }
            http.sendJson(200, mine);
            return;
        }
        if (!"POST".equals(http.method)) {
            throw new Http.Failure(405, "Method not allowed");
        }
        if (_data.publication(projectId) == null) {
            throw new Http.Failure(404, "No such publication");
        }
        if (!projectId.equals(http.header("x-tenant-id"))) {
            throw new Http.Failure(400, "x-tenant-id must name the publication");
        }
        Map<String, Object> registration = flatten(http.form());
        if (registration.get("deviceToken") == null || registration.get("deviceSegment") == null) {
            throw new Http.Failure(400, "deviceToken and deviceSegment are required");
        }
        registration.put("x-tenant-id", http.header("x-tenant-id"));
        registration.put("x-notification-client-id", http.header("x-notification-client-id"));
        registration.put("receivedAt", System.currentTimeMillis());
        _state.recordPushRegistration(registration);
        if (_verbose) {
            System.out.println("push registration: " + Json.write(registration));
        }
        http.sendJson(201, Json.obj("deviceToken", registration.get("deviceToken"), "registered", true));
    }
}
