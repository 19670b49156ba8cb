package com.adobe.dps.viewer.collectionview.controller;

import android.os.Bundle;
import android.view.View;

import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AbstractArticleContentViewController provides a common base-type that can be used
 * as to represent the content of an Article inside the context of a collection.
 */
abstract public class AbstractArticleContentViewController
{
    /**
     * This set mirrors what was added to the signal. A handler is added to the signal at most
     * once, and removal reaches the signal only for handlers added through this class.
     */
    private final Set<Signal.Handler<Boolean>> _readyToDisplayHandlers = new HashSet<Signal.Handler<Boolean>>();
    /**
     * The ready flag is atomic so that the compare-and-set in setReadyToDisplay can decide which
     * caller dispatches.
     */
    private final AtomicBoolean _isReadyToDisplay = new AtomicBoolean(false);
    private final SignalFactory.SignalImpl<Boolean> _readyToDisplaySignal;
    protected final CollectionContext _collectionContext;
    protected boolean _visibleToUser = false;
    
    /**
     * Whether or not the Fragment view is being displayed (or in the process of being destroyed).
     * Set through setFragmentAdded().
     */
    protected boolean _isFragmentAdded = true;

    public AbstractArticleContentViewController(CollectionContext collectionContext, SignalFactory signalFactory)
    {
        _collectionContext = collectionContext;
        _readyToDisplaySignal = signalFactory.createSignal();
    }
    
    /**
     * Subclasses must override this method and return the content view which represents this
     * object's domain. The content view is the View that
     * representing actual Article content, not just a placeholder.
     * @return content view
     */
    abstract View getView();
    
    /**
     * Mark the width of the window in which this ViewController is going to
     * be displaying itself.
     * @param windowSize active window size
     */
    abstract void updateWindowSize(WindowSize windowSize);

    abstract void setImmediateVisibility(boolean isVisible);

    /**
     * Used by collection view to configure distance from focus for the Article
     * view controller.
     * @param distanceFromFocusArticle Distance from the focus article. 0 is visible
     * @param isVisible Whether or not the controller is actually in the view hierarchy
     */
    abstract void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean isVisible);
    
    /**
     * Set the lifecycle state of subordinate content elements under this article.
     * @param windowLocation Location of the window
     * @param lifecycleState Object describing the lifecycle state
     */
    abstract void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState);
    
    /**
     * Called when the lifecycle views are about to be updated.
     */
    abstract void onLifecycleUpdateStarting();
    
    
    /**
     * By default no state is restored; subclasses that save state override both this method and
     * onSaveInstanceState.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {}
    
    public Bundle onSaveInstanceState() {
        // Null means this controller has no state to save.
        return null;
    }

    /**
     * Called when the view controller is being removed from the view hierarchy
     */
    abstract void unloadController();
    
    /**
     * Resets the content scale of this controller to its default.
     */
    public abstract void setContentScaleToDefault();
    
    public void setFragmentAdded(boolean isFragmentAdded) {
        _isFragmentAdded = isFragmentAdded;
    }
    
    public void addReadyToDisplayHandler(Signal.Handler<Boolean> handler) {
        if(_readyToDisplayHandlers.add(handler)) 
            _readyToDisplaySignal.add(handler);
    }
    
    public void removeReadyToDisplayHandler(Signal.Handler<Boolean> handler) {
        if(_readyToDisplayHandlers.remove(handler))
            _readyToDisplaySignal.remove(handler);
    }
    
    public boolean isReadyToDisplay() {
        return _isReadyToDisplay.get();
    }
    
    protected void setReadyToDisplay(boolean readyToDisplay) {
        // The signal is dispatched only when the value actually changes. For example, false to
        // true dispatches true, and a second call with true dispatches nothing.
        if(_isReadyToDisplay.compareAndSet(!readyToDisplay, readyToDisplay))
            _readyToDisplaySignal.dispatch(readyToDisplay);
    }
    
    public void setMaxDimensions(Dimension maxDimensions, int displayRotation) {
    }
    
    /**
     * @return True if the Content Lifecycle has changed, false if we shouldn't add this 
     * window for memory measuring 
     */
    abstract boolean addMemoryEstimate(WindowLocation windowLocation);
}
