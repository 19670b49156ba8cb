/*
 * Builds the ordered steps that bring one dynamic content item's metadata and entitlements up to
 * date inside an OperationList. Each step pairs a needsToPerformOperation check, decided by the
 * injected ArticleViewUtils, with a submitOperation that starts the matching refresh and logs it.
 * Non-article content gets only the metadata refresh. An Article gets four steps in order:
 * metadata, collection entitlements, product ids, then article entitlements. The id of the content
 * also serves as the list's thread description.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationList;
import com.adobe.dps.viewer.operation.OperationProgress;

import java.io.FileNotFoundException;

import javax.inject.Inject;

public class DynamicContentUpdateOperationList extends OperationList
{
    /**
     * Filled in by injection after construction. Every needsToPerformOperation below reads it, so
     * injection must finish before those checks run.
     */
    @Inject
    ArticleViewUtils _articleViewUtils;
    private final Collection _collection;
    private final DynamicContent _dynamicContent;

    public DynamicContentUpdateOperationList(final DynamicContent dynamicContent,
            final Collection collection)
    {
        _collection = collection;
        _dynamicContent = dynamicContent;
    }

    @Override
    protected OperationListItem[] getItems()
    {
        // This step appears in both returned arrays, and it always comes first.
        final OperationListItem refreshArticle = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                return _articleViewUtils.needsRefresh(_dynamicContent);
            }

            @Override
            public Operation<OperationProgress> submitOperation()
                    throws FileNotFoundException, Operation.DoubleStartException
            {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE,
                        "Updating article metadata for %s",
                        _dynamicContent.getId());
                return _dynamicContent.refresh();
            }
        };

        // This check guards the (Article) casts in the steps below, which are built only when the
        // content really is an Article.
        if (!(_dynamicContent instanceof Article))
            // Only articles need the entitlement and product id refreshes
            return new OperationListItem[]
            {
                refreshArticle
            };

        // Asks ArticleViewUtils whether the parent collection's entitlements need a synchronous
        // refresh for this article. If so, it refreshes the collection, not the article.
        final OperationListItem refreshCollectionEntitlements = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                return _articleViewUtils
                        .needsSynchronousEntitlementRefresh(_collection,
                                (Article) _dynamicContent);
            }

            @Override
            public Operation<OperationProgress> submitOperation()
                    throws FileNotFoundException, Operation.DoubleStartException
            {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE,
                        "Synchronously updating collection entitlements for %s",
                        _collection.getId());
                return _collection.refreshEntitlements();
            }
        };

        // The product-id step runs under the same condition as the article entitlement step: both
        // the collection and the content must need an entitlement refresh. It is placed before the
        // article entitlement refresh.
        final OperationListItem refreshArticleProductId = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                return _articleViewUtils.needsEntitlementRefresh(_collection)
                        && _articleViewUtils
                                .needsEntitlementRefresh(_dynamicContent);
            }

            @Override
            public Operation<OperationProgress> submitOperation()
                    throws FileNotFoundException, Operation.DoubleStartException
            {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE,
                        "Synchronously updating article product ids for %s",
                        _dynamicContent.getId());
                return ((Article) _dynamicContent).refreshProductIds();
            }

            // This is the only step here that overrides isFailureTerminal, returning false so that
            // a failed product-id refresh is not treated as terminal.
            @Override
            public boolean isFailureTerminal()
            {
                return false;
            }
        };

        final OperationListItem refreshArticleEntitlements = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                return _articleViewUtils.needsEntitlementRefresh(_collection)
                        && _articleViewUtils
                                .needsEntitlementRefresh(_dynamicContent);
            }

            @Override
            public Operation<OperationProgress> submitOperation()
                    throws FileNotFoundException, Operation.DoubleStartException
            {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE,
                        "Synchronously updating article entitlements for %s",
                        _dynamicContent.getId());
                return _dynamicContent.refreshEntitlements();
            }
        };

        // The array order is the order the steps are offered. The collection entitlements come
        // before the article product ids and entitlements.
        return new OperationListItem[]
        {
            refreshArticle, refreshCollectionEntitlements,
            refreshArticleProductId, refreshArticleEntitlements
        };
    }

    @Override
    public String getThreadDescription()
    {
        return _dynamicContent.getId();
    }
}
