package com.adobe.dps.viewer;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.adobe.dps.viewer.analytics.metrics.ReferralMetrics;
import com.adobe.dps.viewer.auth.AuthenticationProvider;
import com.adobe.dps.viewer.content.overlays.AnimatorSetFactory;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.purchasing.GooglePurchasingService;
import com.adobe.dps.viewer.purchasing.PurchasingService;
import com.adobe.dps.viewer.utils.LoggingInterceptor;
import com.fasterxml.jackson.core.JsonFactory;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import javax.inject.Singleton;

import okhttp3.OkHttpClient;

/**
 * The application's Dagger module. It provides the platform and outside objects, and the bindings
 * for the types that have no injectable constructor. Every other type is bound by its own
 * $$InjectAdapter or by its @Inject constructor.
 * <p>
 * The injects and staticInjections lists are kept in ApplicationModule$$ModuleAdapter, as strings
 * and classes, because no annotation processor runs on this code.
 */
@Module(
    complete = false,
    library = true
)
public class ApplicationModule {

    private final MainApplication _application;

    public ApplicationModule(MainApplication application) {
        _application = application;
    }

    @Provides
    Context provideContext() {
        return _application;
    }

    @Provides
    Application provideApplication() {
        return _application;
    }

    @Provides
    MainApplication provideMainApplication() {
        return _application;
    }

    @Provides
    Resources provideResources() {
        return _application.getResources();
    }

    /**
     * Read from the application when it is injected, because the graph does not exist yet while
     * this module is being loaded.
     */
    @Provides
    ObjectGraph provideObjectGraph() {
        return _application.getApplicationGraph();
    }

    /**
     * The one client of the app. In performance builds each request is timed and logged; the
     * interceptor reads the connection, so it is a network interceptor.
     */
    @Provides @Singleton
    OkHttpClient provideOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (MainApplication.isPerformance()) {
            builder.addNetworkInterceptor(new LoggingInterceptor());
        }
        return builder.build();
    }

    @Provides @Singleton
    JsonFactory provideJsonFactory() {
        return new JsonFactory();
    }

    @Provides @Singleton
    PurchasingService providePurchasingService() {
        return new GooglePurchasingService();
    }

    @Provides @Singleton
    ReferralMetrics provideReferralMetrics() {
        return new ReferralMetrics();
    }

    @Provides
    AnimatorSetFactory provideAnimatorSetFactory() {
        return new AnimatorSetFactory();
    }

    /**
     * EntitlementService is a singleton, so sign-in and the entitlement checks share one state.
     */
    @Provides
    AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService) {
        return entitlementService;
    }
}
