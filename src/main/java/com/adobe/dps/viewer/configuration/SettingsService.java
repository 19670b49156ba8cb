/*
 * Serves app settings read once from LocalSettingsReader as a string map, with typed getters that
 * parse those strings, and builds service endpoints and delivery URLs from the endpoint map that
 * ConfigurationService returns for the URL under "Endpoints/ConfigurationService". Construction
 * registers a network-change handler and queues a background endpoint refresh. Once a refresh
 * succeeds while online, the handler unregisters itself, so later network changes stop triggering
 * fetches. The preview and push flags are computed on first use and then cached. Methods that call
 * getEndpoints declare IOException, while the cached variants only read endpoints that were
 * already fetched.
 */
package com.adobe.dps.viewer.configuration;

import android.content.Context;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.model.enums.Marketplace;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.BackdoorUtils;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance, so the cached preview and push flags and the network handler registration
 * exist only once.
 */
@Singleton
public class SettingsService {

    private LocalSettingsReader _localSettingsReader;
    private ConfigurationService _configurationService;
    private BackgroundExecutor _backgroundExecutor;
    /**
     * Read once in the constructor and never replaced; the getters cast each value to String.
     */
    private Map<String, Object> _settings;
    /**
     * Both Boolean caches use null to mean "not computed yet".
     */
    private Boolean _isPreview = null;
    private Boolean _isPushEnabled = null;

    private NetworkUtils _networkUtils;
    private HttpUtils _httpUtils;
    private PreferencesService _preferencesService;

    @Inject
    public SettingsService(LocalSettingsReader localSettingsReader, BackgroundExecutor backgroundExecutor,
                           NetworkUtils networkUtils, BackdoorUtils backdoorUtils,
                           ConfigurationService configurationService, HttpUtils httpUtils,
                           PreferencesService preferencesService) {

        _localSettingsReader = localSettingsReader;
        _configurationService = configurationService;
        _networkUtils = networkUtils;
        _backgroundExecutor = backgroundExecutor;
        _httpUtils = httpUtils;
        _preferencesService = preferencesService;

        // Settings must be loaded before the isPreview call at the end of the constructor, which
        // reads them.
        _settings = _localSettingsReader.getSettings();

        // Listen for network changes so that we can re-fetch the endpoints
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
        // The handler is registered before the refresh is queued. A refresh that succeeds at once
        // can then remove it; had it been added afterwards, it would stay registered for good.
        _backgroundExecutor.execute(_refreshEndpointsRunnable);

        // Set the default value for preview into the HttpUtils
        _httpUtils.setIsPreview(isPreview());
    }

    public String getString(String key) {
        return (String) _settings.get(key);
    }

    public Integer getInteger(String key) {
        final String value = getString(key);
        // Ints.tryParse yields null for text that is not a decimal int, e.g. "42" gives 42, while
        // "abc" or "3000000000" gives null.
        return value != null ? Ints.tryParse(value) : null;
    }

    public Long getLong(String key) {
        final String value = getString(key);
        return value != null ? Longs.tryParse(value) : null;
    }

    public Boolean getBoolean(String key) {
        Boolean boolValue = null;
        final String value = getString(key);

        if (value != null) {
            // Only "true" or "false" in any letter case are recognised; "TRUE" gives true, "yes"
            // or "1" gives null.
            if ("true".equalsIgnoreCase(value)) {
                boolValue = true;
            } else if ("false".equalsIgnoreCase(value)) {
                boolValue = false;
            }
        }

        return boolValue;
    }

    public String getProjectId() {
        // In preflight mode the project id comes from the stored preference instead of the bundled
        // settings.
        if (MainApplication.isPreflight()) {
            return _preferencesService.getString("PreflightPublication");
        } else {
            return getString("ProjectId");
        }
    }

    public String getConfigurationServiceUrl() {
        return getString("Endpoints/ConfigurationService");
    }

    public String getDeliveryEndpoint() throws IOException {
        // The preview flag selects the "preview_edge" key over "edge" from the same endpoint map.
        if (isPreview()) {
            return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("preview_edge");
        } else {
            return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("edge");
        }
    }

    public String getCachedDeliveryEndpoint() {
        // Reads from getCachedEndpoints, so it declares no IOException; Map.get returns null when
        // the cached map lacks the chosen key.
        if (isPreview()) {
            return _configurationService.getCachedEndpoints().get("preview_edge");
        } else {
            return _configurationService.getCachedEndpoints().get("edge");
        }
    }

    public String getEntitlementEndpoint() throws IOException {
        // The entitlement, logging and auth getters differ only in the key read, "entitlement",
        // "logging" and "amas".
        return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("entitlement");
    }

    public String getLoggingEndpoint() throws IOException {
        return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("logging");
    }

    public String getAuthEndpoint() throws IOException {
        return _configurationService.getEndpoints(getConfigurationServiceUrl()).get("amas");
    }

    public boolean isProduction() {
        final String url = getConfigurationServiceUrl().toLowerCase();
        // The match is on substrings anywhere in the lowercased URL, so a URL containing "Stage"
        // in any letter case counts as non-production.
        return !(url.contains("stage") || url.contains("jupiter"));
    }

