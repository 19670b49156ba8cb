/*
 * Stand-in server (part of the stand-in for the publication's servers, see StandInServer):
 * read access to the data folder. Everything is read from disk on each request, so an edit to
 * the folder shows up at once (as a new version of the entities it touches).
 *
 * Layout of the data folder:
 *   service.json                      signing secret and key id, lifetimes of tickets and tokens
 *   users.json                        reader accounts (with what each owns) and producer accounts
 *                                     (with the access token their sign-in hands out)
 *   web/                              plain pages: account links, privacy policy, the banner's page
 *   publications/<id>/publication.json  title, top-level view, logo, search settings
 *   publications/<id>/images/         logo and view thumbnails
 *   publications/<id>/project.json    integrators, metering and offers of the project
 *   publications/<id>/views/<name>.json, layouts/<name>.json, cardtemplates/<name>.json
 *   publications/<id>/articles/<name>/article.json (+ images, and contents/ with the files)
 *   publications/<id>/banners/<name>/banner.json (+ images)
 * An entity whose data says "draft": true is on the preview edge only.
 */
package standin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

final class Data {

    final Path root;

    Data(Path root) {
        this.root = root;
    }

    Map<String, Object> service() {
        return readObject(root.resolve("service.json"));
    }

    Map<String, Object> users() {
        return readObject(root.resolve("users.json"));
    }

    /** The publication with this id, or null if the data folder has none. */
    Pub publication(String id) {
        if (id == null || !id.matches("[A-Za-z0-9._-]+")) {
            return null;
        }
        Path dir = root.resolve("publications").resolve(id);
        return Files.isRegularFile(dir.resolve("publication.json")) ? new Pub(id, dir) : null;
    }

    /** A file inside the folder (no escaping it through ".."), or null. */
    static Path inside(Path dir, String relative) {
        Path file = dir.resolve(relative).normalize();
        return file.startsWith(dir) && Files.isRegularFile(file) ? file : null;
    }

    static Map<String, Object> readObject(Path file) {
        try {
            return Json.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] bytes(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new Http.Failure(404, "Not found");
        }
    }

    /** Base64 of the raw MD5 digest, the form the app compares downloads against. */
    static String md5(byte[] bytes) {
        return Base64.getEncoder().encodeToString(digest("MD5", bytes));
    }

    /**
     * A version derived from the given parts: a whole number that fits an int, as the app reads
     * versions ({{version}} of a card).
     */
    static String version(List<String> parts) {
        byte[] d = digest("SHA-1", String.join("\n", parts).getBytes(StandardCharsets.UTF_8));
        return Integer.toString(ByteBuffer.wrap(d).getInt() & Integer.MAX_VALUE);
    }

    private static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Width and height of a PNG file, or null for anything else. */
    static int[] pngSize(Path file) {
        byte[] b = bytes(file);
        if (b.length < 24 || b[1] != 'P' || b[2] != 'N' || b[3] != 'G') {
            return null;
        }
        int w = ((b[16] & 0xff) << 24) | ((b[17] & 0xff) << 16) | ((b[18] & 0xff) << 8) | (b[19] & 0xff);
        int h = ((b[20] & 0xff) << 24) | ((b[21] & 0xff) << 16) | ((b[22] & 0xff) << 8) | (b[23] & 0xff);
        return new int[] {w, h};
    }

    static String mimeType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html";
        if (n.endsWith(".xml")) return "application/xml";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".css")) return "text/css";
        if (n.endsWith(".js")) return "application/javascript";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    static String str(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? null : value.toString();
    }

    static boolean bool(Map<String, Object> map, String key) {
        return map != null && Boolean.TRUE.equals(map.get(key));
    }

    static long num(Map<String, Object> map, String key, long fallback) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    static List<String> strings(Map<String, Object> map, String key) {
        List<String> result = new ArrayList<>();
        for (Object o : list(map, key)) {
            result.add(String.valueOf(o));
        }
        return result;
    }

    /** One publication's folder. */
    static final class Pub {
        final String id;
        final Path dir;

        Pub(String id, Path dir) {
            this.id = id;
            this.dir = dir;
        }

        Map<String, Object> publication() {
            return readObject(dir.resolve("publication.json"));
        }

        Map<String, Object> project() {
            Map<String, Object> project = readObject(dir.resolve("project.json"));
            return project != null ? project : Json.obj();
        }

        /** The folder of an entity that has one (article, banner), or null. */
        Path entityDir(String type, String name) {
            if (name == null || !name.matches("[A-Za-z0-9._-]+")) {
                return null;
            }
            Path folder = dir.resolve(type + "s").resolve(name);
            String file = type + ".json";
            return Files.isRegularFile(folder.resolve(file)) ? folder : null;
        }

        /**
         * The data of an entity: views, layouts and card templates are single files, articles and
         * banners folders. Null when there is none (or it is a draft outside preview).
         */
        Map<String, Object> entity(String type, String name, boolean preview) {
            if (name == null || !name.matches("[A-Za-z0-9._-]+")) {
                return null;
            }
            Map<String, Object> data;
            switch (type) {
                case "view":
                case "layout":
                case "cardtemplate":
                    data = readObject(dir.resolve(type + "s").resolve(name + ".json"));
                    break;
                case "article":
                case "banner":
                    Path folder = entityDir(type, name);
                    data = folder == null ? null : readObject(folder.resolve(type + ".json"));
                    break;
                default:
                    data = null;
            }
            if (data != null && bool(data, "draft") && !preview) {
                return null;
            }
            return data;
        }

        /** The files of an article's contents folder, relative paths with "/" separators, sorted. */
        List<String> contentFiles(String article) {
            Path contents = entityDir("article", article).resolve("contents");
            List<String> files = new ArrayList<>();
            if (!Files.isDirectory(contents)) {
                return files;
            }
            try (Stream<Path> walk = Files.walk(contents)) {
                walk.filter(Files::isRegularFile)
                        .forEach(f -> files.add(contents.relativize(f).toString().replace('\\', '/')));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Collections.sort(files);
            return files;
        }
    }
}
