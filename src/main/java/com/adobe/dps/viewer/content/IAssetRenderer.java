package com.adobe.dps.viewer.content;

import com.adobe.dps.viewer.articlemodel.Asset;
import com.adobe.dps.viewer.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.ListenableFutureTask;

/**
 * A renderer of one kind of asset. It is an {@link AbstractRenderer}, so it can be handed to an
 * {@link AssetView} as one.
 */
public abstract class IAssetRenderer<T extends Asset> extends AbstractRenderer {

    public IAssetRenderer(PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> taskScheduler) {
        super(taskScheduler);
    }
}
