/*
 * Drives the viewer's developer entry points under Robolectric against one local DemoServer, which
 * a class rule shares across every test. Each test launches the collection activity with a
 * sideload folder or a preview-server address and checks which pages its shown web views were
 * handed. Others toggle a flag in the test activity and deliver the intents that reach the test
 * service, run a test download, or read the event the logging endpoint receives after a refused
 * operation. A JVM-wide proxy selector, installed before the tests and restored after them, sends
 * one external download host's connections to the local server. Helpers poll the view tree until a
 * condition holds, because loads finish asynchronously.
 */
package com.adobe.dps.viewer.developer;

import static com.adobe.dps.viewer.ViewerTestSupport.launcherIntent;
import static com.adobe.dps.viewer.ViewerTestSupport.pause;
import static com.adobe.dps.viewer.ViewerTestSupport.runStartedServices;
import static com.adobe.dps.viewer.ViewerTestSupport.shown;
import static com.adobe.dps.viewer.ViewerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.placeholder.TestActivity;
import com.adobe.dps.viewer.placeholder.TestService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The developer paths the viewer offers: sideloaded article folders, articles from a preview
 * server, the test activity and the logging service (the performance build's debug menu and logs
 * are tested in its own build, performance.PerformanceBuildTest).
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperPathsTest {
    @ClassRule
    public static final DemoServer server = new DemoServer();
    /**
     * The JVM's default selector, captured before it is replaced: the custom selector hands every
     * other URI to it, and restoreProxies puts it back so later test classes see the default
     * again.
     */
    private static ProxySelector systemProxies;

    @BeforeClass
    public static void proxyTheTestFileHost() {
        // The test activity's downloads name a public test-file host; this network's proxy sends
        // that host's requests to the stand-in server.
        systemProxies = ProxySelector.getDefault();
        // ProxySelector.setDefault is process-wide, so until it is restored it covers every URL
        // connection made in this JVM, including those of the app code under test, not only this
        // class's own calls.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only this one host is redirected, by an exact string match on the URI's host;
                // any other host, and a URI with no host, falls through to the system selector.
                if ("download.thinkbroadband.com".equals(uri.getHost())) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port())));
                }
                return systemProxies.select(uri);
            }

            // Failures to reach the proxy are not recorded, and the selector keeps returning the
            // same single proxy.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @AfterClass
    public static void restoreProxies() {
        ProxySelector.setDefault(systemProxies);
    }

    /**
     * Adds one string extra to the shared launcher intent and returns the launched collection
     * activity; the extra picks the developer path, either sideload_dir or phonegapServer in the
     * tests below.
     */
    private static CollectionActivity launch(String extra, String value) {
        return ViewerTestSupport.launch(launcherIntent().putExtra(extra, value)).get();
    }

    /** The shown web views' titles (content descriptions) and the pages they were given to load. */
    private static List<String> articlePages(Activity activity) {
        List<String> pages = new ArrayList<>();
        for (WebView view : shown(activity.getWindow().getDecorView(), WebView.class)) {
            if (shadowOf(view).getLastLoadedUrl() != null) {
                pages.add(view.getContentDescription() + " " + shadowOf(view).getLastLoadedUrl());
            }
        }
        return pages;
    }

    @Test
    public void sideloadShowsTheArticleFoldersAndOpensThem() throws Exception {
        // Each article folder gets the manifest.xml and index.html copied from
        // stubs/server/demo/sideload. Files.copy fails if a target already exists, which a freshly
        // created temp directory rules out.
        Path folder = Files.createTempDirectory("sideload");
        for (String article : new String[] {"second-look", "first-look"}) {
            Files.createDirectories(folder.resolve(article));
            for (String file : new String[] {"manifest.xml", "index.html"}) {
                Files.copy(Paths.get("stubs/server/demo/sideload", article, file), folder.resolve(article).resolve(file));
            }
        }
        CollectionActivity activity = launch("sideload_dir", folder.toString());
        String first = "first-look " + Uri.fromFile(folder.resolve("first-look/index.html").toFile());
        // The expected entry joins the web view's content description, here the folder name, with
        // the file: URI of that folder's index.html.
        waitFor("the first folder's article", () -> articlePages(activity).contains(first));

        activity.navigateTo(Uri.parse("navto://relative/next"));
        String second = "second-look " + Uri.fromFile(folder.resolve("second-look/index.html").toFile());
        waitFor("the second folder's article", () -> articlePages(activity).contains(second));
    }

    @Test
    public void sideloadOfAMissingFolderShowsNoArticle() throws Exception {
        // A child of a fresh temp directory that is never created, so the path names nothing on
        // disk.
        CollectionActivity activity = launch("sideload_dir", new File(Files.createTempDirectory("sideload").toFile(), "gone").getPath());
        // A fixed pause rather than waitFor, because the check is for an absence: there is no
        // condition to wait on, only time for any loading to happen.
        pause(3000);
        assertEquals(List.of(), articlePages(activity));
        // A missing folder must leave the activity open rather than finish it.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void previewServerArticlesAreListedAndOpened() throws Exception {
        String previewServer = "127.0.0.1:" + server.port() + "/phonegap/demo";
        CollectionActivity activity = launch("phonegapServer", previewServer);
        // The first article that articles.json lists, titled "From the Archive", is loaded
        // straight from its folder URL on the preview server.
        String first = "From the Archive http://" + previewServer + "/archive/";
        waitFor("the first listed article", () -> articlePages(activity).contains(first));
        // Confirms the viewer fetched the article list from the path under the given server
        // address.
        assertTrue(server.requests().contains("GET /phonegap/demo/articles.json"));

        // What the article's web view loads from the preview server: the article's page.
        HttpURLConnection page = (HttpURLConnection) new URL("http://" + previewServer + "/archive/").openConnection();
        // Robolectric's WebView loads nothing, so the test fetches the URL itself to show that the
        // address the view was given serves an HTML page.
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
    }

    @Test
    public void previewServerDownShowsNoArticle() throws Exception {
        // Port 1 on the loopback address is expected to have nothing listening, so the preview
        // server cannot be reached.
        CollectionActivity activity = launch("phonegapServer", "127.0.0.1:1/phonegap/demo");
        pause(3000);
        assertEquals(List.of(), articlePages(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void testActivityTogglesItsFlagsAndRunsATestDownload() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The test activity is built directly from an explicit component intent rather than
        // through the launcher.
        TestActivity activity = Robolectric.buildActivity(TestActivity.class,
                new Intent().setClassName(app, TestActivity.class.getName())).setup().get();
        ActionBar tabs = activity.getSupportActionBar();

        // Tab 1 holds the flag check boxes and tab 2 the download rows. rowChild finds rows by
        // their label, so only these tab indexes tie the test to the layout's order.
        tabs.selectTab(tabs.getTabAt(1));
        CheckBox skipBrowsePage = (CheckBox) rowChild(activity, "SkipCollectionBrowsePage", CheckBox.class);
        // Checking the box stores the flag in the default shared preferences.
        // runStartedTestService then delivers whatever start the test service received.
        skipBrowsePage.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SkipCollectionBrowsePage", false));
        ServiceController<TestService> service = runStartedTestService(null);
        // The notification posted under this id carries the set flags as its title; with only this
        // flag set, the title is its constant name.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7357);
        assertEquals("SKIP_COLLECTION_BROWSE_PAGE", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Unchecking clears the preference. With no flag left, the next delivery must make the
        // service stop itself.
        skipBrowsePage.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SkipCollectionBrowsePage", true));
        // The controller from the first delivery is handed back to runStartedServices; the
        // assertion below reads isStoppedBySelf on the controller it returns.
        service = runStartedTestService(service);
        assertTrue("no flag set: the service stops", shadowOf(service.get()).isStoppedBySelf());

        tabs.selectTab(tabs.getTabAt(2));
        // The button and its label share the row labelled Download_6_5M; the label's text ends in
        // "(completed)" once the task is done.
        Button download = (Button) rowChild(activity, "Download_6_5M", Button.class);
        TextView label = (TextView) rowChild(activity, "Download_6_5M", TextView.class);
        download.performClick();
        waitFor("the test download", () -> label.getText().toString().endsWith("(completed)"));
        // The task writes under external storage, in TestDpsDownloadTask, and names the file after
        // the row.
        File file = new File(Environment.getExternalStorageDirectory(), "TestDpsDownloadTask/Download_6_5M.zip");
        // Whatever the row's name says, the file must hold exactly 5 × 1024 × 1024 = 5,242,880
        // bytes, the size of the 5MB.zip that the proxied request fetched from the local server.
        assertEquals(5 * 1024 * 1024, file.length());
        assertTrue(server.requests().contains("GET /5MB.zip"));
        // Once the task has finished, the button reads "Download" again.
        assertEquals("Download", download.getText().toString());
    }

    /** The first view of the type in the shown list row whose label is the given text. */
    private static View rowChild(Activity activity, String label, Class<? extends View> type) {
        // A one-element array, because the lambda cannot assign a local variable; it carries the
        // match out of the polling condition.
        View[] found = {null};
        waitFor("the row " + label, () -> {
            for (View v : shown(activity.getWindow().getDecorView(), View.class)) {
                // A label is a TextView that is not a Button (Button extends TextView), so a
                // button whose own text equals the label is skipped. contentEquals compares
                // against the CharSequence as it is.
                if (v instanceof TextView && !(v instanceof Button) && label.contentEquals(((TextView) v).getText())) {
                    // Expects the label's parent to be the row's ViewGroup; any other parent type
                    // makes this cast throw.
                    ViewGroup row = (ViewGroup) v.getParent();
                    for (int i = 0; i < row.getChildCount(); i++) {
                        // Takes the first child of the type in child order. When the type is
                        // TextView, the label itself, or any earlier TextView such as a Button,
                        // can be the match.
                        if (type.isInstance(row.getChildAt(i))) {
                            found[0] = row.getChildAt(i);
                            return true;
                        }
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /** Hands the intents sent to the test service to it, as the system would. */
    private static ServiceController<TestService> runStartedTestService(ServiceController<TestService> service) {
        // A null result means no start of TestService was found, and the assertion turns that into
        // a failure with its message.
        service = runStartedServices(TestService.class, service);
        assertNotNull("the test service was started", service);
        return service;
    }

    @Test
    public void aFailedOperationIsReportedToTheLoggingEndpoint() throws Exception {
        // A reader who bought nothing pins the home collection: its premium story is refused.
        CollectionActivity activity = ViewerTestSupport.launch(launcherIntent()).get();
        // Pinned once its browse page shows, when the collection holds its elements.
        waitFor("the home browse page and the pin button", () -> ViewerTestSupport.screenTexts(activity).contains("Welcome")
                && activity.findViewById(R.id.pin_circle_button) != null && activity.findViewById(R.id.pin_circle_button).isShown());
        // The tap is made only after the wait above has seen the pin button shown, since before
        // that the collection may not hold its elements yet.
        activity.findViewById(R.id.pin_circle_button).performClick();
        // Logged events arrive asynchronously, so this polls until an event whose data names the
        // premium article's contents path has been logged.
        waitFor("the refusal to be logged", () -> server.loggedEvents().stream().anyMatch(
                e -> String.valueOf(e.get("data")).contains("/article/premium/contents/")));
        // Picks out the events with the same test the wait used; findFirst takes the earliest such
        // event if more than one was logged.
        Map<String, Object> event = server.loggedEvents().stream()
                .filter(e -> String.valueOf(e.get("data")).contains("/article/premium/contents/")).findFirst().get();
        assertEquals("demo", event.get("accountId"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), event.get("appId"));
        // clientVersion must equal the installed package's versionName as the package manager
        // reports it.
        assertEquals(RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName, event.get("clientVersion"));
        assertNotNull(event.get("sessionId"));
        assertTrue(String.valueOf(event.get("code")), List.of("EntitlementError", "DownloadError").contains(event.get("code")));
        // Besides the path, the event's data must include the HTTP status 403; the assertion
        // messages above show the actual code and data when they differ.
        assertTrue(String.valueOf(event.get("data")), String.valueOf(event.get("data")).contains("403"));
    }
}
