/*
 * Builds the controllers, contexts and helper managers of the collection view, giving each one the
 * shared services injected into this factory. Callers pass the per-screen objects, such as the
 * activity, fragment, collection element or context, and the factory adds the services each
 * constructor needs. Two methods pick a concrete class at run time: entity controllers by whether
 * the element holds an Article or a Collection, and article content controllers by an HTML check
 * and then the fit-to-screen flag. Each CollectionContext receives the factory itself, so the
 * chain can keep building controllers with the same services.
 */
package com.adobe.dps.viewer.collectionview.controller;

import com.adobe.dps.viewer.analytics.ArticleEvents;
import com.adobe.dps.viewer.analytics.BannerEvents;
import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.analytics.SearchEvents;
import com.adobe.dps.viewer.analytics.metrics.ReferralMetrics;
import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.CollectionFragment;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.paywall.MeteringDwellManager;
import com.adobe.dps.viewer.collectionview.pinning.PinManager;
import com.adobe.dps.viewer.collectionview.view.CollectionView;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.content.overlays.binding.OverlayBindingActionService;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.Publication;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.operation.download.ApplicationDownloadManager;
import com.adobe.dps.viewer.operation.download.CollectionDownloadManager;
import com.adobe.dps.viewer.operation.purge.PurgeManager;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.FontUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.ViewFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Scoped as a singleton, so the graph hands the same factory, and with it the same injected
 * service objects, to every caller.
 */
@Singleton
public class ViewControllerFactory {
    //--------------------------------------
    //  Injected Dependencies
    //--------------------------------------
    @Inject
    BackgroundExecutor _executor;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    ArticleViewUtils _articleViewUtils;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    CollectionEvents _collectionEvents;
    @Inject
    ArticleEvents _articleEvents;
    @Inject
    BannerEvents _bannerEvents;
    @Inject
    SearchEvents _searchEvents;
    @Inject
    ReferralMetrics _referralMetrics;
    @Inject
    SettingsService _settingsService;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    PurgeManager _purgeManager;
    @Inject
    PinManager _pinManager;
    @Inject
    FontUtils _fontUtils;
    @Inject
    ChromeCustomization _chromeCustomization;
    
    @Inject
    public ViewControllerFactory() {
        // do nothing 
    }
    /**
     * Picks the controller class from the runtime type of the element's content: an Article gives
     * an ArticleViewController, a Collection gives a BrowseViewController, and any other type is
     * rejected. Only the article controller receives enableStateChanges, while the context, index,
     * depth and isEntryPoint reach both.
     */
    public AbstractEntityViewController createEntityViewController(CollectionContext context, CollectionElement collectionElement, int index, int depth, boolean enableStateChanges, boolean isEntryPoint) {
        AbstractEntityViewController controller = null;       
        ContentElement layout = collectionElement.getContentElement();       
        
        if (layout instanceof Article) {
             controller = new ArticleViewController(context, collectionElement, (Article) layout, index, depth, enableStateChanges, isEntryPoint, _viewFactory, _executor, 
                                                    _threadUtils, _deviceUtils, _signalFactory, _articleViewUtils);
        } else if (layout instanceof Collection) {
            controller = new BrowseViewController(context, collectionElement, index, depth, isEntryPoint, _threadUtils, _executor, _settingsService, 
                                                  _deviceUtils, _viewFactory, _networkUtils, _collectionEvents, _articleEvents, _bannerEvents, _signalFactory,
                                                  _purgeManager, _authenticationModel, _searchEvents, _pinManager, _chromeCustomization);
        } else {
            // A null content element fails both instanceof tests and reaches this line, where
            // calling getClass on it throws NullPointerException instead of this exception.
            throw new IllegalArgumentException("Unhandled collection element type: " + layout.getClass().getSimpleName());
        }
       
                
        return controller;
    } 
    
