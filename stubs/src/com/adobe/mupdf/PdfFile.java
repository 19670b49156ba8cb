/*
 * Part of the stand-in for the PDF renderer com.adobe.mupdf (the library itself can't be had): reads
 * a PDF file's objects (also those packed in Flate-compressed object streams), its page tree (page
 * boxes and rotation, inherited from the tree) and the link annotations of each page with their
 * URI, GoTo (explicit or named destinations) and GoToR actions. It renders nothing and reads no
 * encrypted documents' strings.
 */
package com.adobe.mupdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

final class PdfFile {

    /** An indirect reference "num gen R". */
    static final class Ref {
        final int num;
        final int gen;

        Ref(int num, int gen) {
            this.num = num;
            this.gen = gen;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Ref && ((Ref) o).num == num && ((Ref) o).gen == gen;
        }

        @Override
        public int hashCode() {
            return num * 31 + gen;
        }
    }

    /** A name object "/Value" (strings are java Strings). */
    static final class Name {
        final String value;

        Name(String value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Name && ((Name) o).value.equals(value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }
    }

    /** One page: its dictionary, its visible box (x0, y0, x1, y1 in PDF units) and its rotation. */
    static final class Page {
        final Map<String, Object> dict;
        final float[] box;
        final int rotate;

        Page(Map<String, Object> dict, float[] box, int rotate) {
            this.dict = dict;
            this.box = box;
            this.rotate = rotate;
        }
    }

    private static final Pattern OBJ = Pattern.compile("(?<![0-9])(\\d+)\\s+(\\d+)\\s+obj(?=[\\s<\\[/(%]|$)");
    private static final float[] LETTER = {0, 0, 612, 792};

    private final byte[] _data;
    private final Map<Ref, Object> _objects = new HashMap<>();
    private final Map<Ref, int[]> _streams = new HashMap<>();
    private final List<Page> _pages = new ArrayList<>();
    private final Map<Ref, Integer> _pageIndex = new HashMap<>();
    private Map<String, Object> _catalog = null;

