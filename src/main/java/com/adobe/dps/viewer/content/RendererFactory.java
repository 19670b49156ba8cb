/*
 * Shared factory that picks a renderer for an asset by its concrete type. Every PDF renderer it
 * makes shares one PDF scheduler, and every raster renderer shares one raster scheduler. Both
 * schedulers are built over the same background executor, so PDF and raster work wait in separate
 * queues. The PDF manager, bitmap factory, thread and file utilities arrive by field injection
 * after construction and are passed into each renderer.
 */
package com.adobe.dps.viewer.content;

import android.graphics.Rect;

import com.adobe.dps.viewer.articlemodel.Asset;
import com.adobe.dps.viewer.articlemodel.PdfAsset;
import com.adobe.dps.viewer.articlemodel.RasterAsset;
import com.adobe.dps.viewer.image.BitmapFactory;
import com.adobe.dps.viewer.pdf.PdfManager;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.PrioritizedTaskScheduler;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.ListenableFutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RendererFactory
{
    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _rasterScheduler;
    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _pdfScheduler;
    private final BackgroundExecutor _executor;

    /**
     * Set after the constructor returns, so the constructor must not use these fields.
     */
    @Inject PdfManager _pdfManager;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject FileUtils _fileUtils;

    @Inject
    public RendererFactory(BackgroundExecutor executor)
    {
        _executor = executor;
        _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(_executor, 1);
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority,ListenableFutureTask<?>>(_executor, 1);
    }

    public AbstractRenderer rendererForAsset(Asset asset)
    {
        AbstractRenderer loader;
        // A null asset matches neither type and fails with NullPointerException at getClass in the
        // else branch.
        if (asset instanceof PdfAsset)
        {
            // false and null ask for the whole page, so a PdfAssetView over this renderer uses the
            // full page rectangle.
            PdfAssetRenderer pdfLoader = new PdfAssetRenderer((PdfAsset) asset, _pdfScheduler,
                    _pdfManager, false, null, _threadUtils, _bitmapFactory, _fileUtils);
            loader = pdfLoader;
            // Raster renderers get no declared size; only PDF renderers receive asset.size.
            pdfLoader.setContentDeclaredSize(asset.size);
        }
        else if (asset instanceof RasterAsset)
        {
            loader = new RasterAssetRenderer((RasterAsset) asset, _rasterScheduler,
                    _bitmapFactory);
        }
        else
        {
            throw new IllegalArgumentException("Invalid asset type: "
                    + asset.getClass().getName());
        }

        return loader;
    }

    /**
     * Like the PDF branch of rendererForAsset, but the caller chooses whether a sub-page is used
     * and which region.
     */
    public AbstractRenderer rendererForPdfAsset(PdfAsset asset, boolean useSubPage, Rect subPageRegion)
    {
        PdfAssetRenderer loader = new PdfAssetRenderer(asset,
                _pdfScheduler, _pdfManager, useSubPage, subPageRegion, _threadUtils, _bitmapFactory, _fileUtils);

        loader.setContentDeclaredSize(asset.size);
        return loader;
    }

    public void logResourceInformation()
    {
        // Needs _pdfManager injected first; the logging itself is done by the PDF library.
        _pdfManager.getPdfLibrary().logResourceInformation();
    }
}
