/*
 * Attaches authorization to delivery HTTP requests and keeps each entity's edge auth token fresh.
 * Content and thumbnail fetches go through performHttpRequest, which asks fetchEdgeAuthToken for a
 * token cached on the entity. When none is usable, refreshEdgeAuthToken sends a HEAD request
 * signed by fetchMetadataEdgeAuthToken with entitlement or project access ticket headers, then
 * stores the token from the response headers on the entity. A 401 or 403 answered to a request
 * that carried a still-valid token invalidates that token and triggers one retry. Per-entity locks
 * serialize token lookup and refresh, so concurrent callers for one entity share a single refresh.
 */
package com.adobe.dps.viewer.entitlement;

import android.util.Base64;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.ViewerExceptionCode;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Banner;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.DynamicBanner;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.Publication;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.enums.AccessState;
import com.adobe.dps.viewer.operation.VersionedEntityMimeTypes;
import com.adobe.dps.viewer.operation.exceptions.DistributionException;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
public class EntitlementHelper {
    /**
     * Bundles the final URL, the unread response and the token sent with it; the response body
     * stays open, so the caller must close it, as refreshEdgeAuthToken does.
     */
    public static class TokenResponse {
        public final String requestUrl;
        public final Response response;
        public final EdgeAuthToken token;

        public TokenResponse(String requestUrl, Response response, EdgeAuthToken token) {
            this.requestUrl = requestUrl;
            this.response = response;
            this.token = token;
        }
    }

    // Entity to lock map.
    private final Map<Entity, Object> _entityLocks = new WeakHashMap<>();

    /**
     * Set by field injection after construction, so these are still null while the constructor
     * runs.
     */
    @Inject EntitlementService _entitlementService;
    @Inject NetworkUtils _networkUtils;
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject PreferencesService _preferencesService;
    @Inject VersionedEntityMimeTypes _versionedMimeTypes;

    @Inject
    public EntitlementHelper() {
    }

    /**
     * Thumbnail tokens accept any scope, and a refresh is attempted whether or not the device is
     * online.
     */
    public EdgeAuthToken fetchThumbnailEdgeAuthToken(Entity entity) {
        return fetchEdgeAuthToken(entity, null, true, false);
    }

    /**
     * For an Article this demands a token with contents scope; other entity types accept any
     * scope.
     */
    public EdgeAuthToken fetchContentEdgeAuthToken(Entity entity, Collection currentCollection) {
        return fetchEdgeAuthToken(entity, currentCollection, false, false);
    }

    /**
     * Same as the thumbnail variant, except that no refresh is attempted while the device is
     * offline.
     */
    public EdgeAuthToken fetchGlideThumbnailEdgeAuthToken(Entity entity) {
        return fetchEdgeAuthToken(entity, null, true, true);
    }

