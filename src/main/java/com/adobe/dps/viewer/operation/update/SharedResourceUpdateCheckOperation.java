/*
 * Decides whether a shared resource needs an automatic update by sending a conditional request to
 * its latest link, with the stored last-modified date in If-Modified-Since. The answer is kept in
 * the reference's try-auto-update flag and persisted: a 200 sets it, a 304 clears it, and a
 * resource with no last-modified date is flagged without any request. Once the flag is true, later
 * runs do nothing.
 */
package com.adobe.dps.viewer.operation.update;

import com.adobe.dps.viewer.ViewerExceptionCode;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementHelper;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.exceptions.DistributionException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import okhttp3.ResponseBody;

public class SharedResourceUpdateCheckOperation extends Operation
{
    @Inject SettingsService _settingsService;
    @Inject EntitlementHelper _entitlementHelper;
    private final UnversionedReference<SharedResource> _reference;
    /**
     * Passed to the entitlement request along with the resource.
     */
    private final Collection _parentCollection;
    
    public SharedResourceUpdateCheckOperation(UnversionedReference<SharedResource> sharedResourceReference, Collection parentCollection) {
        super(true);
        _reference = sharedResourceReference;
        _parentCollection = parentCollection;
    }
    
    @Override
    public void doWork() throws IOException, DistributionException, SQLException {
        if (!_reference.shouldTryAutoUpdate()) {
            SharedResource sharedResource = _reference.getLatest();
            
            String lastModified = sharedResource.getLastModified();
            // Without a date, no conditional request can be built, so the resource is treated as
            // out of date.
            if (lastModified == null) {
                DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Shared resource is missing a last modified date. Needs update. %s", _reference.getEntityId());
                _reference.setTryAutoUpdate(true);
                _reference.persist();
                return;
            }
            
            String latestVersionHref = sharedResource.getLatestVersionHref();
            // Without a latest link there is nothing to ask for, so the flag stays false and
            // nothing is persisted.
            if (latestVersionHref == null) {
                DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource is a legacy type that is missing a latest link. No update necessary. %s",
                         _reference.getEntityId());
                return;
            }
            
            String url = _settingsService.createDeliveryUrl(latestVersionHref);
            Map<String, String> additionalHeaders = new HashMap<String, String>();
            // Under HTTP conditional requests, 200 means the server has newer content and 304
            // means it is unchanged since this date.
            additionalHeaders.put("If-Modified-Since", lastModified);
            EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performBasicHttpRequest(url, sharedResource, _parentCollection, additionalHeaders);
            try {
                switch (tokenResponse.response.code()) {
                    case 200:
                        DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Old version's modified date is %s. Update is available for %s",
                                 lastModified, sharedResource.getSelfHref());
                        _reference.setTryAutoUpdate(true);
                        break;
                    case 304:
                        DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Most recent version's modified date is %s. Update is not available for %s",
                                 lastModified, sharedResource.getSelfHref());
                        _reference.setTryAutoUpdate(false);
                        break;
                    // Any other status throws, so persist is skipped and the flag keeps its
                    // earlier value.
                    default:
                        throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null,
                                                        tokenResponse.requestUrl, tokenResponse.response.code());
                }
                _reference.persist();
            } finally {
                // The body is closed whatever the status, including when the default case throws.
                ResponseBody responseBody = tokenResponse.response.body();
                if (responseBody != null) {
                    responseBody.close();
                }
            }
        }
    }
}
