/*
 * Shows a card whose content is a dynamic banner by hosting an HTML web view inside a RecyclerView
 * item. setCard records the banner and its collection element, and drops any earlier web view,
 * pending download and shared-resource state. onAttachedToWindow then calls
 * downloadAndDisplayDynamicBanner, which starts a download-and-parse operation while the banner or
 * its shared resources are not ready, and otherwise adds a web view, reused from the BrowseView
 * cache where possible. Both the download completion handler and the shared-resource change
 * handler lead back into that display method on the UI thread. Size, margins and background come
 * from the distilled template, and purge blockers protect the banner and its shared resources
 * while this view uses them.
 */
package com.adobe.dps.viewer.browseview.view;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils;
import com.adobe.dps.viewer.collectionview.gesture.HasOnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Card;
import com.adobe.dps.viewer.model.DistilledCardTemplate;
import com.adobe.dps.viewer.model.DynamicBanner;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.DynamicContentSharedResource;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.model.vo.ManifestJsonDescriptor;
import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationManager;
import com.adobe.dps.viewer.operation.OperationState;
import com.adobe.dps.viewer.operation.OperationTaskType;
import com.adobe.dps.viewer.operation.download.DynamicBannerDownloadOperationCreator;
import com.adobe.dps.viewer.operation.purge.PurgeManager;
import com.adobe.dps.viewer.operation.update.SharedResourceUpdateCheckOperationCreator;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.SharedResourceUtils;
import com.adobe.dps.viewer.utils.ViewUtils;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class HtmlCardView extends CardView implements HasOnGestureListener {
    // Injected dependencies
    @Inject OperationManager _operationManager;
    @Inject OperationFactory _operationFactory;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject PurgeManager _purgeManager;
    @Inject SharedResourceUtils _sharedResourceUtils;
    @Inject NetworkUtils _networkUtils;
    @Inject ViewUtils _viewUtils;

    // Member variables
    private HtmlCardWebView _webView;
    /**
     * Tracks whether the card is in view; addWebView reads it so a web view added while already in
     * focus still receives onInView.
     */
    private boolean _isOnFocus = false;
    private OnGestureListener _gestureListener;
    /**
     * Owning BrowseView; it provides the context, the web view cache and the up-to-date check used
     * when showing the banner.
     */
    private BrowseView _browseView = null;
    private DynamicBanner _dynamicBanner = null;
    private CollectionElement _collectionElement = null;
    /**
     * Non-null only while a banner download operation is pending. It is read and cleared under
     * this object's monitor, and downloadAndParseBanner checks it to avoid starting a second
     * download.
     */
    private DynamicBannerDownloadOperationCreator _dynamicBannerOperationCreator = null;

    /**
     * _sharedResources stays null until the installed shared resources have been fetched, and an
     * empty list counts as ready. _unversionedSharedResources holds the references this view
     * listens to. clearSharedResources clears both lists together.
     */
    private List<SharedResource> _sharedResources = null;
    private List<UnversionedReference<SharedResource>> _unversionedSharedResources = null;

    /**
     * Registered from onMeasure while the template is still being distilled, so the card measures
     * again with the template's size once distillation finishes.
     */
    private final Signal.Handler<Void> _cardRefresherHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void arg) {
            // Call requestLayout() to force rerun of onMeasure(), which will then call updateTemplateProperties()
            post(new Runnable() {
                @Override
                public void run() {
                    // post() queues the layout request on the view's UI thread instead of running
                    // it on whatever thread dispatched the signal.
                    requestLayout();
                }
            });
        }
    };

    /**
     * When a shared resource used by the banner is updated, unloads and reloads the banner.
     */
    private final Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>> _referenceChangeHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<SharedResource>>> arg) {
            // One dispatch can carry several property changes; each is handled in turn.
            for (PropertyChange<UnversionedReference<SharedResource>> change : arg) {
                // A tryAutoUpdate value of true starts a download; downloadAndParseBanner returns
                // early when one is already pending, so repeated signals do not start duplicates.
                if ("tryAutoUpdate".equals(change.getPropertyName()) &&
                        ((Boolean)change.getNewValue()).booleanValue()) {
                    DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] Detected that a shared resource update is available for our banner. Downloading new version.", HtmlCardView.this.hashCode());
                    downloadAndParseBanner();
                } else if ("currentVersion".equals(change.getPropertyName())) {
                    DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] Detected that a shared resource update was downloaded for our banner. " +
                            "Unloading view to display new version.", HtmlCardView.this.hashCode());

                    // The new value is cast to SharedResource; if it is not installed, the reload
                    // is abandoned and the current web view stays on screen.
                    if (!((SharedResource)change.getNewValue()).isInstalled()) {
                        DpsLog.e(DpsLogCategory.CARD_VIEW, "[%x] New version of the banner's shared resource is not installed. This should not happen.", HtmlCardView.this.hashCode());
                        return;
                    }

                    // Remove view + sharedResources on UI thread then add  new webview
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread because it changes the view hierarchy.
                            // Dropping the web view and the shared-resource list first makes
                            // downloadAndDisplayDynamicBanner fetch the new resources and build a
                            // fresh web view.
                            if (_webView != null) {
                                DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] We're displaying an old version of the banner. Removing view so that we can show the new version.", HtmlCardView.this.hashCode());

                                // Remove current webview from the view hierarchy
                                removeAllViews();
                                _webView = null;
                            }

                            // Clear the banner's shared resource
                            clearSharedResources();
                            // With false, getInstalledSharedResources receives false for its
                            // network flag, whatever the connectivity.
                            downloadAndDisplayDynamicBanner(false);
                        }
                    });
                }
            }
        }
    };

    /**
     * Constructor.
     */
    public HtmlCardView(BrowseView browseView) {
        super(browseView.getContext());
        _browseView = browseView;
        // Injection happens in the constructor, so the injected fields are set before any later
        // callback such as onMeasure or setCard uses them.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // set LayoutParams of this view to the correct size
        setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));

        // Assign a default gesture listener; clients can assign their own as needed.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The web view is placed at the rectangle of the template's metadata group, not at the
        // full card bounds. Nothing is laid out until the template is distilled and a web view
        // exists.
        if (_distilledTemplate.initialized && _webView != null) {
            View v = _webView.getView();
            DistilledCardTemplate.DistilledMetadataGroup values = _distilledTemplate.metadataGroup;
            v.layout(values.left, values.top, values.right, values.bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Once the template is distilled, the card imposes the template's width and height with
        // EXACTLY specs and ignores the parent's specs; margins and background are refreshed
        // first.
        if (_distilledTemplate.initialized) {
            updateTemplateProperties();
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.height, MeasureSpec.EXACTLY));
        } else {
            // Before distillation, the parent's specs are used as given, and the refresher is
            // registered to run once when distillation completes.
            _distilledTemplate.distillationComplete.addOnce(_cardRefresherHandler);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setDistilledTemplate(DistilledCardTemplate distilledTemplate) {
        // Compares by identity, so setting the same template instance again does nothing.
        if(distilledTemplate != _distilledTemplate) {
            _distilledTemplate = distilledTemplate;
            updateTemplateProperties();
        }
    }

    private void updateTemplateProperties() {
        if (_distilledTemplate.initialized) {
            // The cast assumes the RecyclerView.LayoutParams set in the constructor are still in
            // place. Passing the same object back to setLayoutParams requests a new layout, so the
            // new margins take effect.
            ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams)getLayoutParams();
            layoutParams.setMargins(_distilledTemplate.marginLeft, _distilledTemplate.marginTop,
                    _distilledTemplate.marginRight, _distilledTemplate.marginBottom);
            setLayoutParams(layoutParams);
            setBackgroundColor(_distilledTemplate.backgroundColor);
        }
    }

    @Override
    public void setCard(Card card) {
        // Captured before super.setCard so the old banner can be compared with the new one and
        // released afterwards.
        DynamicBanner oldDynamicBanner = _dynamicBanner;
        super.setCard(card);

        if (card != null) {
            // The content element is cast to DynamicBanner, so the card passed here must hold a
            // dynamic banner; a purge blocker is then registered on it.
            _dynamicBanner = (DynamicBanner)card.getContentElement();
            _collectionElement = card.getCollectionElement();

            // Set purge blocker so that the DynamicBanner doesn't get purged.
            _purgeManager.registerPurgeBlocker(_dynamicBanner, this, false);
        } else {
            _dynamicBanner = null;
            _collectionElement = null;
        }
        // Any displayed web view is detached whenever a card is set, even the same card again, so
        // the next display pass has to add one again.
        if (_webView != null) {
            removeAllViews();
            _webView = null;
        }
        // The pending download, the purge blocker and the shared resources are released only when
        // the banner really changes; setting the same banner keeps them.
        if (oldDynamicBanner != null && oldDynamicBanner != _dynamicBanner) {
            // Remove the previous dynamic banner operation
            synchronized (this) {
                // Cancels and unregisters under the same lock that the completion handler takes,
                // so a finishing download cannot act on a creator that was just dropped.
                if (_dynamicBannerOperationCreator != null) {
                    _operationManager.cancelOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD, _dynamicBannerOperationCreator);
                    _dynamicBannerOperationCreator.unregisterRemovedHandler();
                    _dynamicBannerOperationCreator = null;
                }
            }

            // Unregister old dynamic banner as a purge blocker
            _purgeManager.unregisterPurgeBlocker(oldDynamicBanner, this, false, true);

            // Clear shared resources
            clearSharedResources();
        }
    }

    /**
     * A non-null _sharedResources guards both lists, because downloadAndDisplayDynamicBanner fills
     * them together. Each change listener is removed, and the purge blocker on each resource is
     * released.
     */
    private void clearSharedResources() {
        if (_sharedResources != null) {
            DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Clearing cached version of shared resources.", hashCode());

            for (UnversionedReference<SharedResource> ref : _unversionedSharedResources) {
                ref.getChangedSignal().remove(_referenceChangeHandler);
            }
            _unversionedSharedResources = null;

            for (SharedResource resource : _sharedResources) {
                _purgeManager.unregisterPurgeBlocker(resource, this, false, true);
            }
            _sharedResources = null;
        }
    }

    /**
     * Only a real change of focus is forwarded. Gaining focus with a web view sends onInView and
     * requests shared-resource update checks, while losing it sends onExitInView. The flag is
     * stored even without a web view, so addWebView can apply it later.
     */
    public void setOnFocus(boolean isOnFocus) {
        if (_isOnFocus != isOnFocus) {
            if (_webView != null) {
                if (isOnFocus) {
                    _webView.getLifecycleDelegate().onInView();

                    // Check for updates on shared resources.
                    checkForUpdatesOnSharedResources();
                } else {
                    _webView.getLifecycleDelegate().onExitInView();
                }
            }
            _isOnFocus = isOnFocus;
        }
    }

    /**
     * Requests one update-check operation for each shared resource the banner declares, keyed by
     * its reference and tied to the banner's collection. It logs an error instead when the banner
     * or the collection element is missing.
     */
    private void checkForUpdatesOnSharedResources() {
        if (_dynamicBanner != null && _collectionElement != null) {
            // Check for updates on shared resources.
            for (DynamicContentSharedResource dcsr : _dynamicBanner.getSharedResources()) {
                UnversionedReference<SharedResource> ref = dcsr.getSharedResource();

                DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Requesting shared resource update check for %s", hashCode(), ref.getEntityId());
                _operationManager.requestOperation(OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK, ref,
                        new SharedResourceUpdateCheckOperationCreator(ref, _collectionElement.getCollection(), _operationFactory),
                        false);
            }
        } else {
            DpsLog.e(DpsLogCategory.CARD_VIEW, "Unable to check for shared resource updates. Banner or CollectionElement is null. banner=%s, collectionElement=%s",
                    _dynamicBanner, _collectionElement);
        }
    }

    /**
     * Creates a WebView, loads content into it, then adds it to this view
     */
    private void addWebView() {
        // get the URI of the dynamic banner's HTML
        Uri dynamicContentHtmlUri = _articleViewUtils.getDynamicContentHtmlUri(_dynamicBanner);

        // The BrowseView cache is tried first with the card and the current shared resources; a
        // new web view is built and cached only when the cache returns null.
        _webView = _browseView.getCachedWebview(_card, _sharedResources);
        if(_webView == null) {
            // create a dynamic content context object, which will be the interface between the web view and the app
            DynamicContentContext dynamicContentContext = new DynamicContentContext(_collectionElement, _dynamicBanner, _sharedResources);

            // create the webview that will display the Dynamic Content in this CardView
            // it will be set to be the same size as this view
            _webView = new HtmlCardWebView(_collectionContext, dynamicContentContext, dynamicContentHtmlUri);
            _browseView.addCachedWebview(_card, _webView);
        } else {
            // A cached web view may still sit inside another HtmlCardView. It is detached there
            // first, because an Android view can have only one parent.
            ViewParent parent = _webView.getView().getParent();
            if (parent instanceof HtmlCardView) {
                ((HtmlCardView)parent).removeAllViews();
            }
        }

        View webViewContainer = _webView.getView();
        // The match-parent size is used for measuring; the final position comes from onLayout.
        webViewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // add it to ourselves
        _viewUtils.addView(this, webViewContainer);

        // Content is loaded only after the view has been added to this card.
        _webView.loadContent();

        // if we are already in view, let our webview know...
        if(_isOnFocus) {
            _webView.getLifecycleDelegate().onInView();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] HtmlCardView.onAttachedToWindow()", hashCode());
        // Passing true lets the network be used for the shared-resource lookup when the device is
        // online.
        downloadAndDisplayDynamicBanner(true);
    }

    /**
     * Displays banner if banner has been downloaded + parsed and shared resources required have been downloaded.
     * Otherwise, does a download and parse.
     * Does nothing unless the view is attached to a window.
     */
    private void downloadAndDisplayDynamicBanner(boolean checkNetwork) {
        // An existing web view ends the method only when BrowseView reports it up to date for this
        // card and these shared resources.
        if (_webView != null) {
            if (!_browseView.isUpToDate(_webView, _card, _sharedResources)) {
                DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] WebView is not out of date. Need to update the WebView.", hashCode());
            } else {
                DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] WebView is not null. No need to add the WebView.", hashCode());
                return;
            }
        }

        if (_card == null) {
            DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Card is null. Not showing DynamicBanner.", hashCode());
            return;
        }

        // Displaying is skipped while detached; onAttachedToWindow calls this method again later.
        if(!_viewUtils.isAttachedToWindow(this)) {
            DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] HtmlCardView is not attached. Returning.", hashCode());
            return;
        }

        // The checks run in order: banner installed and parsed, manifest present, shared resources
        // fetched. Each missing step starts downloadAndParseBanner and returns, and a completed
        // download calls back into this method.
        boolean isDynamicBannerInstalled = _dynamicBanner.isInstalled();
        boolean isDynamicBannerParsed = _dynamicBanner.isParsed();
        // Check if we need to re-download or parse the Banner.
        if (!isDynamicBannerInstalled || !isDynamicBannerParsed) {
            DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Download needed. installed=%b, parsed=%b.", hashCode(),
                    isDynamicBannerInstalled, isDynamicBannerParsed);
            downloadAndParseBanner();
            return;
        }

        // We need a non-null manifest descriptor to get the shared resources list from.
        ManifestJsonDescriptor dynamicBannerManifest = _dynamicBanner.getManifestJson();
        if (dynamicBannerManifest == null) {
            DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Must parse manifest json before getting list of shared resources.", hashCode());
            downloadAndParseBanner();
            return;
        }

        // Update shared resources list if null. We also need to check if we need to re-download and parse the banner.
        if (_sharedResources == null) {
            // Get installed shared resources.
            // Add this view as a purge blocker for shared resources.
            // NOTE: When we are done with the shared resources, we'll call _sharedResources = null. After doing this, we'll unregister this object as as purge blocker of those shared resources.
            // Only check network if requested by the caller.
            _sharedResources = _sharedResourceUtils.getInstalledSharedResources(dynamicBannerManifest, this, checkNetwork && _networkUtils.isOnline(),
                    _purgeManager);
            // Null means the shared resources are not ready, while an empty list passes and shows
            // a banner with no shared resources.
            if (_sharedResources == null) {
                DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Shared resources were null. Shared resources must be non-null (including empty) before showing webview.", hashCode());
                downloadAndParseBanner();
                return;
            }

            // Listen for changes on the shared resource references.
            Collection<DynamicContentSharedResource> dcsrs = dynamicBannerManifest.sharedResourcesMap.values();
            // Every reference in the manifest map is listened to, so an update to any of them
            // reaches _referenceChangeHandler.
            _unversionedSharedResources = new ArrayList<UnversionedReference<SharedResource>>();
            for (DynamicContentSharedResource dcsr : dcsrs) {
                UnversionedReference<SharedResource> sr = dcsr.getSharedResource();
                _unversionedSharedResources.add(sr);
                sr.getChangedSignal().add(_referenceChangeHandler);
            }
        }

        // Add WebView if null.
        if (_webView == null) {
            DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] Showing dynamic banner: %s", hashCode(), _dynamicBanner.getName());
            // Only reached when every check above passed and no web view is shown yet.
            addWebView();

            // Flag download as complete.
            setDownloadComplete(true);
        }
    }

    /**
     * Downloads the banner and then installs it.
     */
    private synchronized void downloadAndParseBanner() {
        // If there's already a banner attempt to download + parse it, just return...
        if (_dynamicBannerOperationCreator != null) {
            // A pending operation will redisplay the banner when it completes, so there is nothing
            // more to start.
            DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] DynamicBanner download operation creator was not null. Not re-downloading.", hashCode());
            return;
        }

        // NOTE: We do not need to add a PurgeBlocker to DynamicBaner here. That is done in setCard().
        _dynamicBannerOperationCreator = new DynamicBannerDownloadOperationCreator(_collectionElement.getCollection(), _collectionElement, _dynamicBanner,
                new Signal.Handler<Operation>() {
                    @Override
                    public void onDispatch(Operation operation) {
                        DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Finished DynamicBanner download operation.", HtmlCardView.this.hashCode());

                        // Unregister the handler
                        synchronized (HtmlCardView.this) {
                            // The handler acts only if it still belongs to the current creator.
                            // After setCard or onDetachedFromWindow has dropped or replaced the
                            // creator, a late dispatch is ignored.
                            if (_dynamicBannerOperationCreator == null || _dynamicBannerOperationCreator.getRemovedHandler() != this) {
                                DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] DynamicBanner download operation dispatched for the wrong download (%s)", HtmlCardView.this.hashCode(),
                                        _dynamicBannerOperationCreator);
                                return;
                            }
                            _dynamicBannerOperationCreator.unregisterRemovedHandler();
                            _dynamicBannerOperationCreator = null;
                        }

                        // Flag download as complete.
                        setDownloadComplete(true);

                        // setDownloadComplete runs for every finished operation, but the banner is
                        // redisplayed only when the state is COMPLETED. That display call is
                        // posted to the UI thread because it adds views.
                        if (operation.getState() == OperationState.COMPLETED) {
                            // Display banner.
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    downloadAndDisplayDynamicBanner(false);
                                }
                            });
                        }
                    }
                }, _operationFactory);
        // The creator serves as both the request key and the creator, which lets setCard and
        // onDetachedFromWindow cancel it later with the same object.
        _operationManager.requestOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD, _dynamicBannerOperationCreator, _dynamicBannerOperationCreator, false);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] HtmlCardView.onDetachedFromWindow()", hashCode());
        synchronized (this) {
            // Cancelling on detach clears the creator, so the next onAttachedToWindow can start a
            // fresh download if one is still needed.
            if (_dynamicBannerOperationCreator != null) {
                _operationManager.cancelOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD, _dynamicBannerOperationCreator);
                _dynamicBannerOperationCreator.unregisterRemovedHandler();
                _dynamicBannerOperationCreator = null;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OnGestureListener getOnGestureListener() {
        // Returns the default SimpleOnGestureListener set in the constructor unless another
        // listener was assigned.
        return _gestureListener;
    }
}
