/*
 * Reports client errors to a remote logging endpoint as an HTTP request whose details are carried
 * in URL query parameters. Callers either fill a LoggingServiceParameterBuilder or call the
 * detailed logClientEvent. That method turns its fields into one "key=value key=value" string and
 * passes it as data to the short logClientEvent, which adds the errorType description.
 * sendClientEventInBackground then queues sendClientEvent on the background executor, so callers
 * never block on the network. sendClientEvent does nothing if no endpoint is set. Otherwise it
 * adds fixed device and account parameters, sends the request synchronously, and records an
 * unsuccessful response or an IOException as a warning instead of throwing.
 */
package com.adobe.dps.viewer.logging;

import android.os.Build;

import com.adobe.dps.viewer.analytics.AnalyticsTracker;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.NameValuePair;
import com.adobe.dps.viewer.utils.UriUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A service for submitting log data. This service by default will log to
 * the URL defined in the settings data. A Subclass may override this logic
 * to change behavior (e.g. sending to a local service rather than a remote
 * URL).
 */
@Singleton public class LoggingService
{
    /**
     * These fields are set by the injection adapter right after construction. They must not be
     * used from the constructor, because they are still null there.
     */
    @Inject SettingsService _settingsService;
    @Inject DeviceUtils _deviceUtils;
    @Inject HttpUtils _httpUtils;
    @Inject AnalyticsTracker _analyticsTracker;
    @Inject BackgroundExecutor _backgroundExecutor;

    @Inject public LoggingService()
    {
    }

    /**
     * Each constant's toString returns its own name, and that string is sent as the "code" query
     * parameter.
     */
    public enum ClientEvent
    {
        ArticleDownloadStarted {
            public String toString() { return "ArticleDownloadStarted"; } },

        ArticleDownloadCompleted {
            public String toString() { return "ArticleDownloadCompleted"; } },

        ArticleDownloadError {
            public String toString() { return "ArticleDownloadError"; } },

        ArticleManifestError {
            public String toString() { return "ArticleManifestError"; } },

        ArticleParseError {
            public String toString() { return "ArticleParseError"; } },

        ArticleUpdateError {
            public String toString() { return "ArticleUpdateError"; } },

        DynamicBannerDownloadCompleted {
            public String toString() { return "DynamicBannerDownloadCompleted"; } },

        DynamicBannerDownloadStarted {
            public String toString() { return "DynamicBannerDownloadStarted"; } },

        DynamicBannerDownloadError {
            public String toString() { return "DynamicBannerDownloadError"; } },

        DynamicBannerManifestError {
            public String toString() { return "DynamicBannerManifestError"; } },

        DynamicBannerParseError {
            public String toString() { return "DynamicBannerParseError"; } },

        DownloadError {
            public String toString() { return "DownloadError"; } },

        EntitlementError {
            public String toString() {  return "EntitlementError"; } },

        EntitlementUpdateError {
            public String toString() { return "EntitlementUpdateError"; } },

        UpdateError {
            public String toString() { return "UpdateError"; } }
    }

    public enum ClientEventErrorType
    {
        xmlParse {
            public String toString() { return "xmlParse"; } },

        jsonParse {
            public String toString() { return "jsonParse"; } },

        entitlement {
            public String toString() { return "entitlement"; } },

        unexpectedResponse {
            public String toString() { return "unexpectedResponse"; } },

        failureResponse {
            public String toString() { return "failureResponse"; } },

        missingData{
            public String toString() { return "missingData"; } },

        extraction {
            public String toString() { return "extraction"; } }
    }

    public enum ClientEventUnderlyingReason
    {
        CannotParseResponse {
            public String toString() { return "CannotParseResponse"; } },

        RequestFailed {
            public String toString() { return "RequestFailed"; } },

        MD5Mismatch {
            public String toString() { return "MD5Mismatch"; } },

        ArticleSizeMismatch {
            public String toString() { return "ArticleSizeMismatch"; } },

        ArticleDownloadFailed {
            public String toString() { return "ArticleDownloadFailed"; } },

        CannotAddReceipt {
            public String toString() { return "CannotAddReceipt"; } },

        PurchaseFailed {
            public String toString() { return "PurchaseFailed"; } },

        CannotOpenPurchaseDialog {
            public String toString() { return "CannotOpenPurchaseDialog"; } },

        MissingPurchaseInfo {
            public String toString() { return "MissingPurchaseInfo"; } },

        WrongUserSignedIn {
            public String toString() { return "WrongUserSignedIn"; } },

