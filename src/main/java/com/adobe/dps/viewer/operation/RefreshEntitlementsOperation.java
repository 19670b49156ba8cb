/*
 * Refreshes entitlements for the product IDs of one content element, skipping the service call
 * when the element is already entitled, and logs start and finish under the performance category.
 */
package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.logging.LoggingService;
import com.adobe.dps.viewer.logging.LoggingServiceParameterBuilder;
import com.adobe.dps.viewer.model.ContentElement;

import javax.inject.Inject;

/**
 * Operation class for refreshing the entitlements for a given {@link ContentElement}
 *
 * @see {@link EntitlementService#refreshEntitlements(java.util.List)}
 */
public class RefreshEntitlementsOperation extends Operation<OperationProgress> {

    /**
     * Injected by RefreshEntitlementsOperation$$InjectAdapter after construction, not passed
     * through the constructor.
     */
    @Inject
    EntitlementService _entitlementService;

    @Inject
    LoggingService _loggingService;

    private final ContentElement<?> _element;

    /**
     * Constructor.
     *
     * @param element Element to refresh entitlements for
     */
    public RefreshEntitlementsOperation(ContentElement<?> element){
        super(true);
        _element = element;
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements: %s", DpsLog.getName(_element));
        try {
            // For an element that is already entitled, the operation only writes its two log
            // lines.
            if (!_element.isEntitled()) {
                _entitlementService.refreshEntitlements(_element.getProductIds());
            }
        } catch (Exception e) {
            // On failure a log builder is filled with the element ID, the EntitlementUpdateError
            // event and a message, then the exception is rethrown so the operation still fails and
            // the Done line is skipped.
            LoggingServiceParameterBuilder loggingServiceParameterBuilder = _loggingService.createLogBuilder();
            loggingServiceParameterBuilder.setEntityId(_element.getId());
            loggingServiceParameterBuilder.setClientEvent(LoggingService.ClientEvent.EntitlementUpdateError);
            loggingServiceParameterBuilder.setMessage("Error updating entitlements");

            throw e;
        }
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements Done: %s", DpsLog.getName(_element));
    }
}
