/*
 * Runs two steps for one dynamic content item. First it refreshes the item's data when it is a
 * shell or an article that needs updating. Then it starts the download-and-parse bucket when the
 * content, or any of its shared resources, still needs work. Both operations come from the
 * injected OperationFactory and are started before being returned.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.DynamicContentSharedResource;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationList;
import com.adobe.dps.viewer.operation.OperationProgress;

import java.io.FileNotFoundException;
import java.util.List;

import javax.inject.Inject;

public class DynamicContentUpdateAndDownloadOperationList extends OperationList {
    @Inject
    OperationFactory _operationFactory;
    @Inject
    ArticleViewUtils _articleViewUtils;

    /**
     * The collection feeds the update check and the update operation. The collection element feeds
     * the download bucket.
     */
    private final Collection _collection;
    private final CollectionElement _collectionElement;
    private final DynamicContent _dynamicContent;
    private final boolean _isPrefetch;

    public DynamicContentUpdateAndDownloadOperationList(Collection collection, CollectionElement collectionElement, DynamicContent dynamicContent, boolean isPrefetch) {
        super();
        _collection = collection;
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        _isPrefetch = isPrefetch;
    }

    @Override
    protected OperationListItem[] getItems() {
        return new OperationListItem[] {
                new OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        // Shell content always needs the update step. Non-shell articles ask
                        // ArticleViewUtils, and any other non-shell type skips it.
                        if (_dynamicContent.isShell()) {
                            return true;
                        } else if (_dynamicContent instanceof Article && _articleViewUtils.needsUpdateOperation((Article)_dynamicContent, _collection)) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                        // The result is unchecked-cast to Operation<OperationProgress> to match
                        // the item's return type.
                        Operation<?> dataUpdateOperation = _operationFactory.createDynamicContentUpdateOperationList(_dynamicContent, _collection);
                        dataUpdateOperation.start();
                        return (Operation<OperationProgress>) dataUpdateOperation;
                    }
                }, new OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        // During a prefetch, content the user is not entitled to is skipped.
                        // Entitled prefetches go on to the checks below.
                        if (_isPrefetch && !_dynamicContent.isEntitled()) {
                            return false;
                        }

                        // Missing installation or parsing alone is enough to need the bucket.
                        if (!_dynamicContent.isInstalled() || !_dynamicContent.isParsed()) {
                            return true;
                        }

                        for (DynamicContentSharedResource dcsr : (List<DynamicContentSharedResource>) _dynamicContent.getSharedResources()) {
                            // A resource is fine only if it should not try an auto update and its
                            // current version is installed. Example: the current version is
                            // installed but shouldTryAutoUpdate is true, so the method returns
                            // true.
                            if (!dcsr.getSharedResource().shouldTryAutoUpdate() &&
                                    dcsr.getSharedResource().getCurrent().isInstalled()) {
                                continue;
                            }

                            return true;
                        }

                        // Reached when every shared resource is fine, including when there are
                        // none.
                        return false;
                    }

                    @Override
                    public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                        // The prefetch flag is passed on, so the bucket can treat its
                        // shared-resource step as optional.
                        Operation dynamicContentDownloadOperation = _operationFactory.createDynamicContentDownloadAndParseOperationBucket(_dynamicContent, _collectionElement, _isPrefetch);
                        dynamicContentDownloadOperation.start();
                        return (Operation<OperationProgress>) dynamicContentDownloadOperation;
                    }

                }
        };
    }
}
