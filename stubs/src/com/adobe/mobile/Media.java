/*
 * Stand-in for com.adobe.mobile.Media of the analytics SDK (the library itself can't be had): media
 * sessions opened by name, with play and stop offsets in seconds; each call is tracked as a "media"
 * hit, and close reports the time played, the milestones passed and whether the item completed.
 */
package com.adobe.mobile;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Open items live only in this process's static map, keyed by name, and every call ends as an
 * in-memory hit through MobileState.record, unlike the real SDK, which sends media tracking to the
 * analytics server.
 */
public final class Media {

    /** Receives the state of an open item on each tracking call. */
    public interface MediaCallback<T> {
        void call(T item);
    }

    private static final class Session {
        final MediaSettings settings;
        double playOffset = -1;
        double maxOffset = 0;
        double timePlayed = 0;

        Session(MediaSettings settings) {
            this.settings = settings;
        }
    }

    private static final Map<String, Session> _sessions = new HashMap<>();

    private Media() {
    }

    public static MediaSettings settingsWith(String name, double length, String playerName, String playerID) {
        MediaSettings settings = new MediaSettings();
        settings.name = name;
        settings.length = length;
        settings.playerName = playerName;
        settings.playerID = playerID;
        return settings;
    }

    /**
     * Opens a session for settings.name, replacing one of the same name. The callback (the app
     * passes none) is not called: this stand-in reports through the tracked hits only.
     */
    public static void open(MediaSettings settings, MediaCallback callback) {
        if (settings == null || settings.name == null) {
            Log.w(MobileState.LOG_TAG, "Media.open: no settings or no name");
            return;
        }
        Session session = new Session(settings);
        synchronized (_sessions) {
            _sessions.put(settings.name, session);
        }
        track("open", session, 0);
    }

    public static void play(String name, double offset) {
        Session session = get(name, "play");
        if (session == null) {
            return;
        }
        synchronized (_sessions) {
            session.playOffset = offset;
            session.maxOffset = Math.max(session.maxOffset, offset);
        }
        track("play", session, offset);
    }

    public static void stop(String name, double offset) {
        Session session = get(name, "stop");
        if (session == null) {
            return;
        }
        synchronized (_sessions) {
            if (session.playOffset >= 0) {
                session.timePlayed += Math.max(0, offset - session.playOffset);
                session.playOffset = -1;
            }
            session.maxOffset = Math.max(session.maxOffset, offset);
        }
        track("stop", session, offset);
    }

    public static void close(String name) {
        Session session = get(name, "close");
        if (session == null) {
            return;
        }
        synchronized (_sessions) {
            _sessions.remove(name);
        }
        track("close", session, session.maxOffset);
    }

    static void closeAll() {
        synchronized (_sessions) {
            _sessions.clear();
        }
    }

    private static Session get(String name, String call) {
        synchronized (_sessions) {
            Session session = _sessions.get(name);
            if (session == null) {
                Log.w(MobileState.LOG_TAG, "Media." + call + ": no open item named " + name);
            }
            return session;
        }
    }

    private static void track(String call, Session session, double offset) {
        MediaSettings settings = session.settings;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("a.media.name", settings.name);
        data.put("a.media.playerName", settings.playerName);
        data.put("a.media.playerID", settings.playerID);
        data.put("a.media.length", settings.length);
        data.put("a.media.offset", offset);
        synchronized (_sessions) {
            data.put("a.media.timePlayed", session.timePlayed);
            if ("close".equals(call)) {
                List<Integer> passed = milestonesPassed(settings, session.maxOffset);
                data.put("a.media.milestones", passed);
                boolean complete;
                if (settings.segmentByMilestones && settings.milestones != null && !settings.milestones.isEmpty()) {
                    complete = passed.size() == settings.milestones.split(",").length
                            && session.maxOffset >= settings.length - settings.completeCloseOffsetThreshold;
                } else {
                    complete = session.maxOffset >= settings.length - settings.completeCloseOffsetThreshold;
                }
                data.put("a.media.complete", complete);
            }
        }
        MobileState.record("media", call, data);
    }

    private static List<Integer> milestonesPassed(MediaSettings settings, double maxOffset) {
        List<Integer> passed = new ArrayList<>();
        if (settings.milestones == null || settings.length <= 0) {
            return passed;
        }
        for (String milestone : settings.milestones.split(",")) {
            try {
                int percent = Integer.parseInt(milestone.trim());
                if (maxOffset * 100 >= percent * settings.length) {
                    passed.add(percent);
                }
            } catch (NumberFormatException e) {
                // not a milestone
            }
        }
        return passed;
    }
}
