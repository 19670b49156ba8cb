/*
 * Builds crossfading views for a collection tile and chooses the layers from the type of the
 * tile's main asset. A raster asset gets an optional thumbnail background plus a foreground. A PDF
 * asset gets background, foreground and viewport layers, each scaled by a ratio taken from the
 * article and tile widths. Any other asset type, or a null tile, gives null. Renderers come from
 * the injected RendererFactory and every view receives the injected SignalFactory, so both fields
 * must be set before any method is called.
 */
package com.adobe.dps.viewer.content;

import android.graphics.Rect;
import android.net.Uri;

import com.adobe.dps.viewer.articlemodel.Asset;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.PdfAsset;
import com.adobe.dps.viewer.articlemodel.RasterAsset;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Tile;
import com.adobe.dps.viewer.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentFactory {

    @Inject
    RendererFactory _rendererFactory;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    public ContentFactory() {
    }

    /**
     * Passes page 0 and a null viewport, so a PDF tile takes its background from the thumbnail
     * instead of from the PDF.
     */
    public CrossfadeView contentForTile(CollectionContext context, Article article, Tile tile, float desiredScaleFactor) {
        return contentForTile(context, article, tile, 0, null, desiredScaleFactor);
    }

    public CrossfadeView contentForTile(CollectionContext context, Article article, Tile tile, int pageNumber, Rect viewport, float desiredScaleFactor) {
        if(tile != null){
            // Only a raster thumbnail is used; a thumbnail of any other asset type is dropped, and
            // that tile gets no thumbnail layer.
            Asset thumbnail = tile.browseThumbnail;
            RasterAsset thumbnailRaster = null;
            if(thumbnail instanceof RasterAsset){
                thumbnailRaster = (RasterAsset)thumbnail;
            }
            Asset main = tile.content;
            if(main instanceof RasterAsset){
                return contentForRasterAsset(context, (RasterAsset)main, thumbnailRaster, desiredScaleFactor);
            } else if (main instanceof PdfAsset) {
                return contentForPdfAsset(context, article, tile, thumbnailRaster, viewport, desiredScaleFactor);
            }
        }
        // Reached for a null tile, or for a main asset that is neither raster nor PDF.
        return null;
    }

    private CrossfadeView contentForRasterAsset(CollectionContext context, RasterAsset asset, RasterAsset thumbnail, float desiredScaleFactor) {
        AssetView thumbnailView = null;
        if (thumbnail != null) {
            // Raster layers use a scaling adjuster of 1, because no article width is involved
            // here.
            thumbnailView = new AssetView(context, thumbnail, _rendererFactory.rendererForAsset(thumbnail), LoadPriority.ContentType.TILE_BACKGROUND, desiredScaleFactor, 1, _signalFactory);
        }
        // main(zoomed) content
        AssetView assetView = new AssetView(context, asset, _rendererFactory.rendererForAsset(asset), LoadPriority.ContentType.TILE_FOREGROUND, desiredScaleFactor, 1, _signalFactory);
        // Raster tiles have no viewport layer, so the third view passed is null.
        CrossfadeView view = new CrossfadeView(context.getActivity(), LoadPriority.ContentType.TILE_BACKGROUND, thumbnailView, assetView, null, _signalFactory, -1);
        return view;
    }

    /*
     * PDF tiles are displayed in three layers: a background layer (a crop of the PdfAsset when a viewport is
     * given, otherwise the tile's thumbnail), a foreground layer and a viewport layer.
     *
     * If the article has fit-to-screen enabled the foreground is a plain AssetView; otherwise it is a PdfAssetView.
     */
    private CrossfadeView contentForPdfAsset(CollectionContext context, Article article, Tile tile, RasterAsset thumbnail, Rect viewport, float desiredScaleFactor) {
        PdfAsset asset = (PdfAsset) tile.content;
        DpsLog.d(DpsLogCategory.ARTICLE_VIEW,"Generating pdf tile view: %s -- %s -- %s", asset.uri, thumbnail == null ? null : thumbnail.uri, viewport);
        Dimension cropDimension = article.getDimensions();
        // This is the ratio of display width to the tile's own width. With fit-to-screen the
        // display width is the tile's bounds; otherwise it is the article's width. For example, an
        // article 2048 wide showing a tile 1024 wide gives 2.
        float scalingFactorAdjuster = (article.isFitToScreen() ? tile.bounds.width() : cropDimension.width) / tile.dimensions.width;
        // A zero result, such as from a zero display width, is logged and replaced by 1, so no
        // layer is built with a zero adjuster.
        if(scalingFactorAdjuster == 0) {
            DpsLog.w(DpsLogCategory.ARTICLE_VIEW,"Scaling factor adjuster was calculated to be 0 for %s", asset.uri);
            scalingFactorAdjuster = 1f;
        }
        // background content
        AssetView thumbnailView = null;
        // With a viewport, the background is drawn from the PDF itself at one eighth of the
        // adjuster (2 becomes 0.25), and the thumbnail is ignored.
        if(viewport != null) {
            // This is an unchecked generic cast of whatever renderer the factory returns.
            IAssetRenderer<PdfAsset> renderer = (IAssetRenderer<PdfAsset>)_rendererFactory.rendererForPdfAsset(asset, false, viewport);
            thumbnailView = new AssetView(context, asset, renderer, LoadPriority.ContentType.TILE_BACKGROUND, desiredScaleFactor, scalingFactorAdjuster / 8, _signalFactory);
        } else {
            // With no viewport and no raster thumbnail, the tile has no background layer and
            // thumbnailView stays null.
            if(thumbnail != null) {
                thumbnailView = new AssetView(context, thumbnail, _rendererFactory.rendererForAsset(thumbnail), LoadPriority.ContentType.TILE_BACKGROUND, desiredScaleFactor, scalingFactorAdjuster, _signalFactory);
            }
        }
        // main(zoomed) content
        AssetView assetView;
        // Fit-to-screen articles get a plain AssetView foreground. Other articles get a
        // PdfAssetView, whose cast throws ClassCastException if the factory does not return a
        // PdfAssetRenderer.
        if(article.isFitToScreen()){
            assetView = new AssetView(context, asset, _rendererFactory.rendererForPdfAsset(asset, false, viewport), LoadPriority.ContentType.TILE_FOREGROUND, desiredScaleFactor, scalingFactorAdjuster, _signalFactory);
        } else {
            assetView = new PdfAssetView(context, asset, (PdfAssetRenderer)_rendererFactory.rendererForPdfAsset(asset, false, viewport),
                                                                            LoadPriority.ContentType.TILE_FOREGROUND,
                                                                            desiredScaleFactor,
                                                                            scalingFactorAdjuster,
                                                                            _signalFactory);
        }
        // viewport content
        AssetView viewportView = new AssetView(context, asset, _rendererFactory.rendererForPdfAsset(asset, true, viewport), LoadPriority.ContentType.TILE_VIEWPORT, desiredScaleFactor, scalingFactorAdjuster, _signalFactory);

        // Layers are passed as background, foreground and viewport; the background may be null.
        CrossfadeView view = new CrossfadeView(context.getActivity(), LoadPriority.ContentType.TILE_BACKGROUND, thumbnailView, assetView, viewportView, _signalFactory, -1);
        return view;
    }



    /**
     * Instantiate an HTML asset view from an URI
     */
    public HtmlAssetView getContentForHtmlUri(CollectionContext context, DynamicContentContext dynamicContext, Uri url, boolean isTapable) {
        DpsLog.v(DpsLogCategory.HTML, "getContentForHtmlUri");
        // dynamicContext must be non-null, since its dynamic content supplies the named anchor
        // given to the view.
        return new HtmlAssetView(context, dynamicContext, url, LoadPriority.ContentType.TILE_FOREGROUND, dynamicContext.getDynamicContent().getAndResetNamedAnchor(), _signalFactory, isTapable);
    }

}
