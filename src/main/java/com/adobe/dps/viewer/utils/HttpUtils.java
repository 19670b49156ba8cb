/*
 * Builds OkHttp requests and service URLs. createRequestBuilder stamps each builder with client
 * identity, session id, request id and mode headers. The href methods fill {name} placeholders in
 * templates taken from the current publication or a collection. One session id is created lazily
 * and reused for the life of this singleton, while every builder gets a fresh request id. Other
 * helpers encode form parameters, add or replace headers, check Content-Type and read the Date
 * header.
 */
package com.adobe.dps.viewer.utils;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.Publication;
import com.adobe.dps.viewer.model.enums.EntityType;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * DPS api object wrapping OkHttp {@link Request} clients and factories.
 */
@Singleton
public class HttpUtils {
    /**
     * Reluctant match, so "{a}/{b}" yields the two names a and b instead of the single name
     * "a}/{b".
     */
    private final static Pattern _templatePattern = Pattern.compile("\\{(.+?)\\}");

    @Inject
    OkHttpClient _httpClient;

    @Inject
    public HttpUtils() {
        // The constructor asks the application graph to inject fields itself, so field injection
        // also happens for instances created with new.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }


    private String _sessionId = null;

    /**
     * Boxed so that "never set" (null) differs from false; getIsPreview reads null as false.
     */
    private Boolean _isPreview = null;

    public Request.Builder createRequestBuilder()
    {
        // Headers are computed for each builder, so every call gets a new request id, and
        // setIsPreview affects only builders created after it.
        return new Request.Builder()
                .headers(getDpsHeaders());
    }

    public OkHttpClient getHttpClient() {
        return _httpClient;
    }

    private Headers getDpsHeaders() {
        // Created on the first request and then kept, so all requests from this instance share one
        // session id.
        if (_sessionId == null) _sessionId = UUID.randomUUID().toString();
        String requestId = UUID.randomUUID().toString();

        Headers.Builder builder = new Headers.Builder()
                .add("x-dps-client-id", "viewer_android_google")
                .add("x-dps-client-version", MainApplication.getViewerVersion())
                .add("x-dps-client-session-id", _sessionId)
                .add("x-dps-client-request-id", requestId)
                .add("x-dps-edgeauth", "true");

        if (MainApplication.isPerformance())
            builder.add("Pragma",
                    "akamai-x-cache-on, akamai-x-cache-remote-on, akamai-x-check-cacheable, akamai-x-get-cache-key, akamai-x-get-extracted-values, akamai-x-get-nonces, akamai-x-get-ssl-client-session-id, akamai-x-get-true-cache-key, akamai-x-serial-no");

        if (getIsPreview())
            builder.add("x-dps-preview", "true");

        return builder.build();
    }

    /**
     * Joins pairs as name=value separated by &, each part UTF-8 form-encoded, and writes a null
     * value as empty. Example: [(q,"a b"),(n,null)] gives "q=a+b&n=". An empty list gives "".
     */
    public String encodeUrlParameters(List<NameValuePair> parameters)
    {
        StringBuilder sb = new StringBuilder();
        try {
            for (NameValuePair parameter : parameters) {
                String encodedName = URLEncoder.encode(parameter.name, "UTF-8");
                String encodedValue = parameter.value != null ? URLEncoder.encode(parameter.value, "UTF-8") : "";
                if (sb.length() > 0) sb.append("&");
                sb.append(encodedName).append("=").append(encodedValue);
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this path is not expected; it
            // returns "" rather than partial output.
            DpsLog.wtf(DpsLogCategory.UTILS, e);
            return "";
        }
        return sb.toString();
    }

    public void setIsPreview(boolean isPreview) {
        _isPreview = isPreview;
    }

    public void addMimeType(Request.Builder b, String mime)
    {
        if (mime!=null)
            b.addHeader("Accept", mime);
    }

    /** Validates the content type of the response.
     * @param response
     * @param mimeType
     */
    public boolean isContentTypeValid(Response response, String mimeType) {
        // The match is exact apart from case, so "application/json; charset=utf-8" does not match
        // "application/json". A null expected type always fails and is logged.
        String actualMime = response.header("Content-Type");
        if(mimeType != null && actualMime != null && actualMime.equalsIgnoreCase(mimeType)){
            return true;
        }else{
            DpsLog.e(DpsLogCategory.NETWORK, "HttpUtils.validateFromResponseHeader failed, " +
                    "expected=%s, actual=%s", mimeType, (actualMime == null ? "" : actualMime));
            return false;
        }
    }

    /**
     * Replaces each {name} with the URL-encoded value from urlParams; a missing or empty value
     * leaves nothing in its place. Example: "/e/{entityType}/{entityName}" with entityType=article
     * and entityName="a b" gives "/e/article/a+b".
     */
    public String expandTemplates(String template, Map<String, String> urlParams)
    {
        Matcher m = _templatePattern.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value = urlParams.get(name);

            try {
                // URLEncoder output holds no $ or \, which appendReplacement would otherwise read
                // as group references or escapes.
                m.appendReplacement(sb, !Strings.isNullOrEmpty(value) ? URLEncoder.encode(value, "UTF-8") : "");
            } catch (UnsupportedEncodingException e) {
                DpsLog.wtf(DpsLogCategory.UTILS, e);
                return "";
            }
        }
        // Copies the text after the last placeholder; without it, any trailing path or query is
        // lost.
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Returns null when the type or name is null. Without a deviceSegment, any {deviceSegment}
     * placeholder expands to empty. Views and filtered collections also get embed=all.
     */
    public String createGetEntityHref(EntityType entityType, String entityName, String deviceSegment) {
        if (entityType == null || entityName == null) return null;
        String href;
        Map<String, String> urlParams = new HashMap();
        urlParams.put("entityType", entityType.toEdsIdString().toLowerCase());
        urlParams.put("entityName", entityName);
        if (deviceSegment != null)
            urlParams.put("deviceSegment", deviceSegment);
        String getEntityHref = MainApplication.getPublication().getCurrent().getGetEntityHref();
        href = expandTemplates(getEntityHref, urlParams);

        if (entityType==EntityType.VIEW ||
                entityType==EntityType.FILTERED_COLLECTION) {
            href = includeEmbedAllParam(href);
        }
        return href;
    }

    public String createFindElementHref(Collection collection, EntityType entityType, String entityName) {
        if (collection == null || entityType == null || entityName == null) return null;

        final String findElementHref = collection.getFindElementHref();
        // A collection that lacks the template throws, whereas missing arguments return null.
        if (findElementHref == null)
            throw new IllegalArgumentException("findElementHref is not provided in Collection " + collection.getId());

        Map<String, String> urlParams = new HashMap();
        urlParams.put("entityType", entityType.toEdsIdString().toLowerCase());
        urlParams.put("entityName", entityName);

        String href = expandTemplates(findElementHref, urlParams);
        return href;
    }

    public String createSearchHref(String query) {
        String searchHref = MainApplication.getPublication().getCurrent().getSearchHref();
        Map<String, String> urlParams = new HashMap();
        urlParams.put("query", query);
        // embed is used only if the search template has an {embed} placeholder; keys with no
        // placeholder are ignored.
        urlParams.put("embed", "all");
        return expandTemplates(searchHref, urlParams);
    }

    public String createGetArticleProductIdsHref(String entityName) {
        String getArticleProductIdsHref = MainApplication.getPublication().getCurrent()
                .getGetArticleProductIdsHref();
        // Publications without this template yield null, so callers can tell the request is
        // unavailable.
        if (getArticleProductIdsHref == null) {
            return null;
        }

        Map<String, String> urlParams = new HashMap();
        urlParams.put("entityName", entityName);
        return expandTemplates(getArticleProductIdsHref, urlParams);
    }

    /**
     * Puts embed=all first in an existing query, e.g. "/v?x=1" becomes "/v?embed=all&x=1", and
     * "/v" becomes "/v?embed=all". A query that already contains embed=all is left as is.
     */
    public String includeEmbedAllParam(String href) {
        if (href.contains("?")) {
            if (!href.contains("embed=all")) {
                href = href.replace("?", "?embed=all&");
            }
        } else {
            href = href + "?embed=all";
        }
        return href;
    }

    private boolean getIsPreview() {
        if (_isPreview == null) {
            return false;
        }
        return _isPreview;
    }

    /**
     * addHeader keeps existing values of the same name, so repeated names send several values.
     */
    public void addHeaders(Request.Builder b, List<NameValuePair> headers)
    {
        if (headers!=null)
            for (NameValuePair nvp : headers)
                b.addHeader(nvp.name, nvp.value);
    }

    /**
     * header replaces every existing value of that name, which lets callers override the default
     * DPS headers set by createRequestBuilder.
     */
    public void setHeaders(Request.Builder b, List<NameValuePair> headers)
    {
        if (headers!=null)
            for (NameValuePair nvp : headers)
                b.header(nvp.name, nvp.value);
    }

    public long getMillisecondsFromDateHeader(Response response) {
        Date date = response.headers().getDate("Date");
        // -1 stands for an absent or unparseable Date header, since getDate returns null in both
        // cases.
        if (date == null) return -1;
        return date.getTime();
    }

    public static boolean isHttpSuccessful(int code) {
        // Only 2xx counts as success; 3xx responses, including 304, return false.
        return code >= 200 && code < 300;
    }
}
