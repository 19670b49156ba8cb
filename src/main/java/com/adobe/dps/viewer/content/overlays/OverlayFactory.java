/*
 * Turns overlay model objects into overlay views by testing the overlay's runtime type and
 * building the matching view with the injected helpers it needs. The tests run in a fixed order
 * and the first match wins, so if one model type extends another, branch order decides its view;
 * an unmatched type yields null. Image overlays may be wrapped in a crossfade view layering a
 * thumbnail, the main image and, for PDF assets, a viewport rendering. Hyperlink overlays are
 * rebuilt as button overlays with a click binding and then take the button path. The factory also
 * builds state views and the audio notification layout and builder.
 */
package com.adobe.dps.viewer.content.overlays;

import android.content.Context;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.articlemodel.Asset;
import com.adobe.dps.viewer.articlemodel.AudioOverlay;
import com.adobe.dps.viewer.articlemodel.ButtonOverlay;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.HyperlinkOverlay;
import com.adobe.dps.viewer.articlemodel.ImageOverlay;
import com.adobe.dps.viewer.articlemodel.ImagePanOverlay;
import com.adobe.dps.viewer.articlemodel.ImageSequenceOverlay;
import com.adobe.dps.viewer.articlemodel.MultiStateOverlay;
import com.adobe.dps.viewer.articlemodel.OnEventOverlayBinding;
import com.adobe.dps.viewer.articlemodel.OpenLinkAction;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.articlemodel.PdfAsset;
import com.adobe.dps.viewer.articlemodel.RasterAsset;
import com.adobe.dps.viewer.articlemodel.ScrollableFrameOverlay;
import com.adobe.dps.viewer.articlemodel.VideoOverlay;
import com.adobe.dps.viewer.articlemodel.WebviewOverlay;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils;
import com.adobe.dps.viewer.collectionview.model.VideoOverlayViewModel;
import com.adobe.dps.viewer.content.LoadPriority;
import com.adobe.dps.viewer.content.MediaPlaybackManager;
import com.adobe.dps.viewer.content.RendererFactory;
import com.adobe.dps.viewer.content.overlays.web.WebOverlayView;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.image.BitmapFactory;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.BitmapUtils;
import com.adobe.dps.viewer.utils.MediaUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OverlayFactory {
    @Inject RendererFactory _rendererFactory;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject SignalFactory _signalFactory;
    @Inject BitmapUtils _bitmapUtils;
    @Inject BackgroundExecutor _executor;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject MediaUtils _mediaUtils;

    /**
     * Returns null for a null overlay, for any type not listed, and when a helper below returns
     * null, so callers must handle a missing view.
     */
    public IOverlayView contentForOverlay(CollectionContext context, DynamicContentContext contentContext, Overlay overlay, float scaleFactor, IOverlayDataStore overlayStore) {
        if (overlay instanceof ImageOverlay) {
            return contentForImageOverlay(context, contentContext, (ImageOverlay)overlay, scaleFactor);
        } else if (overlay instanceof HyperlinkOverlay) {
            return contentForHyperlinkOverlay(context, contentContext, (HyperlinkOverlay)overlay, overlayStore);
        } else if (overlay instanceof MultiStateOverlay) {
            // Each multi-state view gets this factory and its own new slideshow task factory.
            return new MultiStateOverlayView(context, contentContext, (MultiStateOverlay)overlay, overlayStore, this, new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils);
        } else if (overlay instanceof ButtonOverlay) {
            return contentForButtonOverlay(context, contentContext, (ButtonOverlay)overlay, overlayStore);
        } else if (overlay instanceof WebviewOverlay) {
            return new WebOverlayView(context, contentContext, (WebviewOverlay)overlay, _signalFactory, _threadUtils);
        } else if (overlay instanceof VideoOverlay) {
            // Video views are built from the view model that the collection context returns for
            // this overlay, not from the raw model; the cast requires that context to return a
            // VideoOverlayViewModel for video overlays.
            VideoOverlayViewModel viewModel =
                (VideoOverlayViewModel) context.getOverlay(context, contentContext, overlay);
            return new VideoOverlayView(context, contentContext, viewModel, _signalFactory);
        } else if (overlay instanceof ScrollableFrameOverlay) {
            return new ScrollableFrameOverlayView(context, contentContext, (ScrollableFrameOverlay)overlay, scaleFactor, _signalFactory);
        } else if (overlay instanceof ImageSequenceOverlay) {
            return new ImageSequenceOverlayView(context, contentContext, (ImageSequenceOverlay)overlay, _bitmapUtils);
        } else if (overlay instanceof ImagePanOverlay) {
            return new ImagePanOverlayView(context, contentContext, (ImagePanOverlay)overlay, scaleFactor, _signalFactory);
        } else if (overlay instanceof AudioOverlay) {
            return new AudioOverlayView(context, contentContext, (AudioOverlay)overlay, _executor, _threadUtils, _mediaUtils, _mediaManager, _bitmapFactory, _bitmapUtils, _signalFactory);
        } else {
            return null;
        }
    }

    private IOverlayView contentForImageOverlay(CollectionContext context, DynamicContentContext contentContext, ImageOverlay overlay, float scaleFactor) {
        Asset asset = overlay.asset;
        // With no main asset nothing can be rendered, so the overlay is skipped with a warning
        // instead of getting an empty view.
        if (asset == null) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", overlay.id);
            return null;
        }

        // The PDF flag picks the main renderer, decides whether a viewport layer exists, and is
        // passed negated as the last constructor argument of every layer.
        boolean isPdfAsset = asset instanceof PdfAsset;
        ImageOverlayView viewportView,thumbnailView,imageOverlayView;

        Asset thumbnailAsset = overlay.thumbnail;
        if(thumbnailAsset != null) {
            // The thumbnail loads under the OVERLAY_BACKGROUND priority, separate from the main
            // image's OVERLAY priority.
            thumbnailView = new ImageOverlayView(context, contentContext, overlay, thumbnailAsset, _rendererFactory.rendererForAsset(thumbnailAsset), LoadPriority.ContentType.OVERLAY_BACKGROUND, scaleFactor, _signalFactory, !isPdfAsset);
        } else
            thumbnailView = null;
        // A PDF asset gets a PDF renderer with false as its second argument; any other asset uses
        // the generic renderer for that asset.
        imageOverlayView =new ImageOverlayView(context, contentContext, overlay, overlay.asset, isPdfAsset ? _rendererFactory.rendererForPdfAsset((PdfAsset)overlay.asset, false, null) : _rendererFactory.rendererForAsset(overlay.asset), LoadPriority.ContentType.OVERLAY, scaleFactor, _signalFactory, !isPdfAsset);


        if(isPdfAsset) {
            // Only PDF overlays get a viewport layer, rendered from the same asset with true as
            // the renderer's second argument and the OVERLAY_VIEWPORT priority.
            viewportView = new ImageOverlayView(context, contentContext, overlay, overlay.asset, _rendererFactory.rendererForPdfAsset((PdfAsset)overlay.asset, true, null), LoadPriority.ContentType.OVERLAY_VIEWPORT, scaleFactor, _signalFactory, !isPdfAsset);
        } else
            viewportView=null;

        IOverlayView overlayView;
        // A crossfade wrapper is used as soon as any extra layer exists: a raster image with no
        // thumbnail returns the plain image view, while a PDF always gets the wrapper because its
        // viewport layer is never null.
        if(viewportView != null || thumbnailView != null)
            overlayView = new CrossfadeOverlayView(context.getActivity(), LoadPriority.ContentType.OVERLAY, thumbnailView, imageOverlayView, viewportView, _signalFactory, contentContext, overlay, -1);
        else
            overlayView = imageOverlayView;

        // The description goes on the view actually returned, so with a crossfade it lands on the
        // wrapper rather than on the inner image layer.
        if(overlay.contentDescriptionForAutomation != null)
          overlayView.getView().setContentDescription(overlay.contentDescriptionForAutomation);

        return overlayView;
    }

    private ButtonOverlayView contentForHyperlinkOverlay(CollectionContext context, DynamicContentContext contentContext, HyperlinkOverlay overlay, IOverlayDataStore overlayStore) {
        // Without bounds no button can be sized, so the hyperlink produces no view.
        if (overlay.bounds == null) {
            return null;
        }

        ButtonOverlay buttonOverlay = new ButtonOverlay(overlay.id);
        buttonOverlay.bounds = overlay.bounds;
        // An explicit description wins, otherwise the URI text is used: a URI with a null
        // description gives the URI string, while both null leaves the description null.
        if(overlay.uri != null && overlay.contentDescriptionForAutomation == null)
            buttonOverlay.contentDescriptionForAutomation = overlay.uri.toString();
        else
            buttonOverlay.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;

        // The synthetic button opens the hyperlink's URI on click, carrying over its
        // navigation-confirmation and open-in-application flags.
        OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
        binding.action = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation, overlay.openInApplication);

        buttonOverlay.bindings.add(binding);

        if (overlay.upStateAssetUri != null) {
            // State images become raster assets sized to the hyperlink bounds, so bounds 200 wide
            // and 50 high give a Dimension of 200 by 50; a state with no URI leaves that asset
            // unset.
            buttonOverlay.normalAsset = new RasterAsset(overlay.upStateAssetUri, overlay.upStateAssetSource, new Dimension(overlay.bounds.width(), overlay.bounds.height()));
        }

        if (overlay.downStateAssetUri != null) {
            buttonOverlay.downAsset = new RasterAsset(overlay.downStateAssetUri, overlay.downStateAssetSource, new Dimension(overlay.bounds.width(), overlay.bounds.height()));
        }

        return contentForButtonOverlay(context, contentContext, buttonOverlay, overlayStore);
    }

    private ButtonOverlayView contentForButtonOverlay(CollectionContext context, DynamicContentContext contentContext, ButtonOverlay overlay, IOverlayDataStore overlayStore) {
        return new ButtonOverlayView(context, contentContext, overlay, overlayStore, _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
    }

    StateView createStateView(CollectionContext context, DynamicContentContext contentContext, MultiStateOverlay.State state, float scaleFactor, IOverlayDataStore overlayStore) {
        // Passes this factory on to each state view along with the shared helpers.
        return new StateView(context, contentContext, state, scaleFactor, overlayStore, this, _articleViewUtils, _threadUtils, _signalFactory);
    }

    RemoteViews getViewForAudioNotification(){
        // The layout is resolved against the application package taken from MainApplication's
        // global context, not from a caller-supplied one.
        return new RemoteViews(MainApplication.getAppContext().getPackageName(), R.layout.view_audio_notification);
    }

    NotificationCompat.Builder getBuilderForAudioNotification(Context aAppContext){
      return new NotificationCompat.Builder(aAppContext);
    }
}
