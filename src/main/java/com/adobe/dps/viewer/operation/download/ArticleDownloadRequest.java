/*
 * Holds what one article download needs: the task type, the collection element and article, the
 * viewable index, and the operation to run.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;
import com.adobe.dps.viewer.signal.Signal;

class ArticleDownloadRequest {
    
	public final CollectionElement collectionElement;
	public final Article article;
	public final ArticleDownloadFutureTask.DownloadTaskType type;
    /**
     * The only public non-final field, and it is volatile, so the index can change after creation
     * and still be read correctly from other threads.
     */
    public volatile int viewableIndex;
    public final Operation<OperationProgress> operation;
	private Signal.Handler<Operation<OperationProgress>> stateChangedHandler;
	
	public ArticleDownloadRequest(
			ArticleDownloadFutureTask.DownloadTaskType type, 
			CollectionElement collectionElement,
			Article article,
			int viewableIndex,
			Operation<OperationProgress> operation) {
		this.type = type;
		this.collectionElement = collectionElement;
		this.article = article;
		this.viewableIndex = viewableIndex;
		this.operation = operation;
	}
	
	/**
	 * A second call throws even if it passes the same handler again; a first call with null leaves
	 * the field unset, so a later call still succeeds.
	 */
	public void setStateChangedHandler(Signal.Handler<Operation<OperationProgress>> stateChangedHandler) {
		if (this.stateChangedHandler != null) {
		    throw new IllegalStateException("Only set the state changed handler once");
		}
		this.stateChangedHandler = stateChangedHandler;
	}
}
