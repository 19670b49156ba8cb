/*
 * Operation that asks the entitlement service to refresh offers for one content element. It logs
 * under the performance category before and after the call, so the gap between the two entries
 * shows how long the refresh took.
 */
package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.model.ContentElement;

import javax.inject.Inject;

public class RefreshOffersOperation extends Operation<OperationProgress> {
	/**
	 * Set by the injector after construction. doWork relies on it being filled before the
	 * operation runs.
	 */
	@Inject
	EntitlementService _entitlementService;
	private final ContentElement<?> _element;

	public RefreshOffersOperation(ContentElement<?> element) {
		super(false);

		_element = element;
	}

	@Override
	protected void doWork() throws Throwable {
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers: %s", DpsLog.getName(_element));
		_entitlementService.refreshOffers(_element);
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers Done: %s", DpsLog.getName(_element));
	}
}
