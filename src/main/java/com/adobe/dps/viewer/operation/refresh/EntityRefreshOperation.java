package com.adobe.dps.viewer.operation.refresh;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.ViewerExceptionCode;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementHelper;
import com.adobe.dps.viewer.logging.LoggingService;
import com.adobe.dps.viewer.logging.LoggingServiceParameterBuilder;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.Publication;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.model.vo.DynamicContentDescriptor;
import com.adobe.dps.viewer.model.vo.EntityDescriptor;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.operation.VersionedEntityMimeTypes;
import com.adobe.dps.viewer.operation.exceptions.DistributionException;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.PerformanceLogger;

import javax.inject.Inject;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The base {@link Operation} that handles refresh entity {@link Operation}s.
 * 
 */
public class EntityRefreshOperation extends Operation<OperationProgress>
{
    /**
     * Entity being refreshed. It is updated in place when the response keeps its identity;
     * otherwise a new entity replaces it.
     */
    private final Entity _entity;

    /**
     * Mime type helper
     */
    @Inject
    VersionedEntityMimeTypes _versionedMimeTypes;
    
    /**
     * Parser for entity json
     */
    @Inject
    EntityDeliveryServiceParser _entityParser;

    /**
     * Http utilities helper
     */
    @Inject
    HttpUtils _httpUtils;
    
    /**
     * Settings service
     */
    @Inject
    SettingsService _settingsService;
    
    /**
     * Entity factory reference
     */
    @Inject
    EntityFactory _entityFactory;
    
    /**
     * The Http communication helper
     */
    @Inject
    EntitlementHelper _entitlementHelper;
    
    /**
     * Logging Service
     */
    @Inject
    LoggingService _loggingService;
        
    
    /**
     * Default constructor of job
     * 
     * @param entity
     */
    public EntityRefreshOperation(Entity entity)
    {
        super(true);
        _entity = entity;
    }

    @Override
    protected void doWork() throws Throwable
    {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Started: %s", DpsLog.getName(_entity));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Started: %s", DpsLog.getName(_entity));

