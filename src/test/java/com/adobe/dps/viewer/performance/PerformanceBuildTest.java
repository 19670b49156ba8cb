/*
 * Drives the performance build's collection screen through its toolbar menu and checks what the
 * debug items leave on disk. The first test lists the items in menu group 1 and writes the
 * performance log as XML text. It reads the network log as modified-UTF-8 records, then deletes
 * the log and disables logging, and checks that a later refresh adds no timings. The second test
 * pins the default time zone so that every timestamp must show a 24-hour afternoon hour. The third
 * opens the test activity from the drawer, switches on a setting and relaunches to find version
 * numbers in the card titles.
 */
package com.adobe.dps.viewer.performance;

import static com.adobe.dps.viewer.ViewerTestSupport.cardTitles;
import static com.adobe.dps.viewer.ViewerTestSupport.click;
import static com.adobe.dps.viewer.ViewerTestSupport.find;
import static com.adobe.dps.viewer.ViewerTestSupport.frames;
import static com.adobe.dps.viewer.ViewerTestSupport.launcherIntent;
import static com.adobe.dps.viewer.ViewerTestSupport.nextStartedActivity;
import static com.adobe.dps.viewer.ViewerTestSupport.shown;
import static com.adobe.dps.viewer.ViewerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.placeholder.TestActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The performance build (-Pperformance, isPerformance true): the debug menu with the performance
 * and network logs, and the drawer's test activity with its test settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PerformanceBuildTest {
    /**
     * Started once for the whole class; logged request URLs are compared with its base URL, and
     * its request count shows when a refresh has reached it.
     */
    @ClassRule
    public static final DemoServer server = new DemoServer();

    @Test
    public void performanceBuildLogsTimingsAndOffersTheDebugMenu() throws Exception {
        CollectionActivity activity = ViewerTestSupport.launch().get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        List<String> debugItems = new ArrayList<>();
        // Only group 1 items are collected, so the toolbar's ordinary items stay out of the
        // comparison; the list keeps menu order, which the assertion also checks.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 1) {
                debugItems.add(menu.getItem(i).getTitle().toString());
            }
        }
        assertEquals(List.of("Enable Performance Log", "Disable Performance Log", "Write Performance Log",
                "Delete Performance Log", "Write Network Log", "Write Code Coverage Data"), debugItems);

        File files = activity.getExternalFilesDir(null);
        File performanceLog = new File(files, "performance_log.xml");
        // Item 3 writes the performance log into the app's external files folder, which is read
        // straight after; performIdentifierAction must also report the item as handled.
        assertTrue(menu.performIdentifierAction(3, 0));
        String log = new String(Files.readAllBytes(performanceLog.toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("<action>APP_LAUNCH</action>"));
        assertTrue(log, log.contains("<action>NETWORK_REQUEST</action><description>Network Log</description><url>" + server.baseUrl() + "/edge/publication/demo"));
        // An end stamp of Empty would mark a timing that was started and never ended.
        assertFalse("every timing has an end: " + log, log.contains("<time_stamp_end>Empty</time_stamp_end>"));

        assertTrue(menu.performIdentifierAction(5, 0));
        List<String> records = new ArrayList<>();
        // The network log is a run of DataInput UTF records with no count in front, so records are
        // read until the stream runs out; the EOFException is the normal way out of the loop.
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(files, "network_log.txt")))) {
            while (true) {
                records.add(in.readUTF());
            }
        } catch (EOFException end) {
            // all records read
        }
        // startsWith is used because a record may carry more text after the URL.
        assertTrue(records.stream().anyMatch(r -> r.startsWith("Sending request " + server.baseUrl() + "/config/1?role=viewer")));
        assertTrue(records.stream().anyMatch(r -> r.startsWith("Received response for " + server.baseUrl() + "/config/1?role=viewer")));

        // Item 4 deletes the log file, and item 2 then turns timing off before a refresh that
        // would otherwise be timed.
        assertTrue(menu.performIdentifierAction(4, 0));
        assertFalse(performanceLog.exists());
        assertTrue(menu.performIdentifierAction(2, 0));
        int requests = server.requests().size();
        assertTrue(menu.performIdentifierAction(R.id.refresh_button, 0));
        // The refresh runs asynchronously; waiting for the server to see at least one more request
        // makes sure it has gone out before the log is written again.
        waitFor("the refresh's requests", () -> server.requests().size() > requests);
        assertTrue(menu.performIdentifierAction(3, 0));
        // Writing after the refresh still creates the file, since readAllBytes would throw
        // otherwise, but with no <logs> element, because nothing was timed while disabled.
        assertFalse("no timings once disabled", new String(Files.readAllBytes(performanceLog.toPath()), StandardCharsets.UTF_8).contains("<logs>"));

        // This build carries no coverage runtime: the item writes nothing and the app goes on.
        assertTrue(menu.performIdentifierAction(6, 0));
        assertFalse(new File(files, "coverage.ec").exists());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anAfternoonTimingIsStampedWithItsTwentyFourHourHour() throws Exception {
        // A zone in which it is now about 17:00, so every stamp of this run falls in 13..23.
        int offset = Math.floorMod(17 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 11, 24) - 11;
        // The default zone is process-wide, so it is saved here and restored in the finally block
        // for the tests that follow.
        TimeZone before = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
        try {
            CollectionActivity activity = ViewerTestSupport.launch().get();
            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            // Item 1 enables the performance log and item 4 deletes the file, as in the first
            // test, before the refresh is timed.
            assertTrue(menu.performIdentifierAction(1, 0));
            assertTrue(menu.performIdentifierAction(4, 0));
            int requests = server.requests().size();
            assertTrue(menu.performIdentifierAction(R.id.refresh_button, 0));
            waitFor("the refresh's requests", () -> server.requests().size() > requests);
            assertTrue(menu.performIdentifierAction(3, 0));
            String log = new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), "performance_log.xml").toPath()), StandardCharsets.UTF_8);
            // Only stamps that start with a digit are captured, which skips an end stamp written
            // as Empty; at least one must match so that the loop below checks something.
            Matcher stamps = Pattern.compile("<time_stamp_(?:start|end)>(\\d[^<]*)<").matcher(log);
            assertTrue(log, stamps.find());
            do {
                // Each stamp must be a date, then an hour from 13 to 23, then minutes, seconds and
                // milliseconds; a 12-hour format would show 01 to 11 here and fail.
                assertTrue(stamps.group(1), stamps.group(1).matches("\\d{4}-\\d\\d-\\d\\d (1[3-9]|2[0-3]):\\d\\d:\\d\\d\\.\\d{3}"));
            } while (stamps.find());
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void theDrawerOpensTheTestActivityWhoseSettingShowsTheCardsVersions() {
        CollectionActivity collection = ViewerTestSupport.launch().get();
        click(collection, "Open navigation drawer");
        frames(collection, 1000);
        click(collection, "Test Activity");
        // Robolectric records the started activity instead of launching it, so TestActivity is
        // built here from that same intent.
        Intent started = nextStartedActivity();
        assertEquals(TestActivity.class.getName(), started.getComponent().getClassName());
        TestActivity testActivity = Robolectric.buildActivity(TestActivity.class, started).setup().get();

        // The settings tab: its list's last rows, then the ShowBrowseEntityVersion row's check box.
        ActionBar tabs = testActivity.getSupportActionBar();
        tabs.selectTab(tabs.getTabAt(1));
        waitFor("the test settings", () -> !shown(testActivity.getWindow().getDecorView(), ListView.class).isEmpty());
        ListView settings = shown(testActivity.getWindow().getDecorView(), ListView.class).get(0);
        // ListView creates views only for rows on screen; scrolling to the last row brings the
        // ShowBrowseEntityVersion row into view so that find can reach it.
        settings.setSelection(settings.getCount() - 1);
        waitFor("the ShowBrowseEntityVersion row", () -> find(testActivity, "ShowBrowseEntityVersion") != null);
        // The found view is the row's label; its parent is the row, and the row's first check box
        // is the setting.
        ViewGroup row = (ViewGroup) find(testActivity, "ShowBrowseEntityVersion").getParent();
        shown(row, CheckBox.class).get(0).performClick();

        // The browse page's cards: each title ends with its entity's version number.
        CollectionActivity again = ViewerTestSupport.launch(launcherIntent()).get();
        waitFor("the cards with their versions", () -> cardTitles(again).stream().anyMatch(t -> t.startsWith("Welcome (")));
        for (String title : cardTitles(again)) {
            assertTrue(title, title.matches(".* \\(\\d+\\)"));
        }
    }
}
