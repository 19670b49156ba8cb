/*
 * Bundles the per-collection services a collection view needs and hands them out through getters.
 * The constructor builds the binding service, scroll position manager, collection download
 * manager, back stack and navigation controller. It builds them with the given factory and
 * registers the download manager with the application-wide one. It then gives the binding service
 * and navigation controller this context, and onDestroy undoes the registration. It also caches a
 * view model per video overlay and reports the element in focus from the scroll position manager.
 */
package com.adobe.dps.viewer.collectionview;

import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.articlemodel.VideoOverlay;
import com.adobe.dps.viewer.collectionview.controller.BackStackManager;
import com.adobe.dps.viewer.collectionview.controller.CollectionScrollPositionManager;
import com.adobe.dps.viewer.collectionview.controller.HudViewController;
import com.adobe.dps.viewer.collectionview.controller.NavigationController;
import com.adobe.dps.viewer.collectionview.controller.ViewControllerFactory;
import com.adobe.dps.viewer.collectionview.model.AbstractContentViewModel;
import com.adobe.dps.viewer.collectionview.model.VideoOverlayViewModel;
import com.adobe.dps.viewer.collectionview.paywall.MeteringDwellManager;
import com.adobe.dps.viewer.content.overlays.binding.OverlayBindingActionService;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.Publication;
import com.adobe.dps.viewer.model.joins.CollectionElement;
import com.adobe.dps.viewer.model.joins.UnversionedReference;
import com.adobe.dps.viewer.operation.download.ApplicationDownloadManager;
import com.adobe.dps.viewer.operation.download.CollectionDownloadManager;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides all context information and services for a collection's
 * elements, including a collection view.
 */
public class CollectionContext
{
    private final CollectionActivity _activity;
    private final HudViewController _hudViewController;
    private final CollectionElement _drawerCollectionElement;
    private final CollectionElement _collectionElement;
    /**
     * Captured once at construction from the collection element's content; getCollection re-reads
     * the element on every call instead.
     */
    private final Collection _displayedCollection;
    private final CollectionFragment _fragment;
    private final OverlayBindingActionService _bindingService;
    private final CollectionScrollPositionManager _scrollPositionManager;
    private final CollectionDownloadManager _collectionDownloadManager;
    private final ApplicationDownloadManager _applicationDownloadManager;
    private final BackStackManager _backStackManager;
    private final NavigationController _navController;
    /**
     * Cache of overlay view models keyed by Overlay, filled only by getOverlay and guarded by
     * locking on the map itself; lookups rely on Overlay's equals and hashCode.
     */
    private final Map<Overlay, AbstractContentViewModel<?>> _currentOverlays =
        new HashMap<Overlay, AbstractContentViewModel<?>>();
    private final UnversionedReference<Publication> _publication;
    private final MeteringDwellManager _meteringDwellManager;

    public CollectionContext(CollectionActivity activity,
    		HudViewController hudViewController,
    		CollectionElement collectionElement,
            UnversionedReference<Publication> publication,
            CollectionElement drawerCollectionElement,
            CollectionFragment fragment,
            ApplicationDownloadManager appDownloadManager,
            ViewControllerFactory viewControllerFactory,
            boolean retainRootScrollPosition)
    {
        _activity = activity;
        _hudViewController = hudViewController;
        _collectionElement = collectionElement;
        // The cast fails with ClassCastException if the element's content is not a Collection, so
        // callers must pass an element that wraps one.
        _displayedCollection = (Collection)collectionElement.getContentElement();
        _publication = publication;
        _drawerCollectionElement = drawerCollectionElement;
        _fragment = fragment;
        _bindingService = viewControllerFactory.createOverlayBindingActionService(_fragment);
        // Created before the download manager, which takes it as an argument, and later handed to
        // the metering dwell manager as well.
        _scrollPositionManager = viewControllerFactory.createCollectionScrollPositionManager(
        		_collectionElement,
        		(Collection)_collectionElement.getContentElement(),
        		CollectionScrollPositionManager.ScrollPositionManagerMode.COLLECTION_FRAGMENT, 
        		retainRootScrollPosition);
        _collectionDownloadManager =  viewControllerFactory.createCollectionDownloadManager(
        		(Collection)collectionElement.getContentElement(),
        		_scrollPositionManager);
        _applicationDownloadManager = appDownloadManager;
        // Registered here and removed again in onDestroy; if onDestroy is never called the manager
        // stays attached to the application-wide one.
        _applicationDownloadManager.addFragmentDownloadManager(_collectionDownloadManager);
        _backStackManager = new BackStackManager();
        _navController = new NavigationController(_backStackManager);
        // Both receive this context while _meteringDwellManager is still unassigned, so a call to
        // getMeteringDwellManager made during these callbacks returns null.
        _bindingService.postConstruct(this);
        _navController.postConstruct(this);
        _meteringDwellManager = viewControllerFactory.createMeteringDwellManager(this, _scrollPositionManager);
    }

