/*
 * Stand-in server (part of the stand-in for the publication's servers, see StandInServer):
 * what the services remember between requests, in memory: registered devices, their sign-in
 * associations, store receipts and metered previews, and what the logging and push endpoints
 * were sent.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class State {

    /** A signed-in account linked to a device through one integrator. */
    static final class Association {
        final String email;
        final String authToken;

        Association(String email, String authToken) {
            this.email = email;
            this.authToken = authToken;
        }
    }

    /** A device; the app may send it several requests at once, so its parts are concurrent. */
    static final class Device {
        final String id;
        volatile String userClientId;
        volatile long registeredAt;
        /** Keyed by project id, then integrator id. */
        final Map<String, Map<String, Association>> associations = new ConcurrentHashMap<>();
        /** Store product ids bought on this device, keyed by project id. */
        final Map<String, Set<String>> receipts = new ConcurrentHashMap<>();
        /** Content ids previewed under metering, keyed by project id and then period start. */
        final Map<String, Map<Long, Set<String>>> previews = new ConcurrentHashMap<>();

        Device(String id) {
            this.id = id;
        }

        Map<String, Association> associations(String projectId) {
            return associations.computeIfAbsent(projectId, k -> new ConcurrentHashMap<>());
        }

        Set<String> receipts(String projectId) {
            return receipts.computeIfAbsent(projectId, k -> ConcurrentHashMap.newKeySet());
        }

        Set<String> previews(String projectId, long periodStart) {
            return previews.computeIfAbsent(projectId, k -> new ConcurrentHashMap<>())
                    .computeIfAbsent(periodStart, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
        }
    }

    private final Map<String, Device> _devices = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> _logEvents = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, Object>> _pushRegistrations = Collections.synchronizedList(new ArrayList<>());

    /** The device with this id; a device known only from a valid ticket is taken up again. */
    Device device(String id) {
        return _devices.computeIfAbsent(id, Device::new);
    }

    /** The device most recently registered with this analytics id (the web sign-in's uuid). */
    Device deviceByUserClientId(String userClientId) {
        Device found = null;
        for (Device d : _devices.values()) {
            if (userClientId != null && userClientId.equals(d.userClientId)
                    && (found == null || d.registeredAt > found.registeredAt)) {
                found = d;
            }
        }
        return found;
    }

    void recordLogEvent(Map<String, Object> event) {
        _logEvents.add(event);
    }

    void recordPushRegistration(Map<String, Object> registration) {
        _pushRegistrations.add(registration);
    }

    List<Map<String, Object>> logEvents() {
        synchronized (_logEvents) {
            return new ArrayList<>(_logEvents);
        }
    }

    List<Map<String, Object>> pushRegistrations() {
        synchronized (_pushRegistrations) {
            return new ArrayList<>(_pushRegistrations);
        }
    }
}