        // Sets the timestamp id for performance debugging
        if (MainApplication.isPerformance())
        {
            if (_entity instanceof Publication)
            {
                // Start and end timestamps must build the same key string ("Publication Request"
                // or "Entity Request", ENTITY_ID, entity id, id), or the timing won't pair up.
                PerformanceLogger.startTimeStamp("PUBLICATION", "Publication Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            }
            else
            {
                PerformanceLogger.startTimeStamp("ENTITY_REQUEST", "Entity Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            }
        }
        
        // Obtain the URL.
        String url = _entity.getSelfHref();
        String versionedUrl = _entity.getLatestVersionHref();
        // Only collections switch to the versioned href. Every other entity always requests its
        // self href.
        if ((_entity instanceof Collection) && (versionedUrl != null))
        {
            // Use versioned href for collections if provided
            url = versionedUrl;
        }

        // Local request time, used with the server date header to compute the edge-auth expiration.
        long now = System.currentTimeMillis();

        // Prepend with server URL if needed.
        url = _settingsService.createDeliveryUrl(url);
        
        // Make sure we're going to parse this right
        String mimeType = _versionedMimeTypes.getMimeType(_entity);

        // Get a fresh response
        EntitlementHelper.TokenResponse result = _entitlementHelper.performMetadataHttpRequest(url, _entity, mimeType);
        
        //Track end time
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Response: %s", DpsLog.getName(_entity));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Response: %s", DpsLog.getName(_entity));
                
        //Sets the end timestamp id for performance debugging
        if (MainApplication.isPerformance())
        {
            if (_entity instanceof Publication)
            {
                PerformanceLogger.endTimeStamp("PUBLICATION", "Publication Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            }
            else
            {
                PerformanceLogger.endTimeStamp("ENTITY_REQUEST",  "Entity Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            }
        }
        
        // Taken before the try so the finally block closes it even when validation throws.
        ResponseBody body = result.response.body();
        try
        {
            // Validate the response.
            if ((!result.response.isSuccessful()) || (!_httpUtils.isContentTypeValid(result.response, mimeType)))
                throw createDistributionException(result.requestUrl, result.response);
        
            // Parse the response.
            EntityDescriptor entityDescriptor = _entity.jsonToDescriptor(body.byteStream());
            
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done Parsing: %s", DpsLog.getName(_entity));
            DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Parsed: %s", DpsLog.getName(_entity));
            
            // A null descriptor skips every model update. The body is still closed and the refresh
            // finishes normally.
            if (entityDescriptor != null)
            {
                // put edge auth token headers into descriptors
                entityDescriptor.edgeAuthToken = result.response.header("x-dps-edgeauth-token");
                // Edge-auth headers are copied before processDependencies, so subclasses and the
                // later update see them.
                String edgeAuthExpiresAt = result.response.header("x-dps-edgeauth-expires-at");
                if (edgeAuthExpiresAt != null)
                    entityDescriptor.edgeAuthTokenExpiration = Long.valueOf(edgeAuthExpiresAt);
                entityDescriptor.edgeAuthTokenScope = result.response.header("x-dps-edgeauth-scope");

                // calculate edge auth timestamp
                _entityParser.convertEdgeAuthTokenExpirationToTimestampAndDuration(entityDescriptor, now,
                        _httpUtils.getMillisecondsFromDateHeader(result.response));
                
                // Process any dependencies that are required before processing certain model objects
                processDependencies(entityDescriptor);

                // processDependencies runs first, so subclass changes to the descriptor, or an
                // exception thrown there, take effect before anything is persisted. Search
                // collections always update in place, even when the descriptor's identity differs.
                if (_entity.isSame(entityDescriptor) || ((_entity instanceof Collection) && ((Collection)_entity).isSearch()))
                { 
                    _entity.updateWith(_key, this, entityDescriptor, false);
                    _entity.persist();
                }
                else if (entityDescriptor instanceof DynamicContentDescriptor)
                {
                    // A dynamic content descriptor with a different identity is treated as a bad response.
                    throw createDistributionException(result.requestUrl, result.response);
                }
                else
                {
                    // Identity changed, migrate by creating a new entity.
                    // Create entity and persist it.
                    Entity newEntity = _entityFactory.getOrCreateEntity(entityDescriptor);
                    // Persisted before any unversioned reference is pointed at it.
                    newEntity.persist();

                    // Chances are that there is an unversioned reference lying around. If there is indeed one, just link it to this latest change.
                    UnversionedReference reference = UnversionedReference.getDao().queryForId(_entity.getEntityId());
                    // A reference is created only for unversioned entities. A versioned entity
                    // with no existing reference is left unlinked.
                    if ((reference == null) && !newEntity.isVersioned())
                        reference = _entityFactory.getOrCreateUnversionedReference(_entity.getEntityId(), _entity);

                    if (reference != null)
                        reference.setLatest(newEntity);
                }
            }
        }
        finally
        {
            if (body != null)
                body.close();
        }
        // Reached only on success. Any exception above skips these logs.
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done: %s", DpsLog.getName(_entity));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Done: %s", DpsLog.getName(_entity));
    }

    /**
     * Process any dependencies that are required before processing certain model objects
     * 
     * @param entityDescriptor
     * @throws Throwable
     */
    protected void processDependencies(EntityDescriptor entityDescriptor) throws Throwable
    {
    }
    
    /**
     * Creates the distribution exception and handles severity logging
     * 
     * @param requestUrl
     * @param response
     * @return DistributionException
     */
    private DistributionException createDistributionException(String requestUrl, Response response)
    {
        // Each call sends one UpdateError event to the logging service as a side effect. Callers
        // throw the returned exception.
        String errorMessage = "Invalid EDS response: " + response.toString();

        //Prepare for severity Logging
        LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
        payload.httpStatusCode = Integer.toString(response.code());
        payload.message = errorMessage;

        //Call severity logging service
        LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder();
        builder.setEntityId(_entity.getId());
        builder.setClientEvent(LoggingService.ClientEvent.UpdateError);
        builder.setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse);
        builder.setPayload(payload);
        builder.send();

        // No cause is attached; the request URL and HTTP status code are carried instead.
        return new DistributionException(ViewerExceptionCode.BAD_RESPONSE, errorMessage, null, requestUrl, response.code());
    }

    @Override
    public String getThreadDescription()
    {
        return _entity.toString();
    }
}
