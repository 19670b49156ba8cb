/*
 * Mutable record of what one cache-window tile shows: the entity's view controller, the collection
 * size, and the download flag, duration, operation and lifecycle state.
 */
package com.adobe.dps.viewer.placeholder.peekaboo;

import com.adobe.dps.viewer.collectionview.controller.AbstractEntityViewController;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;

public class PeekabooInfo{

	// This Information in Views...
	public AbstractEntityViewController viewController = null;
	public int currentCollectionSize = 0;

	public boolean downloaded = false;
	/**
	 * PeekabooView treats 0 as an unknown duration and shows "N/A".
	 */
	public Long downloadDuration =0l;
	public Operation<OperationProgress> operation = null;
	public IContentLifecycle.LifecycleState state = null;

}