    /**
     * The HTML check runs first, so an HTML article goes to the HTML controller even when it is
     * fit-to-screen. Otherwise a fit-to-screen Article gets the fixed-layout controller.
     * Everything else, including dynamic content that is not an Article at all, falls through to
     * the PDF fit-width controller. Only the fixed-layout branch uses isEntryPoint.
     */
    public AbstractArticleContentViewController createArticleContentViewController(CollectionContext collectionContext, DynamicContentContext overlayContext, 
                                                                                   int dynamicContentIndex, boolean isEntryPoint) {
        AbstractArticleContentViewController articleContentViewController = null;        
        DynamicContent dynamicContent = overlayContext.getDynamicContent();
         
        if (_articleViewUtils.isHtmlArticle(dynamicContent)) {
            articleContentViewController = new HtmlArticleContentViewController(collectionContext, overlayContext, dynamicContentIndex, _signalFactory, _collectionEvents, _articleEvents);
        } else if (dynamicContent instanceof Article && ((Article) dynamicContent).isFitToScreen()) {
            articleContentViewController = new FixedLayoutArticleContentViewController(collectionContext, overlayContext, dynamicContentIndex, isEntryPoint, _signalFactory, _collectionEvents, _articleEvents);
        } else {
            articleContentViewController = new PdfFitWidthArticleContentViewController(collectionContext, overlayContext, dynamicContentIndex, _signalFactory, _collectionEvents, _articleEvents);                
        }
        
        return articleContentViewController;
    }
    
    public CollectionViewController createCollectionViewController(CollectionActivity collectionActivity, HudViewController hudViewController,
                                                                   CollectionFragment collectionFragment, CollectionView collectionView, LoadAt loadAt) {
        // Uses no injected services; every collaborator comes from the caller.
        return new CollectionViewController(collectionActivity, hudViewController, collectionFragment, collectionView, loadAt);

    }
    
    /**
     * Needs only the activity from the caller, and every other argument is an injected service.
     * This is the only method here that hands out _referralMetrics, _entitlementService,
     * _preferencesService and _fontUtils.
     */
    public HudViewController createHudViewController(CollectionActivity collectionActivity) {
        return new HudViewController(collectionActivity, _threadUtils, _referralMetrics, _executor, _networkUtils, 
            _entitlementService, _authenticationModel, _viewFactory, _preferencesService, _deviceUtils, _searchEvents, 
            _fontUtils, _chromeCustomization);
    }
    
    public CollectionContext createCollectionContext(CollectionActivity collectionActivity, HudViewController hudViewController,
                                                     CollectionElement collectionElement, UnversionedReference<Publication> publicationReference, 
                                                     CollectionElement nextCollectionElement, CollectionFragment collectionFragment, 
                                                     ApplicationDownloadManager downloadManager, boolean trackPublicationAccess) {        
        // Passes this factory into the context, so code holding the context can create further
        // controllers with the same services.
        return new CollectionContext(collectionActivity, hudViewController, collectionElement, publicationReference, nextCollectionElement, 
                                     collectionFragment, downloadManager, this, trackPublicationAccess);
    }
    
    public OverlayBindingActionService createOverlayBindingActionService(CollectionFragment fragment) {
        return new OverlayBindingActionService(_executor, fragment);
    }
    
    public CollectionDownloadManager createCollectionDownloadManager(Collection collection, CollectionScrollPositionManager positionManager) {
        // Adds the shared signal factory and a fixed true second argument to the caller's
        // collection and position manager.
        return new CollectionDownloadManager(collection, true, positionManager, _signalFactory);
    }
    
    public MeteringDwellManager createMeteringDwellManager(CollectionContext context, CollectionScrollPositionManager positionManager) {
        // Uses no injected services; the caller supplies both the context and the position
        // manager.
        return new MeteringDwellManager(context, positionManager);
    }
    
    public CollectionScrollPositionManager createCollectionScrollPositionManager(CollectionElement collectionElement, Collection collection, CollectionScrollPositionManager.ScrollPositionManagerMode mode, boolean handleDynamicClickthroughs) {
        // The mode and handleDynamicClickthroughs pass straight through, and the factory adds only
        // the shared signal factory.
        return new CollectionScrollPositionManager(collectionElement, collection, mode, _signalFactory, handleDynamicClickthroughs);
    }
}