        UserNotSignedIn {
            public String toString() { return "UserNotSignedIn"; } },

        PublisherQuotaExceeded {
            public String toString() { return "PublisherQuotaExceeded"; } },

        CannotContactStore {
            public String toString() { return "CannotContactStore"; } },

        CannotLoadArticle {
            public String toString() { return "CannotLoadArticle"; } }
    }

    /**
     * Each call returns a new builder bound to this service, so a separate builder is meant to be
     * used for each event.
     */
    public LoggingServiceParameterBuilder createLogBuilder()
    {
        return new LoggingServiceParameterBuilder(this);
    }

    /**
     * Sends event to backend about the error.
     * @param entityId - Entity Id of article or banner
     * @param clientEvent - Event that occurred (see ClientEvent enum)
     * @param clientEventErrorType - Error Type that occurred (see ClientEventErrorType enum)
     * @param data - String message to be added
     */

    public void logClientEvent(String entityId, ClientEvent clientEvent,
        ClientEventErrorType clientEventErrorType, String data)
    {
        // A null event gives a null code, and sendClientEvent then leaves the "code" parameter out
        // entirely.
        String code = clientEvent == null ? null : clientEvent.toString();
        Map<String, String> description = new HashMap<>();
        // The description holds only errorType. For jsonParse it comes out as
        // "errorType=jsonParse". For a null type it comes out as "", and the "description"
        // parameter is then dropped.
        description.put("errorType", clientEventErrorType == null ? null : clientEventErrorType.toString());
        sendClientEventInBackground(entityId, code, getKeyValuePairsString(description), data);
    }

    /**
     * All fields are public and optional. Any field left null is skipped when the payload is
     * turned into key=value text.
     */
    public static class ClientEventPayload
    {
        public String httpStatusCode;
        public String httpStatusString;
        public String message;
        public String requestUrl;
        public String entitlementTicket;

        public Map<String, String> getPropertiesMap()
        {
            // A new map is built on each call, so changes a caller makes to it don't affect the
            // payload.
            Map<String, String> description = new HashMap<>();
            description.put("httpStatusCode", httpStatusCode);
            description.put("httpStatusString", httpStatusString);
            description.put("message", message);
            description.put("requestUrl", requestUrl);
            description.put("entitlementTicket", entitlementTicket);

            return description;
        }
    }

    /**
     * Sends event to backend about the error.
     * @param entityId - Entity Id of article, issue or banner
     * @param clientEvent - Event that occurred (see ClientEvent enum)
     * @param clientEventErrorType - Error Type that occurred (see ClientEventErrorType enum)
     * @param integratorId - Integrator Id of article, issue or banner
     * @param articleId - Article Id of the article, issue or banner
     * @param responseSizeExpected - Expected response size
     * @param responseSizeActual - Actual response size
     * @param message - Message for logging
     * @param reason - Reason that happened for the error. This helps backend categorize the error better (Text for enum is sent as description)
     */
    public void logClientEvent(String entityId, ClientEvent clientEvent, ClientEventErrorType clientEventErrorType, String integratorId, String articleId, String responseSizeExpected, String responseSizeActual, String message, ClientEventUnderlyingReason reason, ClientEventPayload payload)
    {
        // HashMap gives no fixed order, so the pairs in the resulting string may come out in any
        // order. The key "underlayingReason" is sent spelled exactly as written here.
        Map<String, String> description = new HashMap<>();
        description.put("articleId", articleId);
        description.put("integratorId", integratorId);
        description.put("responseSizeActual", responseSizeActual);
        description.put("responseSizeExpected", responseSizeExpected);
        description.put("message", message);
        description.put("underlayingReason", reason == null ? null : reason.toString());
        String descriptionString = getKeyValuePairsString(description);

        // Payload pairs are added after a space. For example, message "x" with a payload
        // httpStatusCode of "404" gives "message=x httpStatusCode=404", though the order within
        // each group may vary.
        if (payload != null)
        {
            description = payload.getPropertiesMap();
            descriptionString += " " + getKeyValuePairsString(description);
        }
        // The combined string travels as the "data" parameter, while the "description" parameter
        // carries only the errorType pair built by the short overload.
        logClientEvent(entityId, clientEvent, clientEventErrorType, descriptionString);
    }

    /**
     * Sends the client event on the background thread.
     * @param entityId (Nullable)
     * @param code
     * @param description
     * @param data
     */

