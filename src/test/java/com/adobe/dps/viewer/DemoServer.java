package com.adobe.dps.viewer;

import static org.junit.Assert.assertTrue;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import standin.StandInServer;

/**
 * The stand-in server with the demo publication (or the data folder in -Dstandin.data) on the
 * port the app's settings name. As a test class's {@code @ClassRule} it starts before the class's
 * first app is made, as a device finds its servers up, and stops after the last test; as a
 * {@code @Rule}, around each test. overACopy() serves a private copy of the data, which a test may
 * change (the server reads it on every request) and restoreData() puts back.
 */
public final class DemoServer extends ExternalResource {
    private final boolean _copy;
    private Path _data = null;
    private StandInServer.Handle _handle = null;

    public DemoServer() {
        this(false);
    }

    private DemoServer(boolean copy) {
        _copy = copy;
    }

    public static DemoServer overACopy() {
        return new DemoServer(true);
    }

    private static Path demo() {
        return Paths.get(System.getProperty("standin.data", "stubs/server/demo"));
    }

    @Override
    protected void before() throws IOException {
        if (_copy) {
            _data = Files.createTempDirectory("standin-data");
            restoreData();
        } else {
            _data = demo();
        }
        _handle = StandInServer.start(ViewerTestSupport.settingsPort(), _data);
    }

    @Override
    protected void after() {
        _handle.stop();
        if (_copy) {
            try {
                delete(_data, true);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** The data folder the server reads. */
    public Path data() {
        return _data;
    }

    /** Puts the copy of the data back as the demo is, undoing the tests' changes. */
    public void restoreData() throws IOException {
        delete(_data, false);
        try (Stream<Path> files = Files.walk(demo())) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = _data.resolve(demo().relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to);
                }
            }
        }
    }

    private static void delete(Path folder, boolean itself) throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                if (itself || !file.equals(folder)) {
                    Files.delete(file);
                }
            }
        }
    }

    /** Replaces text in a file of the copy, as a producer publishing a change, e.g. edit("service.json", "3600000", "1000"). */
    public void edit(String file, String from, String to) throws IOException {
        Path path = _data.resolve(file);
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        assertTrue(from + " in " + file, text.contains(from));
        Files.write(path, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** Removes a file from the copy, e.g. to make the server answer 404 for it. */
    public void remove(String file) throws IOException {
        Files.delete(_data.resolve(file));
    }

    /** The server gone for a while (see restart). */
    public void stop() {
        _handle.stop();
    }

    /** Listens again on the same port after stop(), remembering what the server was sent. */
    public void restart() throws IOException {
        _handle = _handle.restart();
    }

    // What the server was sent, and network conditions: see StandInServer.Handle.

    public int port() {
        return _handle.port();
    }

    public String baseUrl() {
        return _handle.baseUrl();
    }

    public List<String> requests() {
        return _handle.requests();
    }

    public List<Map<String, Object>> loggedEvents() {
        return _handle.loggedEvents();
    }

    public List<Map<String, Object>> pushRegistrations() {
        return _handle.pushRegistrations();
    }

    public void holdRequests(String pathRegex) {
        _handle.holdRequests(pathRegex);
    }

    public int heldRequests() {
        return _handle.heldRequests();
    }

    public void releaseRequests() {
        _handle.releaseRequests();
    }

    public void cutNextResponse(String pathRegex, int bytes) {
        _handle.cutNextResponse(pathRegex, bytes);
    }
}