    public String getPublicationHref() {
        // For project id "abc" on a phone this gives
        // "/publication/abc?deviceSegment=phone_android".
        return "/publication/" + getProjectId() + "?deviceSegment=" + getSegmentName();
    }

    public String createDeliveryUrl(final String relativePath) throws IOException {
        if (relativePath == null || relativePath.isEmpty()) {
            throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
        }

        final String deliveryEndpoint = getDeliveryEndpoint();

        if (deliveryEndpoint == null) {
            throw new IllegalStateException("The app doesn't appear to have a delivery endpoint!");
        }

        return deliveryEndpoint + relativePath;
    }

    /**
     * Create a delivery url using the cached endpoints. This method can be
     * called on the UI thread since it won't make any network interactions
     * to get the delivery endpoint.
     *
     * @param relativePath the relative path to add to the delivery endpoint
     * @return the fully qualified url, or null if no delivery endpoint is cached
     */
    public String createDeliveryUrlOnUiThread(final String relativePath) {
        if (relativePath == null || relativePath.isEmpty()) {
            throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
        }

        final String deliveryEndpoint = getCachedDeliveryEndpoint();

        if (deliveryEndpoint == null) {
            return null;
        }

        return deliveryEndpoint + relativePath;
    }

    /**
     * Create a delivery url relative to a base url.
     * A relative path containing ":" is returned unchanged, a path starting with "/"
     * is appended to the delivery endpoint, and any other path is appended to the
     * directory part of the base url.
     *
     * @param base         the base url fragment
     * @param relativePath the relative path to add to the base url
     * @return the fully qualified url
     */
    public String createDeliveryUrl(final String base, final String relativePath) throws IOException {
        // appears to be a full url
        if (relativePath.contains(":")) {
            return relativePath;
        } else if (relativePath.startsWith("/")) {
            return createDeliveryUrl(relativePath);
        }

        // Keeps everything up to and including the last "/": base "x/y/manifest.xml" with path
        // "img.png" gives "x/y/img.png", and a base with no "/" gives just "img.png".
        final String baseDir = base.substring(0, base.lastIndexOf("/") + 1);
        return baseDir + relativePath;
    }

    public Marketplace getMarketplace() {
        Marketplace mp = Marketplace.NONE;
        try {
            final String mps = getString("Marketplace");
            // A missing key leaves mps null, and the resulting exception is caught below; any
            // value other than exactly "GooglePlay" also yields NONE.
            if (mps.equals("GooglePlay")) {
                mp = Marketplace.GOOGLE;
            }
        } catch (final Throwable ignored) {
            // fall through and return Marketplace.NONE
        }
        return mp;
    }

    public boolean isPreview() {
        // Computed once: preflight forces preview, otherwise a missing or unrecognised
        // ShowUnpublishedContent counts as false.
        if (_isPreview == null) {
            if (MainApplication.isPreflight()) {
                _isPreview = true;
            } else {
                _isPreview = getBoolean("ShowUnpublishedContent");
                _isPreview = (_isPreview == null) ? false : _isPreview;
            }
        }
        return _isPreview;
    }

    public boolean isPushEnabled() {
        // Cached after the first call, and it needs the application context for the resource
        // strings.
        if (_isPushEnabled == null) {
            final Context context = MainApplication.getAppContext();
            final Boolean pushEnabled = getBoolean("PushEnabled");

            // Push needs the setting plus real (non-placeholder) FCM sender and app ids
            final String senderId = context.getString(R.string.fcm_defaultSenderId);
            final String appId = context.getString(R.string.google_app_id);
            _isPushEnabled = pushEnabled != null && pushEnabled &&
                    !Strings.isNullOrEmpty(senderId) && !senderId.equals("PUT_FCM_SENDER_ID_HERE") &&
                    !Strings.isNullOrEmpty(appId) && !appId.equals("PUT_GOOGLE_APP_ID_HERE");
        }

        return _isPushEnabled;
    }

    public String getSegmentName() {
        // This value also becomes the deviceSegment query parameter in getPublicationHref.
        if (MainApplication.isTablet()) {
            return "tablet_android";
        }
        return "phone_android";
    }

    /**
     * When offline it does nothing and leaves the handler registered. An IOException also leaves
     * the handler in place, so the next network change retries; only a successful fetch
     * unregisters it.
     */
    private final Runnable _refreshEndpointsRunnable = new Runnable() {
        @Override
        public void run() {
            if (_networkUtils.isOnline()) {
                try {
                    _configurationService.getEndpoints(getConfigurationServiceUrl());
                    _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
                } catch (IOException ignored) {
                }
            }
        }
    };

    /**
     * Ignores the change details and queues a refresh on every network change it is dispatched
     * for.
     */
    private Signal.Handler<PropertyChange<NetworkUtils>> _networkChangeHandler
            = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> change) {
            _backgroundExecutor.execute(_refreshEndpointsRunnable);
        }
    };
}