    /**
     * Adds signature, signing key id and access ticket headers for known product ids. An existing
     * entitlement is preferred; if it is missing or not an entitlement, entitlements are refreshed
     * once and read again, and only then does the project access ticket stand in.
     */
    public void addGetEntityHeaders(Request.Builder requestBuilder, List<String> productIdList)
            throws IOException, DistributionException {
        // Projects that require authentication are rejected before any header is added.
        if (_entitlementService.isAuthenticationRequired()) {
            throw new DistributionException(ViewerExceptionCode.ENTITLEMENT_ERROR,
                    "Authentication required project but code path unimplemented", null, null, -1);
        }

        Entitlement entitlement = _entitlementService.getExistingEntitlement(productIdList);
        if (entitlement == null || !entitlement.isEntitlement()) {
            _entitlementService.refreshEntitlements(productIdList);
            entitlement = _entitlementService.getExistingEntitlement(productIdList);
        }

        String signature;
        String signingKeyId;
        String ticket;
        if (entitlement != null && entitlement.isEntitlement()) {
            signature = entitlement.getSignature();
            signingKeyId = entitlement.getSigningKeyId();
            ticket = entitlement.getAccessTicket();
        } else {
            ensureProjectAccessTicket();
            ProjectAccessTicket projectAccessTicket = _entitlementService.getProjectAccessTicket();
            signature = projectAccessTicket.signature;
            signingKeyId = projectAccessTicket.signingKeyId;
            ticket = projectAccessTicket.ticket;
        }

        requestBuilder.addHeader(EntitlementService.SIGNATURE_HEADER, signature);
        requestBuilder.addHeader(EntitlementService.SIGNING_KEY_ID_HEADER, signingKeyId);
        // The ticket is sent as its UTF-8 bytes in Base64 with NO_WRAP, since a header value
        // cannot contain line breaks.
        requestBuilder.addHeader(EntitlementService.TICKET_HEADER,
                Base64.encodeToString(ticket.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    /**
     * Fetches the product ids that guard an article, signing the request as metadata for the
     * current publication. It returns an empty list when no href exists for the lookup, retries
     * once with a fresh token after a 401 or 403, and throws DistributionException with NOT_FOUND
     * for 404 and BAD_RESPONSE for any other failure.
     */
    public List<String> getArticleProductIds(String articleId) throws IOException, DistributionException {
        DpsLog.d(DpsLogCategory.DELIVERY, "Fetching article product ids for %s", articleId);

        final String hrefFormat = _httpUtils.createGetArticleProductIdsHref(articleId);
        // A null href yields an empty mutable list rather than null, so callers can iterate or add
        // without checks.
        if (hrefFormat == null) {
            // Not required.
            return new ArrayList<>();
        }

        String deliveryUrl = _settingsService.createDeliveryUrl(hrefFormat);
        Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
        requestBuilder.url(deliveryUrl);
        _httpUtils.addMimeType(requestBuilder, VersionedEntityMimeTypes.PRODUCT_IDS);

        // Product id lookups are authorized against the current publication, not against the
        // article itself.
        Entity entity = MainApplication.getPublication().getCurrent();
        final EdgeAuthToken edgeAuthToken = fetchMetadataEdgeAuthToken(requestBuilder, entity, null, false);

        Request request = requestBuilder.build();
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody responseBody = response.body();

        // The retry needs a new builder because fetchMetadataEdgeAuthToken adds headers to it. The
        // first body was already closed by shouldRetryWithNewAuthToken, and since
        // getValidEdgeAuthToken now rejects the invalidated token, the second request falls back
        // to project ticket headers.
        if (shouldRetryWithNewAuthToken(deliveryUrl, response, edgeAuthToken, entity)) {
            final Request.Builder retryRequestBuilder = _httpUtils.createRequestBuilder();
            retryRequestBuilder.url(deliveryUrl);
            _httpUtils.addMimeType(retryRequestBuilder, VersionedEntityMimeTypes.PRODUCT_IDS);
            final EdgeAuthToken retryEdgeAuthToken = fetchMetadataEdgeAuthToken(retryRequestBuilder, entity, null, false);
            request = retryRequestBuilder.build();
            response = _httpUtils.getHttpClient().newCall(request).execute();
            responseBody = response.body();
            // If we fail twice then log just so we know.
            if (isResponseEdgeAuthTokenFailure(response, retryEdgeAuthToken)) {
                DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed getArticleProductIds twice due to authentication. Response code %d. url=\"%s\", publication=\"%s\", scope=%s",
                        response.code(), deliveryUrl, entity.getId(), retryEdgeAuthToken.scope);
            }
        }

        // The finally block closes whichever body is current, so the stream given to the parser is
        // closed after parsing on success, and after its text is read on failure.
        try {
            if (!response.isSuccessful()) {
                DistributionException distributionException;
                // A 404 becomes NOT_FOUND so callers can tell a missing article from other
                // failures; in both cases the body text becomes the cause's message.
                if (response.code() == 404) {
                    distributionException = new DistributionException(ViewerExceptionCode.NOT_FOUND,
                            "Article product ids request failed",
                            new IOException(responseBody.string()),
                            request != null ? request.url().toString() : null,
                            response.code());
                } else {
                    distributionException = new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
                            "Article product ids request failed",
                            new IOException(responseBody.string()),
                            request != null ? request.url().toString() : null,
                            response.code());
                }
                throw distributionException;
            }

            return _entityParser.parseProductIds(responseBody.byteStream());
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }

    /**
     * The public variants differ only in the flags they pass on: basic requests get content
     * tokens, Glide requests get thumbnail tokens without offline refresh, metadata requests get
     * signed headers plus a MIME type, and all of them allow one retry.
     */
    public TokenResponse performBasicHttpRequest(String url, Entity entity, Collection currentCollection) throws IOException, DistributionException {
        return performHttpRequest(url, entity, currentCollection, true, false, false, null, false, null, false);
    }

    public TokenResponse performBasicHttpRequest(String url, Entity entity, Collection currentCollection, Map<String, String> additionalHeaders) throws IOException, DistributionException {
        return performHttpRequest(url, entity, currentCollection, true, false, false, null, false, additionalHeaders, false);
    }

    public TokenResponse performGlideHttpRequest(String url, Entity entity, Map<String, String> additionalHeaders) throws IOException, DistributionException {
        return performHttpRequest(url, entity, null, true, false, false, null, false, additionalHeaders, true);
    }

    public TokenResponse performMetadataHttpRequest(String url, Entity entity, String mimeType) throws IOException, DistributionException {
        return performHttpRequest(url, entity, null, true, true, false, mimeType, false, null, false);
    }

    /**
     * Builds and executes one request, authorizing it either with metadata headers or with an edge
     * auth token, then adds the extra headers. When tryAgain is set and the response shows a
     * rejected valid token, the token is invalidated and the whole method runs once more with
     * tryAgain false, so at most two requests are sent.
     */
    public TokenResponse performHttpRequest(String requestUrl,
                                            Entity entity,
                                            Collection currentCollection,
                                            boolean tryAgain,
                                            boolean metadataRequest,
                                            boolean isThumbnail,
                                            String mimeType,
                                            boolean head,
                                            Map<String, String> additionalHeaders,
                                            boolean glideRequest) throws IOException, DistributionException {
        Request.Builder requestBuilder = _httpUtils.createRequestBuilder();

        // HEAD is requested by refreshEdgeAuthToken, which reads only the response headers.
        if (head) {
            requestBuilder.head();
        }

        EdgeAuthToken edgeAuthToken;
        if (metadataRequest) {
            // Metadata requests carry either a valid token or the access ticket headers.
            edgeAuthToken = fetchMetadataEdgeAuthToken(requestBuilder, entity, currentCollection, isThumbnail);
            _httpUtils.addMimeType(requestBuilder, mimeType);
        } else {
            // Glide requests never attempt a token refresh while the device is offline.
            edgeAuthToken = glideRequest
            ? fetchGlideThumbnailEdgeAuthToken(entity)
            : fetchContentEdgeAuthToken(entity, currentCollection);
            // With no token the request goes out without authorization headers; a 401 or 403 then
            // triggers no retry, because a retry needs a valid token.
            if (edgeAuthToken != null) {
                _httpUtils.setHeaders(requestBuilder, edgeAuthToken.getHeaders());
            }
        }

        // Extra headers are added rather than set, so a name that is already present gains a
        // second value.
        if (additionalHeaders != null) {
            for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
                requestBuilder.addHeader(header.getKey(), header.getValue());
            }
        }

        Request request = requestBuilder.url(requestUrl).build();

        Response response = _httpUtils.getHttpClient().newCall(request).execute();

        // Example: a content GET returns 403 while its token is valid; the token is invalidated,
        // the body is closed, and the recursive call gets a fresh token and sends again with
        // tryAgain false, so a second 403 is only logged.
        if (tryAgain && shouldRetryWithNewAuthToken(requestUrl, response, edgeAuthToken, entity)) {
            final TokenResponse tokenResponse = performHttpRequest(requestUrl, entity, currentCollection, false, metadataRequest, isThumbnail, mimeType, head, additionalHeaders, glideRequest);
            // If we fail twice then log just so we know.
            if (isResponseEdgeAuthTokenFailure(tokenResponse.response, tokenResponse.token)) {
                DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed twice due to authentication. Response code %d. url=\"%s\", entity=\"%s\", scope=%s",
                        tokenResponse.response.code(), requestUrl, entity.getId(), tokenResponse.token.scope);
            }
            return tokenResponse;
        }

        // The URL recorded is taken from the built request, not the raw requestUrl string.
        return new TokenResponse(request.url().toString(), response, edgeAuthToken);
    }

