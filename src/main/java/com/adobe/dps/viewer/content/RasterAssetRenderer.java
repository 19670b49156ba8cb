/*
 * Renders a raster image asset by decoding the file at its URI path through the injected bitmap
 * factory. The raster scheduler it receives is handed to the base renderer.
 */
package com.adobe.dps.viewer.content;

import com.adobe.dps.viewer.articlemodel.RasterAsset;
import com.adobe.dps.viewer.image.BitmapFactory;
import com.adobe.dps.viewer.image.RefCountedBitmap;
import com.adobe.dps.viewer.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.ListenableFutureTask;

public class RasterAssetRenderer extends AbstractRenderer
{
    private final RasterAsset _asset;
    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(RasterAsset asset,
            PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> taskScheduler,
            BitmapFactory bitmapFactory)
    {
        super(taskScheduler);
        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap render()
    {
        // Only the URI's path is used, so its scheme and any query part play no role in decoding.
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString() {
        return RasterAssetRenderer.class.getSimpleName() + ", uri:" + _asset.uri;
    }
}
