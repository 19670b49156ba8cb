package com.adobe.dps.viewer.entitlement;

import com.adobe.dps.viewer.analytics.AnalyticsTracker;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.NameValuePair;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Provides sign in authentication functionality with a direct entitlement service.
 * 
 * @hide
 */
@Singleton
public class DirectEntitlementService
{
    @Inject
    HttpUtils _httpUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    DirectEntitlementParser _xmlParser;

    @Inject
    AnalyticsTracker _analyticsTracker;

    protected static final MediaType CONTENT_TYPE_XML = MediaType.parse("application/xml");

    @Inject
    public DirectEntitlementService()
    {
    }

    /**
     * Validates credentials with a direct entitlement service, returning a temporary access token.
     * 
     * @param entitlementUrl The direct entitlement service url.
     * @param username The user name/email address.
     * @param password The password.
     * @param appId The app id.
     * @return The response; its token is null if sign in could not be completed (check the HTTP response code).
     * @throws IOException On I/O.
     */
    public DirectEntitlementResponse getToken(String entitlementUrl, String username, String password, String appId) throws IOException
    {
        DirectEntitlementResponse result;
        String content;
        String fullUrl;
        OkHttpClient httpClient;
        Request request;
        Response response = null;
        ResponseBody responseBody = null;
        List<NameValuePair> parameters;

        // Empty credentials send no request. The caller gets code -1 and a null token.
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password))
        {
            // There's no credentials to check!
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
            return new DirectEntitlementResponse();
        }

        content = _xmlParser.createCredentialsPayload(username, password);

        // Build parameters

        parameters = new ArrayList<NameValuePair>();

        // Only app and device identifiers go in the query string, while the credentials travel in
        // the POST body. The service url should have no trailing slash, because one is added
        // before SignInWithCredentials.
        parameters.add(new NameValuePair("appId", appId));

        parameters.add(new NameValuePair("appVersion", _deviceUtils.getMarketingVersion()));

        parameters.add(new NameValuePair("uuid", _analyticsTracker.getDeviceId()));

        // Complete URL.

        fullUrl = String.format("%s/SignInWithCredentials?%s", entitlementUrl, _httpUtils.encodeUrlParameters(parameters));

        // Build request.

        request = _httpUtils.createRequestBuilder().url(fullUrl).post(RequestBody.create(CONTENT_TYPE_XML, content)).addHeader("Accept", CONTENT_TYPE_XML.toString()).build();

        // Send request.

        httpClient = _httpUtils.getHttpClient();

        // Blocks the calling thread until the server answers. A network failure throws IOException
        // to the caller.
        response = httpClient.newCall(request).execute();
        responseBody = response.body();

        // Starts as the default so a failed status still has an object to carry the code.
        result = new DirectEntitlementResponse();

        try
        {
            // Read response data.

            if (response.isSuccessful())
            {
                // On success the response code comes from the XML, so it can differ from the HTTP
                // status.
                result = _xmlParser.parseSignInResponse(responseBody.byteStream());
            }
            else
            {
                // Request failed.

                result.httpResponseCode = response.code();

                DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", response.code());
            }
        }
        finally
        {
            // The body is closed even when parsing throws.
            if (responseBody != null)
            {
                responseBody.close();
            }
        }

        // Ensures callers never receive null.
        if (result == null)
        {
            result = new DirectEntitlementResponse();
        }

        return result;
    }
}
