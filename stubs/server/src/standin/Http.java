/*
 * Stand-in server (part of the stand-in for the publication's servers, see StandInServer):
 * one request as the handlers see it, and the ways of answering it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Http {

    /** Thrown by a handler to answer with a status and a short plain-text reason. */
    static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    final HttpExchange exchange;
    final String method;
    /** Raw path, with matrix parameters such as ";version=…" kept. */
    final String path;
    final Map<String, List<String>> query;
    final byte[] body;
    /** When not negative, the answer's body stops after this many bytes (a dropped connection). */
    int cutAfter = -1;
    private Map<String, List<String>> _form;

    Http(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod().toUpperCase();
        path = exchange.getRequestURI().getRawPath();
        query = parseParams(exchange.getRequestURI().getRawQuery());
        body = readAll(exchange.getRequestBody());
    }

    /** The scheme, host and port this request was addressed to, e.g. "http://127.0.0.1:8080". */
    String base() {
        String host = header("Host");
        if (host == null) {
            host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    String param(String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** The request's path and query as sent, e.g. "/edge/publication/p?deviceSegment=phone_android". */
    String pathAndQuery() {
        String raw = exchange.getRequestURI().getRawQuery();
        return raw == null ? path : path + "?" + raw;
    }

    Map<String, List<String>> form() {
        if (_form == null) {
            _form = parseParams(new String(body, StandardCharsets.UTF_8));
        }
        return _form;
    }

    String formValue(String name) {
        List<String> values = form().get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    List<String> formValues(String name) {
        List<String> values = form().get(name);
        return values == null ? new ArrayList<>() : values;
    }

    String bearer() {
        String authorization = header("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            return authorization.substring(7).trim();
        }
        return null;
    }

    static Map<String, List<String>> parseParams(String raw) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    void setHeader(String name, String value) {
        exchange.getResponseHeaders().set(name, value);
    }

    /** Sends the body (none for HEAD) with the given status and content type. */
    void send(int status, String contentType, byte[] bytes) throws IOException {
        if (contentType != null) {
            setHeader("Content-Type", contentType);
        }
        if ("HEAD".equals(method)) {
            setHeader("Content-Length", Integer.toString(bytes.length));
            exchange.sendResponseHeaders(status, -1);
        } else if (bytes.length == 0) {
            exchange.sendResponseHeaders(status, -1);
        } else if (cutAfter >= 0 && cutAfter < bytes.length) {
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes, 0, cutAfter);
            out.flush();
            try {
                out.close(); // short of the length sent: the server drops the connection
            } catch (IOException expected) {
                // the connection is closed without the rest of the body
            }
        } else {
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    void sendJson(int status, Object value) throws IOException {
        send(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    void sendText(int status, String contentType, String text) throws IOException {
        send(status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    void redirect(String location) throws IOException {
        setHeader("Location", location);
        send(302, null, new byte[0]);
    }
}