    public CollectionActivity getActivity()
    {
        return _activity;
    }

    public CollectionFragment getFragment()
    {
        return _fragment;
    }

    public OverlayBindingActionService getOverlayBindingActionService()
    {
        return _bindingService;
    }

    public CollectionDownloadManager getCollectionDownloadManager()
    {
        return _collectionDownloadManager;
    }

    public NavigationController getNavigationController()
    {
        return _navController;
    }
    
    public MeteringDwellManager getMeteringDwellManager()
    {
    	return _meteringDwellManager;
    }

    public CollectionScrollPositionManager getScrollPositionManager()
    {
        return _scrollPositionManager;
    }

    public void setTargetDimension(Dimension targetDimension)
    {
        // Currently unimplemented
    }

    public CollectionElement getCollectionElement()
    {
        return _collectionElement;
    }
    
    public Collection getCollection()
    {
        return (Collection)_collectionElement.getContentElement();
    }

    public Collection getDisplayedCollection()
    {
        return _displayedCollection;
    }

    public UnversionedReference<Publication> getPublication()
    {
    	return _publication;
    }
    
    public CollectionElement getDrawerCollectionElement()
    {
        return _drawerCollectionElement;
    }
    
    public Collection getDrawerCollection()
    {
        // Same cast as the constructor; throws ClassCastException if the drawer element's content
        // is not a Collection.
        return (Collection)_drawerCollectionElement.getContentElement();
    }

    /**
     * @return Hud view controller associated with this collection context
     */
    public HudViewController getHudViewController()
    {
        return _hudViewController;
    }
    
    public CollectionElement getCollectionElementInFocus()
    {
    	// Reads the focus element from the scroll position manager's current position on each
    	// call, so the result follows scrolling rather than being fixed.
    	return _scrollPositionManager.getScrollPosition().getFocusElement();
    }

    /**
     * Returns the cached model for the overlay or builds one. Only VideoOverlay instances get a
     * model, built from the given dynamic content and the passed context's collection element,
     * which need not be this context's. Any other overlay type yields null and is not cached, so
     * every call repeats the check. Holding the map's lock across lookup and insert makes
     * concurrent callers for the same overlay share one model.
     */
    public AbstractContentViewModel<?> getOverlay(CollectionContext collectionContext, 
            DynamicContentContext dynamicContentContext, Overlay overlay)
    {
        synchronized (_currentOverlays)
        {
            AbstractContentViewModel<?> overlayModel = _currentOverlays.get(overlay);
            if (overlayModel == null)
            {
                if (overlay instanceof VideoOverlay)
                {
                    overlayModel = new VideoOverlayViewModel((VideoOverlay) overlay, dynamicContentContext.getDynamicContent(), collectionContext.getCollectionElement());
                    _currentOverlays.put(overlay, overlayModel);
                }
                else
                {
                    return null;
                }
            }
            return overlayModel;
        }
    }

    public void onDestroy()
    {
    	// Purges the collection downloads before unregistering the manager from the
    	// application-wide one, then shuts down the scroll position manager.
    	_collectionDownloadManager.purgeAndDestroy();
    	_applicationDownloadManager.removeFragmentDownloadManager(_collectionDownloadManager);
        _scrollPositionManager.onDestroy();
    }
    
    /**
     * Returns true if this is the top level element of the collection tree.
     * This could mean it is a direct child of a drawer.
     * 
     * @return true if the displayed collection is the top level element in its tree.
     */
    public boolean isTopLevelElement() {
        // Compares references, not equals: true only when the constructor received the same object
        // as both the collection element and the drawer element.
        return _drawerCollectionElement == _collectionElement;
    }
}
