/*
 * Stand-in server (part of the stand-in for the publication's servers, see StandInServer): the
 * developer's article preview server that the viewer's "phonegapServer" extra names (host, port and
 * path, e.g. 127.0.0.1:8080/phonegap/demo). It lists a publication's HTML articles in
 * articles.json and serves each article's files under its name; the article's folder itself
 * answers with its index page.
 *
 * URLs:
 *   /phonegap/{p}/articles.json        [{"id", "type", "metadata": {entityName, title, …}}, …]
 *   /phonegap/{p}/{article}/[file]     the article's content files; no file: its index page
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class ArticlePreview {

    private final Data _data;

    ArticlePreview(Data data) {
        _data = data;
    }

    void handle(Http http) throws IOException {
        if (!"GET".equals(http.method)) {
            throw new Http.Failure(405, "Method not allowed");
        }
        String[] parts = http.path.split("/", 5); // "", "phonegap", publication, article or file, rest
        Data.Pub pub = parts.length > 2 ? _data.publication(Http.decode(parts[2])) : null;
        if (pub == null || parts.length < 4) {
            throw new Http.Failure(404, "No such publication");
        }
        if (parts.length == 4 && "articles.json".equals(parts[3])) {
            List<Object> articles = new ArrayList<>();
            for (String name : htmlArticles(pub)) {
                Map<String, Object> data = pub.entity("article", name, true);
                Map<String, Object> metadata = Json.obj("entityName", name);
                for (String key : new String[] {"title", "shortTitle", "abstract", "shortAbstract", "author",
                        "department", "category", "accessState"}) {
                    if (data.get(key) != null) {
                        metadata.put(key, String.valueOf(data.get(key)));
                    }
                }
                metadata.put("keywords", new ArrayList<Object>(Data.strings(data, "keywords")));
                articles.add(Json.obj("id", "urn:" + pub.id + ":article:" + name, "type", "article", "metadata", metadata));
            }
            http.sendJson(200, articles);
            return;
        }
        String name = Http.decode(parts[3]);
        if (!htmlArticles(pub).contains(name)) {
            throw new Http.Failure(404, "No HTML article named " + name);
        }
        String file = parts.length > 4 ? Http.decode(parts[4]) : "";
        if (file.isEmpty()) {
            file = Data.str(Data.map(pub.entity("article", name, true), "index"), "href");
        }
        Path path = Data.inside(pub.entityDir("article", name).resolve("contents"), file);
        if (path == null) {
            throw new Http.Failure(404, "Not found");
        }
        http.send(200, Data.mimeType(file), Data.bytes(path));
    }

    /** The publication's articles whose index is an HTML page, by name. */
    private static List<String> htmlArticles(Data.Pub pub) {
        try (Stream<Path> dirs = Files.list(pub.dir.resolve("articles"))) {
            return dirs.map(d -> d.getFileName().toString()).sorted()
                    .filter(n -> {
                        Map<String, Object> data = pub.entity("article", n, true);
                        return data != null && "text/html".equals(Data.str(Data.map(data, "index"), "type"));
                    })
                    .collect(Collectors.toList());
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }
}
