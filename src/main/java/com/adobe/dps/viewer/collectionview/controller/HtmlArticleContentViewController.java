/*
 * Controls one HTML article page inside a collection view. It owns a fixed container view and
 * lazily creates an HtmlAssetView web view through ContentFactory the first time
 * setContentLifecycle gets a state other than EXIT_FAR, then forwards each later state to that
 * view's lifecycle delegate. Three signal handlers are registered in the constructor and removed
 * in unloadController. On EXIT_FAR the controller unloads and then registers the handlers again,
 * so it can rebuild the web view on a later lifecycle call. Reaching distance 0 from the focus
 * article fires open and view analytics, and vertical scroll ends fire scroll analytics. Instance
 * state passes through the asset view whenever one exists.
 */
package com.adobe.dps.viewer.collectionview.controller;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.analytics.ArticleEvents;
import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.content.ContentFactory;
import com.adobe.dps.viewer.content.HtmlAssetView;
import com.adobe.dps.viewer.content.IContent;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.signal.ChangeSignalMessage;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.webview.DpsAbstractWebView;

import java.util.List;

import javax.inject.Inject;

public class HtmlArticleContentViewController extends
        AbstractArticleContentViewController implements
        DpsAbstractWebView.ScrollListener {

    @Inject
    ContentFactory _contentFactory;
    @Inject
    ArticleViewUtils _articleViewUtils;

    private final DynamicContentContext _contentContext;
    private final HtmlAssetViewContainer _webViewContainer;
    private final ArticleEvents _articleEvents;
    private final CollectionEvents _collectionEvents;

    /**
     * Starts at Integer.MAX_VALUE, far from any real distance, until the constructor stores the
     * caller's value.
     */
    protected int _distanceFromFocusArticle = Integer.MAX_VALUE;

    private HtmlAssetView _htmlAssetView = null;

    private final Uri _webViewUri;

    public HtmlArticleContentViewController(
            final CollectionContext collectionContext,
            DynamicContentContext contentContext,
            int distanceFromFocus, SignalFactory signalFactory,
            CollectionEvents collectionAnalytics,
            ArticleEvents articleAnalytics) {
        super(collectionContext, signalFactory);

        // Injection must come before the next lines, which read _articleViewUtils to build the
        // URI.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentContext = contentContext;
        _distanceFromFocusArticle = distanceFromFocus;

        // The URI is computed once and reused each time the web view is rebuilt after EXIT_FAR.
        _webViewUri = _articleViewUtils.getDynamicContentHtmlUri(_contentContext.getDynamicContent());
        
        
        _webViewContainer = new HtmlAssetViewContainer(collectionContext.getActivity());
        _collectionEvents = collectionAnalytics;
        _articleEvents = articleAnalytics;

        // Each time the fragment starts, this handler repeats the focus analytics if this article
        // is the focused one. The other two handlers are field initializers, which run before this
        // constructor body, so they are already non-null when they are added below.
        _fragmentStartedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void none) {
                if(_distanceFromFocusArticle == 0) {
                    onFocus();
                }
            }
        };
        
        _collectionContext.getFragment().getStartedSignal()
                .add(_fragmentStartedHandler);
        contentContext.getCollectionElement().getChangedSignal()
                .add(_positionChangedHandler);
        contentContext.getDynamicContent().getNamedAnchorChangedSignal()
                .add(_namedAnchorChangedHandler);

        // A controller created already in focus tracks its view at once; a later fragment start
        // can track it again.
        if (_distanceFromFocusArticle == 0) {
            onFocus();
        }

    }

    @Override
    public View getView() {
        return _webViewContainer;
    }

    @Override
    public void setMaxDimensions(Dimension maxDimensions,
            int zoomScalePercentage) {
        super.setMaxDimensions(maxDimensions, zoomScalePercentage);
        // For these articles the container fills its parent and maxDimensions is ignored.
        if(_articleViewUtils.isJupiterHtmlArticle(_contentContext.getDynamicContent())) {
            _webViewContainer.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            return;
        }

        // The article is scaled to fit while keeping its aspect ratio. For example, a 1000x800
        // limit and a 500x500 article give scale1 2.0, scale2 1.6 and scale 1.6, so the layout is
        // 800x800. When maxDimensions is null the current layout params are left as they are.
        if (maxDimensions != null) {
            Dimension articleSize = ((Article) (_contentContext
                    .getDynamicContent())).getDimensions();
            float scale1 = ((float) maxDimensions.width /  (float) articleSize.width);
            float scale2 = ((float) maxDimensions.height /  (float) articleSize.height);
            float scale = Math.min(scale1, scale2);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        (int) (articleSize.width * scale),
                        (int) (articleSize.height * scale));
            _webViewContainer.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void unloadController() {
        // Persistence is requested even when no web view was ever created.
        _contentContext.getCollectionElement().backgroundPersist();

        // The scroll listener and lifecycle are detached before the web view is released, and the
        // container is emptied last, so a later setContentLifecycle builds a fresh view.
        if (_htmlAssetView != null) {
            _htmlAssetView.removeScrollListener(this);
            _htmlAssetView.getLifecycleDelegate().onExitFar();
            _htmlAssetView.releaseWebView();
            _htmlAssetView = null;
            _webViewContainer.removeAllViews();
        }

        // The three handlers are removed so signals no longer reach this controller.
        _collectionContext.getFragment().getStartedSignal()
                .remove(_fragmentStartedHandler);
        _contentContext.getCollectionElement().getChangedSignal()
                .remove(_positionChangedHandler);
        _contentContext.getDynamicContent().getNamedAnchorChangedSignal()
                .remove(_namedAnchorChangedHandler);
    }

    @Override
    public void setImmediateVisibility(boolean visible) {

    }

    @Override
    public void updateWindowSize(WindowSize windowSize) {
        // The center location is marked consumed; window size otherwise has no effect on this
        // controller.
        windowSize.consumeCenterLocation();

    }

    @Override
    public void setDistanceFromFocusArticle(int distance,
            boolean isCompletelyInFocus) {
        // Leaving focus (0 to non-zero) persists the element, and arriving (for example 2 to 0)
        // calls onFocus. A repeated distance, or a move between two non-zero distances, does
        // neither.
        if (_distanceFromFocusArticle == 0 && distance != 0) {
            // Moved away from focus content
           _contentContext.getCollectionElement().backgroundPersist();
        } else {
            if (_distanceFromFocusArticle != distance) {
                if (distance == 0) {
                    // moved to focus article
                    onFocus();
                }
            }
        }
        _distanceFromFocusArticle = distance;
        // Stored after the checks above, which compare against the previous distance.
        _visibleToUser = isCompletelyInFocus;

    }

    @Override
    public void setFragmentAdded(boolean isAdded) {

        // Checked before super updates _isFragmentAdded, so this catches the change from added to
        // removed. In that case, if the article was visible and loaded, the page receives a
        // disappear event.
        if (_isFragmentAdded) {
            if (!isAdded && _visibleToUser) {
                if (_htmlAssetView != null && _htmlAssetView.hasLoadCompleted()) {
                    _htmlAssetView.dispatchOnDisappear();
                }
            }
        } 
        super.setFragmentAdded(isAdded);
    }

    /**
     * trackOpen needs the collection context's element and is skipped when there is none;
     * trackView always runs with this article's element.
     */
    private void onFocus() {
        CollectionElement colElement = _collectionContext
                .getCollectionElement();
        if (colElement != null) {
            _collectionEvents.trackOpen(colElement, _collectionContext);
        }
        _articleEvents.trackView(_contentContext.getCollectionElement());

    }

    @Override
    public void setContentLifecycle(WindowLocation location,
            IContentLifecycle.LifecycleState lifecycleState) {

        // unloadController removes the handlers, so they are added back here; anchor, position and
        // fragment-start signals still reach the controller while its web view is released.
        if( lifecycleState == IContentLifecycle.LifecycleState.EXIT_FAR ) {
            unloadController();
            _collectionContext.getFragment().getStartedSignal()
                    .add(_fragmentStartedHandler);
            _contentContext.getCollectionElement().getChangedSignal()
                    .add(_positionChangedHandler);
            _contentContext.getDynamicContent().getNamedAnchorChangedSignal()
                    .add(_namedAnchorChangedHandler);
            return;
        }

        // The web view is created only on the first non-EXIT_FAR call after construction or after
        // an unload.
        if (_htmlAssetView == null) {

            _htmlAssetView = _contentFactory.getContentForHtmlUri(
                    _collectionContext, _contentContext,
                    _webViewUri, ((Article) (_contentContext.getDynamicContent())).isMigrated());

            WebView view = (WebView) _htmlAssetView.getView();

            // When caching is off, clearCache(true) also drops the WebView's disk cache files.
            if (!_contentContext.isWebViewCachingEnabled()) {
                view.clearCache(true);
            }

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(params);

            _htmlAssetView.addScrollListener(this);
            _webViewContainer.addView(view);
            // The handler is registered and then run once right away, so content that is already
            // FULL marks the controller ready without waiting for a signal.
            _htmlAssetView.getLifecycleDelegate().addReadyToDisplayHandler(_readyHandler);
            _readyHandler.onDispatch(_htmlAssetView);
        }

        // EXIT_FAR has already returned above, so the default branch only fires for states this
        // switch does not list.
        switch (lifecycleState) {
        case IN_VIEW:
            _htmlAssetView.getLifecycleDelegate().onInView();
            break;
        case NEAR:
            _htmlAssetView.getLifecycleDelegate().onNear(0, location);
            break;
        case FAR:
            _htmlAssetView.getLifecycleDelegate().onFar(0, location);
            break;
        case OUTSIDE:
            _htmlAssetView.getLifecycleDelegate().onOutside();
            break;
        default:
            throw new IllegalStateException("Unhandled lifecycle state: "
                    + lifecycleState);
        }
    }

    @Override
    public boolean addMemoryEstimate(WindowLocation windowLocation) {
        // Returns true for every window location.
        return true;
    }

    @Override
    public void setContentScaleToDefault() {
    }

    @Override
    public void onLifecycleUpdateStarting() {
    }

    @Override
    public void onScrollEnd(DpsAbstractWebView.Direction direction) {
        // Only vertical scroll ends are tracked; other directions are ignored.
        if (direction == DpsAbstractWebView.Direction.DOWN || direction == DpsAbstractWebView.Direction.UP) {
            _articleEvents.trackScroll(_contentContext.getCollectionElement());
        }
    }


    @Override
    public Bundle onSaveInstanceState() {


        // The superclass may return null; a bundle is created only when the asset view has state
        // to add.
        Bundle bundle = super.onSaveInstanceState();
        if (_htmlAssetView != null) {
            if( bundle == null ) {
                bundle = new Bundle();
            }
            _htmlAssetView.saveState(bundle);
        }

        // Logs the bundle's hash, or 0 when nothing is saved.
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
                "HtmlArticleContentViewController(%x).onSaveInstanceState(%x)", hashCode(),
                (bundle != null)?bundle.hashCode():0);


        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
                "HtmlArticleContentViewController(%x).onRestoreInstanceState(%x)", hashCode(),
                (state != null)?state.hashCode():0);

        // State is applied only if the web view already exists; otherwise it is not applied here.
        if (_htmlAssetView != null && state != null) {
            _htmlAssetView.restoreState(state);
        }
    }

    private final Signal.Handler<Void> _fragmentStartedHandler;
    /**
     * When an Article sends the signal and a view exists, its anchor is read and cleared in one
     * call, so the same anchor is not navigated to twice.
     */
    private Signal.Handler<ChangeSignalMessage<String>> _namedAnchorChangedHandler = new Signal.Handler<ChangeSignalMessage<String>>() {

        @Override
        public void onDispatch(ChangeSignalMessage<String> message) {

            Object sender = message.getSender();
            if (sender instanceof Article && _htmlAssetView != null) {
                String namedAnchor = ((Article) sender).getAndResetNamedAnchor();
                _htmlAssetView.navToNamedAnchor(namedAnchor);
            }

        }
    };

    /**
     * Only the FULL ready state marks the controller ready and restores the saved scroll position;
     * partial states are ignored.
     */
    private final Signal.Handler<IContent> _readyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent content) {
            if( content.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL) {
                setReadyToDisplay(true);

                if(_htmlAssetView != null){
                    _htmlAssetView.scrollToLastSavedPosition();
                }
            }
        }
    };

    /**
     * Reacts only to "scrollPosition" changes. If the change came from a caller other than this
     * controller's own asset view, the view jumps to the saved position, so scrolls made by this
     * view do not bounce back to it. The origin is assumed to be a ScrollDescriptor.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {

        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> message) {
            for(PropertyChange<CollectionElement> changeMessage : message){
                if("scrollPosition".equals(changeMessage.getPropertyName())){

                    NavigationController.ScrollDescriptor scrollDescriptor = (NavigationController.ScrollDescriptor) changeMessage.getOrigin();

                    if(scrollDescriptor.caller != _htmlAssetView && _htmlAssetView != null){
                        _htmlAssetView.scrollToLastSavedPosition();
                    }
                }
            }
        }
    };

    /**
     * Takes the full size its parent offers and stretches each visible child over its whole area.
     */
    private static class HtmlAssetViewContainer extends ViewGroup {

        public HtmlAssetViewContainer(Activity context) {
            super(context);
        }

        @Override
        protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec){
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);

            for(int i = 0; i < getChildCount(); i++){
                // Children are measured with AT_MOST, but onLayout still gives each non-GONE child
                // the full container bounds.
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            }
        }

        @Override
        protected void onLayout (boolean changed, int left, int top, int right,
                                 int bottom){
            int width = this.getWidth();
            int height = this.getHeight();

            for(int i = 0; i < getChildCount(); i++){
                View childView = getChildAt(i);
                if(childView.getVisibility() != View.GONE) {
                    childView.layout(0, 0, width, height);
                }
            }
        }
    }

}