    protected void sendClientEventInBackground(final String entityId, final String code, final String description, final String data)
    {
        // The arguments are final so the task can capture them. The method returns once the task
        // is queued, so errors in the send never reach the caller.
        Runnable backgroundTask = new Runnable()
        {
            public void run()
            {
                sendClientEvent(entityId, code, description, data);
            }
        };
        _backgroundExecutor.execute(backgroundTask);
    }

    protected void sendClientEvent(String entityId, String code, String description, String data)
    {
        try
        {
            // A null or empty endpoint turns logging off without any warning, and the event is
            // simply dropped.
            String loggingEndpoint = _settingsService.getLoggingEndpoint();

            if (!Strings.isNullOrEmpty(loggingEndpoint))
            {
                // getDefaultQueryParams returns a new ArrayList on each call, so adding event
                // parameters to it here doesn't affect any other request.
                List<NameValuePair> defaultQueryParams = getDefaultQueryParams();
                // Each event parameter is added only when it is non-empty, so null and "" values
                // both leave their key out of the URL.
                if (!Strings.isNullOrEmpty(entityId))
                {
                    defaultQueryParams.add(new NameValuePair("entityId", entityId));
                }
                if (!Strings.isNullOrEmpty(code))
                {
                    defaultQueryParams.add(new NameValuePair("code", code));
                }
                if (!Strings.isNullOrEmpty(description))
                {
                    defaultQueryParams.add(new NameValuePair("description", description));
                }
                if (!Strings.isNullOrEmpty(data))
                {
                    defaultQueryParams.add(new NameValuePair("data", data));
                }
                // The path ends in "?", so the encoded parameter string is appended straight after
                // it to form the full query URL.
                String baseUrl = UriUtils.combinePathParts(loggingEndpoint, "/logClientEvent?");
                Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
                Request httpRequest = requestBuilder.url(baseUrl + _httpUtils.encodeUrlParameters(defaultQueryParams)).build();
                // execute blocks until the server replies or the call fails, and this is why the
                // call runs only on the executor thread.
                Response response = _httpUtils.getHttpClient().newCall(httpRequest).execute();

                // The body is never read. It is closed in the finally block so the connection is
                // released whether the response succeeded or failed.
                ResponseBody body = response.body();
                try {
                    if (!response.isSuccessful()) {
                        DpsLog.w(DpsLogCategory.LOGGING, "Unsuccessful response code [%d] received from logging server.", response.code());
                    }
                }
                finally {
                    if (body != null)
                        body.close();
                }

            }
        }
        catch (IOException e)
        {
            // Only IOException is caught here. Any other exception thrown while building or
            // sending the request leaves this method.
            DpsLog.w(DpsLogCategory.LOGGING, e,"Error while logging using logClientEvent");
        }
    }

    /**
     * Six identifying parameters are added in a fixed order, ahead of any event-specific ones:
     * client name, session id, OS release, app version, app id and account id.
     */
    protected List<NameValuePair> getDefaultQueryParams()
    {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new NameValuePair("clientId", _deviceUtils.getDeviceName()));
        nameValuePairs.add(new NameValuePair("sessionId", _analyticsTracker.getDeviceId()));
        nameValuePairs.add(new NameValuePair("clientOs", Build.VERSION.RELEASE));
        nameValuePairs.add(new NameValuePair("clientVersion", _deviceUtils.getMarketingVersion()));
        nameValuePairs.add(new NameValuePair("appId", _deviceUtils.getApplicationId()));
        nameValuePairs.add(new NameValuePair("accountId", _settingsService.getProjectId()));
        return nameValuePairs;
    }

    /**
     * Builds string of format key=value separated with a space
     * @param keyValuePairs
     * @return - key=value key2=value2
     */
    protected String getKeyValuePairsString(Map<String, String> keyValuePairs)
    {
        // Every non-null entry adds "key=value " with a trailing space, and the last space is cut
        // off at the end. For example, {a=1, b=null, c=2} gives "a=1 c=2 ", which becomes "a=1
        // c=2".
        String pairsStr = "";
        for (Map.Entry<String, String> entry : keyValuePairs.entrySet())
        {
            if(entry.getValue() != null)
            {
                pairsStr += String.format("%s=%s", entry.getKey(), entry.getValue()) + " ";
            }
        }
        // An empty map, or one whose values are all null, leaves pairsStr empty. The substring
        // step is then skipped and "" is returned.
        return (!Strings.isNullOrEmpty(pairsStr)) ? pairsStr.substring(0, pairsStr.length() - 1) : pairsStr;
    }
}
