/*
 * Asks the delivery service for the newest descriptor of the entity an UnversionedReference points
 * at, and records the result. doWork calls getLatestVersion, which builds the request URL, sends
 * it through EntitlementHelper, parses the body with the current entity and copies the edge-auth
 * headers into the descriptor. An identical version only refreshes the current entity's edge-auth
 * token. A version that is neither the same nor similar is created through EntityFactory,
 * persisted and set as the reference's latest, after the processDependencies hook for subclasses.
 * Every run that does not throw ends with the reference marked update-completed and persisted.
 */
package com.adobe.dps.viewer.operation.update;

import com.adobe.dps.viewer.ViewerExceptionCode;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EdgeAuthToken;
import com.adobe.dps.viewer.entitlement.EntitlementHelper;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.enums.EntityType;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.model.vo.EntityDescriptor;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.operation.VersionedEntityMimeTypes;
import com.adobe.dps.viewer.operation.exceptions.DistributionException;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParserException;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.google.common.base.Strings;

import java.io.IOException;

import javax.inject.Inject;

import okhttp3.ResponseBody;

public class EntityUpdateCheckOperation<T extends Entity> extends Operation<OperationProgress>
{
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject EntityFactory _entityFactory;
    @Inject VersionedEntityMimeTypes _versionedMimeTypes;
    @Inject EntitlementHelper _entitlementHelper;
    @Inject EntityDeliveryServiceParser _entityParser;
    /**
     * The reference being checked: its current entity drives the request and the comparison, and
     * its latest slot receives any newer entity.
     */
    private UnversionedReference<T> _reference;
    
    public EntityUpdateCheckOperation(UnversionedReference<T> reference) {
        super(true);
        _reference = reference;
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Initialized: %s", DpsLog.getName(_reference.getCurrent()));
    }
    
    @Override
    protected void doWork() throws Throwable {
        T current = _reference.getCurrent();
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(current));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Requested: %s", DpsLog.getName(current));
        // Throws on a failed or invalid response, so the completion flag set below is left
        // untouched when the request fails.
        final EntityDescriptor latestVersion = getLatestVersion();
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(current));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Response: %s", DpsLog.getName(current));
        if (latestVersion != null) {
            // When isSame is false but isSimilar is true, nothing new is stored, and the reference
            // only gets its completion flag and persist.
            if (!current.isSame(latestVersion)) {
                if (!current.isSimilar(latestVersion)) {
                    // Dependencies are processed only when the factory has no entity for this
                    // descriptor yet, so an entity created earlier does not run the hook again.
                    if (!_entityFactory.hasEntity(latestVersion)) {
                        processDependencies(latestVersion);
                    }
                    Entity latest = _entityFactory.getOrCreateEntity(latestVersion);
                    // The new entity is persisted before it becomes the reference's latest and
                    // before the reference itself is persisted.
                    latest.persist();
                    ((UnversionedReference) _reference).setLatest(latest);
                }
            } else {
                // Same version: keep the current entity and replace its edge-auth token, using the
                // timestamp and duration that getLatestVersion derived from the response headers.
                current.setEdgeAuthToken(new EdgeAuthToken(latestVersion.edgeAuthToken, 
                                                           latestVersion.edgeAuthTokenTimestamp, 
                                                           latestVersion.edgeAuthTokenDuration, 
                                                           latestVersion.edgeAuthTokenScope));
                current.backgroundPersist();
            }
        }
        _reference.setUpdateCompleted();
        _reference.persist();
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(current));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Done: %s", DpsLog.getName(current));
    }
    
    /**
     * Does nothing here. It is called from doWork before getOrCreateEntity, so an override can
     * wait on other entities, and any exception it throws stops the update before the new entity
     * is stored.
     */
    protected void processDependencies(EntityDescriptor entityDescriptor) throws Throwable {
        // overridden in subclasses to process dependencies
    }
    
    protected EntityDescriptor getLatestVersion()
        throws IOException, EntityDeliveryServiceParserException, DistributionException
    {
        String latestHref = _reference.getCurrent().getLatestVersionHref();
        // A null or empty latest link falls back to a GET href built from the entity type, the
        // name and the configured segment; otherwise the entity's href is used as is. Either way
        // createDeliveryUrl turns it into the full URL.
        String requestUrl = Strings.isNullOrEmpty(latestHref) ? 
                            _httpUtils.createGetEntityHref(EntityType.parse(_reference.getCurrent()), _reference.getCurrent().getName(), _settingsService.getSegmentName()) : 
                            latestHref;
        EntityDescriptor result = null;
        // Taken before the request and passed, together with the response's Date header time, to
        // the parser that turns the absolute expiry into a timestamp and a duration.
        long requestTime = System.currentTimeMillis();

        String url = _settingsService.createDeliveryUrl(requestUrl);
        String type = _versionedMimeTypes.getMimeType(_reference.getCurrent());
        EntitlementHelper.TokenResponse tokenResponse = 
                _entitlementHelper.performMetadataHttpRequest(url, _reference.getCurrent(), type);
        
        // The body is closed in finally both after a successful parse and when the
        // DistributionException is thrown.
        ResponseBody responseBody = tokenResponse.response.body();
        try {
            // A successful status is not enough: the Content-Type must also match the versioned
            // MIME type that was requested, or the response is treated as invalid.
            if (tokenResponse.response.isSuccessful() && 
                _httpUtils.isContentTypeValid(tokenResponse.response, type)) {
                result = _reference.getCurrent().jsonToDescriptor(responseBody.byteStream());
                result.edgeAuthToken = tokenResponse.response.header("x-dps-edgeauth-token");
                String expiresAt = tokenResponse.response.header("x-dps-edgeauth-expires-at");
                if (!Strings.isNullOrEmpty(expiresAt)) {
                    // The expiry header is optional. When present it must parse as a long, or
                    // Long.valueOf throws NumberFormatException out of this method.
                    result.edgeAuthTokenExpiration = Long.valueOf(expiresAt);
                }
                result.edgeAuthTokenScope = tokenResponse.response.header("x-dps-edgeauth-scope");
                
                long responseTime = _httpUtils.getMillisecondsFromDateHeader(tokenResponse.response);
                _entityParser.convertEdgeAuthTokenExpirationToTimestampAndDuration(result, requestTime, responseTime);
            } else {
                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid EDS response", null, 
                                                tokenResponse.requestUrl, tokenResponse.response.code());
            }
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
        
        return result;
    }
    
    @Override
    public String getThreadDescription() {
        return _reference.toString();
    }
}