    PdfFile(String path) throws IOException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException("No such PDF file: " + path);
        }
        _data = Files.readAllBytes(file.toPath());
        String head = new String(_data, 0, Math.min(_data.length, 1024), StandardCharsets.ISO_8859_1);
        if (!head.contains("%PDF-")) {
            throw new IOException("Not a PDF file: " + path);
        }
        readObjects();
        readObjectStreams();
        readCatalog();
        readPages();
    }

    int countPages() {
        return _pages.size();
    }

    Page page(int index) {
        return _pages.get(index);
    }

    // ---------------------------------------------------------------------------------------------
    // Objects

    private void readObjects() {
        String text = new String(_data, StandardCharsets.ISO_8859_1);
        Matcher m = OBJ.matcher(text);
        int from = 0;
        // Objects are found by scanning the whole file for "num gen obj" headers; the
        // cross-reference table is not read. When the same reference appears twice, the later
        // definition overwrites the earlier one, so an incremental update near the end of the file
        // wins. A PDF reader following the standard locates objects through the cross-reference
        // data instead.
        while (from < _data.length && m.find(from)) {
            from = m.end();
            Ref ref;
            try {
                ref = new Ref(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
            } catch (NumberFormatException e) {
                continue;
            }
            Lexer lexer = new Lexer(_data, m.end(), _data.length);
            Object object;
            try {
                object = lexer.readObject();
            } catch (RuntimeException e) {
                continue;
            }
            from = lexer.pos;
            lexer.skipWhitespace();
            if (lexer.startsWith("stream")) {
                int start = lexer.pos + "stream".length();
                if (start < _data.length && _data[start] == '\r') {
                    start++;
                }
                if (start < _data.length && _data[start] == '\n') {
                    start++;
                }
                int end = -1;
                if (object instanceof Map && ((Map<?, ?>) object).get("Length") instanceof Number) {
                    long length = ((Number) ((Map<?, ?>) object).get("Length")).longValue();
                    if (length >= 0 && start + length <= _data.length) {
                        Lexer after = new Lexer(_data, (int) (start + length), _data.length);
                        after.skipWhitespace();
                        if (after.startsWith("endstream")) {
                            end = (int) (start + length);
                        }
                    }
                }
                if (end < 0) {
                    end = indexOf("endstream", start);
                    if (end < 0) {
                        end = _data.length;
                    }
                }
                _streams.put(ref, new int[]{start, end});
                from = Math.max(from, end);
            }
            _objects.put(ref, object);
        }
    }

    private void readObjectStreams() {
        for (Map.Entry<Ref, int[]> entry : new ArrayList<>(_streams.entrySet())) {
            Object object = _objects.get(entry.getKey());
            if (!(object instanceof Map) || !new Name("ObjStm").equals(((Map<?, ?>) object).get("Type"))) {
                continue;
            }
            Map<?, ?> dict = (Map<?, ?>) object;
            byte[] data = decode(dict, entry.getValue());
            Object n = resolve(dict.get("N"));
            Object first = resolve(dict.get("First"));
            if (data == null || !(n instanceof Number) || !(first instanceof Number)) {
                continue;
            }
            try {
                Lexer header = new Lexer(data, 0, data.length);
                for (int i = 0; i < ((Number) n).intValue(); i++) {
                    int num = ((Number) header.readObject()).intValue();
                    int offset = ((Number) header.readObject()).intValue();
                    Ref ref = new Ref(num, 0);
                    if (!_objects.containsKey(ref)) {
                        _objects.put(ref, new Lexer(data, ((Number) first).intValue() + offset, data.length).readObject());
                    }
                }
            } catch (RuntimeException e) {
                // A damaged object stream gives the objects read so far.
            }
        }
    }

    /** The stream's data, inflated when Flate-compressed; null for other filters. */
    private byte[] decode(Map<?, ?> dict, int[] range) {
        byte[] raw = Arrays.copyOfRange(_data, range[0], range[1]);
        Object filter = resolve(dict.get("Filter"));
        if (filter instanceof List && ((List<?>) filter).size() == 1) {
            filter = resolve(((List<?>) filter).get(0));
        }
        if (filter == null) {
            return raw;
        }
        // Only FlateDecode is inflated here; every other filter, such as LZW or ASCII85, yields
        // null. An object stream packed that way is then skipped, and its objects stay unread,
        // although the PDF standard defines those filters for any reader.
        if (!new Name("FlateDecode").equals(filter)) {
            return null;
        }
        Inflater inflater = new Inflater();
        inflater.setInput(raw);
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length * 4);
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            // Keep what was inflated before the damage.
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    private int indexOf(String needle, int from) {
        byte[] n = needle.getBytes(StandardCharsets.ISO_8859_1);
        outer:
        for (int i = Math.max(0, from); i <= _data.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) {
                if (_data[i + j] != n[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    Object resolve(Object object) {
        for (int depth = 0; object instanceof Ref && depth < 32; depth++) {
            object = _objects.get(object);
        }
        return object instanceof Ref ? null : object;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> dict(Object object) {
        object = resolve(object);
        return object instanceof Map ? (Map<String, Object>) object : null;
    }

    private List<?> array(Object object) {
        object = resolve(object);
        return object instanceof List ? (List<?>) object : null;
    }

    // ---------------------------------------------------------------------------------------------
    // Catalog and pages

    private void readCatalog() {
        Object root = null;
        // The last trailer (or cross-reference stream) naming a root wins: later updates come last.
        for (int at = indexOf("trailer", 0); at >= 0; at = indexOf("trailer", at + 7)) {
            try {
                Object trailer = new Lexer(_data, at + 7, _data.length).readObject();
                if (trailer instanceof Map && ((Map<?, ?>) trailer).get("Root") != null) {
                    root = ((Map<?, ?>) trailer).get("Root");
                }
            } catch (RuntimeException e) {
                // not a trailer dictionary
            }
        }
        if (root == null) {
            for (Object object : _objects.values()) {
                if (object instanceof Map && new Name("XRef").equals(((Map<?, ?>) object).get("Type"))
                        && ((Map<?, ?>) object).get("Root") != null) {
                    root = ((Map<?, ?>) object).get("Root");
                }
            }
        }
        _catalog = dict(root);
        if (_catalog == null) {
            for (Object object : _objects.values()) {
                if (object instanceof Map && new Name("Catalog").equals(((Map<?, ?>) object).get("Type"))) {
                    _catalog = dict(object);
                }
            }
        }
    }

    private void readPages() {
        if (_catalog != null) {
            walkPageTree(_catalog.get("Pages"), LETTER, null, 0, new HashSet<Object>());
        }
        if (_pages.isEmpty()) {
            // No usable page tree: the page objects in object-number order.
            TreeMap<Integer, Ref> pageRefs = new TreeMap<>();
            for (Map.Entry<Ref, Object> entry : _objects.entrySet()) {
                Object object = entry.getValue();
                if (object instanceof Map && new Name("Page").equals(((Map<?, ?>) object).get("Type"))) {
                    pageRefs.put(entry.getKey().num, entry.getKey());
                }
            }
            for (Ref ref : pageRefs.values()) {
                addPage(ref, dict(ref), LETTER, null, 0);
            }
        }
    }

    private void walkPageTree(Object node, float[] mediaBox, float[] cropBox, int rotate, Set<Object> visited) {
        Map<String, Object> dict = dict(node);
        if (dict == null || (node instanceof Ref && !visited.add(node))) {
            return;
        }
        float[] box = box(dict.get("MediaBox"));
        if (box != null) {
            mediaBox = box;
        }
        box = box(dict.get("CropBox"));
        if (box != null) {
            cropBox = box;
        }
        Object rotation = resolve(dict.get("Rotate"));
        if (rotation instanceof Number) {
            rotate = ((Number) rotation).intValue();
        }
        List<?> kids = array(dict.get("Kids"));
        if (kids != null && !new Name("Page").equals(dict.get("Type"))) {
            for (Object kid : kids) {
                walkPageTree(kid, mediaBox, cropBox, rotate, visited);
            }
        } else {
            addPage(node instanceof Ref ? (Ref) node : null, dict, mediaBox, cropBox, rotate);
        }
    }

    private void addPage(Ref ref, Map<String, Object> dict, float[] mediaBox, float[] cropBox, int rotate) {
        float[] box = box(dict.get("MediaBox"));
        if (box != null) {
            mediaBox = box;
        }
        box = box(dict.get("CropBox"));
        if (box != null) {
            cropBox = box;
        }
        Object rotation = resolve(dict.get("Rotate"));
        if (rotation instanceof Number) {
            rotate = ((Number) rotation).intValue();
        }
        // The visible page is the crop box clipped to the media box.
        float[] visible = mediaBox.clone();
        if (cropBox != null) {
            visible[0] = Math.max(visible[0], cropBox[0]);
            visible[1] = Math.max(visible[1], cropBox[1]);
            visible[2] = Math.min(visible[2], cropBox[2]);
            visible[3] = Math.min(visible[3], cropBox[3]);
            if (visible[2] <= visible[0] || visible[3] <= visible[1]) {
                visible = mediaBox.clone();
            }
        }
        // This maps any Rotate value onto 0, 90, 180 or 270 by flooring after the mod: -90 gives
        // 270, 450 gives 90, and 100 gives 90. The PDF standard only allows multiples of 90 here.
        rotate = ((rotate % 360) + 360) % 360 / 90 * 90;
        if (ref != null) {
            _pageIndex.put(ref, _pages.size());
        }
        _pages.add(new Page(dict, visible, rotate));
    }

    /** A rectangle [x0 y0 x1 y1] normalised so that x0 &lt; x1 and y0 &lt; y1; null if not one. */
    private float[] box(Object object) {
        List<?> array = array(object);
        if (array == null || array.size() != 4) {
            return null;
        }
        float[] values = new float[4];
        for (int i = 0; i < 4; i++) {
            Object value = resolve(array.get(i));
            if (!(value instanceof Number)) {
                return null;
            }
            values[i] = ((Number) value).floatValue();
        }
        return new float[]{Math.min(values[0], values[2]), Math.min(values[1], values[3]),
                Math.max(values[0], values[2]), Math.max(values[1], values[3])};
    }

    // ---------------------------------------------------------------------------------------------
    // Links

    /**
     * The page's link annotations, their rectangles in page units from the top-left corner of the
     * (rotated) visible page.
     */
    LinkInfo[] links(int pageIndex) {
        Page page = _pages.get(pageIndex);
        List<LinkInfo> links = new ArrayList<>();
        List<?> annots = array(page.dict.get("Annots"));
        if (annots != null) {
            for (Object annot : annots) {
                Map<String, Object> dict = dict(annot);
                if (dict == null || !new Name("Link").equals(resolve(dict.get("Subtype")))) {
                    continue;
                }
                float[] rect = box(dict.get("Rect"));
                if (rect == null) {
                    continue;
                }
                LinkInfo link = link(dict, pageRect(page, rect));
                if (link != null) {
                    links.add(link);
                }
            }
        }
        return links.toArray(new LinkInfo[0]);
    }

    private static float[] pageRect(Page page, float[] rect) {
        float w = page.box[2] - page.box[0];
        float h = page.box[3] - page.box[1];
        // PDF space (origin bottom-left) to page space (origin top-left).
        float l = rect[0] - page.box[0];
        float t = page.box[3] - rect[3];
        float r = rect[2] - page.box[0];
        float b = page.box[3] - rect[1];
        switch (page.rotate) {
            case 90: // (x, y) -> (h - y, x)
                return new float[]{h - b, l, h - t, r};
            case 180: // (x, y) -> (w - x, h - y)
                return new float[]{w - r, h - b, w - l, h - t};
            case 270: // (x, y) -> (y, w - x)
                return new float[]{t, w - r, b, w - l};
            default:
                return new float[]{l, t, r, b};
        }
    }

    private LinkInfo link(Map<String, Object> annot, float[] r) {
        Map<String, Object> action = dict(annot.get("A"));
        if (action != null) {
            Object type = resolve(action.get("S"));
            if (new Name("URI").equals(type)) {
                Object uri = resolve(action.get("URI"));
                return uri instanceof String ? new LinkInfoExternal(r[0], r[1], r[2], r[3], (String) uri) : null;
            }
            if (new Name("GoTo").equals(type)) {
                int page = destinationPage(action.get("D"));
                return page >= 0 ? new LinkInfoInternal(r[0], r[1], r[2], r[3], page) : null;
            }
            if (new Name("GoToR").equals(type)) {
                String file = fileSpec(action.get("F"));
                if (file == null) {
                    return null;
                }
                List<?> dest = array(action.get("D"));
                Object first = dest != null && !dest.isEmpty() ? resolve(dest.get(0)) : null;
                int page = first instanceof Number ? ((Number) first).intValue() : -1;
                boolean newWindow = Boolean.TRUE.equals(resolve(action.get("NewWindow")));
                return new LinkInfoRemote(r[0], r[1], r[2], r[3], file, page, newWindow);
            }
            return null;
        }
        if (annot.get("Dest") != null) {
            int page = destinationPage(annot.get("Dest"));
            return page >= 0 ? new LinkInfoInternal(r[0], r[1], r[2], r[3], page) : null;
        }
        return null;
    }

    /** The page index a destination points at, or -1. */
    private int destinationPage(Object destination) {
        destination = resolve(destination);
        if (destination instanceof Name) {
            destination = namedDestination(((Name) destination).value);
        } else if (destination instanceof String) {
            destination = namedDestination((String) destination);
        }
        Map<String, Object> dict = dict(destination);
        if (dict != null) {
            destination = dict.get("D");
        }
        List<?> array = array(destination);
        if (array == null || array.isEmpty()) {
            return -1;
        }
        Object target = array.get(0);
        if (target instanceof Ref) {
            Integer index = _pageIndex.get(target);
            return index != null ? index : -1;
        }
        if (target instanceof Number) {
            int index = ((Number) target).intValue();
            return index >= 0 && index < _pages.size() ? index : -1;
        }
        return -1;
    }

    private Object namedDestination(String key) {
        if (_catalog == null) {
            return null;
        }
        Map<String, Object> dests = dict(_catalog.get("Dests"));
        if (dests != null && dests.get(key) != null) {
            return resolve(dests.get(key));
        }
        Map<String, Object> names = dict(_catalog.get("Names"));
        return names != null ? lookUpNameTree(names.get("Dests"), key, new HashSet<Object>()) : null;
    }

    private Object lookUpNameTree(Object node, String key, Set<Object> visited) {
        Map<String, Object> dict = dict(node);
        if (dict == null || (node instanceof Ref && !visited.add(node))) {
            return null;
        }
        List<?> pairs = array(dict.get("Names"));
        if (pairs != null) {
            for (int i = 0; i + 1 < pairs.size(); i += 2) {
                if (key.equals(resolve(pairs.get(i)))) {
                    return resolve(pairs.get(i + 1));
                }
            }
        }
        List<?> kids = array(dict.get("Kids"));
        if (kids != null) {
            for (Object kid : kids) {
                Object found = lookUpNameTree(kid, key, visited);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String fileSpec(Object spec) {
        spec = resolve(spec);
        if (spec instanceof String) {
            return (String) spec;
        }
        Map<String, Object> dict = dict(spec);
        if (dict != null) {
            Object file = resolve(dict.get("UF"));
            if (!(file instanceof String)) {
                file = resolve(dict.get("F"));
            }
            return file instanceof String ? (String) file : null;
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Lexer

    /** Reads PDF objects: dictionaries (LinkedHashMap by key name), arrays, names, strings, numbers, references, booleans, null. */
    static final class Lexer {
        private final byte[] _b;
        private final int _end;
        int pos;

        Lexer(byte[] bytes, int start, int end) {
            _b = bytes;
            pos = start;
            _end = end;
        }

        private static boolean isWhitespace(int c) {
            return c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32;
        }

        private static boolean isDelimiter(int c) {
            return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']'
                    || c == '{' || c == '}' || c == '/' || c == '%';
        }

        void skipWhitespace() {
            while (pos < _end) {
                int c = _b[pos] & 0xff;
                if (c == '%') {
                    while (pos < _end && _b[pos] != '\n' && _b[pos] != '\r') {
                        pos++;
                    }
                } else if (isWhitespace(c)) {
                    pos++;
                } else {
                    return;
                }
            }
        }

        boolean startsWith(String keyword) {
            if (pos + keyword.length() > _end) {
                return false;
            }
            for (int i = 0; i < keyword.length(); i++) {
                if (_b[pos + i] != keyword.charAt(i)) {
                    return false;
                }
            }
            return true;
        }

        Object readObject() {
            skipWhitespace();
            if (pos >= _end) {
                throw new IllegalStateException("End of data");
            }
            int c = _b[pos] & 0xff;
            if (c == '<') {
                if (pos + 1 < _end && _b[pos + 1] == '<') {
                    pos += 2;
                    return readDictionary();
                }
                return readHexString();
            }
            if (c == '[') {
                pos++;
                return readArray();
            }
            if (c == '(') {
                return readLiteralString();
            }
            if (c == '/') {
                return readName();
            }
            if (c == '+' || c == '-' || c == '.' || (c >= '0' && c <= '9')) {
                return readNumberOrReference();
            }
            String keyword = readToken();
            if ("true".equals(keyword)) {
                return Boolean.TRUE;
            }
            if ("false".equals(keyword)) {
                return Boolean.FALSE;
            }
            if ("null".equals(keyword)) {
                return null;
            }
            throw new IllegalStateException("Unexpected token '" + keyword + "' at " + pos);
        }

        private Map<String, Object> readDictionary() {
            Map<String, Object> dict = new LinkedHashMap<>();
            while (true) {
                skipWhitespace();
                if (pos >= _end) {
                    throw new IllegalStateException("Unterminated dictionary");
                }
                if (startsWith(">>")) {
                    pos += 2;
                    return dict;
                }
                Object key = readObject();
                if (!(key instanceof Name)) {
                    throw new IllegalStateException("Dictionary key is not a name at " + pos);
                }
                skipWhitespace();
                if (startsWith(">>")) {
                    dict.put(((Name) key).value, null);
                    continue;
                }
                dict.put(((Name) key).value, readObject());
            }
        }

        private List<Object> readArray() {
            List<Object> array = new ArrayList<>();
            while (true) {
                skipWhitespace();
                if (pos >= _end) {
                    throw new IllegalStateException("Unterminated array");
                }
                if (_b[pos] == ']') {
                    pos++;
                    return array;
                }
                array.add(readObject());
            }
        }

        private String readToken() {
            int start = pos;
            while (pos < _end && !isWhitespace(_b[pos] & 0xff) && !isDelimiter(_b[pos] & 0xff)) {
                pos++;
            }
            if (pos == start) {
                pos++;
            }
            return new String(_b, start, pos - start, StandardCharsets.ISO_8859_1);
        }

        private Name readName() {
            pos++;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (pos < _end && !isWhitespace(_b[pos] & 0xff) && !isDelimiter(_b[pos] & 0xff)) {
                int c = _b[pos++] & 0xff;
                if (c == '#' && pos + 1 < _end && hex(_b[pos]) >= 0 && hex(_b[pos + 1]) >= 0) {
                    c = hex(_b[pos]) * 16 + hex(_b[pos + 1]);
                    pos += 2;
                }
                out.write(c);
            }
            return new Name(new String(out.toByteArray(), StandardCharsets.ISO_8859_1));
        }

        private Object readNumberOrReference() {
            Number number = readNumber();
            if (!(number instanceof Long)) {
                return number;
            }
            int mark = pos;
            skipWhitespace();
            if (pos < _end && (_b[pos] >= '0' && _b[pos] <= '9')) {
                Number generation = readNumber();
                skipWhitespace();
                if (generation instanceof Long && pos < _end && _b[pos] == 'R'
                        && (pos + 1 >= _end || isWhitespace(_b[pos + 1] & 0xff) || isDelimiter(_b[pos + 1] & 0xff))) {
                    pos++;
                    return new Ref(number.intValue(), generation.intValue());
                }
            }
            pos = mark;
            return number;
        }

        private Number readNumber() {
            String token = readToken();
            try {
                if (token.indexOf('.') >= 0) {
                    return Double.parseDouble(token);
                }
                return Long.parseLong(token.startsWith("+") ? token.substring(1) : token);
            } catch (NumberFormatException e) {
                // A token that starts like a number but does not parse, such as "1.2.3" or a lone
                // "-", reads as 0 instead of failing, so the object around it is still read.
                return 0L;
            }
        }

        private String readLiteralString() {
            pos++;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int depth = 1;
            while (pos < _end) {
                int c = _b[pos++] & 0xff;
                if (c == '\\') {
                    if (pos >= _end) {
                        break;
                    }
                    int e = _b[pos++] & 0xff;
                    switch (e) {
                        case 'n': out.write('\n'); break;
                        case 'r': out.write('\r'); break;
                        case 't': out.write('\t'); break;
                        case 'b': out.write('\b'); break;
                        case 'f': out.write('\f'); break;
                        case '\r':
                            if (pos < _end && _b[pos] == '\n') {
                                pos++;
                            }
                            break;
                        case '\n':
                            break;
                        default:
                            if (e >= '0' && e <= '7') {
                                int value = e - '0';
                                for (int i = 0; i < 2 && pos < _end && _b[pos] >= '0' && _b[pos] <= '7'; i++) {
                                    value = value * 8 + (_b[pos++] - '0');
                                }
                                out.write(value & 0xff);
                            } else {
                                out.write(e);
                            }
                    }
                } else if (c == '(') {
                    depth++;
                    out.write(c);
                } else if (c == ')') {
                    if (--depth == 0) {
                        break;
                    }
                    out.write(c);
                } else {
                    out.write(c);
                }
            }
            return text(out.toByteArray());
        }

        private String readHexString() {
            pos++;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int high = -1;
            while (pos < _end && _b[pos] != '>') {
                int digit = hex(_b[pos++]);
                if (digit < 0) {
                    continue;
                }
                if (high < 0) {
                    high = digit;
                } else {
                    out.write(high * 16 + digit);
                    high = -1;
                }
            }
            if (high >= 0) {
                out.write(high * 16);
            }
            pos++;
            return text(out.toByteArray());
        }

        private static int hex(byte b) {
            if (b >= '0' && b <= '9') {
                return b - '0';
            }
            if (b >= 'a' && b <= 'f') {
                return b - 'a' + 10;
            }
            if (b >= 'A' && b <= 'F') {
                return b - 'A' + 10;
            }
            return -1;
        }

        /** A string's text: UTF-16BE after a byte-order mark, else one character a byte. */
        private static String text(byte[] bytes) {
            if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
                return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
            }
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }
}
