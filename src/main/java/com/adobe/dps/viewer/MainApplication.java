/*
 * Application entry point that sets up process-wide services and exposes them through static
 * accessors. onCreate stores the context and the instance, starts Firebase and then calls init.
 * init builds the Dagger graph from getModules, caches EntityFactory and SettingsService, loads
 * the delivery endpoint in the background, runs the viewer upgrade, and configures auth, fonts and
 * NewRelic. The static resource getters read through the stored context, so they work only after
 * onCreate has set it. getPublication loads or creates the publication reference the first time it
 * is called and keeps it for later calls.
 */
package com.adobe.dps.viewer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIMSEnvironment;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.adobe.dps.viewer.analytics.AnalyticsAppEvents;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.Publication;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.persistence.UpgradeHelper;
import com.adobe.dps.viewer.utils.PerformanceLogger;
import com.adobe.dps.viewer.utils.Version;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.newrelic.agent.android.NewRelic;

import dagger.ObjectGraph;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/**
 * The class also implements the Creative SDK credentials interface, so the SDK reads the client id
 * and secret from it.
 */
public class MainApplication extends Application implements IAdobeAuthClientCredentials {

    // Constants
    // Minimum format version that can be parsed
    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1 , 7);

    // Static fields
    private static boolean _isFirstActivityLaunch = true;
    /**
     * The static resource getters depend on this field; it stays null until onCreate runs.
     */
    private static Context _context;
    private static MainApplication _application;
    /**
     * These two are filled from the graph in init, and getPublication and getClientSecret depend
     * on them.
     */
    private static EntityFactory _entityFactory;
    /**
     * Cached reference, read and written only inside the class-synchronized getPublication and
     * setPublication.
     */
    private static UnversionedReference<Publication> _publication;
    private static SettingsService _settingsService;
    private static Activity _currentActivity;

    /**
     * The graph is built once in init, and getApplicationGraph returns null before that.
     */
    private ObjectGraph _graph;

    @Override
    public void onCreate() {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "App launched");

        // The context is stored before isPerformance and init run, because both read resources
        // through getAppContext.
        _context = getApplicationContext();
        _application = this;

        // Initialize Firebase
        try {
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(getString(R.string.google_app_id)) // Required for Analytics.
                    .setApiKey(getString(R.string.google_api_key)) // Required for Auth.
                    .setDatabaseUrl(getString(R.string.firebase_database_url))
                    .setStorageBucket(getString(R.string.storage_bucket))
                    .build();
            FirebaseApp.initializeApp(getApplicationContext(), options);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }

        if (isPerformance()) {
            PerformanceLogger.init(_context);
            PerformanceLogger.timeStamp("APP_LAUNCH", "App launched");
        }

        init();

        super.onCreate();
    }

    protected void init() {
        // injectStatics also fills the static @Inject fields of classes that the modules list for
        // static injection.
        _graph = ObjectGraph.create(getModules().toArray());
        _graph.injectStatics();

        _entityFactory = getApplicationGraph().get(EntityFactory.class);
        _settingsService = getApplicationGraph().get(SettingsService.class);
        // load the delivery endpoint in the background
        getApplicationGraph().get(BackgroundExecutor.class).execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The result is discarded and an IOException is swallowed, so a failed load
                    // never stops startup.
                    _settingsService.getDeliveryEndpoint();
                } catch (IOException iox) {
                    // ignored
                }
            }
        });

        // Upgrade the app if needed
        getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();

        // Listen on all activities
        getApplicationGraph().get(AnalyticsAppEvents.class).activityCreated(this);

        // Adobe Auth
        if (isPreflight() && !_settingsService.isProduction()) {
            // Only preflight builds with a non-production setting switch auth to the stage US
            // environment, and the shared context holder is set before the environment.
            AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().setApplicationContext(getApplicationContext());
            AdobeAuthIdentityManagementService.getSharedInstance().setEnvironment(AdobeAuthIMSEnvironment.AdobeAuthIMSEnvironmentStageUS);
        }

        if (isPreflight()) {
            AdobeCSDKFoundation.initializeCSDKFoundation(getApplicationContext());
        }

        // Initialize Calligraphy for default fonts
        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setFontAttrId(R.attr.fontPath).build())).build());
        String newRelicToken = getNewRelicToken();
        if (newRelicToken != null) {
            DpsLog.i(DpsLogCategory.SETTINGS, "Starting NewRelic");

            if (isPerformance())
                PerformanceLogger.startTimeStamp("NEW_RELIC", "NewRelic init");

            // NewRelic is tagged with the viewer version and runs with interaction tracing and its
            // own logging turned off; in performance builds the start is timed by
            // PerformanceLogger.
            NewRelic.withApplicationToken(newRelicToken).withApplicationVersion(getViewerVersion()).withInteractionTracing(false).withLoggingEnabled(false).start(this);

            if (isPerformance())
                PerformanceLogger.endTimeStamp("NEW_RELIC", "NewRelic init");
        }
        int sdkVersion = Build.VERSION.SDK_INT;
    }

    /**
     * Subclasses can override this to supply other modules; the list is turned into the array that
     * ObjectGraph.create takes.
     */
    protected List<Object> getModules() {
        return Arrays.asList(new Object[]{new ApplicationModule(this)});
    }

    public static Context getAppContext() {
        return _context;
    }

    public static Activity getCurrentActivity() {
        return _currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", activity);
        _currentActivity = activity;
    }

    /**
     * Synchronized on the class, so concurrent callers share a single load. It first looks up the
     * reference by id "urn:" plus the project id, so project id abc gives "urn:abc", while holding
     * DATABASE_LOCK; a SQLException is logged and treated as not found. If nothing is found, it
     * creates a Publication from the project id and href, persists it in the background and wraps
     * it in a reference that is cached for later calls.
     */
    public synchronized static UnversionedReference<Publication> getPublication() {
        if (_publication == null) {
            // try to load the unversioned reference
            String urn = "urn:" + _settingsService.getProjectId();
            synchronized (UnversionedReference.DATABASE_LOCK) {
                try {
                    _publication = UnversionedReference.getDao().queryForId(urn);
                } catch (SQLException sqx) {
                    DpsLog.e(DpsLogCategory.DATABASE, sqx, "Unable to load unversioned Publication reference from database");
                }
            }

            if (_publication == null) {
                Publication entity = _entityFactory.createPublication(_settingsService.getProjectId(),
                        _settingsService.getPublicationHref());
                entity.backgroundPersist();
                _publication = _entityFactory.getOrCreateUnversionedReference(entity.getEntityId(),
                        entity);
            }
        }
        return _publication;
    }

    public synchronized static void setPublication(UnversionedReference<Publication> publication) {
        UnversionedReference<Publication> ref = publication;
        // Auto-update is turned on and the reference is persisted before it replaces the cached
        // one; a null argument throws here.
        ref.setTryAutoUpdate(true);
        ref.backgroundPersist();
        _publication = ref;
    }

    public static MainApplication getApplication() {
        return _application;
    }

    /**
     * Convenience method to get a resource string
     */
    public static String getResourceString(int resourceId) {
        // This needs onCreate to have run, because getAppContext is null before that.
        return getAppContext().getResources().getString(resourceId);
    }

    // Getters
    public ObjectGraph getApplicationGraph() {
        return _graph;
    }

    public static boolean getIsFirstActivityLaunch() {
        return _isFirstActivityLaunch;
    }

    public static void setIsFirstActivityLaunch(boolean isFirstActivityLaunch) {
        _isFirstActivityLaunch = isFirstActivityLaunch;
    }

    @Override
    public String[] getAdditionalScopesList() {
        // null means no scopes are requested beyond the default ones.
        return null;
    }

    @Override
    public String getClientID() {
        return "YOUR_CLIENT_ID";
    }

    @Override
    public String getClientSecret() {
        String clientSecret;
        // This reads _settingsService, so calling it before init throws a NullPointerException.
        if (_settingsService.isProduction()) {
            clientSecret = "YOUR_PRODUCTION_CLIENT_SECRET";
        } else {
            clientSecret = "YOUR_STAGE_CLIENT_SECRET";
        }
        return clientSecret;
    }

    @Override
    public String getRedirectURI() {
        return null;
    }

    /**
     * Preflight build.
     *
     * @return If this is a preflight build
     */
    public static boolean isPreflight() {
        // These flags and strings come from compiled resources and do not change while the app
        // runs.
        return getAppContext().getResources().getBoolean(R.bool.isPreflight);
    }

    public static boolean isPerformance() {
        return getAppContext().getResources().getBoolean(R.bool.isPerformance);
    }

    public static String getViewerVersion() {
        return getAppContext().getResources().getString(R.string.viewerVersion);
    }

    static String getNewRelicToken() {
        return getAppContext().getResources().getString(R.string.newRelicToken);
    }

    public static String getGitHash() {
        return getAppContext().getResources().getString(R.string.gitHash);
    }

    public static boolean isTablet() {
        return getAppContext().getResources().getBoolean(R.bool.isTablet);
    }
}