    /**
     * Check for an authorization failure and if there is one then we invalidate the current token so that it is
     * fetched from the server again.
     * @return true if we should retry.
     */
    private boolean shouldRetryWithNewAuthToken(String requestUrl, Response response, EdgeAuthToken edgeAuthToken, Entity entity) {
        if (isResponseEdgeAuthTokenFailure(response, edgeAuthToken)) {
            // Invalidation flags this token object, so getValidEdgeAuthToken rejects it from now
            // on and the next lookup refreshes or falls back.
            edgeAuthToken.invalidate();
            DpsLog.w(DpsLogCategory.ENTITLEMENT, "Response code was %d. Invalidated the authentication token and retrying. url=\"%s\" entity=\"%s\", scope=%s",
                    response.code(), requestUrl, entity.getId(), edgeAuthToken.scope);
            // The rejected response is discarded in favor of a new request, so its body is closed
            // here.
            ResponseBody body = response.body();
            if (body != null) {
                body.close();
            }
            return true;
        }
        return false;
    }

    private boolean isResponseEdgeAuthTokenFailure(Response response, EdgeAuthToken edgeAuthToken) {
        // Only a failure while a token was sent and still counted as valid is blamed on the token;
        // a 500 or 404 never counts, and neither does any status when the token is absent or
        // invalidated.
        if (!response.isSuccessful() && edgeAuthToken != null && edgeAuthToken.isValid()) {
            final int code = response.code();
            if (code == 401 || code == 403) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses a valid 'EdgeAuthToken' if one exists and adds it as a header on the provided
     * request builder. Otherwise adds the signature, signing key id and access ticket headers
     * to the request builder.
     */
    private EdgeAuthToken fetchMetadataEdgeAuthToken(Request.Builder requestBuilder, Entity entity, Collection currentCollection, boolean isThumbnail)
            throws IOException, DistributionException {
        String signature = null;
        String signingKeyId = null;
        String ticket = null;
        EdgeAuthToken edgeAuthToken = null;
        // The headers depend on the entity type: a publication uses its cached token if valid, a
        // collection uses its own entitlement when entitled, and an article uses its cached token
        // or, in the case below, a combined entitlement.
        if (_entitlementService.isAuthenticationRequired()) {
            throw new DistributionException(ViewerExceptionCode.ENTITLEMENT_ERROR,
                    "Authentication required project but code path unimplemented", null, null, -1);
        } else if (entity instanceof Publication) {
            edgeAuthToken = getValidEdgeAuthToken(entity);
        } else if (entity instanceof com.adobe.dps.viewer.model.Collection) {
            com.adobe.dps.viewer.model.Collection collection = (com.adobe.dps.viewer.model.Collection)entity;
            if (collection.isEntitled()) {
                signature = collection.getEntitlement().getSignature();
                signingKeyId = collection.getEntitlement().getSigningKeyId();
                ticket = collection.getEntitlement().getAccessTicket();
            }
        } else if (entity instanceof Article) {
            Article article = (Article)entity;
            edgeAuthToken = getValidEdgeAuthToken(article, isThumbnail);
            // An article with no usable token gets entitlement headers only when isThumbnail is
            // set, a collection is given, and the article is PROTECTED, or METERED while metering
            // is off.
            if (edgeAuthToken == null && isThumbnail && currentCollection != null &&
                    (article.getAccessState() == AccessState.PROTECTED ||
                            (!_entitlementService.isMeteringEnabled() && article.getAccessState() == AccessState.METERED))) {
                // The entitlement is looked up by one concatenated list, with the collection's
                // product ids first and the article's after them.
                Entitlement entitlement = _entitlementService.getExistingEntitlement(Lists.newArrayList(
                        Iterables.concat(currentCollection.getProductIds(), article.getProductIds())));
                if (entitlement != null && entitlement.isEntitlement()) {
                    signature = entitlement.getSignature();
                    signingKeyId = entitlement.getSigningKeyId();
                    ticket = entitlement.getAccessTicket();
                } else {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't get required headers for article: %s", entity.getName());
                }
            }
        }

        // Fall back to the project access ticket when no entitlement applies.
        if (signature == null) {
            // The fallback runs whenever no entitlement set a signature, the publication case
            // included, and it throws if the project ticket still cannot be obtained.
            ensureProjectAccessTicket();
            ProjectAccessTicket projectAccessTicket = _entitlementService.getProjectAccessTicket();
            signature = projectAccessTicket.signature;
            signingKeyId = projectAccessTicket.signingKeyId;
            ticket = projectAccessTicket.ticket;
        }

        // A valid token replaces all three signed headers, so the token and the signed headers
        // never go out together.
        if (edgeAuthToken != null) {
            requestBuilder.addHeader("x-dps-edgeauth-token", edgeAuthToken.token);
        } else {
            requestBuilder.addHeader(EntitlementService.SIGNATURE_HEADER, signature);
            requestBuilder.addHeader(EntitlementService.SIGNING_KEY_ID_HEADER, signingKeyId);
            requestBuilder.addHeader(EntitlementService.TICKET_HEADER,
                    Base64.encodeToString(ticket.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }

        return edgeAuthToken;
    }

    /**
     * Refreshes project info only when no ticket is cached, and fails with ENTITLEMENT_ERROR if a
     * single refresh still leaves the ticket null.
     */
    private void ensureProjectAccessTicket() throws IOException, DistributionException {
        if (_entitlementService.getProjectAccessTicket() == null) {
            _entitlementService.refreshProjectInfo();
            if (_entitlementService.getProjectAccessTicket() == null) {
                throw new DistributionException(ViewerExceptionCode.ENTITLEMENT_ERROR,
                        "Couldn't fetch project access ticket", null, null, -1);
            }
        }
    }

    /**
     * Returns a valid EdgeAuthToken for the entity, refreshing it from the server if needed.
     */
    private EdgeAuthToken fetchEdgeAuthToken(Entity entity, Collection currentCollection, boolean forThumbnail, boolean skipOfflineRefresh) {
        // A null entity yields no token, and performHttpRequest then sends the request without
        // token headers.
        if (entity == null) {
            return null;
        }

        EdgeAuthToken edgeAuthToken = null;

        // Locking per entity makes threads asking for the same entity wait for one refresh, while
        // requests for other entities proceed in parallel.
        synchronized (getEntityLock(entity))
        {
            // Articles requested for content need a token with content scope.
            if (entity instanceof Article && !forThumbnail) {
                edgeAuthToken = getValidEdgeAuthToken(entity, true);
            } else {
                edgeAuthToken = getValidEdgeAuthToken(entity);
            }

            if (edgeAuthToken != null) {
                return edgeAuthToken;
            }

            // return the publication token instead for banners and shared resources
            if (entity instanceof Banner || entity instanceof DynamicBanner || entity instanceof SharedResource) {
                // Banners, dynamic banners and shared resources borrow the current publication's
                // token; the recursive call takes the publication's lock while this entity's lock
                // is still held.
                return fetchEdgeAuthToken(entity.getPublication().getCurrent(), null, forThumbnail, skipOfflineRefresh);
            }

            // When skipOfflineRefresh is false, the refresh is tried even offline; any exception
            // is logged and the result stays null.
            if (!skipOfflineRefresh || _networkUtils.isOnline()) {
                try {
                    // The flag is true only for an Article fetched for content, which lets the
                    // HEAD request qualify for combined entitlement headers in
                    // fetchMetadataEdgeAuthToken.
                    refreshEdgeAuthToken(entity, currentCollection, (forThumbnail || !(entity instanceof Article)) ? false : true);

                    edgeAuthToken = getValidEdgeAuthToken(entity);
                } catch (Exception e) {
                    DpsLog.e(DpsLogCategory.DELIVERY, e, "Failed to refresh edgeAuthToken");
                }
            }
        }

        return edgeAuthToken;
    }

    /**
     * A valid EdgeAuthToken must not be expired
     */
    private EdgeAuthToken getValidEdgeAuthToken(Entity entity) {
        // A token generated with content scope can also be used for thumbnail retrieval,
        // so by default any scope is accepted.
        return getValidEdgeAuthToken(entity, false);
    }

    /**
     * Returns the entity's cached token only if it passes four checks in order: not expired, not
     * stamped in the future, contents scope when required, and not invalidated. Any failed check
     * returns null, so the caller refreshes or falls back.
     */
    private EdgeAuthToken getValidEdgeAuthToken(Entity entity, boolean contentScopeRequired) {
        EdgeAuthToken edgeAuthToken = entity.getEdgeAuthToken();
        if (edgeAuthToken == null) {
            return null;
        }

        // If an edge authorization token is expired, a new token is needed.
        long now = System.currentTimeMillis()/1000; // in seconds
        // Example: with timestamp 1000 and duration 600, the token is still usable at now 1599 and
        // expired at 1600.
        if (now >= (edgeAuthToken.timestamp + edgeAuthToken.duration)) {
            DpsLog.v(DpsLogCategory.ENTITLEMENT, "Edge auth token expired (%d >= %d + %d) for entity: \"%s\"", now, edgeAuthToken.timestamp,
                    edgeAuthToken.duration, entity.getName());
            return null;
        }

        // If an edge authorization token was generated at a time in advance of the current
        // system time, a new token is needed.  Tokens generated with timestamps in advance of the
        // current system time will be seen as invalid for some amount of time determined by the
        // difference between the two times.
        if (edgeAuthToken.timestamp > now) {
            DpsLog.w(DpsLogCategory.ENTITLEMENT, "Edge auth token is not valid because the current " +
                            "system time (%d) is less than the system time when the token was generated (%d). \"%s\"",
                    now, edgeAuthToken.timestamp, entity.getName());
            return null;
        }

        // Scope is compared to the literal "contents", so a null scope fails only when contents
        // scope is required.
        if (contentScopeRequired && !"contents".equals(edgeAuthToken.scope)) {
            DpsLog.v(DpsLogCategory.ENTITLEMENT, "Edge auth token's scope (%s) is not CONTENT. \"%s\"", edgeAuthToken.scope, entity.getName());
            return null;
        }

        if (!edgeAuthToken.isValid()) {
            DpsLog.v(DpsLogCategory.ENTITLEMENT, "Edge auth token is not valid. We invalidated it somewhere. \"%s\"", entity.getName());
            return null;
        }

        return edgeAuthToken;
    }

    /**
     * Performs an HTTP 'HEAD' request against the provided entity to fetch a new 'EdgeAuthToken'.
     */
    private void refreshEdgeAuthToken(Entity entity, Collection currentCollection, boolean forThumbnail) throws IOException, DistributionException {
        // The HEAD request goes to the entity's own self href, with the MIME type for that
        // entity's version.
        String url = _settingsService.createDeliveryUrl(entity.getSelfHref());

        String mimeType = _versionedMimeTypes.getMimeType(entity);
        // tryAgain is false, so a 401 or 403 here is neither retried nor invalidated; it just
        // leaves the entity without a new token.
        TokenResponse tokenResponse = performHttpRequest(url, entity, currentCollection, false, true, forThumbnail, mimeType, true, null, false);
        ResponseBody responseBody = tokenResponse.response.body();
        try {
            // A content type that does not match the requested MIME type counts as a failed
            // response, so no token is stored.
            if (!tokenResponse.response.isSuccessful() || !_httpUtils.isContentTypeValid(tokenResponse.response, mimeType)) {
                DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed to set new edgeAuthToken to entity: %s. Response code: %d", entity.getName(), tokenResponse.response.code());
                return;
            }

            String token = tokenResponse.response.header("x-dps-edgeauth-token");
            String expiresAt = tokenResponse.response.header("x-dps-edgeauth-expires-at");
            String scope = tokenResponse.response.header("x-dps-edgeauth-scope");
            // Scope may be missing; it is then stored as null, and such a token fails any
            // contents-scope check.
            if (token == null || expiresAt == null) {
                DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed to set edgeAuthToken. Token and expiration must not be null. \"%s\"", entity.getName());
                return;
            }

            // The token's duration is its expiration time minus the response's Date header,
            // with the Date header converted from milliseconds to seconds.
            long expirationTime = Long.parseLong(expiresAt);
            long millisecondsFromDateHeader = _httpUtils.getMillisecondsFromDateHeader(tokenResponse.response);
            // A Date value of zero or less aborts the refresh, because no duration can be derived
            // from it.
            if (millisecondsFromDateHeader <= 0) {
                DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed to process valid Date (%d) from response. \"%s\"", millisecondsFromDateHeader, entity.getName());
                return;
            }

            long now = System.currentTimeMillis() / 1000; // in seconds
            // The timestamp is device time while the duration is a difference of server times, so
            // an offset in the device clock does not change the lifetime. Example: a Date of
            // 5,000,000 ms is 5000 s, and expires-at 8600 gives a duration of 3600, so the token
            // is valid until local now plus 3600 s.
            entity.setEdgeAuthToken(new EdgeAuthToken(token, now, (expirationTime - (millisecondsFromDateHeader / 1000)), scope));

            // The token is persisted with the entity in the background, so later lookups can reuse
            // it without another HEAD request.
            entity.backgroundPersist();

            DpsLog.v(DpsLogCategory.ENTITLEMENT, "Set new edgeAuthToken to entity: %s", entity.getName());
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }

    /**
     * Returns one lock object per entity, matched by equals, for as long as the entity is
     * referenced; the weak keys let unused entities and their locks be collected. Holding the
     * map's lock makes the check and the insert atomic, so two threads cannot create different
     * locks for one entity.
     */
    private Object getEntityLock(Entity entity) {
        Object lock;
        synchronized (_entityLocks) {
            if (_entityLocks.containsKey(entity)) {
                lock = _entityLocks.get(entity);
            } else {
                lock = new Object();
                _entityLocks.put(entity, lock);
            }
        }
        return lock;
    }
}
