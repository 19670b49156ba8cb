package com.adobe.dps.viewer.configuration;

import android.content.SharedPreferences;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.NameValuePair;
import com.adobe.dps.viewer.utils.PerformanceLogger;
import com.adobe.dps.viewer.utils.SharedPreferencesFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Handles retrieving and storing the configuration.
 * 
 */
@Singleton
class ConfigurationService {

	@Inject
	HttpUtils _httpUtils;
	@Inject
	ConfigurationParser _configParser;
	@Inject
	SharedPreferencesFactory _sharedPreferencesFactory;

	private Map<String, String> _endpoints;

	/**
	 * Constructor for Dagger.
	 */
	@Inject
	public ConfigurationService() {
		// An empty map means "not loaded yet" to both getEndpoints and getCachedEndpoints.
		_endpoints = new ConcurrentHashMap<String, String>();
	}

	/**
	 * Gets current configuration from cache or from service if not available.
	 * 
	 * @param configurationUri
	 * @return Map of endpoints keyed by name.
	 */
	public synchronized Map<String, String> getEndpoints(String configurationUri) throws IOException {
		// The network is used only while nothing is in memory. Once filled, this method returns
		// the same data until refreshEndpoints is called.
		if (_endpoints.isEmpty()) {
			try {
				refreshEndpoints(configurationUri);
			} catch (IOException ex) {
				// A failed fetch is tolerated when SharedPreferences holds an earlier copy.
				// getCachedEndpoints loads that copy into _endpoints, so the return below yields
				// it.
				if (getCachedEndpoints().isEmpty()) {
					throw ex;
				}
			}
		}

		return _endpoints;
	}

	/**
	 * Checks the cache and only if not there fetches from store
	 * 
	 * @return List of endpoints.
	 */
	public Map<String, String> getCachedEndpoints() {
		if (_endpoints.isEmpty()) {
			SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences(
					"ConfigurationPrefs", 0);
			@SuppressWarnings("unchecked")
			Map<String, String> valueCache = (Map<String, String>) sharedPreferences.getAll();
			if (valueCache != null && !valueCache.isEmpty()) {
				_endpoints.putAll(valueCache);
			}
		}

		return _endpoints;
	}

	/**
	 * Fetches the endpoints from the configuration service and stores them.
	 * 
	 * @throws IOException
	 *             On error getting endpoints from the configuration service.
	 */
	public synchronized void refreshEndpoints(String configurationUri) throws IOException {
		Map<String, String> endpoints = null;
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Request");
		if (MainApplication.isPerformance())
		{
		    PerformanceLogger.startTimeStamp("CONFIG_REQUEST", "Configuration request" + PerformanceLogger.URL + configurationUri);    
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair("role", "viewer"));

		Request request = _httpUtils
				.createRequestBuilder().url(configurationUri + 
					"/1?" + _httpUtils.encodeUrlParameters(params)).get().build();
		Response response = _httpUtils.getHttpClient().newCall(request).execute();
		ResponseBody body = response.body();
		DpsLog.i(DpsLogCategory.PERFORMANCE,"Config Service Response");
		if (MainApplication.isPerformance())
		{
	        PerformanceLogger.endTimeStamp("CONFIG_REQUEST", "Configuration request" + PerformanceLogger.URL + configurationUri);	    
		}
		try {

			if (!response.isSuccessful()) {
				// A non-success status turns the response body text into the exception message.
				// The finally block still closes the body.
				throw new IOException(body.string());
			}

			endpoints = _configParser.parseViewerRoles(body.byteStream());
		} finally {
			if (body != null)
				body.close();
		}

		// Reached only after a successful parse, so a failed request never touches memory or disk.
		setEndpoints(endpoints);
	}

	/**
	 * Maintain the endpoints in memory and in disk.
	 */
	private synchronized void setEndpoints(Map<String, String> endpoints) {
		// If we have same endpoints we will not do anything.
		if (endpoints != null && endpoints.equals(_endpoints)) {
			return;
		}

		if (endpoints == null || endpoints.isEmpty()) {
			// An empty result is rejected so it cannot wipe the stored endpoints.
			throw new IllegalArgumentException("Endpoints shouldn't be null");
		}

		_endpoints = endpoints;
		SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences(
				"ConfigurationPrefs", 0).edit();
		// Cleared first so names no longer sent by the service do not remain on disk. apply()
		// below writes asynchronously.
		editor.clear();
		for (Map.Entry<String, String> entry : _endpoints.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.apply();
	}
}
